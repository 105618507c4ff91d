/*
 * Edits one product, either a new one or one from the shared Products store, in a five-field form.
 * onCreate picks the product from the intent's id extra and fills the fields. The back key writes
 * the fields back into the product and saves it, but only when title and price are filled.
 * Otherwise it opens a dialog whose Quit button closes the screen and whose Edit button keeps
 * editing.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.ProgressDialogManager;

import org.apache.commons.lang3.StringUtils;

public final class EditProductActivity extends BaseActivity {
  
  /**
   * Intent extra key for the id of the product to edit. When the extra is absent the id reads as
   * -1 and a blank product is made.
   */
  public static final String PRODUCT_ID = "product_id";
  
  Product _product;
  Products _products;
  
  EditText _title;
  EditText _price;
  EditText _sku;
  EditText _upc;
  EditText _description;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    _products = _app.getProducts();
    setContentView(R.layout.edit_product);
    _title = (EditText)findViewById(R.id.product_title);
    _price = (EditText)findViewById(R.id.product_price);
    _sku = (EditText)findViewById(R.id.product_sku);
    _upc = (EditText)findViewById(R.id.product_upc);
    _description = (EditText)findViewById(R.id.product_description);
    
    // The fields are filled once, when the screen is made: a resumed screen keeps what was typed,
    // and a recreated one gets it back after this, when its state is restored.
    final long id = getIntent().getLongExtra(PRODUCT_ID, -1);
    // -1 is the default given to getLongExtra, so an intent without the extra opens a new Product,
    // while any other id is looked up in the Products store.
    if (-1 == id)
      _product = new Product();
    else
      _product = _products.get(id);
    
    _title.setText(_product.getName());
    // A product with no price shows an empty field rather than a formatted amount.
    _price.setText(_product.getPrice() == null ? "" : _product.getPrice().formattedAmountBare());
    _sku.setText(_product.getSku());
    _upc.setText(_product.getUpc());
    _description.setText(_product.getDescription());
  }
  
  @Override
  public void onBackPressed() {
    // Title and price must both be non-empty before anything is written, while SKU, UPC and
    // description may be blank. On the failing path the screen stays open and the dialog decides.
    if (_title.getText().length() > 0 && _price.getText().length() > 0) {
      _product.setName(_title.getText().toString());
      // The typed price text is wrapped in a Money in US dollars.
      _product.setPrice(new Money(StringUtils.defaultIfEmpty(_price.getText().toString(), "0"), Money.USD));
      _product.setSku(_sku.getText().toString());
      _product.setUpc(_upc.getText().toString());
      _product.setDescription(_description.getText().toString());
      
      // New and edited products go through the same insertOrUpdate call, and the screen closes
      // only after it returns.
      _products.insertOrUpdate(_product);
      finish();
    }
    else
      showDialog(R.id.edit_product_required_fields_dialog);
  }
  
  @Override
  protected Dialog onCreateDialog(final int id) {
    // Starting from the base class's dialog means ids not handled below still get whatever it
    // returns.
    Dialog d = super.onCreateDialog(id);
    if (R.id.progress_dialog == id) {
      d = ProgressDialogManager.create(this);
    }
    else if (R.id.edit_product_required_fields_dialog == id) {
      d = new AlertDialog.Builder(this)
        .setTitle(R.string.edit_product_required_fields_message)
        .setNegativeButton(R.string.button_quit, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            // Quit closes the screen without saving, so anything typed since opening is dropped.
            finish();
          }
        })
        .setPositiveButton(R.string.button_edit, null) // will use the default, which is "dismiss"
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
  }
}
