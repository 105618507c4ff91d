/*
 * Answers contact queries in tests from rows that the static add method puts into one shared list,
 * filtering them by contact id and mime type into a MatrixCursor with a fixed column set. Because
 * onCreate empties that list, rows must be added after the provider has been created. Inserts,
 * updates and deletes change nothing.
 */
package com.belmenia;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's contacts for a test: contact data rows (contact id, mime type, data1 to data10),
 * answered the way the contacts provider answers its contact, email, phone and data queries.
 */
public class ContactsProvider extends ContentProvider {

    static final String[] COLUMNS = { "_id", "has_phone_number", "contact_id", "mimetype", "data1", "data2", "data3", "data4", "data5",
            "data6", "data7", "data8", "data9", "data10" };
    /**
     * Static, so every instance of the provider reads and clears the same rows.
     */
    static final List<String[]> s_rows = new ArrayList<>();

    /**
     * Adds a data row of a contact: its mime type and data1, data2, ... in order.
     */
    public static void add(String contactId, String mimeType, String... data) {
        // Columns 0 and 2 both take the contact id, and column 1 is always "1", so each contact
        // reports a phone number. Data values fill columns from data1 on and unset ones stay null;
        // at most ten fit, and an eleventh makes arraycopy throw. For example, add("7", type, "a")
        // gives ["7", "1", "7", type, "a", null, ...].
        String[] row = new String[COLUMNS.length];
        row[0] = contactId;
        row[1] = "1";
        row[2] = contactId;
        row[3] = mimeType;
        System.arraycopy(data, 0, row, 4, data.length);
        s_rows.add(row);
    }

    @Override
    public boolean onCreate() {
        s_rows.clear();
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // The mime type comes from the URI for the email and phone tables, otherwise from the
        // second selection argument, and is null when there are fewer than two.
        String mimeType = uri.equals(Email.CONTENT_URI) ? Email.CONTENT_ITEM_TYPE
                : uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : args != null && args.length > 1 ? args[1] : null;
        // A non-null args must hold the contact id first; without args the id is the URI's last
        // segment, e.g. "7" for a contacts URI ending in /7.
        String contactId = args != null ? args[0] : uri.getLastPathSegment();
        boolean contact = uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString());
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (String[] row : s_rows) {
            // A URI under the contacts table ignores the mime type and returns only the first row
            // of that contact; other URIs return every row of the contact with the matching mime
            // type, and a null mime type matches nothing.
            if (row[2].equals(contactId) && (contact || row[3].equals(mimeType))) {
                cursor.addRow(Arrays.asList(row));
                if (contact) {
                    break;
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
