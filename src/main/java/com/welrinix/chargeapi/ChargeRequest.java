/*
 * Holds the fields of a charge that another app asks for, each paired with a Bundle key in Keys.
 * Every value stays a raw string except the extra parameters, which stay a Bundle.
 */
package com.welrinix.chargeapi;

import android.os.Bundle;

/**
 * A charge asked for by another app. Keys names every field that the request reads.
 */
public class ChargeRequest {

    /**
     * Each constant matches one field below by name, for example AMOUNT_FIXED and _amountFixed.
     * The string value, not the constant's name, is what serves as the key.
     */
    public static class Keys {
        public static final String ADDRESS = "address";
        public static final String AMOUNT = "amount";
        public static final String AMOUNT_FIXED = "amountFixed";
        public static final String CITY = "city";
        public static final String COMPANY = "company";
        public static final String COUNTRY = "country";
        public static final String CURRENCY = "currency";
        public static final String DESCRIPTION = "description";
        public static final String EMAIL = "email";
        public static final String EXTRA_PARAMS = "extraParams";
        public static final String FIRST_NAME = "firstName";
        public static final String INVOICE_NUMBER = "invoiceNumber";
        public static final String LAST_NAME = "lastName";
        public static final String PHONE = "phone";
        public static final String RETURN_APP_NAME = "returnAppName";
        public static final String RETURN_IMMEDIATELY = "returnImmediately";
        public static final String STATE = "state";
        public static final String TAX_RATE = "taxRate";
        public static final String ZIP = "zip";
    }

    /**
     * These are protected and this class has no setters, so only subclasses or classes in this
     * package can assign them.
     */
    protected String _returnAppName;
    protected String _returnImmediately;
    protected String _address;
    protected String _amount;
    protected String _amountFixed;
    protected String _city;
    protected String _company;
    protected String _country;
    protected String _currency;
    protected String _description;
    protected String _email;
    protected Bundle _extraParams;
    protected String _firstName;
    protected String _invoiceNumber;
    protected String _lastName;
    protected String _phone;
    protected String _state;
    protected String _taxRate;
    protected String _zip;

    /**
     * Returns null until a subclass or a class in this package assigns the field.
     */
    public String getReturnAppName() {
        return _returnAppName;
    }
}
