/*
 * Turns a card reader's swipe bytes into track strings and card fields. The constructor calls
 * parseTrackData to get an ASCII string. For a plain frame that string is the whole buffer. For an
 * encrypted frame it is the masked tracks after the header, and the same pass records the KSN and
 * the hex of each encrypted track. The constructor then keeps the first track 1 and track 2 blocks
 * found by the search patterns and calls validateAndParse, which fills the fields the getters
 * return.
 */
package com.welrinix.ifterminal;

import static org.apache.commons.lang3.StringUtils.isEmpty;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;

public final class TrackData
{
	public TrackData(byte[] data)
	{
		this(data, (byte)0);
	}
	
	public TrackData(byte[] data, byte flags)
	{		
		// The bytes must be stored first because parseTrackData reads _rawTrackData, not a
		// parameter.
		_rawTrackData = data;
		String rawDataString;
		try {
			rawDataString = parseTrackData(flags);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
		// Only the first match of each pattern is kept; with no match the raw track stays null and
		// hasTrack1 or hasTrack2 reports false.
		Matcher t1Matcher = Track1Format.SEARCH_PATTERN.matcher(rawDataString);
		if (t1Matcher.find())
			_rawTrack1 = t1Matcher.group();
		
		Matcher t2Matcher = Track2Format.SEARCH_PATTERN.matcher(rawDataString);
		if (t2Matcher.find())
			_rawTrack2 = t2Matcher.group();
		
		validateAndParse();
	}
	
	public String getCardNumber()
	{
		return _cardNumber;
	}
	
	public String getCardExpiration()
	{
		return _cardExpiration;
	}

	public String getFirstName()
	{
		return _firstName;
	}
	
	/**
	 * Re-wraps each stripped track in its sentinels, so a raw track 1 "%B123^X?" comes back as
	 * "%B123^X?"; a missing track adds nothing, and with neither track the result is empty.
	 */
	public String generateTrackDataString() {
		StringBuilder sb = new StringBuilder();
		if (!isEmpty(_rawTrack1)) {
			sb.append('%').append(getTrack1Stripped()).append('?');
		}
		if (!isEmpty(_rawTrack2)) {
			sb.append(';').append(getTrack2Stripped()).append('?');
		}		
		return sb.toString();
	}
	
	public String getLastName()
	{
		return _lastName;
	}
	
	public byte[] getRawTrackData()
	{
		return _rawTrackData;
	}
	
	public String getRawTrack1()
	{
		return _rawTrack1;
	}
	
	public String getRawTrack2()
	{
		return _rawTrack2;
	}
	
	public String getRawTrackDataString()
	{
		try {
			return _rawTrackData != null ? new String(_rawTrackData, "US-ASCII") : generateTrackDataString();
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}
	
	public String getTrack1Stripped()
	{
		return strip(_rawTrack1);
	}
	
	public String getTrack2Stripped()
	{
		return strip(_rawTrack2);
	}
	
	public boolean isEncrypted()
	{
		return _encryptionKSN != null;
	}
	
	public String getEncryptionKSN()
	{
		return _encryptionKSN;
	}
	
	public String getEncryptedTrack1()
	{
		return _encryptedTrack1;
	}
	
	public String getEncryptedTrack2()
	{
		return _encryptedTrack2;
	}
	
	public boolean hasTrack1()
	{
		return !isEmpty(_rawTrack1);
	}
	
	public boolean hasTrack2()
	{
		return !isEmpty(_rawTrack2);
	}
	
	public boolean isValid()
	{
		return _isValid;
	}
	
	/**
	 * Returns true only on a pattern match; an empty first or last name after trimming leaves that
	 * field unchanged.
	 */
	boolean parseTrack1()
	{
		boolean parsed = false;
		if (!isEmpty(_rawTrack1)) {
			Matcher m = Track1Format.PARSE_PATTERN.matcher(_rawTrack1);
			if (m.find()) {
				String pan = m.group(1);
				String last = m.group(2);
				String first = m.group(3);
				String ed = m.group(4);
				String yy = m.group(5);
				String mm = m.group(6);
				_cardNumber = pan;
				first = StringUtils.strip(first);
				if (!isEmpty(first))
					_firstName = first;
				last = StringUtils.strip(last);
				if (!isEmpty(last))
					_lastName = last;
				// A lone separator here means no date; four digits arrive as YYMM and are stored
				// as MMYY, so "2512" gives "1225".
				if (ed.equals("^"))
					_cardExpiration = null;
				else
					_cardExpiration = mm + yy;
				parsed = true;
			}
		}
		return parsed;
	}
	
	/**
	 * Track 2 has no name fields, so both names are cleared, and the date is reordered from YYMM
	 * to MMYY as for track 1.
	 */
	boolean parseTrack2()
	{
		boolean parsed = false;
		if (!isEmpty(_rawTrack2)) {
			Matcher m = Track2Format.PARSE_PATTERN.matcher(_rawTrack2);
			if (m.find()) {
				String pan = m.group(1);
				String ed = m.group(2);
				String yy = m.group(3);
				String mm = m.group(4);
				_cardNumber = pan;
				_firstName = null;
				_lastName = null;
				if (ed.equals("="))
					_cardExpiration = null;
				else
					_cardExpiration = mm + yy;
				parsed = true;
			}
		}
		return parsed;
	}
	
	/**
	 * Drops the first and last character only when the track starts with a sentinel, e.g.
	 * ";12345678=2512?" gives "12345678=2512"; null, empty or two-character input gives null, and
	 * other strings pass through unchanged.
	 */
	String strip(String track)
	{
		if (isEmpty(track) || track.length() <= 2) {
			track = null;
		} else if (track.startsWith("%") || track.startsWith(";")) {
			track = track.substring(1, track.length() - 1);
		}
		return track;
	}
	
	void validateAndParse()
	{
		// Track 2 is tried only when track 1 fails, so track 1 wins when both parse and track 2
		// never clears its names.
		if (parseTrack1())
			_isValid = true;
		else if (parseTrack2())
			_isValid = true;
		else
			_isValid = false;
	}

	private String parseTrackData(byte flags) throws UnsupportedEncodingException
	{
		String trackString;
		_encryptionKSN = null;
		// The encrypted layout is used only with a full header, the encrypted flag bit set and the
		// start sentinel as the first byte; otherwise the whole buffer is decoded as ASCII, and
		// null becomes an empty string.
		if (_rawTrackData == null || 
				_rawTrackData.length < ENCRYPTED_HEADER_LENGTH ||
				(flags & FLAGS_ENCRYPTED_MASK) == 0 ||
				_rawTrackData[0] != ENCRYPTED_START_SENTINEL)
		{
			trackString = _rawTrackData == null ? "" : new String(_rawTrackData, "US-ASCII");
		} else {
			// The KSN is read only when the high bit of the last header byte is set and bytes
			// remain beyond header and footer; it is the ten bytes just before the footer, so a
			// 100-byte frame yields bytes 87 to 96 as hex.
			if ((_rawTrackData[KSN_LENGTH-1] & KSN_PRESENT_MASK) != 0 &&
					_rawTrackData.length - ENCRYPTED_HEADER_LENGTH - ENCRYPTED_FOOTER_LENGTH > 0)
			{
				byte[] ksn = new byte[KSN_LENGTH];
				System.arraycopy(_rawTrackData, _rawTrackData.length -KSN_LENGTH - ENCRYPTED_FOOTER_LENGTH, ksn, 0, ksn.length);
				_encryptionKSN = new String(Hex.encodeHex(ksn));
				Log.d("encryption KSN: %s", _encryptionKSN);
			}
			
			// Header bytes 5 to 7 are unsigned track lengths; the mask keeps lengths above 127
			// from turning negative.
			int track1Length = _rawTrackData[5] & 0xFF;
			int track2Length = _rawTrackData[6] & 0xFF;
			int track3Length = _rawTrackData[7] & 0xFF;
			int dataLength = _rawTrackData.length;
			int blockSize = (flags & FLAGS_AES_MASK) != 0 ? AES_BLOCK_SIZE : TDES_BLOCK_SIZE;
			int encryptedDataOffset = ENCRYPTED_HEADER_LENGTH + track1Length + track2Length + track3Length;
			int modTrack1 = track1Length % blockSize;
			// Encrypted lengths are rounded up to the cipher block, e.g. a 37-byte track 1 becomes
			// 40 with 8-byte blocks or 48 with 16-byte blocks.
			int encryptedTrack1Length = track1Length + (modTrack1 == 0 ? 0 : blockSize - modTrack1);
			int modTrack2 = track2Length % blockSize;
			int encryptedTrack2Length = track2Length + (modTrack2 == 0 ? 0 : blockSize - modTrack2);
			// Each encrypted track is kept only if its whole padded length fits in the frame;
			// track 2 starts right after track 1's padded length.
			if (encryptedTrack1Length > 0 && encryptedDataOffset + encryptedTrack1Length <= dataLength) {
				byte[] encryptedTrack1 = new byte[encryptedTrack1Length];
				System.arraycopy(_rawTrackData, encryptedDataOffset, encryptedTrack1, 0, encryptedTrack1.length);
				_encryptedTrack1 = new String(Hex.encodeHex(encryptedTrack1));
			}

			if (encryptedTrack2Length > 0 && encryptedDataOffset + encryptedTrack1Length + encryptedTrack2Length <= dataLength) {
				byte[] encryptedTrack2 = new byte[encryptedTrack2Length];
				System.arraycopy(_rawTrackData, encryptedDataOffset + encryptedTrack1Length, encryptedTrack2, 0, encryptedTrack2.length);
				_encryptedTrack2 = new String(Hex.encodeHex(encryptedTrack2));
			}
			
			// The masked tracks 1 and 2 follow the header and are what the search patterns scan;
			// if they would run past the end, the string is empty and no track is found.
			if (ENCRYPTED_HEADER_LENGTH + track1Length + track2Length <= dataLength) {
				byte[] maskedTracks = new byte[track1Length + track2Length];
				System.arraycopy(_rawTrackData, ENCRYPTED_HEADER_LENGTH, maskedTracks, 0, maskedTracks.length);
				trackString = new String(maskedTracks, "US-ASCII");
			} else {
				trackString = "";
			}
		}
		return trackString;
	}

	static final byte ENCRYPTED_START_SENTINEL = 0x2;
	static final byte ENCRYPTED_HEADER_LENGTH = 10;
	static final byte ENCRYPTED_FOOTER_LENGTH = 3;
	static final byte TDES_BLOCK_SIZE = 8;
	static final byte AES_BLOCK_SIZE = 16;
	static final byte FLAGS_ENCRYPTED_MASK = 0x4;
	static final byte FLAGS_AES_MASK = 0x2;
	static final byte KSN_PRESENT_MASK = (byte)0x80;
	static final byte KSN_LENGTH = 10;
	
	byte[] _rawTrackData;
	String _rawTrack1;
	String _rawTrack2;
	String _encryptionKSN;
	String _encryptedTrack1;
	String _encryptedTrack2;
	String _cardNumber;
	String _firstName;
	String _lastName;
	String _cardExpiration;
	
	boolean _isValid;

	static final class Track1Format {
		static final String START_SENTINEL = "%";
		static final String END_SENTINEL = "?";
		static final String FIELD_SEPARATOR = "^";
		static final Pattern SEARCH_PATTERN = Pattern.compile(START_SENTINEL + "[^" + END_SENTINEL +"]{0,76}[" + END_SENTINEL + "]");
		/**
		 * Group 1 is the card number after B or *, group 2 the last name up to / or ^, group 3 the
		 * first name, and group 4 four date digits or an optional ^, with groups 5 and 6 as year
		 * and month; sentinels are optional, so stripped tracks match too.
		 */
		static final Pattern PARSE_PATTERN = Pattern.compile("^" +START_SENTINEL + "?[B*]([0-9*]{8,19})\\" + FIELD_SEPARATOR + "([^\\" + FIELD_SEPARATOR + "/]+)/?([^\\" + FIELD_SEPARATOR + "]*)\\" + FIELD_SEPARATOR + "(([0-9]{2})([0-9]{2})|\\" + FIELD_SEPARATOR + "?)([0-9*]{3}|\\" + FIELD_SEPARATOR + "?)[^" + END_SENTINEL +"]*[" + END_SENTINEL + "]?$");
	}

	static final class Track2Format {
		static final String START_SENTINEL = ";";
		static final String END_SENTINEL = "?";
		static final String FIELD_SEPARATOR = "=";
		static final Pattern SEARCH_PATTERN = Pattern.compile(START_SENTINEL + "[^" + END_SENTINEL +"]{0,37}[" + END_SENTINEL + "]");
		static final Pattern PARSE_PATTERN = Pattern.compile("^" + START_SENTINEL + "?([0-9*]{8,19})" + FIELD_SEPARATOR + "(([0-9]{2})([0-9]{2})|" + FIELD_SEPARATOR + "?)([0-9*]{3}|" + FIELD_SEPARATOR + "?)[^" + END_SENTINEL +"]*[" + END_SENTINEL + "]?$");
	}
}
