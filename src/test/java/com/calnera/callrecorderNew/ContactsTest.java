/*
 * Tests how contact data appears in the UI, using FakeContacts to provide one contact. The call
 * list and the MessageDialog title show the contact's name for a known number and the plain number
 * otherwise. loadContactImage falls back from a photo to a letter drawable to a generic picture
 * resource, and loadContactPhoto returns a drawable only when the contact has a photo.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;
import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Native graphics make Bitmap.compress produce real PNG bytes for the fake contact photo.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ContactsTest extends AppTestBase {

    private static byte[] photo() {
        // A 4×4 ARGB bitmap compressed to PNG at quality 100.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    @Test
    public void knownNumbersShowTheContactsName() throws Exception {
        FakeContacts.install("5551234", "Alice", null);
        File alice = recording(appDir, "Incoming_5551234_20261201_101500.wav");
        recording(appDir, "Outgoing_5559876_20261202_111500.wav");
        Robolectric.buildActivity(Main.class).setup();
        // The list is waited for only after the positive button of the dialog shown at setup has
        // been pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> CallListFragment.calls.size() == 2);
        // Row 1 holds the 1 December call and row 0 the 2 December call, so the newest is first;
        // the number with no contact is shown as the number itself.
        assertEquals("Alice", CallListFragment.adapter.getRecord(1).getDisplayName());
        assertEquals("5559876", CallListFragment.adapter.getRecord(0).getDisplayName());

        Intent ask = new Intent(app, MessageDialog.class).putExtra("filePath", alice.getPath());
        // The dialog is opened for Alice's recording through the "filePath" extra, and its custom
        // title shows the contact name.
        Robolectric.buildActivity(MessageDialog.class, ask).setup();
        TextView title = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()
                .findViewById(R.id.contactName);
        assertEquals("Alice", title.getText().toString());
    }

    @Test
    public void picturesFallBackToLetterOrGenericPicture() {
        FakeContacts.install("5551234", "Alice", null);
        ImageView view = new ImageView(app);
        // A contact with no photo gets a letter drawable, while an unknown number, passed as both
        // name and number, gets the ic_contact_picture resource.
        Drawable letter = AppHelper.loadContactImage(app, "Alice", "5551234", view, ColorGenerator.DEFAULT);
        assertTrue(letter instanceof TextDrawable);
        Drawable unknown = AppHelper.loadContactImage(app, "5559876", "5559876", view, ColorGenerator.DEFAULT);
        assertEquals(R.drawable.ic_contact_picture, shadowOf(unknown).getCreatedFromResId());
        // With no photo, loadContactPhoto returns null.
        assertNull(new AppHelper().loadContactPhoto(app, "5551234"));

        // Installing the contact again with a photo makes both loaders return a bitmap; the
        // unknown number still has no photo.
        FakeContacts.install("5551234", "Alice", photo());
        assertTrue(AppHelper.loadContactImage(app, "Alice", "5551234", view, ColorGenerator.DEFAULT) instanceof BitmapDrawable);
        assertTrue(new AppHelper().loadContactPhoto(app, "5551234") instanceof BitmapDrawable);
        assertNull(new AppHelper().loadContactPhoto(app, "5559876"));
    }
}
