/*
 * Holds everything needed to submit one card payment: card data, typed or taken from a swipe's
 * track data, billing contact details, recurring settings, signature, and subtotal, tip and
 * tax-rate amounts. The card number and expiration setters keep digits only, and getters derive
 * display and submission forms from those digits: grouped numbers, MM/YY expirations, masked
 * numbers and the last four. Setting valid track data copies its card number, expiration and names
 * into the typed fields, and clearing it undoes that, so both paths share the same fields. The
 * total is worked out on demand from subtotal, tip and a percentage tax rate rather than stored.
 */
package com.welrinix.ifterminal;

import android.graphics.Bitmap;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.commons.lang3.StringUtils;

public final class GatewayRequest {
	
	/**
	 * Card-type labels returned by getCardType; callers compare against these constants, so the
	 * string values are what downstream code sees.
	 */
	public static final String VISA = "Visa";
	public static final String AMERICAN_EXPRESS = "Amex";
	public static final String DISCOVER = "Discover";
	public static final String MASTERCARD = "MasterCard";
	public static final String MAESTRO = "Maestro";
	public static final String SOLO = "Solo";
	public static final String PAYPAL = "PayPal";
	public static final String UNKNOWN_CARD = "Unknown";
	
	/**
	 * Kind of gateway operation; GatewayResponse.isVoid checks for VOID, and AUTH_CAPTURE is the
	 * default for new requests and test fills.
	 */
	public enum TransactionType {
		AUTH_CAPTURE,
		AUTH_ONLY,
		PRIOR_AUTH_CAPTURE,
		VOID,
		CREDIT,
	}
	
	// use the setter
	TransactionType _transactionType = TransactionType.AUTH_CAPTURE;
	
	/**
	 * Digits only when written through setCardNumber or setTrackData; the test fill assigns it
	 * directly.
	 */
	String _cardNumber;
	/**
	 * Only checks that some digits are present; it does not check length or card type.
	 */
	public boolean hasValidCardNumber() {
		return !StringUtils.isEmpty(_cardNumber);
	}
	
	/**
	 * Stored as bare MMYY digits, so a complete value is 4 characters, which
	 * getExpirationComponent relies on.
	 */
	String _cardExpiration;
	public boolean hasValidExpiration() {
		// the formatted expiration is MM/YY (or masked), so a complete one is 5 characters
		String formatted = getFormattedExpiration();
		return formatted != null && 5 == formatted.length();
	}
	
	String _cardCode;
	boolean _doNotEmail;
	/**
	 * Non-null means the card was swiped; it is also the source of the number, expiration and
	 * names copied into the fields above.
	 */
	TrackData _trackData;
	Location _gpsLocation;
	Bitmap _signature;
	/**
	 * Encoded signature bytes, with _signatureType as their media type; both overloads of
	 * setSignatureData keep the two in step.
	 */
	byte[] _signatureData;
	String _signatureType;
	SignaturePath _signaturePath;
	boolean _testTransaction;
	ITransactionLogEntry _referencedTransaction;

	String _address;
	String _city;
	String _company;
	String _country;
	String _customerId;
	String _description;
	String _email;
	String _firstName;
	String _invoiceNumber;
	String _issueNumber;
	String _lastName;
	String _poNumber;
	String _phone;	
	String _recurringEndAmount;
	String _recurringEndCount;
	String _recurringEndDate;
	String _recurringStartDate;
	String _state;
	String _startDate;
	/**
	 * May be null; getTotalAmount adds it only when present and non-zero.
	 */
	Money _tipAmount;
	Money _subtotalAmount;
	
	/**
	 * Where and when the tax rate was obtained; nothing in this class reads these fields beyond
	 * their getters.
	 */
	float _taxRateLocAccuracy;
	double _taxRateLatitude;
	double _taxRateLongitude;
	Date _taxRateTimestamp;
	/**
	 * A percentage, not a fraction: 8.25 means 8.25 percent, which getTaxAmount divides by 100.
	 */
	BigDecimal _taxRate = BigDecimal.ZERO;
	
	String _zip;
	
