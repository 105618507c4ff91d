/*
 * Three-valued enum with the constants SWIPE, UCHARGE and PREMIER, declared in that order.
 */
package com.belmenia;

public enum AppType {
    SWIPE,
    UCHARGE,
    PREMIER;
}
