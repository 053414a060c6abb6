/*
 * Base class for the Robolectric tests. Before each test it points AppHelper at a new AcmeCR
 * folder with a .bin subfolder, empties the static recording and call maps, replaces the
 * DatabaseManager singleton and clears Main.instance and the application's screen flags. Its
 * helpers drive the main looper until a condition holds, run a screen's reload twice, type a
 * search query and create recording files.
 */
package com.calnera.callrecorderNew;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import app.callrecords.DatabaseManager;
import app.callrecords.RecordDatabase;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/**
 * Robolectric creates CallRecorderApplication from the manifest before each test. The app keeps
 * its state in statics, which outlive a test in one JVM: they are reset here, and the recordings
 * folder is put where no underscore stands in the path, as on a phone.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    protected File appDir;
    protected File binDir;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a new uniquely named folder, so files left by one test never show up in
        // another.
        File root = Files.createTempDirectory(Paths.get("/tmp"), "callrec").toFile();
        appDir = new File(root, "AcmeCR");
        binDir = new File(appDir, ".bin");
        binDir.mkdirs();
        // AppHelper's folders point into this test's directory, and the .bin folder is created
        // beforehand.
        AppHelper.appDir = appDir.getPath();
        AppHelper.binDir = binDir.getPath();
        AppHelper.recordingFiles.clear();
        AppHelper.callDetails.clear();
        // The singleton is set back to null by reflection, so initializeInstance receives this
        // test's RecordDatabase from an empty state.
        setStatic(DatabaseManager.class, "instance", null);
        DatabaseManager.initializeInstance(new RecordDatabase(app));
        // Code that reads Main.instance sees no open activity until a test builds Main.
        Main.instance = null;
        CallRecorderApplication.clearForeground();
        CallRecorderApplication.clearRecycleBinOpen();
        CallRecorderApplication.clearDeleteScreenOpen();
    }

    /**
     * Passing null as the target works only for static fields; a wrong name throws
     * NoSuchFieldException out of the test.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper, letting background tasks finish, until the condition holds. */
    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds with a 10 ms sleep in each, so about 5 seconds of sleep plus looper
        // time pass before the test fails. The looper runs before each check, so even a condition
        // that already holds costs one idle.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("condition not reached");
    }

    /**
     * Runs a screen's reload twice over, as when auto delete ends while the screen loads, and
     * waits until the later load has finished.
     */
    protected static void reloadTwice(Runnable reload, Class<?> screen) throws InterruptedException {
        reload.run();
        reload.run();
        // Read after both runs, so this is the task from the second reload; only that task is
        // waited for.
        AsyncTask<?, ?, ?> latest = ReflectionHelpers.getStaticField(screen, "loadTask");
        waitUntil(() -> latest.getStatus() == AsyncTask.Status.FINISHED);
    }

    /** Types the query into the screen's search item, as a user does; returns the item. */
    protected static MenuItem search(Toolbar toolbar, String query) {
        // Running the looper first lets the toolbar menu be built before the search item is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        MenuItem item = toolbar.getMenu().findItem(R.id.search);
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(query, true);
        return item;
    }

    /** A recording file as the recorder names it, with a few bytes in it. */
    protected File recording(File folder, String name) throws IOException {
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // 2048 zero bytes, so the file exists and is not empty.
            out.write(new byte[2048]);
        }
        return file;
    }
}
