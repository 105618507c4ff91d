/*
 * Lists transactions and lets the user refund or void one. Each resume, and the reload menu item,
 * show a progress dialog and ask BelmeNiaAPI for the list. The list listener hides that dialog and
 * either fills a SimpleAdapter or shows an error dialog. Tapping a row keeps it in _refunding and
 * opens a dialog with an amount field, whose confirm button sends refundOrVoid with that row and
 * amount. On success the server's message is shown, and closing that dialog reloads the list.
 * Dialogs are built once per id and refreshed in onPrepareDialog from _message and _refundAmount.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welrinix.ifterminal.ProgressDialogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public final class HistoryActivity extends BaseListActivity {
  
  static final int OPTION_REFUND = 0;
  
  ListView _historyList;
  View _noTransactions;
  /**
   * Text of the last API error or refund reply. onPrepareDialog reads it when the matching dialog
   * is shown, so it must be set before showDialog.
   */
  String _message;
  /**
   * Raw list from the API, treated as rows of maps keyed by the adapter's column names and by id
   * and transid.
   */
  ArrayList _transactions;
  EditText _refundAmount;
  /**
   * Row map of the last tapped transaction, sent to refundOrVoid when the refund dialog is
   * confirmed.
   */
  Map _refunding;
  
  final AsyncTaskCompleteListener<ArrayList> _transactionListListener = new AsyncTaskCompleteListener<ArrayList>() {
    @Override
    public void failedWithError(final Exception error) {
      ProgressDialogManager.dismiss(HistoryActivity.this);
      // A null error message becomes "Unknown error".
      _message = StringUtils.defaultString(error.getMessage(), "Unknown error");
      showDialog(R.id.history_api_error_dialog);
    }
    
    @Override
    public void finishedWithData(final ArrayList result) {
      ProgressDialogManager.dismiss(HistoryActivity.this);
      _transactions = result;
      updateList();
    }
  };
  
  final AsyncTaskCompleteListener<Map<String, String>> _transactionCompleteListener = new AsyncTaskCompleteListener<Map<String, String>>() {
    @Override
    public void failedWithError(final Exception error) {
      ProgressDialogManager.dismiss(HistoryActivity.this);
      _message = StringUtils.defaultString(error.getMessage(), "Unknown error");
      showDialog(R.id.history_api_error_dialog);
    }
    
    @Override
    public void finishedWithData(final Map<String, String> result) {
      ProgressDialogManager.dismiss(HistoryActivity.this);
      // A reply without a "message" key leaves _message null, and onPrepareDialog then shows the
      // stock success text.
      _message = result.get("message");
      showDialog(R.id.void_refund_ok_dialog);
    }
  };
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.history);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    
    _noTransactions = findViewById(R.id.no_transactions);
    _historyList = getListView();
  }

  @Override
  public void onResume() {
    super.onResume();
    // The list is fetched again on every resume, so returning to this screen always issues a new
    // request behind a progress dialog.
    reloadTransactions();
  }
  
  public void reloadTransactions() {
    ProgressDialogManager.show(this, R.string.loading);
    BelmeNiaAPI.getInstance().transactionList(_transactionListListener);
  }
  
  List<Map<String, Object>> transactionsForAdapter() {
    // Only the type is cast and nothing is converted, so each element is used by the adapter as a
    // map of column name to value.
    return (List<Map<String, Object>>)(List)_transactions;
  }
  
  void updateList() {
    // _transactions must already be set by finishedWithData. An empty list swaps the ListView for
    // the no-transactions view.
    if (_transactions.size() == 0) {
      _noTransactions.setVisibility(View.VISIBLE);
      _historyList.setVisibility(View.GONE);
    }
    else {
      _noTransactions.setVisibility(View.GONE);
      _historyList.setVisibility(View.VISIBLE);
      
      // Keys bind to views by position, so for example "amt_formatted" fills history_item_amount.
      // A row missing a key shows empty text in that view.
      setListAdapter(new SimpleAdapter(this, transactionsForAdapter(), R.layout.history_item,
        new String[] { "name", "goods", "date_formatted", "amt_formatted" },
        new int[] { R.id.history_item_customer_name, R.id.history_item_card, R.id.history_item_date, R.id.history_item_amount }));
    }
  }
  
  @Override
  protected void onListItemClick(ListView l, View v, int position, long id) {
    Map item = (Map)getListView().getItemAtPosition(position);
    // The refund dialog reuses one EditText, so an amount typed for an earlier row is cleared
    // here.
    if( _refundAmount != null )
      _refundAmount.getText().clear();

    _refunding = item;
    
    // A missing, null or empty id or transid becomes "0", which marks the row as not refundable. A
    // row with id 17 but no transid, for example, opens no_refund_dialog.
    String itemid = StringUtils.defaultIfEmpty( ObjectUtils.defaultIfNull(item.get( "id" ), "").toString(), "0");
    String transid = StringUtils.defaultIfEmpty( ObjectUtils.defaultIfNull(item.get( "transid" ), "").toString(), "0");

    if( "0".equals(itemid) || "0".equals(transid) )
      showDialog(R.id.no_refund_dialog);
    else
      showDialog(R.id.void_refund_dialog);
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.history_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    final boolean result;
    if (R.id.reload_history == id) {
      reloadTransactions();
      result = true;
    }
    else
      result = super.onOptionsItemSelected(item);
    return result;
  }
  
  final DialogInterface.OnClickListener _voidRefundClickListener = new DialogInterface.OnClickListener() {
    public final void onClick(DialogInterface dialog, int which) {
      ProgressDialogManager.show(HistoryActivity.this, R.string.processing);
      // The amount is sent as typed, so an empty field goes out as an empty string.
      BelmeNiaAPI.getInstance().refundOrVoid(_refunding, _refundAmount.getText().toString(), _transactionCompleteListener);
    }
  };
  
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog d = super.onCreateDialog(id);
    if (R.id.progress_dialog == id) {
      d = ProgressDialogManager.create(this);
    }
    else if (R.id.history_api_error_dialog == id) {
      // The placeholder is replaced in onPrepareDialog with the formatted error before each
      // showing.
      d = new AlertDialog.Builder(this)
        .setTitle(R.string.startup_api_error_title)
        .setMessage("Placeholder")
        .setNeutralButton(android.R.string.ok, null)
        .create();
    }
    else if (R.id.no_refund_dialog == id) {
      d = new AlertDialog.Builder(this)
        .setTitle(R.string.no_refund_title)
        .setMessage(R.string.no_refund_message)
        .setNeutralButton(android.R.string.ok, null)
        .create();
    }
    else if (R.id.void_refund_dialog == id) {
      // The field is made once and kept, so the confirm listener and onPrepareDialog can read and
      // clear the same view. It accepts decimal numbers only.
      if( _refundAmount == null ) {
        _refundAmount = new EditText(this);
        _refundAmount.setHint( "refund amount" );
        _refundAmount.setInputType( InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL );
      }
      
      d = new AlertDialog.Builder(this)
        .setTitle(R.string.void_refund_title)
        .setMessage(R.string.void_refund_message)
        .setNegativeButton(android.R.string.cancel, null)
        .setPositiveButton(R.string.void_refund_button, _voidRefundClickListener)
        .setView(_refundAmount)
        .create();
    }
    else if (R.id.void_refund_ok_dialog == id) {
      d = new AlertDialog.Builder(this)
        .setTitle(R.string.void_refund_ok_title)
        .setMessage(R.string.void_refund_ok_message)
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          public final void onCancel(final DialogInterface d) {
            // Cancelling with back reloads as well, so the list is refreshed however the dialog is
            // closed.
            reloadTransactions();
          }
        })
        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          public final void onClick(final DialogInterface dialog, final int which) {
            reloadTransactions();
          }
        })
        .create();
    }
    
    return d;
  }
  
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (R.id.progress_dialog == id) {
      ProgressDialogManager.prepare(dialog);
    }
    else if (R.id.history_api_error_dialog == id) {
      final AlertDialog ad = (AlertDialog)dialog;
      // The same dialog object is reused, so the current error is formatted into it at each
      // showing.
      ad.setMessage(getString(R.string.startup_api_error_message, _message));
    }
    else if (R.id.void_refund_dialog == id) {
      _refundAmount.getText().clear();
    }
    else if (R.id.void_refund_ok_dialog == id) {
      final AlertDialog ad = (AlertDialog)dialog;
      // An empty or null server message falls back to the stock success text.
      ad.setMessage(StringUtils.defaultIfEmpty(_message, getString(R.string.void_refund_ok_message)));
    }
  }
}