	/**
	 * Branch order matters because later prefixes overlap earlier ones: the four Maestro prefixes
	 * under "4" are tested before the general "4" Visa rule, "601104" before "6011", and the final
	 * "6" catch-all only sees 6-numbers not already matched as Solo or Discover. A null or empty
	 * string matches nothing and gives Unknown.
	 */
	public static String getCardType(String normalisedCreditCardNumber) {
		if (normalisedCreditCardNumber == null) {
			return UNKNOWN_CARD;
		} else if (normalisedCreditCardNumber.startsWith("4903") || normalisedCreditCardNumber.startsWith("4905")
				|| normalisedCreditCardNumber.startsWith("4911") || normalisedCreditCardNumber.startsWith("4936")) {
			return MAESTRO;
		} else if (normalisedCreditCardNumber.startsWith("4")) {
			return VISA;
		} else if (normalisedCreditCardNumber.startsWith("34")
				|| normalisedCreditCardNumber.startsWith("37")) {
			return AMERICAN_EXPRESS;
		} else if (normalisedCreditCardNumber.startsWith("51")
				|| normalisedCreditCardNumber.startsWith("52")
				|| normalisedCreditCardNumber.startsWith("53")
				|| normalisedCreditCardNumber.startsWith("54")
				|| normalisedCreditCardNumber.startsWith("55")
				|| normalisedCreditCardNumber.startsWith("2")
				|| normalisedCreditCardNumber.startsWith("36")) {
			return MASTERCARD;
		} else if (normalisedCreditCardNumber.startsWith("6334")
				|| normalisedCreditCardNumber.startsWith("6767")) {
			return SOLO;
		} else if (normalisedCreditCardNumber.startsWith("601104")) {
			return PAYPAL;
		} else if (normalisedCreditCardNumber.startsWith("6011")
				|| normalisedCreditCardNumber.startsWith("644")
				|| normalisedCreditCardNumber.startsWith("645")
				|| normalisedCreditCardNumber.startsWith("646")
				|| normalisedCreditCardNumber.startsWith("647")
				|| normalisedCreditCardNumber.startsWith("648")
				|| normalisedCreditCardNumber.startsWith("649")
				|| normalisedCreditCardNumber.startsWith("65")
				||  (normalisedCreditCardNumber.startsWith("622")
					&& (normalisedCreditCardNumber.startsWith("622126")
						|| normalisedCreditCardNumber.startsWith("622127")
						|| normalisedCreditCardNumber.startsWith("622128")
						|| normalisedCreditCardNumber.startsWith("622129")
						|| normalisedCreditCardNumber.startsWith("62213")
						|| normalisedCreditCardNumber.startsWith("62214")
						|| normalisedCreditCardNumber.startsWith("62215")
						|| normalisedCreditCardNumber.startsWith("62216")
						|| normalisedCreditCardNumber.startsWith("62217")
						|| normalisedCreditCardNumber.startsWith("62218")
						|| normalisedCreditCardNumber.startsWith("62219")
						|| normalisedCreditCardNumber.startsWith("6222")
						|| normalisedCreditCardNumber.startsWith("6223")
						|| normalisedCreditCardNumber.startsWith("6224")
						|| normalisedCreditCardNumber.startsWith("6225")
						|| normalisedCreditCardNumber.startsWith("6226")
						|| normalisedCreditCardNumber.startsWith("6227")
						|| normalisedCreditCardNumber.startsWith("6228")
						|| normalisedCreditCardNumber.startsWith("62290")
						|| normalisedCreditCardNumber.startsWith("62291")
						|| normalisedCreditCardNumber.startsWith("622920")
						|| normalisedCreditCardNumber.startsWith("622921")
						|| normalisedCreditCardNumber.startsWith("622922")
						|| normalisedCreditCardNumber.startsWith("622923")
						|| normalisedCreditCardNumber.startsWith("622924")
						|| normalisedCreditCardNumber.startsWith("622925")))) {
			return DISCOVER;
		} else if (normalisedCreditCardNumber.startsWith("50")
				|| normalisedCreditCardNumber.startsWith("56")
				|| normalisedCreditCardNumber.startsWith("57")
				|| normalisedCreditCardNumber.startsWith("58")
				|| normalisedCreditCardNumber.startsWith("6")) {
			return MAESTRO;
		} else {
			return UNKNOWN_CARD;
		}
	}
	
