/*
 * Shows the products cursor in a list. newView inflates one product_item row layout, and bindView
 * rebuilds a Product from the cursor's current row to fill its name, formatted price, description
 * and SKU views.
 */
package com.belmenia;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

final class ProductListAdapter extends CursorAdapter {

    Context            _context;
    Cursor             _cursor;
    LayoutInflater     _layouts;
    
    public ProductListAdapter(Context context, Cursor c) {
        super(context, c);
    }

    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        // The cursor is already positioned on the row to show, so Product reads it directly
        // through loadFromCursor.
        Product item        = new Product(cursor);
        TextView nameView   = (TextView)convertView.findViewById(R.id.product_item_name);
        TextView priceView  = (TextView)convertView.findViewById(R.id.product_item_price);
        TextView descView   = (TextView)convertView.findViewById(R.id.product_item_description);
        TextView skuView    = (TextView)convertView.findViewById(R.id.product_item_sku);
        
        nameView.setText(item.getName());
        priceView.setText(item.getPrice().formattedAmountPretty());
        descView.setText(item.getDescription());
        skuView.setText(item.getSku());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The inflater is created on the first row and reused for all later rows.
        if (null == _layouts) {
            _layouts = LayoutInflater.from(context);
        }
        return _layouts.inflate(R.layout.product_item, null);
    }

}
