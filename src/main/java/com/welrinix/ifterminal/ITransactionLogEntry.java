/*
 * Read-only view of one logged transaction: its local row id and the gateway's own id, amounts as
 * Money with a BigDecimal tax rate, card type and last four digits, and billing and order fields.
 */
package com.welrinix.ifterminal;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One logged transaction, as a later request that refers to it reads it.
 */
public interface ITransactionLogEntry {

    long getId();

    /**
     * Gateways send this id back when a request refers to an earlier transaction, for example as
     * PayTrace's TRANXID or PayPal's AUTHORIZATIONID.
     */
    String getGatewayTransactionId();

    String getAuthorizationCode();

    Money getCapturedAmount();

    Money getSubtotalAmount();

    Money getTipAmount();

    BigDecimal getTaxRate();

    boolean hasGpsTaxRate();

    double getTaxRateLatitude();

    double getTaxRateLongitude();

    Date getTaxRateTimestamp();

    float getTaxRateLocAccuracy();

    String getCardLastFour();

    String getCardType();

    String getZip();

    String getFirstName();

    String getLastName();

    String getEmail();

    String getCompany();

    String getPhone();

    String getAddress();

    String getCity();

    String getState();

    String getCountry();

    String getDescription();

    String getInvoiceNumber();

    String getCustomerNumber();

    String getPONumber();
}
