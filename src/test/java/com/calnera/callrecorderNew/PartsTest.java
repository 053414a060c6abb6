/*
 * Exercises widgets and helpers on their own: the file item view, the contact checklist adapter,
 * the drawer arrow drawable and the floating button helper. Each test builds its object directly
 * on the application context, or on a red-themed wrapper when theme attributes are needed, and
 * checks its views, drawables, colours or pixels. Native graphics mode makes drawing produce real
 * pixels, so the bitmap comparisons of the arrow are meaningful.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.c.a.DrawerArrowDrawable;
import android.util.LayoutDirection;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.calllist.ContactListAdapter;
import app.calllist.ItemData;

import ar.com.calrovia.afiledialog.view.FileItemView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;

/**
 * The parts no screen of the app uses, each run on its own.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PartsTest extends AppTestBase {

    /**
     * The red theme supplies the attributes the drawable and the floating button read; the accent
     * colour checked below comes from this theme.
     */
    private ContextThemeWrapper themed() {
        return new ContextThemeWrapper(app, R.style.RedTheme);
    }

    @Test
    public void fileItemViewShowsTheFileAndCallsListenersWhileSelectable() {
        // A one-element array lets the lambda count the clicks.
        int[] selections = {0};
        // A folder shows its own name as the label, the folder icon, and passes clicks to the
        // select listeners.
        FileItemView folder = new FileItemView(app, appDir);
        folder.addSelectListener(item -> selections[0]++);
        ImageView icon = folder.findViewById(ar.com.calrovia.afiledialog.R.id.imageViewIcon);
        TextView label = folder.findViewById(ar.com.calrovia.afiledialog.R.id.textViewLabel);
        assertEquals("AcmeCR", label.getText().toString());
        assertEquals(R.drawable.folder, shadowOf(icon.getDrawable()).getCreatedFromResId());
        folder.performClick();
        assertEquals(1, selections[0]);

        // Once unselectable, the item shows a gray document in the inactive colour, and clicks no
        // longer reach the listeners, so the count stays at 1.
        folder.setSelectable(false);
        assertEquals(R.drawable.document_gray, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(app.getResources().getColor(R.color.calrovia_inactive_file), label.getCurrentTextColor());
        folder.performClick();
        assertEquals(1, selections[0]);

        // The third argument replaces the file name as the label, and a plain file gets the
        // document icon.
        FileItemView file = new FileItemView(app, new File(appDir, "a.wav"), "Recording");
        assertEquals("Recording", ((TextView) file.findViewById(ar.com.calrovia.afiledialog.R.id.textViewLabel)).getText().toString());
        assertEquals(R.drawable.document, shadowOf(((ImageView) file.findViewById(
                ar.com.calrovia.afiledialog.R.id.imageViewIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void contactListAdapterChecksAndFiltersByTitle() throws Exception {
        ArrayList<ItemData> contacts = new ArrayList<>();
        contacts.add(new ItemData("Alice", "5551234"));
        contacts.add(new ItemData("Bob", "5559876"));
        ContactListAdapter adapter = new ContactListAdapter(app, contacts);
        FrameLayout parent = new FrameLayout(app);
        View row = adapter.getView(1, null, parent);
        assertEquals("Bob", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
        assertEquals("5559876", ((TextView) row.findViewById(R.id.phone_number)).getText().toString());
        ((CheckBox) row.findViewById(R.id.check_box)).setChecked(true);
        assertTrue(contacts.get(1).isSelected());
        assertFalse(contacts.get(0).isSelected());

        // Filtering completes only after the call returns, hence the waits. "ALI" matches "Alice"
        // regardless of case, and an empty query restores both rows.
        adapter.getFilter().filter("ALI");
        waitUntil(() -> adapter.getCount() == 1);
        assertEquals("Alice", ((ItemData) adapter.getItem(0)).getTitle());
        adapter.getFilter().filter("");
        waitUntil(() -> adapter.getCount() == 2);
    }

    private static Bitmap draw(DrawerArrowDrawable arrow) {
        // The canvas and the bounds share one 48×48 size, so the whole drawable lands in the
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        arrow.setBounds(0, 0, 48, 48);
        arrow.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void barsTurnIntoAMirrorableArrow() {
        DrawerArrowDrawable arrow = new DrawerArrowDrawable(themed());
        arrow.setColor(0xFF000000);
        arrow.setBarThickness(4f);
        arrow.setGapSize(6f);
        Bitmap bars = draw(arrow);
        // A nonzero centre pixel shows that the middle bar is painted.
        assertTrue(bars.getPixel(24, 24) != 0);
        // At progress 1 the bars become an arrow. RTL mirrors it, so the image changes, and
        // switching back to LTR gives the identical image.
        arrow.setProgress(1f);
        Bitmap pointing = draw(arrow);
        assertFalse(bars.sameAs(pointing));
        arrow.setLayoutDirection(LayoutDirection.RTL);
        assertFalse(pointing.sameAs(draw(arrow)));
        arrow.setLayoutDirection(LayoutDirection.LTR);
        assertTrue(pointing.sameAs(draw(arrow)));
    }

    @Test
    public void fabVisibilityAndAccentColour() {
        FloatingActionButton fab = new FloatingActionButton(themed());
        // The helper switches the button between GONE and VISIBLE.
        new AppHelper().setFabVisible(fab, false);
        assertEquals(View.GONE, fab.getVisibility());
        new AppHelper().setFabVisible(fab, true);
        assertEquals(View.VISIBLE, fab.getVisibility());
        assertEquals(0xFF448AFF, AppHelper.getThemeAccentColor(themed()));
    }
}
