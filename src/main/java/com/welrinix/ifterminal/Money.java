/*
 * Pairs a BigDecimal amount with a Currency and formats it either bare, with two decimals and no
 * symbol, or with the currency symbol and parentheses for negatives. Addition and comparison
 * refuse to mix currencies.
 */
package com.welrinix.ifterminal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Currency;
import java.util.Locale;

import org.apache.commons.lang3.ObjectUtils;

public final class Money implements Comparable {
	/**
	 * Positive and negative subpatterns: with symbol $, -5 prints as ($5.00) and 1234.5 as
	 * $1,234.50.
	 */
	final static String PRETTY_FORMAT = "%s#,##0.00;(%s#,##0.00)";
	/**
	 * Always two decimals with a dot and no grouping, whatever the currency: 1234.5 gives 1234.50
	 * and -3 gives -3.00.
	 */
	final static DecimalFormat BARE_FORMATTER = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));

	public final static DecimalFormat TAX_RATE_FORMATTER = new DecimalFormat("0.###", new DecimalFormatSymbols(Locale.US));

	public final static Currency CAD = Currency.getInstance("CAD");
	public final static Currency USD = Currency.getInstance("USD");
	public final static Currency AUD = Currency.getInstance("AUD");
	public final static Currency EUR = Currency.getInstance("EUR");
	public final static Currency GBP = Currency.getInstance("GBP");

	Currency _currency;
	BigDecimal _amount;
	DecimalFormat _prettyFormatter;

	public Money(Currency currency) {
		this(new BigDecimal("0"), currency);
	}

	public Money(BigDecimal amount, Currency currency) {
		if (amount == null) {
			throw new IllegalArgumentException("amount");
		}

		if (currency == null) {
			throw new IllegalArgumentException("currency");
		}

		_amount = amount;
		_currency = currency;

		_prettyFormatter = new DecimalFormat(String.format(PRETTY_FORMAT, currency.getSymbol(), currency.getSymbol()));
	}

	/**
	 * Converts a string of any digits into a monetary amount. If string
	 * contains non-digits they are ignored other than a leading - sign.
	 */
	public Money(String digits, Currency currency) {
		if (digits == null) {
			throw new IllegalArgumentException("digits");
		}

		if (currency == null) {
			throw new IllegalArgumentException("currency");
		}

		// a leading - sign makes the amount negative
		boolean isNegative = digits.startsWith("-");

		// remove all non-digits
		String amt = digits.replaceAll("[^0-9]", "");
		// Only a minus as the very first character counts, so $-5 becomes a positive 5.00 in USD;
		// a string with no digits, such as abc, becomes zero.
		if (amt.length() == 0) {
			amt = "0";
		}

		_currency = currency;

		// rather than an integer in cents this is a bigdecimal with a scale
		// based on the currency
		_amount = new BigDecimal(new BigInteger(amt), _currency.getDefaultFractionDigits());
		_prettyFormatter = new DecimalFormat(String.format(PRETTY_FORMAT, currency.getSymbol(), currency.getSymbol()));
		if (isNegative) {
			_amount = _amount.negate();
		}
	}

	public Money add(Money other) {
		// Mixing currencies throws rather than converting.
		if (!_currency.equals(other.getCurrency())) {
			throw new UnsupportedOperationException();
		}

		return new Money(_amount.add(other.getAmount()), _currency);
	}

	public BigDecimal getAmount() {
		return _amount;
	}

	public long getAmountInCents() {
		// Shifts the point by the currency's fraction digits and drops any remainder: 12.345 in
		// USD gives 1234, and -0.50 gives -50.
		return _amount.movePointRight(_currency.getDefaultFractionDigits()).longValue();
	}

	public Currency getCurrency() {
		return _currency;
	}

	/**
	 * Format the amount without any currency symbols.
	 */
	public String formattedAmountBare() {
		return BARE_FORMATTER.format(_amount);
	}

	/**
	 * Format this amount using the correct currency symbols.
	 */
	public String formattedAmountPretty() {
		return _prettyFormatter.format(_amount);
	}

	@Override
	public boolean equals(Object obj) {
		Money other = obj instanceof Money ? (Money) obj : null;
		// BigDecimal.equals also compares scale, so amounts 1.0 and 1.00 are unequal here although
		// compareTo returns 0 for them.
		return other != null && ObjectUtils.equals(_currency, other.getCurrency()) && ObjectUtils.equals(_amount, other.getAmount());
	}

	@Override
	public int compareTo(Object o) {
		// A non-Money argument throws ClassCastException and a different currency throws
		// IllegalArgumentException.
		Money other = (Money) o;
		if (!ObjectUtils.equals(_currency, other.getCurrency())) {
			throw new IllegalArgumentException("mismatched currency");
		}
		return _amount.compareTo(other.getAmount());
	}

	public boolean isNegative() {
		return _amount != null && BigDecimal.ZERO.compareTo(_amount) > 0;
	}

	public boolean isPositive() {
		return _amount != null && BigDecimal.ZERO.compareTo(_amount) < 0;
	}

	public boolean isZero() {
		return _amount == null || BigDecimal.ZERO.compareTo(_amount) == 0;
	}

	@Override
	public String toString() {
		return formattedAmountPretty();
	}
}