	/**
	 * Group lengths for spacing a card number; the trailing 0 ends the list, so digits after the
	 * last listed group stay together in one final group.
	 */
	static final int[] VISA_GROUPS = { 4, 4, 4, 0 };
	static final int[] AMEX_GROUPS = { 4, 6, 0 };
	
	/**
	 * Strips non-digits, keeps at most 19, then inserts spaces per the group table. A 16-digit
	 * number becomes 4-4-4-4; a 15-digit number starting 34 becomes 4-6-5. Null input returns
	 * null.
	 */
	public static String formatCardNumber(String cardNumber) {
		String formatted = null;

		if (cardNumber != null) {
			formatted = cardNumber.replaceAll("[^0-9]", "");
			
			// cap the number at 19 digits before grouping
			if (formatted.length() > 19) {
				formatted = formatted.substring(0, 19);
			}
			
			int[] groups;
			if (getCardType(formatted).equals(AMERICAN_EXPRESS)) {
				groups = AMEX_GROUPS;
			} else {
				groups = VISA_GROUPS;
			}
			
			StringBuilder str = new StringBuilder(formatted);
			
			// insert a space after each group; a 0 entry ends the group list
			int groupEndIndex = 0;
			// Worked example for 16 digits: insert at 4, index becomes 5; then 9, becomes 10; then
			// 14, giving four groups of four, and the 0 entry stops the loop.
			for (int i = 0; groups[i] != 0; i++) {
				groupEndIndex += groups[i];
				// Stops when the next split point reaches the end, so "4111" gets no trailing
				// space and short numbers are spaced only as far as they go.
				if (groupEndIndex >= str.length())
					break;

				str.insert(groupEndIndex, " ");
				// Steps past the space just inserted so the next group length is counted from the
				// following digit.
				groupEndIndex++;
			}

			formatted = str.toString();
		}

		return formatted;
	}
	
	/**
	 * Reduces input to digits and adds a slash after the month once a third digit exists: "1225"
	 * gives "12/25", "123" gives "12/3", "12" is returned unchanged, and "122599" is cut to
	 * "12/25".
	 */
	public static String formatExpiration(String expiration) {
		
		if (expiration == null) {
			return null;
		}
		
		expiration = expiration.replaceAll("[^0-9]", "");
		
		// add a forward slash to the expiration.  if less than 3 digits are entered, do nothing
		if (expiration.length() >= 3) {
			// we have more than 4 digits...
			if (expiration.length() > 4) {
				// chop it to 4
				expiration = expiration.substring(0, 4);
			}
			expiration = String.format(Utils.rootLocale(), "%s/%s", expiration.substring(0,2), expiration.substring(2));
		}

		return expiration;
	}

	/**
	 * True for any track data, encrypted or not.
	 */
	public boolean isSwiped() { return _trackData != null; }
	public boolean isTestTransaction() { return _testTransaction; }
	public void setTestTransaction(boolean value) { _testTransaction = value; }
	public TransactionType getTransactionType() { return _transactionType; }
	public void setTransactionType(TransactionType t) { _transactionType = t; }
	
	public String getCardNumber() { return _cardNumber; }
	/**
	 * The value must not be null, since replaceAll is called on it; clearing uses an empty string,
	 * as setTrackData does.
	 */
	public void setCardNumber(String value) { _cardNumber = value.replaceAll("[^0-9]", ""); }
	public String getCardExpiration() { return _cardExpiration; }
	public void setCardExpiration(String value) { _cardExpiration = value.replaceAll("[^0-9]", ""); }
	public String getCardCode() { return _cardCode; }
	public void setCardCode(String value) { _cardCode = value; }
	public boolean getDoNotEmail() { return _doNotEmail; }
	public void setDoNotEmail(boolean doNotEmail) { _doNotEmail = doNotEmail; }
	
