/*
 * Serves as the contacts provider for tests, registered under the contacts authority so lookups
 * through the content resolver reach it. `install` fills the two static maps with a single contact
 * and registers the provider, and `query` reads those maps to answer either a phone lookup or a
 * photo query. The two maps are shared between `install` and every provider instance, so a test
 * must call `install` before the code under test queries contacts.
 */
package com.calnera.callrecorderNew;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A contacts provider for tests: answers phone lookups by number and photo queries by contact id.
 */
public class FakeContacts extends ContentProvider {

    /**
     * Keyed by phone number; `photos` uses the same key, so one `install` call puts a contact's
     * name and photo under the same number.
     */
    static final Map<String, String> names = new HashMap<>();
    static final Map<String, byte[]> photos = new HashMap<>();

    /** Registers the provider with the given contacts; a null photo means none. */
    static void install(String number, String name, byte[] photo) {
        // Clearing first leaves exactly one contact, so a contact installed by an earlier test can
        // never answer a later lookup.
        names.clear();
        photos.clear();
        names.put(number, name);
        photos.put(number, photo);
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        List<String> path = uri.getPathSegments();
        MatrixCursor cursor;
        // The first path segment picks the kind of query and the second is the key. For a
        // `phone_lookup` query the `_ID` column holds the number itself, so a later photo query
        // whose second segment is that id finds the photo. Example: after install("5551234",
        // "Alice", bytes), phone_lookup/5551234 yields ("5551234", "Alice"), and a photo query
        // with "5551234" as its second segment yields bytes.
        if (path.get(0).equals("phone_lookup")) {
            cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup._ID,
                    ContactsContract.PhoneLookup.DISPLAY_NAME});
            String number = path.get(1);
            // An unknown number gives a cursor with the columns but no rows, never null.
            if (names.containsKey(number))
                cursor.addRow(new Object[]{number, names.get(number)});
        } else {
            cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
            byte[] photo = photos.get(path.get(1));
            // A null photo from `install` also gives an empty cursor rather than a null blob.
            if (photo != null)
                cursor.addRow(new Object[]{photo});
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded.
        return true;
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
