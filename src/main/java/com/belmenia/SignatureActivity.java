/*
 * Collects the cardholder's signature, and optionally a tip, for the request held by the
 * application. onCreate builds the screen, swaps in the tip layouts when tips are accepted and
 * precomputes three percentage tips from the subtotal. onResume restores a saved path and tip and
 * refreshes the total and card logo. onPause writes the drawn path and a rendered bitmap back to
 * the request. Every tip change ends in _tipAmount, which updateTotal copies onto the request.
 */
package com.belmenia;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextWatcher;
import android.text.method.DialerKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welrinix.ifterminal.GatewayRequest;
import com.welrinix.ifterminal.Log;
import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.SignaturePath;
import com.welrinix.ifterminal.SignatureView;
import com.welrinix.ifterminal.SimpleTextFormatter;

import java.math.BigDecimal;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public final class SignatureActivity extends BaseActivity
{
	/**
	 * Size passed to getSignatureBitmap in onPause; this height is used even when the on-screen
	 * view has been shrunk for tips.
	 */
	static final int SIGNATURE_WIDTH = 480;
	static final int SIGNATURE_HEIGHT = 132;
	/**
	 * Divided by SIGNATURE_HEIGHT, this gives the scale applied to the signature view's height
	 * when tips are on.
	 */
	static final int SIGNATURE_TIP_HEIGHT = 120;

	/**
	 * Read once in onCreate; when false the tip layouts are never inflated and every tip view
	 * field stays null.
	 */
	boolean _acceptTips;

	ImageView _cardLogo;
	TextView _signatureName;
	TextView _signatureAmount;
	EditText _signatureTip;
	View _tipUnderline;
	TextView _signatureTotal;
	SignatureView _signatureView;

	Button _smallTipButton;
	TextView _smallTipPercent;
	TextView _smallTipAmount;
	Button _mediumTipButton;
	TextView _mediumTipPercent;
	TextView _mediumTipAmount;
	Button _largeTipButton;
	TextView _largeTipPercent;
	TextView _largeTipAmount;

	Money _smallTip;
	Money _mediumTip;
	Money _largeTip;
	/**
	 * Current tip, where null means no tip; set by the text watcher, cleared by Clear and copied
	 * onto the request by updateTotal.
	 */
	Money _tipAmount;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Both requests come before super.onCreate and setContentView, since requestWindowFeature
		// fails once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signature);

		_acceptTips = _prefs.getAcceptTips();

		GatewayRequest request = _app.getRequest();

		if (_acceptTips)
		{
			LinearLayout signatureButtons = (LinearLayout)findViewById(R.id.signature_buttons);
			LinearLayout transactionInfo = (LinearLayout)findViewById(R.id.transaction_info);

			// The default panels are emptied and refilled with the tip layouts, so the tip view
			// ids looked up below exist only on this path and only after this inflation.
			signatureButtons.removeAllViews();
			transactionInfo.removeAllViews();

			View.inflate(this, R.layout.tip_buttons, signatureButtons);
			View.inflate(this, R.layout.tip_input, transactionInfo);
		}

		_cardLogo = (ImageView)findViewById(R.id.card_logo);
		_signatureName = (TextView)findViewById(R.id.signature_name);
		_signatureTotal = (TextView)findViewById(R.id.signature_total);
		_signatureView = (SignatureView)findViewById(R.id.signature_view);

		findViewById(R.id.clear_button)  .setOnClickListener(_clearButtonClickListener);
		findViewById(R.id.done_button)   .setOnClickListener(_doneButtonClickListener);

		if (_acceptTips)
		{
			_tipAmount = _app.getRequest().getTipAmount();
			// Shrink the signature area to make room for the tip controls
			int newHeight = (int)((double)SIGNATURE_TIP_HEIGHT * _signatureView.getLayoutParams().height / SIGNATURE_HEIGHT);
			// The current height is scaled by 120 / 132, so a view 264 high becomes 240; the
			// params are written back so the view is laid out again.
			ViewGroup.LayoutParams signatureLayoutParams = _signatureView.getLayoutParams();
			signatureLayoutParams.height = newHeight;
			_signatureView.setLayoutParams(signatureLayoutParams);

			_smallTipButton   = (Button)  findViewById(R.id.small_tip_button);
			_smallTipPercent  = (TextView)findViewById(R.id.small_tip_percent);
			_smallTipAmount   = (TextView)findViewById(R.id.small_tip_amount);

			_mediumTipButton  = (Button)  findViewById(R.id.medium_tip_button);
			_mediumTipPercent = (TextView)findViewById(R.id.medium_tip_percent);
			_mediumTipAmount  = (TextView)findViewById(R.id.medium_tip_amount);

			_largeTipButton   = (Button)  findViewById(R.id.large_tip_button);
			_largeTipPercent  = (TextView)findViewById(R.id.large_tip_percent);
			_largeTipAmount   = (TextView)findViewById(R.id.large_tip_amount);

			_signatureAmount  = (TextView)findViewById(R.id.signature_amount);
			_signatureTip     = (EditText)findViewById(R.id.signature_tip);
			_tipUnderline     = findViewById(R.id.tip_underline);

			_smallTipButton.setOnClickListener(_smallTipButtonClickListener);
			_mediumTipButton.setOnClickListener(_mediumTipButtonClickListener);
			_largeTipButton.setOnClickListener(_largeTipButtonClickListener);

			_signatureTip.addTextChangedListener(_tipFormatter);
			_signatureTip.setKeyListener(_tipKeyListener);
			_signatureTip.setOnFocusChangeListener(_tipFocusChangedListener);

			int smallTip  = _prefs.getSmallTip();
			int mediumTip = _prefs.getMediumTip();
			int largeTip  = _prefs.getLargeTip();

			Money subtotal = request.getSubtotalAmount();

			// Dividing by the double 100.0 keeps the fraction: a preference of 15 gives the factor
			// 0.15, so a 20.00 subtotal yields a tip of about 3.00.
			BigDecimal smallPercent = new BigDecimal(smallTip / 100.0);
			_smallTip = new Money(subtotal.getAmount().multiply(smallPercent), subtotal.getCurrency());
			_smallTipPercent.setText(String.format(getString(R.string.tip_percent_format), smallTip));
			_smallTipAmount.setText(_smallTip.formattedAmountPretty());

			BigDecimal mediumPercent = new BigDecimal(mediumTip / 100.0);
			_mediumTip = new Money(subtotal.getAmount().multiply(mediumPercent), subtotal.getCurrency());
			_mediumTipPercent.setText(String.format(getString(R.string.tip_percent_format), mediumTip));
			_mediumTipAmount.setText(_mediumTip.formattedAmountPretty());

			BigDecimal largePercent = new BigDecimal(largeTip / 100.0);
			_largeTip = new Money(subtotal.getAmount().multiply(largePercent), subtotal.getCurrency());
			_largeTipPercent.setText(String.format(getString(R.string.tip_percent_format), largeTip));
			_largeTipAmount.setText(_largeTip.formattedAmountPretty());

			TextView totalLabel = (TextView)findViewById(R.id.total_label);
			totalLabel.setText(_app.getTaxEnabled() ? R.string.total_tax : R.string.total);
		}

		String firstName = request.getFirstName();
		String lastName  = request.getLastName();

		// A name is shown only if one part is non-empty; defaultString and trim leave just the
		// upper-cased last name when the first name is missing.
		if (! (StringUtils.isEmpty(firstName) && StringUtils.isEmpty(lastName)) )
		{
			String fullName = String.format("%s %s", StringUtils.defaultString(firstName), StringUtils.defaultString(lastName)).trim().toUpperCase(Locale.getDefault());
			_signatureName.setText(fullName);
		}

		_signatureView.setPaintColor(Color.BLACK);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Done only calls finish, so this is where the signature reaches the request; the raw path
		// is kept for onResume.
		if (_signatureView != null)
		{
			SignaturePath path = _signatureView.getSignaturePath();
			_app.getRequest().setSignaturePath(path);
			Bitmap bmp = path.getSignatureBitmap(SIGNATURE_WIDTH, SIGNATURE_HEIGHT);

			_app.getRequest().setSignatureData(bmp);
		}
		else
		{
			Log.e("Unable to find signature view.");
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		GatewayRequest req = _app.getRequest();
		SignaturePath path = req.getSignaturePath();
		if (path != null){
			_signatureView.setSignaturePath(path);
		}

		Money subtotal = req.getSubtotalAmount();
		if (subtotal != null)
		{
			if (_acceptTips)
			{
				// updateTip rewrites the field, which fires the text watcher registered in
				// onCreate.
				if (_tipAmount != null)
				{
					updateTip(_tipAmount);
				}

				_signatureAmount.setText(subtotal.formattedAmountPretty());
			}
			updateTotal();
		}
		else
		{
			Log.d("Should not be in signature screen if amount is null");
		}

		updateCardLogo(req);
	}

	/**
	 * Constants are compared with equals on the constant side, so a null card type falls through;
	 * an unmatched type keeps -1 and hides the logo while keeping its space.
	 */
	private void updateCardLogo(GatewayRequest req)
	{
		String cardType = req.getCardType();
		int cardLogoRes = -1;

		if (GatewayRequest.VISA.equals(cardType))
		{
			cardLogoRes = R.drawable.visa;
		}
		else if (GatewayRequest.MASTERCARD.equals(cardType))
		{
			cardLogoRes = R.drawable.mastercard;
		}
		else if (GatewayRequest.AMERICAN_EXPRESS.equals(cardType))
		{
			cardLogoRes = R.drawable.amex;
		}
		else if (GatewayRequest.DISCOVER.equals(cardType))
		{
			cardLogoRes = R.drawable.discover;
		}
		else if (GatewayRequest.PAYPAL.equals(cardType))
		{
			cardLogoRes = R.drawable.paypal;
		}

		if (cardLogoRes == -1)
		{
			_cardLogo.setVisibility(View.INVISIBLE);
		}
		else
		{
			_cardLogo.setImageResource(cardLogoRes);
			_cardLogo.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Setting the text fires the text watcher; the caret then moves to the end so typing continues
	 * after the amount.
	 */
	private void updateTip(Money tip)
	{
		String tipFormatted = tip.formattedAmountPretty();
		_signatureTip.setText(tipFormatted);
		_signatureTip.setSelection(_signatureTip.getText().length());
	}

	/**
	 * The tip is stored on the request before the total is read from it; without tips the amount
	 * is placed inside the signature_total string.
	 */
	private void updateTotal()
	{
		GatewayRequest request = _app.getRequest();
		if (_acceptTips)
		{
			request.setTipAmount(_tipAmount);
		}
		Money total = request.getTotalAmount();
		if (_acceptTips)
		{
			_signatureTotal.setText(total.formattedAmountPretty());
		}
		else
		{
			String formattedSignatureTotal = String.format(getString(R.string.signature_total), total.formattedAmountPretty());
			_signatureTotal.setText(formattedSignatureTotal);
		}
	}

	final View.OnClickListener _clearButtonClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			// Clear removes the tip only while the tip field has focus, and the null check covers
			// the no-tip layout. _tipAmount is nulled and stored first because the watcher ignores
			// empty text.
			if (_signatureTip != null && _signatureTip.hasFocus())
			{
				_tipAmount = null;
				updateTotal();
				_signatureTip.setText("");
			}
			else
			{
				_signatureView.clear();
			}
		}
	};

	final View.OnClickListener _doneButtonClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			finish();
		}
	};

	final View.OnClickListener _smallTipButtonClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			// Each preset goes through updateTip, so it reaches _tipAmount through the same
			// watcher as a typed tip.
			updateTip(_smallTip);
		}
	};

	final View.OnClickListener _mediumTipButtonClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			updateTip(_mediumTip);
		}
	};

	final View.OnClickListener _largeTipButtonClickListener = new View.OnClickListener()
	{
		@Override
		public final void onClick(View v)
		{
			updateTip(_largeTip);
		}
	};

	final DialogInterface.OnClickListener _returnDeviceClickListener = new DialogInterface.OnClickListener()
	{
		@Override
		public final void onClick(DialogInterface dialog, int which)
		{
			finish();
		}
	};

	final View.OnFocusChangeListener _tipFocusChangedListener = new View.OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			@SuppressWarnings("deprecation")
			int defaultColor = getResources().getColor(R.color.edit_text);

			@SuppressWarnings("deprecation")
			int color = getResources().getColor(R.color.edit_text_focused);

			_tipUnderline.setBackgroundColor(hasFocus ? color : defaultColor);
		}
	};

	final TextWatcher _tipFormatter = new SimpleTextFormatter()
	{
		@Override
		protected final String formatText(String s)
		{
			// Non-empty text is parsed in the application's currency and the total is updated. A
			// zero tip returns empty text but leaves a zero _tipAmount, not null. Empty text
			// leaves _tipAmount unchanged.
			if (s.length() != 0)
			{
				_tipAmount = new Money(s, _app.getCurrency());
				updateTotal();
				s = _tipAmount.isZero() ? "" : _tipAmount.formattedAmountPretty();
			}
			return(s);
		}
	};

	final DialerKeyListener _tipKeyListener = new DialerKeyListener()
	{
		@Override
		protected char[] getAcceptedChars()
		{
			// Limits tip keys to digits, comma, period and the dollar sign.
			return new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', ',', '.', '$' };
		}
	};
}
