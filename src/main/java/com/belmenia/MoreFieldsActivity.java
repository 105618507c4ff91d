/*
 * Lets the user edit the optional customer, order and recurring-payment details of the shared
 * GatewayRequest held by _app. onResume copies the request into the form, and onPause writes the
 * form back through updateGatewayRequest, so the request rather than the widgets keeps the state
 * between visits. The contact picker fills the request directly from the Android contacts
 * provider. Android delivers onActivityResult just before onResume, so the picked values are
 * loaded into the fields right after they are stored. While the screen is resumed, a swipe-reader
 * listener clears track data on disconnect and reloads the name fields.
 */
package com.belmenia;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.welrinix.ifterminal.GatewayRequest;
import com.welrinix.ifterminal.SwipeListener;
import com.welrinix.ifterminal.UnimagSwipeManager;
import com.welrinix.ifterminal.Utils;

import org.apache.commons.lang3.StringUtils;

public final class MoreFieldsActivity extends BaseActivity {
	
	EditText         _addressField;
	EditText         _cityField;
	EditText         _companyField;
	EditText         _countryField;
	EditText         _customerIdField;
	EditText         _descriptionField;
	EditText         _emailField;
	EditText         _firstNameField;
	EditText         _invoiceNumField;
	EditText         _lastNameField;
	EditText         _phoneField;
	EditText         _poNumberField;
	EditText		 _recurringEndAmountField;
	EditText		 _recurringEndCountField;
	EditText		 _recurringEndDateField;
	Spinner			 _recurringFreqSpinner;
	EditText		 _recurringStartDateField;
	EditText         _stateField;
	EditText         _zipField;
	
