/*
 * Lists stored products and lets the user add one to the current GatewayRequest, edit or delete
 * it, or download the catalog from the server. updateList requeries the list cursor in _cursor on
 * every resume and after each change, and onPause closes it, so only one cursor is open at a time.
 * Tapping a product adds its price to the subtotal, prepends its description and closes the
 * screen.
 */
package com.belmenia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrinix.ifterminal.GatewayRequest;
import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.ProgressDialogManager;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ProductsActivity extends BaseListActivity {

	Cursor       _cursor;
	/**
	 * Set just before the API error dialog is shown; onPrepareDialog reads it to build the
	 * message.
	 */
	String       _message;
	View         _noProducts;
	Products     _products;
	ListView     _productsList;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.products);
  
        _productsList = getListView();
		_noProducts   = findViewById(R.id.no_products);
		_products     = _app.getProducts();
        
        registerForContextMenu(_productsList);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	updateList();
    }
    
    @Override
    public void onPause() {
    	super.onPause();
    	if (null != _cursor) {
    		_cursor.close();
    		_cursor = null;
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// The click id is the row _id supplied by the cursor adapter. A null result means the row
    	// is gone, so the list is only refreshed.
    	Product p = _products.get(id);
    	if (null == p) {
        	updateList();
    	} else {
    		// update gateway request
    		GatewayRequest r = _app.getRequest();
    		Money newAmount = p.getPrice();
    		// Example: a 5.00 subtotal plus a 2.50 product gives 7.50. With no subtotal yet, the
    		// price alone becomes the subtotal.
    		if (null != r.getSubtotalAmount()) {
    			newAmount = newAmount.add(r.getSubtotalAmount());
    		}
    		r.setSubtotalAmount(newAmount);
    		String existing = r.getDescription();
    		String description = StringUtils.defaultIfEmpty(p.getDescription(), p.getName());
    		// Descriptions build up newest first: picking Cake after Tea gives "Cake, Tea". An
    		// empty product description falls back to the product name.
    		if (StringUtils.isEmpty(existing)) {
    			r.setDescription(description);
    		} else {
    			r.setDescription(description + ", " + existing);
    		}
    		// return to the shopping cart
    		finish();
    	}
    }
    
    @Override
 	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.products_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		int id = item.getItemId();
		if (R.id.download_products == id) {
			downloadProducts();
		} else if (R.id.new_product == id) {
			startActivity(new Intent(this, EditProductActivity.class));
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	if (_productsList == v) {
    		getMenuInflater().inflate(R.menu.products_context_menu, menu);
    	}
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
    	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
    	int id = item.getItemId();
    	if (R.id.delete_product == id) {
    		// info.id is the list row's _id, so delete and edit both address the database row
    		// directly.
    		_products.delete(info.id);
    		updateList();
    	} else if (R.id.edit_product == id) {
    		Intent edit = new Intent(this, EditProductActivity.class);
    		edit.putExtra(EditProductActivity.PRODUCT_ID, info.id);
    		startActivity(edit);
    	} else {
    		handled = false;
    	}
    	return handled;
    }
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog d = super.onCreateDialog(id);
		if (R.id.progress_dialog == id) {
    		d = ProgressDialogManager.create(this);
		} else if (R.id.products_api_error_dialog == id) {
			// onPrepareDialog overwrites this message with _message each time the dialog is shown,
			// so _message must be set before showDialog.
			d = new AlertDialog.Builder(this)
				.setTitle(R.string.startup_api_error_title)
				.setMessage("Placeholder")
				.setNeutralButton(android.R.string.ok, null)
				.create();
		}
		return d;
	}
    
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (R.id.progress_dialog == id) {
			ProgressDialogManager.prepare(dialog);
		} else if (R.id.products_api_error_dialog == id) {
			AlertDialog ad = (AlertDialog)dialog;
			ad.setMessage(getString(R.string.startup_api_error_message, _message));
		}
	}
    
    void downloadProducts() {
    	ProgressDialogManager.show(this, R.string.loading);
        BelmeNiaAPI.getInstance().productList(new AsyncTaskCompleteListener<ArrayList>() { 
			@Override public void failedWithError(Exception error) {
				ProgressDialogManager.dismiss(ProductsActivity.this);
				// Both callbacks dismiss the progress dialog first. On failure, a null exception
				// message becomes "Unknown error".
				_message = StringUtils.defaultString(error.getMessage(), "Unknown error");
				showDialog(R.id.products_api_error_dialog);
			}
			@Override public void finishedWithData(ArrayList result) {
				ProgressDialogManager.dismiss(ProductsActivity.this);
				updateDatabaseFromServer(result);
				updateList();
			}});
    }
    
    @SuppressWarnings("unchecked")
	void updateDatabaseFromServer(ArrayList products) {
		// Each element must be a map of string fields. A product whose SKU matches a stored row
		// updates that row, while one without a SKU adds a new row on every download.
		for (Map<String, String> productFields : (ArrayList<Map<String, String>>)products) {
			Product product = new Product(productFields);
			_products.insertOrUpdate(product);
		}
    	
    }
    
    void updateList() {
    	if (null != _cursor) {
    		_cursor.close();
    		_cursor = null;
    	}
        _cursor = _products.getAllAsCursor();
		
		// An empty table closes the cursor at once and shows the no-products view instead of
		// attaching an adapter.
		if (_cursor.getCount() == 0) {
			_cursor.close();
			_cursor = null;
			_noProducts.setVisibility(View.VISIBLE);
			_productsList.setVisibility(View.GONE);
		} else {
			_noProducts.setVisibility(View.GONE);
			_productsList.setVisibility(View.VISIBLE);
	    	setListAdapter(new ProductListAdapter(this, _cursor));
		}
    }

}
