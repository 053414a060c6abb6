/*
 * Reads the recordings folder from system properties and points AppHelper's static folders at it
 * before Main is built, because the list is loaded from them as the activity is created. After
 * accepting the legal dialog it idles the main looper until CallListFragment's progress bar hides.
 * It then prints the toolbar, the tabs and every list row, and draws the window's decor view into
 * a bitmap saved as a PNG.
 */
package com.calnera.callrecorderNew;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * The start command (see README): Robolectric creates the app from its manifest and opens Main as
 * a launcher tap does, over the recordings folder named by -Drecordings; the legal question is
 * answered yes, the screen is printed and saved as a PNG (-Dscreenshot, default target/main.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    @Test
    public void start() throws Exception {
        String folder = System.getProperty("recordings", "recordings");
        AppHelper.appDir = folder;
        // The bin is the hidden .bin subfolder of the recordings folder.
        AppHelper.binDir = folder + "/.bin";
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog is clicked only when it exists and is showing.
        if (legal != null && legal.isShowing())
            legal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // At most 1000 rounds of 10 ms, about 10 s, so a load that never finishes does not hang
        // the run. The printing goes ahead either way.
        for (int i = 0; i < 1000 && CallListFragment.progressBar.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title:    " + Main.toolbar.getTitle());
        System.out.println("Subtitle: " + Main.toolbar.getSubtitle());
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder titles = new StringBuilder("Tabs:    ");
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.append(" [").append(tabs.getTabAt(i).getText()).append("]");
        System.out.println(titles);
        // The first fragment is taken to be the call list.
        ListView list = (ListView) main.getSupportFragmentManager().getFragments().get(0).getView()
                .findViewById(R.id.listView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view, which is read without
            // being attached.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row " + (i + 1) + ":    " + text(row, R.id.contactName) + " | "
                    + text(row, R.id.phone_number) + " | " + text(row, R.id.call_dated) + " | "
                    + text(row, R.id.call_duration) + " | " + text(row, R.id.file_size));
        }

        View screen = main.getWindow().getDecorView();
        // Relies on setup() having laid out the decor view, because createBitmap throws on a zero
        // width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        String png = System.getProperty("screenshot", "target/main.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static String text(View row, int id) {
        // The id must name a TextView in the row; otherwise the cast or getText fails.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