	/**
	 * Taken from _app once in onCreate. Every read and write in this class goes to this same
	 * object, so other screens see the edits made here once onPause has run.
	 */
	GatewayRequest   _request;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_fields);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		_request = _app.getRequest();
		
	    _addressField       = (EditText)findViewById(R.id.more_fields_address);
	    _cityField          = (EditText)findViewById(R.id.more_fields_city);
	    _companyField       = (EditText)findViewById(R.id.more_fields_company);
	    _countryField       = (EditText)findViewById(R.id.more_fields_country);
	    _customerIdField    = (EditText)findViewById(R.id.more_fields_customer_id);
	    _descriptionField   = (EditText)findViewById(R.id.more_fields_description);
	    _emailField         = (EditText)findViewById(R.id.more_fields_email);
	    _firstNameField     = (EditText)findViewById(R.id.more_fields_first_name);
	    _invoiceNumField    = (EditText)findViewById(R.id.more_fields_invoice_num);
	    _lastNameField      = (EditText)findViewById(R.id.more_fields_last_name);
	    _poNumberField      = (EditText)findViewById(R.id.more_fields_po_num);
	    _phoneField         = (EditText)findViewById(R.id.more_fields_phone);
	    _recurringEndAmountField = (EditText)findViewById(R.id.more_fields_recurring_end_amount);
	    _recurringEndCountField  = (EditText)findViewById(R.id.more_fields_recurring_end_count);
	    _recurringEndDateField   = (EditText)findViewById(R.id.more_fields_recurring_end_date);
	    _recurringFreqSpinner    = (Spinner)findViewById(R.id.more_fields_recurring_frequency);
	    _recurringStartDateField = (EditText)findViewById(R.id.more_fields_recurring_start_date);
	    _stateField         = (EditText)findViewById(R.id.more_fields_state);
	    _zipField           = (EditText)findViewById(R.id.more_fields_zip);
	    
	    ArrayAdapter<CharSequence> recurringFreqAdapter = 
	    		ArrayAdapter.createFromResource(this, R.array.recurring_frequencies, android.R.layout.simple_spinner_item);
	    recurringFreqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    _recurringFreqSpinner.setAdapter(recurringFreqAdapter);
	    
	    // The order-details and company-name sections are hidden when the matching boolean
	    // resource is true, and shown otherwise.
	    findViewById(R.id.more_fields_order_details).setVisibility(Utils.getBool(R.bool.hide_order_details) ? View.GONE : View.VISIBLE);
	    findViewById(R.id.more_fields_company_name).setVisibility(Utils.getBool(R.bool.hide_company_name) ? View.GONE : View.VISIBLE);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    _addressField.setText(_request.getAddress());
	    _cityField.setText(_request.getCity());
	    _companyField.setText(_request.getCompany());
	    _customerIdField.setText(_request.getCustomerId());
	    _countryField.setText(_request.getCountry());
	    _descriptionField.setText(_request.getDescription());
	    _emailField.setText(_request.getEmail());
	    _firstNameField.setText(_request.getFirstName());
	    _invoiceNumField.setText(_request.getInvoiceNumber());
	    _lastNameField.setText(_request.getLastName());
	    _poNumberField.setText(_request.getPONumber());
	    _phoneField.setText(_request.getPhone());
	    _recurringEndAmountField.setText(_request.getRecurringEndAmount());
	    _recurringEndCountField.setText(_request.getRecurringEndCount());
	    _recurringEndDateField.setText(_request.getRecurringEndDate());
	    // The spinner holds an index into R.array.recurring_frequencies, and the request stores
	    // that position, not the text. Reordering the array changes what saved positions mean.
	    _recurringFreqSpinner.setSelection(_request.getRecurringFreqPosition());
	    _recurringStartDateField.setText(_request.getRecurringStartDate());
	    _stateField.setText(_request.getState());
	    _zipField.setText(_request.getZip());
	    _app.getSwipeManager().setListener(new SwipeListener() {
			@Override public void onStateChanged(UnimagSwipeManager.ConnectionState state) {
				switch(state) {
				// On disconnect the track data is dropped and the first and last name fields are
				// refreshed from the request, so they show what the request reports once no card
				// data remains. Every other state is ignored.
				case DISCONNECTED:
					_request.setTrackData(null);
					_firstNameField.setText(_request.getFirstName());
					_lastNameField.setText(_request.getLastName());
					break;
				default:
					break;
				}
				
			}});
	    String gateway = _prefs.getGatewayType();
		// Recurring fields appear only for the single gateway type compared here. A null type
		// gives false because equals is called on the literal.
		boolean showRecurringFields = "acceptiva".equals(gateway);
	    findViewById(R.id.recurring_options).setVisibility(showRecurringFields ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The listener is cleared before saving so this screen's swipe callback no longer runs
		// while paused. updateGatewayRequest then stores the current field values into the
		// request.
		_app.getSwipeManager().setListener(null);
		updateGatewayRequest();
	}
	
 	@Override
 	public boolean onCreateOptionsMenu(Menu menu) {
         getMenuInflater().inflate(R.menu.more_fields_menu, menu);
 		return true;
 	}
 
 	@Override
 	public boolean onOptionsItemSelected(MenuItem item) {
 		boolean handled = true;
 		int id = item.getItemId();
        if (R.id.contact == id) {
    		// The request code is a resource id so onActivityResult can recognise the reply. The
    		// picker returns the chosen contact's URI in the result data.
    		Intent contactPicker = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    		startActivityForResult(contactPicker, R.id.pick_contact_request);
 		} else {
 			handled = super.onOptionsItemSelected(item);
 		}
        return handled;
 	}
 	
 	@Override
 	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
 		super.onActivityResult(requestCode, resultCode, data);
 		// Share.disableLock() runs for every reply to the pick request, cancelled or not. The
 		// contact is read only when the result is RESULT_OK.
 		if (R.id.pick_contact_request == requestCode) {
 			Share.disableLock();
			if (RESULT_OK == resultCode) {
				// onPause already ran when the picker opened, so the typed edits are in the
				// request. The lookups below overwrite them only with non-empty contact values,
				// and onResume then reloads the form.
				Uri lookupUri = data.getData();
				Cursor contact = getContentResolver().query(lookupUri, null, null, null, null);
				try {
					contact.moveToFirst();
					// The contact _id keys every following query. A HAS_PHONE_NUMBER value of 0
					// skips the phone query.
					String id = contact.getString(contact.getColumnIndex(ContactsContract.Contacts._ID));
					int hasPhone = contact.getInt(contact.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));

					// Get email
					Cursor emailsCursor = getContentResolver().query(
							ContactsContract.CommonDataKinds.Email.CONTENT_URI,
							null,
							ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[] {id}, null);
					try {
						// Only the first email row is used, so a contact with several addresses
						// gives whichever one the provider returns first. The phone lookup below
						// works the same way.
						if (emailsCursor.moveToNext()) {
							String email = emailsCursor.getString(
									emailsCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							if (!StringUtils.isEmpty(email)) {
								_request.setEmail(email);
							}
						}
					} finally {
						emailsCursor.close();
					}

					// Get phone
					if (hasPhone != 0) {
						Cursor phoneCursor = getContentResolver().query(
								ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] {id}, null);
						try {
							if (phoneCursor.moveToNext()) {
								String phone = phoneCursor.getString(
										phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
								if (!StringUtils.isEmpty(phone)) {
									_request.setPhone(phone);
								}
							}
						} finally {
							phoneCursor.close();
						}
					}
					
					// Get name
					Cursor nameCursor = getContentResolver().query(
							ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
							new String [] {
									id,
									StructuredName.CONTENT_ITEM_TYPE},
							null);
					try {
						if (nameCursor.moveToNext()) {
							String firstName = nameCursor.getString(
									nameCursor.getColumnIndex(StructuredName.GIVEN_NAME));
							String lastName = nameCursor.getString(
									nameCursor.getColumnIndex(StructuredName.FAMILY_NAME));
							// Each name part is set on its own: a contact with only a family name
							// keeps the first name already in the request.
							if (!StringUtils.isEmpty(firstName)) {
								_request.setFirstName(firstName);
							}
							if (!StringUtils.isEmpty(lastName)) {
								_request.setLastName(lastName);
							}
						}
					} finally {
						nameCursor.close();
					}
					
					// Get company
					Cursor organizationCursor = getContentResolver().query(
							ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
							new String [] {
									id,
									Organization.CONTENT_ITEM_TYPE},
							null);
					try {
						if (organizationCursor.moveToNext()) {
							String company = organizationCursor.getString(
									organizationCursor.getColumnIndex(Organization.COMPANY));
							if (!StringUtils.isEmpty(company)) {
								_request.setCompany(company);
							}
						}
					} finally {
						organizationCursor.close();
					}
					
					// Get address
					Cursor addressCursor = getContentResolver().query(
							ContactsContract.Data.CONTENT_URI,
							null,
							ContactsContract.Data.CONTACT_ID + " = ? AND " + ContactsContract.Data.MIMETYPE + " = ?",
							new String [] {
									id,
									StructuredPostal.CONTENT_ITEM_TYPE},
							null);
					try {
						if (addressCursor.moveToNext()) {
							String street = addressCursor.getString(
									addressCursor.getColumnIndex(StructuredPostal.STREET));
							String city = addressCursor.getString(
									addressCursor.getColumnIndex(StructuredPostal.CITY));
							String state = addressCursor.getString(
									addressCursor.getColumnIndex(StructuredPostal.REGION));
							String zip = addressCursor.getString(
									addressCursor.getColumnIndex(StructuredPostal.POSTCODE));
							String country = addressCursor.getString(
									addressCursor.getColumnIndex(StructuredPostal.COUNTRY));
							// Each address part is applied only when non-empty. A contact with
							// just a city and postcode replaces those two and keeps the typed
							// street, state and country.
							if (!StringUtils.isEmpty(street)) {
								_request.setAddress(street);
							}
							if (!StringUtils.isEmpty(city)) {
								_request.setCity(city);
							}
							if (!StringUtils.isEmpty(state)) {
								_request.setState(state);
							}
							if (!StringUtils.isEmpty(zip)) {
								_request.setZip(zip);
							}
							if (!StringUtils.isEmpty(country)) {
								_request.setCountry(country);
							}
						}
					} finally {
						addressCursor.close();
					}
					
					
					
				} finally {
					// Each sub-cursor closes in its own finally, and this outer finally closes the
					// contact cursor. An exception in any lookup therefore still closes every
					// cursor opened so far.
					contact.close();
				}
			}
 		}
 	}

	/**
	 * Copies every widget back unconditionally, so a cleared field stores an empty string in the
	 * request. The contact import differs: it never writes empty values. The spinner contributes
	 * its selected position.
	 */
	private void updateGatewayRequest() {
		_request.setAddress(_addressField.getText().toString());
		_request.setCity(_cityField.getText().toString());
		_request.setCompany(_companyField.getText().toString());
		_request.setCountry(_countryField.getText().toString());
		_request.setCustomerId(_customerIdField.getText().toString());
		_request.setDescription(_descriptionField.getText().toString());
		_request.setEmail(_emailField.getText().toString());
		_request.setFirstName(_firstNameField.getText().toString());
		_request.setInvoiceNumber(_invoiceNumField.getText().toString());
		_request.setLastName(_lastNameField.getText().toString());
		_request.setPONumber(_poNumberField.getText().toString());
		_request.setPhone(_phoneField.getText().toString());
		_request.setRecurringEndAmount(_recurringEndAmountField.getText().toString());
		_request.setRecurringEndCount(_recurringEndCountField.getText().toString());
		_request.setRecurringEndDate(_recurringEndDateField.getText().toString());
		_request.setRecurringFreqPosition(_recurringFreqSpinner.getSelectedItemPosition());
		_request.setRecurringStartDate(_recurringStartDateField.getText().toString());
		_request.setState(_stateField.getText().toString());
		_request.setZip(_zipField.getText().toString());
	}
	


}