	public boolean hasSignature() { return _signatureData != null; }
	public Bitmap getSignatureBitmap() { return _signature; }
	public byte[] getSignatureData() { return _signatureData; }
	/**
	 * Clears the stored bytes and type first so that a null bitmap leaves no stale signature;
	 * otherwise encodes the bitmap as PNG, whose lossless format makes the quality argument
	 * irrelevant.
	 */
	public void setSignatureData(Bitmap signature) {
		_signature = signature;
		_signatureData = null;
		_signatureType = null;
		if (_signature != null) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			_signature.compress(Bitmap.CompressFormat.PNG, 100, baos);
			_signatureData = baos.toByteArray();
			_signatureType = "image/png";
		}
	}
	/**
	 * Stores a non-empty string as UTF-8 JSON bytes; an empty or null string, or an encoding
	 * failure, leaves data and type null. Unlike the bitmap overload, this leaves the stored
	 * bitmap as it was.
	 */
	public void setSignatureData(String signature) {
		_signatureData = null;
		_signatureType = null;
		if (!StringUtils.isEmpty(signature)) {
			try {
				_signatureData = signature.getBytes("UTF-8");
				_signatureType = "application/json";
			} catch (UnsupportedEncodingException uee) {
				Log.e("signature used unsupported encoding: %s", uee.getMessage());
			}
		}
	}
	public SignaturePath getSignaturePath() { return _signaturePath; }
	public void setSignaturePath(SignaturePath value) { _signaturePath = value; }
	public String getSignatureType() { return _signatureType; }
	
	public Location getGpsLocation() { return _gpsLocation; }
	public void setGpsLocation(Location value) { _gpsLocation = value; }
	
	
	public String getAddress() { return _address; }
	public void setAddress(String value) { _address = value; }
	public String getCity() { return _city; }
	public void setCity(String value) { _city = value; }
	public String getCompany() { return _company; }
	public void setCompany(String value) { _company = value; }
	public String getCountry() { return _country; }
	public void setCountry(String value) { _country = value; }
	public String getCustomerId() { return _customerId; }
	public void setCustomerId(String value) { _customerId = value; }
	public String getDescription() { return _description; }
	public void setDescription(String value) { _description = value; }
	public String getEmail() { return _email; }
	public void setEmail(String value) { _email = value; }
	public String getFirstName() { return _firstName; }
	public void setFirstName(String value) { _firstName = value; }
	/**
	 * Combines whichever identifiers are present: both give "invoice customerId" joined by one
	 * space, one gives that value alone, and neither gives null.
	 */
	public String getInvoiceNumberAndOrCustomerId() {
		String identifier = null;

		boolean hasInvoiceNumber = !StringUtils.isEmpty(_invoiceNumber);
		boolean hasCustomerId = !StringUtils.isEmpty(_customerId);

		if (hasInvoiceNumber || hasCustomerId) {
			if (hasInvoiceNumber && hasCustomerId) {
				identifier = String.format(Utils.rootLocale(), "%s %s", _invoiceNumber, _customerId);
			} else if (hasInvoiceNumber) {
				identifier = _invoiceNumber;
			} else {
				identifier = _customerId;
			}
		}

		return identifier;
	}
	public String getInvoiceNumber() { return _invoiceNumber; }
	public void setInvoiceNumber(String value) { _invoiceNumber = value; }
	public String getIssueNumber() { return _issueNumber; }
	public void setIssueNumber(String value) { _issueNumber = value; }
	public String getLastName() { return _lastName; }
	public void setLastName(String value) { _lastName = value; }
	public String getPONumber() { return _poNumber; }
	public void setPONumber(String value) { _poNumber = value; }
	public String getPhone() { return _phone; }
	public void setPhone(String value) { _phone = value; }
	public String getRecurringEndAmount() { return _recurringEndAmount; }
	public void setRecurringEndAmount(String value) { _recurringEndAmount = value; }
	public String getRecurringEndCount() { return _recurringEndCount; }
	public void setRecurringEndCount(String value) { _recurringEndCount = value; }
	public String getRecurringEndDate() { return _recurringEndDate; }
	public void setRecurringEndDate(String value) { _recurringEndDate = value; }
	
	/**
	 * Maps the frequency to its index in enum declaration order, 0 for ONE_TIME_ONLY to 6 for
	 * YEARLY; setRecurringFreqPosition is its inverse.
	 */
	public int getRecurringFreqPosition() {
		int position = 0;
		switch (_recurringFrequency) {
		case ONE_TIME_ONLY:
			position = 0;
			break;
			
		case WEEKLY:
			position = 1;
			break;
			
		case EVERY_OTHER_WEEK:
			position = 2;
			break;
			
		case MONTHLY:
			position = 3;
			break;
			
		case QUARTERLY:
			position = 4;
			break;
			
		case TWICE_YEARLY:
			position = 5;
			break;
			
		case YEARLY:
			position = 6;
			break;
		}
		
		return position;
	}
	public void setRecurringFreqPosition(int value) {
		// Any position outside 0 to 6 falls through the switch and keeps this ONE_TIME_ONLY
		// default.
		RecurringFrequency frequency = RecurringFrequency.ONE_TIME_ONLY;
		switch (value) {
		case 0:
			frequency = RecurringFrequency.ONE_TIME_ONLY;
			break;
			
		case 1:
			frequency = RecurringFrequency.WEEKLY;
			break;
			
		case 2:
			frequency = RecurringFrequency.EVERY_OTHER_WEEK;
			break;
			
		case 3:
			frequency = RecurringFrequency.MONTHLY;
			break;
			
		case 4:
			frequency = RecurringFrequency.QUARTERLY;
			break;
			
		case 5:
			frequency = RecurringFrequency.TWICE_YEARLY;
			break;
			
		case 6:
			frequency = RecurringFrequency.YEARLY;
			break;
		}
		
		_recurringFrequency = frequency;
	}
	public RecurringFrequency getRecurringFrequency() { return _recurringFrequency; }
	public void setRecurringFrequency(RecurringFrequency value) { _recurringFrequency = value; }
	public String getRecurringStartDate() { return _recurringStartDate; }
	public void setRecurringStartDate(String value) { _recurringStartDate = value; }
	public String getState() { return _state; }
	public void setState(String value) { _state = value; }
	public String getStartDate() { return _startDate; }
	public void setStartDate(String value) { _startDate = value; }

	public boolean hasEncryptedTrackData() {
		return _trackData != null && _trackData.isEncrypted();
	}
	public TrackData getTrackData() {
		return _trackData;
	}
	/**
	 * Non-null data is taken only if it reports itself valid; invalid data is ignored and leaves
	 * all current fields unchanged. Valid data overwrites card number, expiration and both names.
	 */
	public void setTrackData(TrackData value) {
		if (value == null) {
			// setting to null is allowed, but should be used carefully
			if (_trackData != null) {
				// unset all the fields that got set based on the magstripe info
				setCardNumber("");
				setCardExpiration("");
				// A name is cleared only if it still equals the one from the track, so a name the
				// user edited after swiping is kept.
				if (_trackData.getFirstName() != null && _trackData.getFirstName().equals(_firstName)) {
					setFirstName("");
				}
				if (_trackData.getLastName() != null && _trackData.getLastName().equals(_lastName)) {
					setLastName("");
				}
				_trackData = null;
			}
		} else {
			if (value.isValid()) {
				_trackData = value;
				setCardNumber(_trackData.getCardNumber());
				setCardExpiration(_trackData.getCardExpiration());
				setFirstName(_trackData.getFirstName());
				setLastName(_trackData.getLastName());
			}
		}
	}
	public String getZip() { return _zip; }
	public void setZip(String value) { _zip = value; }
	public ITransactionLogEntry getReferencedTransaction() {
		return _referencedTransaction;
	}
	public void setReferencedTransaction(ITransactionLogEntry value) { _referencedTransaction = value; }

	public Money getSubtotalAmount() { return _subtotalAmount; }
	/**
	 * Unlike most setters this rejects null, so once set the subtotal can be replaced but not
	 * removed through the setter.
	 */
	public void setSubtotalAmount(Money value) {
		if (value == null) {
			throw new IllegalArgumentException("amount");
		}
		_subtotalAmount = value;
	}
	
	/**
	 * Returns null when no subtotal is set; otherwise adds tip and computed tax in the subtotal's
	 * currency. Example: 10.00 with a 2.00 tip and 8.25 percent tax gives 10.00 + 2.00 + 0.83 =
	 * 12.83.
	 */
	public Money getTotalAmount() {
		Money totalMoney = null;
		if (_subtotalAmount != null) {
			totalMoney = _subtotalAmount;
			Money taxAmount = getTaxAmount();
			if (_tipAmount != null && !_tipAmount.isZero()) {
				totalMoney = new Money(totalMoney.getAmount().add(_tipAmount.getAmount()), totalMoney.getCurrency());
			}
			if (taxAmount != null && !taxAmount.isZero()) {
				totalMoney = new Money(totalMoney.getAmount().add(taxAmount.getAmount()), totalMoney.getCurrency());
			}
		}
		return totalMoney;
	}
	
	/**
	 * Tax is the subtotal times the rate divided by 100, rounded half-up to 2 places: 10.00 at
	 * 8.25 gives 0.825, rounded to 0.83. The tip is not taxed. BigDecimal.equals compares scale
	 * too, so a rate of 0.00 is not equal to ZERO and yields a zero amount instead of null.
	 */
	public Money getTaxAmount() {
		Money taxAmount = null;
		
		if (!_taxRate.equals(BigDecimal.ZERO) && _subtotalAmount != null) {
			BigDecimal taxRate = _taxRate.scaleByPowerOfTen(-2);
			BigDecimal taxPreRounding = _subtotalAmount.getAmount().multiply(taxRate); 
			BigDecimal actualAmount = taxPreRounding.setScale(2, RoundingMode.HALF_UP);
			taxAmount = new Money(actualAmount, _subtotalAmount.getCurrency());
		}
		
		return taxAmount;
	}

	public BigDecimal getTaxRate() { return _taxRate; }
	public void setTaxRate(BigDecimal taxRate) { _taxRate = taxRate; }
	
	public Money getTipAmount() { return _tipAmount; }
	public void setTipAmount(Money value) { _tipAmount = value; }
	
	/**
	 * Splits the formatted expiration only when the stored digits are exactly 4 long; index 0 is
	 * the month and 1 the year, and any other length gives null. With encrypted track data the
	 * formatted value is the mask, so each part comes back as "**".
	 */
	private String getExpirationComponent(int index) {
		String[] expirationComponents = null;
		if (_cardExpiration != null && 4 == _cardExpiration.length()) {
			expirationComponents = getFormattedExpiration().split("/"); 
		}
		
		return expirationComponents == null ? null : expirationComponents[index];
	}
	
	public String getExpirationMonth() {
		return getExpirationComponent(0);
	}
	
	public String getExpirationYear() {
		return getExpirationComponent(1);
	}
	
	public String getFourDigitExpirationYear() {
		String twoDigitYear = getExpirationYear();
		// Assumes the two-digit year is in the 2000s: YY becomes 20YY.
		return twoDigitYear == null ? null : "20" + twoDigitYear;
	}
	
	public String getExpirationWithFourDigitYear() {
		String month = getExpirationMonth();
		String year = getExpirationYear();
		// Produces MM20YY with no separator, or null when either part is missing.
		return month != null && year != null ?	String.format(Utils.rootLocale(), "%s20%s", month, year) : null;
	}
	
	public String getFormattedCardNumber() {
		return formatCardNumber(_cardNumber);
	}
	
	public String getFormattedExpiration() {
		// Encrypted track data hides the real expiration, so a fixed mask of the same MM/YY length
		// is shown instead.
		return hasEncryptedTrackData() ? "**/**" : formatExpiration(_cardExpiration);
	}
	
	/**
	 * The last name decides the form: both names give "first last", only a last name gives it
	 * alone, and without a last name the first name is returned as is, which may be null or empty.
	 */
	public String getFullName() {
		String fullName = null;
		
		boolean hasFirstName = !StringUtils.isEmpty(_firstName);
		boolean hasLastName = !StringUtils.isEmpty(_lastName);
		
		if (hasLastName) {
			if (hasFirstName) {
				fullName = String.format(Utils.rootLocale(), "%s %s", _firstName, _lastName);
			} else {
				fullName = _lastName;
			}
		} else {
			fullName = _firstName; // nulls are ok here so I don't check for value
		}
		
		return fullName;
	}
	
	public String getCardType() {
		return getCardType(_cardNumber);
	}
	
	/**
	 * Returns the whole digit string when it has 4 digits or fewer, and null only when no card
	 * number is set.
	 */
	public String getCardLastFour() {
		String lastFour = _cardNumber == null ? null : _cardNumber.replaceAll("[^0-9]", "");
		if (lastFour != null) {
			int numDigits = lastFour.length();
			if (numDigits > 4) {
				lastFour = lastFour.substring(numDigits - 4);
			}
		}
		return lastFour;
	}
	
	/**
	 * Masks all but the last four digits so the result matches formatCardNumber's grouping for
	 * common lengths: 16 digits give "xxxx xxxx xxxx 1111" and 15 digits give "xxxx xxxxxx x" plus
	 * the last four, matching 4-6-5. Other lengths get one unspaced x per hidden digit, and 4
	 * digits or fewer are returned unmasked.
	 */
	public String getSanitizedCardNumber() {
		String sanitized = _cardNumber == null ? null : _cardNumber.replaceAll("[^0-9]", "");
		String lastFour = null;
		
		if (sanitized != null) {
			int allButLastFour = -1;
			int numPlaces = sanitized.length();
			lastFour = getCardLastFour();
			
			if (numPlaces > 4) {
				allButLastFour = numPlaces - 4;
				String lotsOfXs = LOTS_OF_X.substring(0, allButLastFour);
				switch (numPlaces) {
				case 15:
					lotsOfXs = LOTS_OF_X_FIFTEEN;
					break;
					
				case 16:
					lotsOfXs = LOTS_OF_X_SIXTEEN;
					break;
				}
				lastFour = String.format(Utils.rootLocale(), "%s%s", lotsOfXs, lastFour);
			}
		}
		
		return lastFour;
	}
	/**
	 * Source of unspaced masks; its length limits how many hidden digits can be masked this way.
	 */
	private static final String LOTS_OF_X = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
	private static final String LOTS_OF_X_SIXTEEN = "xxxx xxxx xxxx ";
	private static final String LOTS_OF_X_FIFTEEN = "xxxx xxxxxx x";
	
	public float getTaxRateLocAccuracy() {
		return _taxRateLocAccuracy;
	}

	public void setTaxRateLocAccuracy(float taxRateLocAccuracy) {
		this._taxRateLocAccuracy = taxRateLocAccuracy;
	}

	public double getTaxRateLatitude() {
		return _taxRateLatitude;
	}

	public void setTaxRateLatitude(double taxRateLatitude) {
		this._taxRateLatitude = taxRateLatitude;
	}

	public double getTaxRateLongitude() {
		return _taxRateLongitude;
	}

	public void setTaxRateLongitude(double taxRateLongitude) {
		this._taxRateLongitude = taxRateLongitude;
	}

	public Date getTaxRateTimestamp() {
		return _taxRateTimestamp;
	}

	public void setTaxRateTimestamp(Date taxRateTimestamp) {
		this._taxRateTimestamp = taxRateTimestamp;
	}
	
	/**
	 * Declaration order is the position order used by getRecurringFreqPosition and
	 * setRecurringFreqPosition, so reordering constants changes those indices.
	 */
	public enum RecurringFrequency {
		ONE_TIME_ONLY,
		WEEKLY,
		EVERY_OTHER_WEEK,
		MONTHLY,
		QUARTERLY,
		TWICE_YEARLY,
		YEARLY
	}
	
	// use the setter
	RecurringFrequency _recurringFrequency = RecurringFrequency.ONE_TIME_ONLY;
	
	/**
	 * Fills a ready-to-submit test request by assigning fields directly, which bypasses setter
	 * normalisation and the subtotal null check. Tip, tax rate, track data and signature are left
	 * as they were.
	 */
	public void fillTestValuesForCurrency(Currency currency) {
		GregorianCalendar now = new GregorianCalendar();
		// Calendar.MONTH counts from 0, so 1 is added; the year is next year's last two digits,
		// and %02d pads both, giving a 4-digit MMYY that is about a year ahead.
		int month = now.get(Calendar.MONTH) + 1;
		int year = (now.get(Calendar.YEAR) + 1) % 100;
		String expirationString = String.format(Utils.rootLocale(), "%02d%02d", month, year);

		_transactionType = TransactionType.AUTH_CAPTURE;
		_cardNumber = "4111111111111111";
		_cardCode = "111";
		_cardExpiration = expirationString;
		
		_subtotalAmount = new Money("1", currency);
		_email = "john@example.com";
		_firstName = "John";
		_lastName = "Example";
		_invoiceNumber = "1234";
		_description = "Test transaction";
		_company = "Example Inc.";
		_phone = "(425) 555-1212";
		_address = "1 Main St.";
		_city = "Redmond";
		_state = "WA";
		_zip = "98052";
		_country = "US";
		
		_testTransaction = true;
	}
	
}
