/*
 * Callback pair: finishedWithData receives a typed result and failedWithError receives the
 * exception.
 */
package com.belmenia;

public interface AsyncTaskCompleteListener<T> {
    void finishedWithData(T value);
    void failedWithError(Exception e);
}
