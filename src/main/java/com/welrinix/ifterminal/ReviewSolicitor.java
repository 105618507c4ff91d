/*
 * Decides when to ask the user for a store review and opens the store page if they accept. A
 * static server check sets the shared flag s_shouldSolicitReviews through s_checkListener. Each
 * instance resets the per-version success count when the app version changes. trySolicit runs
 * shouldSolicit and, on true, solicit, which shows the review dialog and records the date and
 * version. The dialog's positive button calls activate.
 */
package com.welrinix.ifterminal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

public class ReviewSolicitor {
	/**
	 * Web fallback; %s is the URL-encoded package name, as in MARKET_URL.
	 */
	static final String PLAY_URL = "http://play.google.com/store/apps/details?id=%s";
	static final String MARKET_URL = "market://details?id=%s";
  /**
   * The long suffix is needed because 2,592,000,000 ms exceeds the int maximum of 2,147,483,647.
   */
  static final long MIN_WAIT_PERIOD = 30 * 24 * 60 * 60 * 1000L; // 30 days
  /**
   * While the count is below 2, shouldSolicit only increments it. From 0, the first call makes 1
   * and the second makes 2, both returning false, so the third eligible call is the first that can
   * solicit.
   */
  static final int SUCCESS_THRESHOLD = 2;
  
  private Activity _activity;
  private Preferences _prefs;
  private String _packageName;
  static TerminalAppInfo s_appInfo;
  /**
   * Static and shared by every instance; it stays false until the server replies with "1".
   */
  static boolean s_shouldSolicitReviews = false;
  
  /**
   * Asks the server whether review solicitation is enabled.
   * @param reviewVersionUrl  URL whose response is "1" when reviews should be solicited
   */
  public static void checkShouldSolicitReviews(String reviewVersionUrl) {
    Validate.notNull(reviewVersionUrl);
    // The request runs asynchronously, so shouldSolicit keeps returning false until
    // s_checkListener has received a response.
    final HttpGet request = new HttpGet(reviewVersionUrl);
    HttpRequestTask task = new HttpRequestTask(request, s_checkListener);
    task.execute();    
  }
  
  public static TerminalAppInfo getAppInfo() {
    if (s_appInfo == null) {
      s_appInfo = new TerminalAppInfo();
    }
    return s_appInfo;
  }
  
	public ReviewSolicitor(Activity activity) {
		Validate.notNull(activity);
		_activity = activity;
		TerminalApplication app = TerminalApplication.getInstance();
		_packageName = app.getPackageInfo().packageName;
		_prefs = TerminalApplication.getInstance().getPrefs();
		
		// A missing or different stored version means first run or an upgrade, so each new version
		// has to earn the success threshold again.
		if (_prefs.getReviewSolicitVersion() == null 
        || !_prefs.getReviewSolicitVersion().equals(getAppInfo().appVersion())) {
		  // this is a new version, so reset the success count
		  _prefs.setReviewSolicitCount(0);
	    _prefs.setReviewSolicitVersion(getAppInfo().appVersion());
	    _prefs.save();
		}
  }

	public void activate() {
    Uri uri = null;
    try {
      // The market scheme is tried first; startActivity throws ActivityNotFoundException when
      // nothing handles it, which triggers the web URL below.
      uri = Uri.parse(String.format(MARKET_URL, 
          URLEncoder.encode(_packageName)));
    	Intent reviewIntent = new Intent(Intent.ACTION_VIEW, uri);
    	_activity.startActivity(reviewIntent);
    } catch (ActivityNotFoundException e) {
      // the device must not have the Google Play Store, so launch this in their browser
      uri = Uri.parse(String.format(PLAY_URL, 
          URLEncoder.encode(_packageName)));
      Intent reviewIntent = new Intent(Intent.ACTION_VIEW, uri);
      _activity.startActivity(reviewIntent);
    }
	}

	public boolean shouldSolicit() {
	  boolean result = false;
	  
	  // Checks run in order and the first match wins, so the count is only incremented once the
	  // server flag is on and this version has not been solicited.
	  if (!s_shouldSolicitReviews) {
	    Log.d("review version doesn't match or hasn't been retrieved yet");
	  } else if (_prefs.getLastReviewVersion() != null 
	      && _prefs.getLastReviewVersion().equals(getAppInfo().appVersion())) {
	    Log.d("already solicited review version for this version: %s", _prefs.getLastReviewVersion());
	  } else if (_prefs.getReviewSolicitCount() < SUCCESS_THRESHOLD) {
	    _prefs.increaseReviewSolicitCount();
	    _prefs.save();
	    Log.d("Not enough successes to solicit review: %d", _prefs.getReviewSolicitCount());
	  } else {
	    Date now = new Date();
      // A null date means no earlier solicitation, so no waiting period applies.
      if (_prefs.getLastReviewDate() != null && (now.getTime() 
          - _prefs.getLastReviewDate().getTime() < MIN_WAIT_PERIOD)) {
				Log.d("Not enough time since last review solicitation:: %s", 
              _prefs.getLastReviewDate().toString());
			}	else {
	      result = true;
	    }
		}
		return result;
	}
	
	/*
	 * user solicitation functions
	 */
	
	public void solicit() {
	  _activity.showDialog(R.id.review_solicitation_dialog);
	  // Date and version are recorded when the dialog is shown, not when it is accepted, so
	  // declining still stops further prompts for this version.
	  _prefs.setLastReviewDate(new Date());
	  _prefs.setLastReviewVersion(getAppInfo().appVersion());
	  _prefs.save();
	}
	
	public AlertDialog createSolicitDialog() {
		String message = String.format(Utils.getString(R.string.review_solicitation_message), 
        Utils.getString(R.string.app_full_name), 
        getAppInfo().appVersion());
		return new AlertDialog.Builder(_activity)
				.setTitle(R.string.review_solicitation_title)
				.setMessage(message)
				.setPositiveButton(R.string.review_solicitation_yes_button, _reviewSolicitorClickListener)
				.setNegativeButton(R.string.review_solicitation_no_button, _reviewSolicitorClickListener)
				.create();
	}

  public boolean trySolicit() {
    boolean result;
    if (shouldSolicit()) {
      solicit();
      result = true;
    } else {
      result = false;
    }
    return result;
  }

	/**
	 * Opens the store page when the user accepts the review dialog
	 */
	protected final DialogInterface.OnClickListener _reviewSolicitorClickListener = new DialogInterface.OnClickListener() {
		public final void onClick(DialogInterface dialog, int which) {
			switch (which) {
				// The negative button does nothing beyond closing the dialog.
				case DialogInterface.BUTTON_POSITIVE:
					activate();
					break;
			}
		}
	};

	static final AsyncTaskCompleteListener<HttpRequestTaskResult> s_checkListener = new AsyncTaskCompleteListener<HttpRequestTaskResult>() {
    public void failedWithError(HttpRequestTaskResult result, Exception error) {
      Log.e("Review version check failed: %s", error.getMessage());
    }
  
    public void finishedWithData(HttpRequestTaskResult result) {
      if (result == null) {
        failedWithError(result, new Exception("null response"));
      } else if (result.getStatusLine() != null && HttpStatus.SC_OK == result.getStatusLine().getStatusCode()) {
        String content = result.getResponseContent();
        s_shouldSolicitReviews = (content != null && content.trim().equals("1"));
        Log.d("Review solicitation from server:%s", s_shouldSolicitReviews ? "Y" : "N");
      } else {
        failedWithError(result, new Exception("Invalid Status Code"));
      }
    }
  };

}
