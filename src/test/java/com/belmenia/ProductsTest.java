/*
 * Exercises the product catalogue screen, which each test reaches by logging in and choosing
 * Products from the terminal menu. Products are created and edited in an editor that saves on
 * back, deleted through the list's context menu, and downloaded from the server and merged by SKU.
 * Tapping a product adds it to the current sale, with a confirmation first when the sale already
 * has a signature.
 */
package com.belmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrinix.ifterminal.Money;
import com.welrinix.ifterminal.TerminalApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {

    final App _app = new App();

    @Before
    public void openProducts() {
        _app.login("merchant@cornershop.example", "shop-password");
        shadowOf(_app.current()).clickMenuItem(R.id.products);
        _app.settle();
    }

    ListView list() {
        ListView list = ((ProductsActivity) _app.current()).getListView();
        shadowOf(list).populateItems();
        return list;
    }

    Products products() {
        // The catalogue lives on the application object, which is cast to SwipeApplication to
        // reach it.
        return ((SwipeApplication) TerminalApplication.getInstance()).getProducts();
    }

    void longPressItem(int itemId, int position) {
        final ListView list = list();
        // Builds the context-menu info that a long press on row position would carry. position
        // serves as both the child view index and the adapter position, so the row must be on
        // screen.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
        // The menu item returns that info, as if itemId were picked from the row's context menu;
        // info is final so that the anonymous class can capture it.
        _app.current().onContextItemSelected(new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        _app.settle();
    }

    void editProduct(String title, String price, String sku) {
        _app.type(R.id.product_title, title);
        _app.type(R.id.product_price, price);
        _app.type(R.id.product_sku, sku);
        // Back saves the product and leaves the editor when title and price are valid; a missing
        // title keeps the editor open with an error.
        _app.current().onBackPressed();
        _app.settle();
    }

    @Test
    public void theCatalogueIsAddedToEditedAndDeletedFrom() {
        assertEquals(View.VISIBLE, _app.current().findViewById(R.id.no_products).getVisibility());
        shadowOf(_app.current()).clickMenuItem(R.id.new_product);
        _app.settle();
        editProduct("", "1.25", "");
        assertTrue(_app.screen(), _app.screen().contains("A product needs a title and a price."));
        // The positive button only closes the error, so the editor stays open for the next
        // editProduct.
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        editProduct("Tea", "1.25", "TEA-1");
        assertTrue(_app.current() instanceof ProductsActivity);
        assertEquals(View.GONE, _app.current().findViewById(R.id.no_products).getVisibility());
        assertEquals(1, list().getCount());
        assertTrue(_app.screen(), _app.screen().contains("Tea\n$1.25"));

        longPressItem(R.id.edit_product, 0);
        assertEquals("Tea", _app.text(R.id.product_title));
        _app.type(R.id.product_title, "Green");
        // The typed title must survive a pause and resume, and then full recreation of the
        // activity.
        _app.controller().pause().resume();
        assertEquals("Green", _app.text(R.id.product_title));
        _app.controller().recreate();
        assertEquals("Green", _app.text(R.id.product_title));
        editProduct("Green tea", "1.50", "TEA-1");
        assertTrue(_app.screen(), _app.screen().contains("Green tea\n$1.50"));

        // Deleting the only product empties the list and shows the no-products view again.
        longPressItem(R.id.delete_product, 0);
        assertEquals(0, list().getCount());
        assertEquals(View.VISIBLE, _app.current().findViewById(R.id.no_products).getVisibility());
    }

    @Test
    public void theDownloadInsertsNewProductsAndUpdatesThoseWithTheSameSku() {
        Product local = new Product();
        local.setName("Old coffee");
        local.setSku("COF-01");
        local.setPrice(new Money("300", Money.USD));
        // The local product shares its SKU with a downloaded one, so the download updates it
        // instead of adding a third entry: the count is 2 and the old name is gone.
        products().insertOrUpdate(local);

        shadowOf(_app.current()).clickMenuItem(R.id.download_products);
        _app.settle();
        assertEquals(2, list().getCount());
        String screen = _app.screen();
        assertTrue(screen, screen.contains("Coffee\n$2.50"));
        assertTrue(screen, screen.contains("Bagel\n$1.75"));
        assertTrue(screen, !screen.contains("Old coffee"));
    }

    @Test
    public void aFailedDownloadShowsTheProductsError() {
        // A wrong verify code makes the download fail and leaves the list empty.
        App.prefs().setVerifyCode("wrong");
        App.prefs().save();
        shadowOf(_app.current()).clickMenuItem(R.id.download_products);
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("Server error"));
        assertEquals(0, list().getCount());
    }

    @Test
    public void tappingAProductAddsItToTheSaleAndAsksFirstWhenSigned() {
        shadowOf(_app.current()).clickMenuItem(R.id.download_products);
        _app.settle();
        ListView list = list();
        shadowOf(list).performItemClick(0);
        _app.settle();
        assertTrue(_app.current() instanceof TerminalActivity);
        assertEquals("$2.50", _app.text(R.id.amount));
        assertEquals("Coffee", _app.text(R.id.description));

        // A signature on the request makes the next product add ask first, since adding a product
        // clears the signature.
        TerminalApplication.getInstance().getRequest().setSignatureData("signed");
        shadowOf(_app.current()).clickMenuItem(R.id.products);
        _app.settle();
        assertTrue(_app.screen(), _app.screen().contains("Adding a product clears the signature."));
        _app.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf(list()).performItemClick(1);
        _app.settle();
        assertEquals("$1.75", _app.text(R.id.amount));
        // After confirming, the amount shows the new product's price and its name is put ahead of
        // the earlier description.
        assertEquals("Bagel, Coffee", _app.text(R.id.description));
    }
}
