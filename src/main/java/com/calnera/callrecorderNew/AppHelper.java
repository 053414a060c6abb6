/*
 * Finds call recordings in a folder on external storage and turns each one into a CallRecord
 * holding its number, contact name, duration, size and direction, taken from the file name and the
 * media file. Records are cached in a database. Two static date-keyed maps hold shared state:
 * recordingFiles holds the last folder scan and callDetails the records built from it.
 * reloadRecordingFiles should run before buildSortedCallDetails or refreshCallDetails, which read
 * recordingFiles, and deleteRecording removes entries from both maps. File names are parsed by
 * underscores as prefix_number_yyyyMMdd_HHmmss.ext, and the rest applies saved themes and locale
 * and builds the options, delete, language, theme and rating dialogs.
 */
package com.calnera.callrecorderNew;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.calllist.CallListAdapter;
import app.calllist.CallRecord;
import app.callrecords.DatabaseManager;
import app.callrecords.RecordDatabase;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

public class AppHelper {

    /**
     * Root folder for recordings, fixed when the class loads. scanRecordingFiles, playRecording
     * and updateNoMediaFile all work inside it.
     */
    public static String appDir = Environment
            .getExternalStorageDirectory().getAbsolutePath()
            + "/AcmeCR";
    /**
     * Recycle bin inside the root folder: deleteRecording copies files here when moveToRecycleBin
     * is on, and listCallRecordings scans it.
     */
    public static String binDir = appDir + "/.bin";

    // Call recording files keyed by file date, newest first
    public static TreeMap<Date, File> recordingFiles = new TreeMap<>(
            new Comparator() {
                // Reverses the natural Date order so iteration yields the newest recording first.
                // Two files whose names give the same second share one key, so the later put
                // replaces the earlier file.
                public int compareDesc(Date date1, Date date2) {
                    return date2.compareTo(date1);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareDesc((Date) o1, (Date) o2);
                }
            });
    /**
     * Set by showProgress and closed by dismissProgress; each AppHelper instance has its own
     * dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * Records keyed by the same parsed dates as recordingFiles, so a key taken from one map finds
     * the matching entry in the other. This initial map is newest first, but refreshCallDetails
     * replaces it with the map from buildSortedCallDetails, which can be oldest first.
     */
    public static TreeMap<Date, CallRecord> callDetails = new TreeMap<>(
            new Comparator() {
                public int compareDesc(Date date1, Date date2) {
                    return date2.compareTo(date1);
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareDesc((Date) o1, (Date) o2);
                }
            });

    /**
     * Starts true, and the neutral button of either rate dialog sets it true again.
     */
    public static boolean hasRated = true;

    /**
     * Creating a helper creates the root and recycle-bin folders when missing. Instance methods
     * that copy into binDir rely on the folder existing at that time.
     */
    public AppHelper() {
        ensureDirectories();
    }

    /**
     * Scales by the screen density against the 160 dpi baseline: 48 dp on a 320 dpi screen gives
     * 48 × 2 = 96 px. The result is not rounded, so callers cast it to int.
     */
    public static float dpToPx(float dp, Context applicationContext) {
        Resources resources = applicationContext.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Builds a record from the file name alone: the number between the first two underscores, the
     * contact name (or the number when none matches), the duration from the media file and a
     * readable size. incoming holds the call direction, as in
     * createCallDetailsWithIcons and buildSortedCallDetails.
     */
    public static CallRecord createCallDetails(Context context, File file,
                                               Date callDate) {
        String fileName = file.getName();
        // Null when the name has fewer than two underscores. The contact lookup then finds
        // nothing, and the display name falls back to this same null.
        String phone = extractPhoneNumber(fileName);

        String contactName = lookupContactName(context, phone);
        if (contactName == null || contactName.equalsIgnoreCase("")) {
            contactName = phone;
        }
        boolean isIncoming;
        String fileDate = formatDate(callDate);

        String duration = "00:00:00";
        try {

            // MediaPlayer.create returns null when the file can't be opened, so getDuration throws
            // and the empty catch keeps "00:00:00". The player is released as soon as the length
            // is read.
            MediaPlayer mp = MediaPlayer.create(context,
                    Uri.parse(file.toString()));
            int millis = mp.getDuration();
            mp.release();
            // Milliseconds are truncated to whole seconds first: 3725400 ms becomes 3725 s, shown
            // as "01:02:05".
            duration = formatDuration(millis / 1000);
        } catch (Exception e) {

        }
        // formatFileSize throws for a zero-length file, so an empty recording keeps this default.
        String fileSize = "0Kb";
        try {
            fileSize = AppHelper
                    .formatFileSize(file.length());
        } catch (Exception e) {

        }
        CallRecord call = new CallRecord();
        call.setFileName(fileName);
        call.setDisplayName(contactName);
        call.setPhoneNumber(phone);
        call.setDate(fileDate);
        call.setDuration(duration);
        call.setFileSize(fileSize);

        // Only names that contain INCOMING in any letter case count as incoming. OUTGOING and
        // _UNKNOWN recordings both end up false.
        isIncoming = file
                .getName()
                .toUpperCase()
                .contains("INCOMING");

        call.setIncoming(isIncoming);
        return call;
    }

    /**
     * Parses the file the same way as createCallDetails. It also stores the full path, picks one
     * of the two shared icons by direction, and reads the important flag from the database.
     * buildSortedCallDetails calls it only for files with no cached row, because opening every
     * file in a MediaPlayer is slow.
     */
    public static CallRecord createCallDetailsWithIcons(Context context,
                                                        File file, Date callDate, Drawable incoming, Drawable outgoing,
                                                        RecordDatabase database) {
        String fileName = file.getName();
        String phone = extractPhoneNumber(fileName);

        String contactName = lookupContactName(context, phone);
        if (contactName == null || contactName.equalsIgnoreCase("")) {
            contactName = phone;
        }
        boolean isIncoming;
        Drawable icon = null;
        isIncoming = fileName.toUpperCase().contains("INCOMING");
        icon = isIncoming ? incoming : outgoing;
        String fileDate = formatDate(callDate);
        // The important table is keyed by bare file name, not by path.
        boolean isImportant = database.existsFileName(file.getName(),
                "important");
        String duration = "00:00:00";
        try {

            // A null player throws on getDuration, which the empty catch absorbs, leaving
            // "00:00:00".
            MediaPlayer mp = MediaPlayer.create(context,
                    Uri.parse(file.toString()));
            int millis = mp.getDuration();
            mp.release();
            duration = formatDuration(millis / 1000);
        } catch (Exception e) {

        }
        String fileSize = "0Kb";
        try {
            fileSize = AppHelper
                    .formatFileSize(file.length());

        } catch (Exception e) {

        }
        CallRecord call = new CallRecord();
        call.setFileName(fileName);
        call.setFilePath(file.toString());
        call.setDisplayName(contactName);
        call.setPhoneNumber(phone);
        call.setIcon(icon);
        call.setDate(fileDate);
        call.setDuration(duration);
        call.setIncoming(isIncoming);
        call.setImportant(isImportant);
        call.setFileSize(fileSize);
        return call;
    }

    /**
     * Picks a row avatar by looking up the contact ID for the number. A contact with a photo gives
     * that bitmap, and a null cursor gives the default picture. With no contact or no photo, a
     * name starting with a digit (the display name fell back to the number) gets the default
     * picture, and any other name gets a round tile showing its first letter. contactName must be
     * non-empty, since charAt(0) throws on an empty string.
     */
    public static Drawable loadContactImage(Context context,
                                            String contactName, String phoneNumber, ImageView imageView,
                                            ColorGenerator colorGenerator) {

        Drawable photo = null;
        String firstLetter = String.valueOf(contactName.charAt(0));
        boolean isNumber = Character.isDigit(contactName.charAt(0));
        // The tile colour comes from colorGenerator for the first letter as passed, in its
        // original case.
        int color = colorGenerator.getColor(firstLetter);
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        Cursor cursor = contentResolver.query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null,
                null, null);

        // With no cursor there is nothing to close, and the default picture is used.
        if (cursor == null) {
            photo = context.getResources().getDrawable(
                    R.drawable.ic_contact_picture);

        } else {
            if (cursor.moveToFirst()) {
                String contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup._ID));
                InputStream inputStream;

                Uri contactUri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactId));

                inputStream = ContactsContract.Contacts
                        .openContactPhotoInputStream(
                                context.getContentResolver(), contactUri);

                // The cursor is closed once the ID is read, before any photo decoding.
                cursor.close();

                if (inputStream == null) {

                    if (isNumber) {
                        photo = context.getResources().getDrawable(
                                R.drawable.ic_contact_picture);
                    } else {

                        // Before layout the ImageView reports 0 for width and height, so 48 dp is
                        // used instead; at 480 dpi that is 144 px square.
                        int width = imageView.getWidth();
                        int height = imageView.getHeight();
                        int widthInPixels = (int) dpToPx(48,
                                context);
                        int heightInPixels = widthInPixels;
                        int w = width == 0 ? widthInPixels : width;
                        int h = height == 0 ? heightInPixels : height;
                        photo = TextDrawable.builder()
                                .beginConfig()
                                .width(w)
                                .height(h)
                                .endConfig()
                                .buildRound(firstLetter, color);

                    }
                } else {

                    // The buffered stream is closed after decoding, and close errors are ignored.
                    BufferedInputStream bis = new BufferedInputStream(
                            inputStream);
                    photo = new BitmapDrawable(
                            context.getResources(),
                            BitmapFactory.decodeStream(bis));
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }

            } else {

                // No matching contact: the cursor is closed and the same digit-or-letter fallback
                // is applied as when a contact has no photo.
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                if (isNumber) {
                    photo = context.getResources().getDrawable(
                            R.drawable.ic_contact_picture);
                } else {
                    int width = imageView.getWidth();
                    int height = imageView.getHeight();
                    int widthInPixels = (int) dpToPx(48,
                            context);
                    int heightInPixels = widthInPixels;
                    int w = width == 0 ? widthInPixels : width;
                    int h = height == 0 ? heightInPixels : height;
                    photo = TextDrawable.builder()
                            .beginConfig()
                            .width(w)
                            .height(h)
                            .endConfig()
                            .buildRound(firstLetter, color);

                }
            }
        }
        return photo;
    }

    /**
     * Splits whole seconds into hours, minutes and seconds: 3725 gives 1 h, remainder 125 gives 2
     * min, leaving 5 s, so "01:02:05". Hours are not wrapped at 24, so 90000 s gives "25:00:00".
     */
    public static String formatDuration(int duration) {
        int sec = duration;
        int hours = sec / 3600;
        int rem = sec % 3600;
        int mn = rem / 60;
        sec = sec % 60;
        return twoDigitString(hours) + ":" + twoDigitString(mn) + ":"
                + twoDigitString(sec);

    }

    /**
     * Pads 0 to 9 with a leading zero; 10 and above come back unchanged, so 123 hours prints as
     * "123".
     */
    private static String twoDigitString(int number) {

        if (number == 0) {
            return "00";
        }

        if (number / 10 == 0) {
            return "0" + number;
        }

        return String.valueOf(number);
    }

    /**
     * Scales by powers of 1024 and keeps at most one decimal, with grouping: 500 gives "500 B",
     * 1536 gives "1.5 KB" and 5242880 gives "5 MB". Sizes below 1 throw IllegalArgumentException,
     * which both record builders catch. DecimalFormat follows the default locale set by
     * applyLocale, so separators change with the chosen language.
     */
    public static String formatFileSize(long size) {
        String hrSize = null;

        double b = size;
        double k = size / 1024.0;
        double m = ((size / 1024.0) / 1024.0);
        double g = (((size / 1024.0) / 1024.0) / 1024.0);
        double t = ((((size / 1024.0) / 1024.0) / 1024.0) / 1024.0);

        DecimalFormat dec = new DecimalFormat("#,##0.#");

        if (size < 1) {

            throw new IllegalArgumentException("Invalid file size: " + size);

        } else if (size >= 1 && size < 1024) {

            hrSize = dec.format(b).concat(" B");

        } else if (size >= 1024 && size < 1048576) {

            hrSize = dec.format(k).concat(" KB");

        } else if (size >= 1048576 && size < 1073741824) {

            hrSize = dec.format(m).concat(" MB");

        } else if (size >= 1073741824 && size < 1099511627776L) {

            hrSize = dec.format(g).concat(" GB");

        } else if (size >= 1099511627776L) {

            hrSize = dec.format(t).concat(" TB");
        }

        return hrSize;
    }

    /**
     * Returns the text between the first and second underscores: "INCOMING_12345_rest" gives
     * "12345". With fewer than two underscores substring receives -1 and throws, and null is
     * returned. Given a path, any underscore in a folder name shifts the fields.
     */
    public static String extractPhoneNumber(String path) {
        String phone = null;
        try {

            String contactInfo = path.substring(path.indexOf("_") + 1);
            phone = contactInfo.substring(0, contactInfo.indexOf("_"));
        } catch (Exception e) {

        }
        return phone;
    }

    /**
     * Formats as day, short month name, year and 24-hour time. The month name follows the default
     * locale, so it changes after applyLocale. A new formatter is made per call, so no
     * SimpleDateFormat state is shared between threads.
     */
    public static String formatDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        String dateText = sdf.format(date);

        return dateText;
    }

    /**
     * With the internalPlayer preference on (the default), playback goes to Main's player.
     * Otherwise an ACTION_VIEW intent hands the file to another app. That intent's URI is the root
     * folder plus the file name, while its MIME type uses the extension of the record's stored
     * path, for example "audio/mp3" for a .mp3 file.
     */
    private void playRecording(Activity activity, CallRecord callRecord) {

        if (Prefs.getBoolean("internalPlayer", true)) {
            Main.setPlayerVisible(true);
            Main.playRecording(callRecord);

        } else {

            // The root folder is created if missing before the URI into it is built.
            File file = new File(AppHelper.appDir);
            if (!file.exists()) {
                file.mkdir();
            }
            String filePath = callRecord.getFilePath();
            String fileName = callRecord.getFileName();
            Uri uri = Uri.parse("file://" + file + "/" + fileName);

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            String extension = getFileExtension(filePath);
            intent.setDataAndType(uri, "audio/" + extension);
            activity.startActivity(intent);
        }
    }

    /**
     * Sets the list background from the saved theme index 0 to 10; any other value leaves the
     * current background. The index is shared with applyTheme, applyRecycleTheme and
     * applyAppTheme, so adding a theme means adding a case to all four.
     */
    public static void applyThemeBackground(Activity activity, View listOfCalls) {
        int currentTheme = Prefs.getStringAsInt("savedTheme", Prefs.DEFAULT_THEME);

        switch (currentTheme) {
            case 0:
                listOfCalls.setBackgroundResource(R.drawable.back_blue);
                break;
            case 1:
                listOfCalls.setBackgroundResource(R.drawable.back_red);
                break;
            case 2:
                listOfCalls.setBackgroundResource(R.drawable.back_orange);
                break;
            case 3:
                listOfCalls.setBackgroundResource(R.drawable.back_green);
                break;
            case 4:
                listOfCalls.setBackgroundResource(R.drawable.back_yellow);
                break;
            case 5:
                listOfCalls.setBackgroundResource(R.drawable.back_pink);
                break;
            case 6:
                listOfCalls.setBackgroundResource(R.drawable.back_teal);
                break;
            case 7:
                listOfCalls.setBackgroundResource(R.drawable.back_purple);
                break;
            case 8:
                listOfCalls.setBackgroundResource(R.drawable.back_choco);
                break;
            case 9:
                listOfCalls.setBackgroundResource(R.drawable.back_grey);
                break;
            case 10:
                listOfCalls.setBackgroundResource(R.drawable.back_red);
                break;
        }
    }

    /**
     * Posts to the main looper, so it can be called from a worker thread; the toast appears after
     * this returns.
     */
    public static void showToast(final Context context, final String text) {

        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Copies in 1 KB chunks until read reports no bytes, then closes both streams, which the
     * caller must not use afterwards.
     */
    private void copyStream(InputStream src, OutputStream dest)
            throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = src.read(buffer)) > 0) {
            dest.write(buffer, 0, read);
        }

        src.close();
        dest.close();
    }

    /**
     * Assigns a new map instead of editing the old one, so code still holding the previous
     * reference keeps the old scan. Run it before building call details so they see the current
     * files.
     */
    public static void reloadRecordingFiles() {
        recordingFiles = scanRecordingFiles();
    }

    /**
     * Before Honeycomb, which has no Activity.recreate, this finishes the activity and restarts it
     * with the same intent, with transitions zeroed so nothing animates. Later versions rebuild it
     * in place with recreate(). Both paths re-run onCreate, which is where a newly saved theme or
     * locale gets applied.
     */
    public static void restartActivity(Activity activity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            Intent intent = activity.getIntent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            activity.finish();
            activity.overridePendingTransition(0, 0);
            activity.startActivity(intent);
            activity.overridePendingTransition(0, 0);
        } else {
            activity.recreate();
        }

    }

    /**
     * Only the positive button deletes; the cancel button does nothing. deleteRecording then
     * decides between the recycle bin and permanent removal.
     */
    private void confirmDeleteRecording(final Activity activity, final String filePath) {
        DialogInterface.OnClickListener deleteDialog = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        deleteRecording(activity, filePath);
                        break;

                    default:
                        break;
                }
            }
        };
        AlertDialog.Builder ask = new AlertDialog.Builder(activity);
        ask.setTitle(activity.getString(R.string.delete)).setMessage(activity.getString(R.string.delete_confirm))
                .setPositiveButton(activity.getString(R.string.delete),
                        deleteDialog)
                .setNegativeButton(activity.getString(android.R.string.cancel),
                        deleteDialog);
        Dialog dialog = ask.create();
        // The window animation is set on the window attributes before the dialog is shown.
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = R.style.Animations_SmileWindow;
        }
        dialog.show();
    }

    /**
     * Maps the saved index to a language code, with English for index 0 and for any unknown value.
     * It then sets both the default Locale and the resources configuration of the given context.
     * The index is the list position picked in showLanguageDialog, so this chain must follow the
     * order of the savedLocale string array. Views already inflated keep their text until their
     * activity restarts.
     */
    public static void applyLocale(Context context) {
        int savedLocale = Prefs.getInt("locale", 0);
        String userSavedLocale = "en";
        if (savedLocale == 0) {
            userSavedLocale = "en";
        } else if (savedLocale == 1) {
            userSavedLocale = "ru";
        } else if (savedLocale == 2) {
            userSavedLocale = "es";
        } else if (savedLocale == 3) {
            userSavedLocale = "it";
        } else if (savedLocale == 4) {
            userSavedLocale = "fr";
        } else if (savedLocale == 5) {
            userSavedLocale = "de";
        } else if (savedLocale == 6) {
            userSavedLocale = "hi_rIN";
        } else if (savedLocale == 7) {
            userSavedLocale = "id";
        } else if (savedLocale == 8) {
            userSavedLocale = "in";
        } else if (savedLocale == 9) {
            userSavedLocale = "ja";
        } else if (savedLocale == 10) {
            userSavedLocale = "ko";
        } else if (savedLocale == 11) {
            userSavedLocale = "ms";
        } else if (savedLocale == 12) {
            userSavedLocale = "nl";
        } else if (savedLocale == 13) {
            userSavedLocale = "pl";
        } else if (savedLocale == 14) {
            userSavedLocale = "pt";
        } else if (savedLocale == 15) {
            userSavedLocale = "sv";
        } else if (savedLocale == 16) {
            userSavedLocale = "th";
        } else if (savedLocale == 17) {
            userSavedLocale = "tr";
        } else if (savedLocale == 18) {
            userSavedLocale = "vi";
        } else if (savedLocale == 19) {
            userSavedLocale = "zh_rCN";
        } else if (savedLocale == 20) {
            userSavedLocale = "zh_rTW";
        } else if (savedLocale == 21) {
            userSavedLocale = "hu";
        }
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        android.content.res.Configuration conf = res.getConfiguration();
        Locale locale = null;
        // Codes written in resource-folder form are split into language and region, e.g. "zh_rTW"
        // becomes Locale("zh", "TW"). Plain codes become a language-only Locale.
        if (userSavedLocale.equalsIgnoreCase("zh_rCN")) {
            locale = new Locale("zh", "CN");
        } else if (userSavedLocale.equalsIgnoreCase("zh_rTW")) {
            locale = new Locale("zh", "TW");
        } else if (userSavedLocale.equalsIgnoreCase("hi_rIN")) {
            locale = new Locale("hi", "IN");
        } else {
            locale = new Locale(userSavedLocale.toLowerCase());
        }
        Locale.setDefault(locale);
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    /**
     * Queries the contacts phone lookup for the number and returns the first match's display name.
     * It returns null when nothing matches, when the cursor is null, or when any exception occurs,
     * such as a SecurityException without contacts permission. The finally block closes the
     * cursor, including after the early return.
     */
    public static String lookupContactName(Context context, String number) {
        Cursor cursor = null;
        String name = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = Uri.withAppendedPath(
                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                    Uri.encode(number));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME};
            cursor = resolver.query(uri, projection, null, null, null);
            if (cursor == null) {
                return null;
            } else if (cursor.moveToFirst()) {
                name = cursor
                        .getString(cursor
                                .getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {

                }
            }
        }
        return name;
    }

    /**
     * Skips past the second underscore, reads the next field as yyyyMMdd and the text between the
     * following underscore and the last dot as HHmmss. "prefix_number_yyyyMMdd_143005.ext" gives
     * that day at 14:30:05 in the device time zone. A name without these parts throws inside the
     * outer try, and null is returned. Callers pass full paths, so the search begins at the first
     * underscore anywhere in the path.
     */
    public static Date parseDateFromFileName(String fileName) {
        Date formatted = null;
        try {
            String nameTime = fileName.substring(fileName.indexOf("_") + 1);
            String name = nameTime.substring(nameTime.indexOf("_") + 1);
            String date = name.substring(0, name.indexOf("_"));
            date = formatDatePart(date);
            String time = name.substring(name.indexOf("_"));
            time = time.substring(1, time.lastIndexOf("."));
            time = formatTimePart(time);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss");
            String combinedDT = date + " " + time;
            try {
                formatted = simpleDateFormat.parse(combinedDT);
            } catch (ParseException e) {

                // A ParseException is printed, and null is returned as for any other failure.
                e.printStackTrace();
            }
        } catch (Exception e) {

        }
        return formatted;
    }

    /**
     * Must run before the activity inflates its views for the theme to take effect. Values outside
     * 0 to 10 leave the theme set in the manifest.
     */
    public static void applyTheme(Activity activity) {
        int currentTheme = Prefs.getStringAsInt("savedTheme", Prefs.DEFAULT_THEME);

        switch (currentTheme) {
            case 0:
                activity.setTheme(R.style.MyMaterialTheme);
                break;

            case 1:
                activity.setTheme(R.style.RedTheme);
                break;
            case 2:
                activity.setTheme(R.style.OrangeTheme);
                break;
            case 3:
                activity.setTheme(R.style.GreenTheme);
                break;
            case 4:
                activity.setTheme(R.style.YellowTheme);
                break;
            case 5:
                activity.setTheme(R.style.PinkTheme);
                break;
            case 6:
                activity.setTheme(R.style.TealTheme);
                break;
            case 7:
                activity.setTheme(R.style.PurpleTheme);
                break;
            case 8:
                activity.setTheme(R.style.ChocolateTheme);
                break;
            case 9:
                activity.setTheme(R.style.GreyTheme);
                break;
            case 10:
                activity.setTheme(R.style.ThemeDark);
                break;
        }
    }

    /**
     * ACTION_CALL dials at once without a confirmation screen. Without CALL_PHONE permission
     * nothing happens and the user gets no feedback.
     */
    private void callNumber(Activity activity, String fileName) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);

        String callNumber = extractPhoneNumber(fileName);

        callIntent.setData(Uri.parse("tel:" + callNumber));

        if (ActivityCompat.checkSelfPermission(activity,
                Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            activity.startActivity(callIntent);
        }
    }

    /**
     * Slices "yyyyMMdd" at 4, 6 and 8 into "yyyy-MM-dd", dropping anything after eight characters.
     * Shorter input throws StringIndexOutOfBoundsException, which parseDateFromFileName catches.
     */
    private static String formatDatePart(String date) {
        String dateResult = "";
        dateResult = date.substring(0, 4) + "-" + date.substring(4, 6);
        dateResult = dateResult + "-" + date.substring(6, 8);
        return dateResult;
    }

    /**
     * mkdirs creates missing parents, so binDir is made even if the root is gone. Results are
     * ignored, so unwritable storage leaves the folders missing without any error here.
     */
    private void ensureDirectories() {

        File dir = new File(appDir);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // bin directory
        File binDirectory = new File(binDir);
        if (!binDirectory.exists()) {
            binDirectory.mkdirs();
        }
    }

    /**
     * Same index as applyTheme, mapped to the recycle-bin screen's styles; values outside 0 to 10
     * set nothing.
     */
    public static void applyRecycleTheme(Activity activity) {

        int currentTheme = Prefs.getStringAsInt("savedTheme", Prefs.DEFAULT_THEME);

        switch (currentTheme) {
            case 0:
                activity.setTheme(R.style.RecycleTheme_Base);
                break;
            case 1:
                activity.setTheme(R.style.RecycleRedTheme);
                break;
            case 2:
                activity.setTheme(R.style.RecycleOrangeeyTheme);
                break;
            case 3:
                activity.setTheme(R.style.RecycleGreenTheme);
                break;
            case 4:
                activity.setTheme(R.style.RecycleYellowTheme);
                break;
            case 5:
                activity.setTheme(R.style.RecyclePinkTheme);
                break;
            case 6:
                activity.setTheme(R.style.RecycleTealTheme);
                break;
            case 7:
                activity.setTheme(R.style.RecyclePurpleTheme);
                break;
            case 8:
                activity.setTheme(R.style.RecycleChocolateTheme);
                break;
            case 9:
                activity.setTheme(R.style.RecycleGreyTheme);
                break;
            case 10:
                activity.setTheme(R.style.ThemeDarkRecycle);
                break;
        }

    }

    /**
     * Slices "HHmmss" into "HH:mm:ss"; fewer than six characters throw.
     */
    private static String formatTimePart(String time) {
        String timeRes = "";
        timeRes = time.substring(0, 2) + ":" + time.substring(2, 4);
        timeRes = timeRes + ":" + time.substring(4, 6);
        return timeRes;
    }

    /**
     * Lists only the direct children of the root folder; binDir is a directory, so it is skipped.
     * It keeps files whose upper-cased full path contains INCOMING, OUTGOING or _UNKNOWN, the same
     * test isCallRecording uses. Because the whole path is tested, a folder name holding one of
     * those words would match every file.
     */
    private static TreeMap<Date, File> scanRecordingFiles() {
        File dir = new File(AppHelper.appDir);
        if (!dir.exists()) {
            dir.mkdir();
        }
        File[] files = dir.listFiles();
        // Null when the folder can't be read, e.g. storage not mounted: then no recordings.
        if (files == null)
            files = new File[0];
        // Newest first, matching the static recordingFiles map that reloadRecordingFiles replaces
        // with this result.
        TreeMap<Date, File> list = new TreeMap<>(new Comparator() {
            public int compareDesc(Date date1, Date date2) {
                return date2.compareTo(date1);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDesc((Date) o1, (Date) o2);
            }
        });

        for (File file : files) {
            boolean isCallFile = false;
            if (file.isFile()) {
                isCallFile = file.toString().toUpperCase()
                        .contains("INCOMING")
                        || file.toString().toUpperCase()
                        .contains("OUTGOING")
                        || file.toString().toUpperCase()
                        .contains("_UNKNOWN");
            }

            if (isCallFile) {
                Date fileDate = parseDateFromFileName(file.toString());
                // A name whose date can't be read has no key, and is left out.
                if (fileDate != null)
                    list.put(fileDate, file);
            }
        }

        return list;
    }

    /**
     * Same index as applyTheme, mapped to the app-wide styles.
     */
    public static void applyAppTheme(Activity activity) {
        int currentTheme = Prefs.getStringAsInt("savedTheme", Prefs.DEFAULT_THEME);

        switch (currentTheme) {
            case 0:
                activity.setTheme(R.style.AppTheme);
                break;
            case 1:
                activity.setTheme(R.style.RedAppTheme);
                break;
            case 2:
                activity.setTheme(R.style.OrangeAppTheme);
                break;
            case 3:
                activity.setTheme(R.style.GreenAppTheme);
                break;
            case 4:
                activity.setTheme(R.style.YellowAppTheme);
                break;
            case 5:
                activity.setTheme(R.style.PinkThemeAppTheme);
                break;
            case 6:
                activity.setTheme(R.style.TealThemeAppTheme);
                break;
            case 7:
                activity.setTheme(R.style.PurpleThemeAppTheme);
                break;
            case 8:
                activity.setTheme(R.style.ChocolateThemeAppTheme);
                break;
            case 9:
                activity.setTheme(R.style.GreyThemeAppTheme);
                break;
            case 10:
                activity.setTheme(R.style.ThemeDarkAppTheme);
                break;
        }
    }

    /**
     * SENDTO with a mailto: URI keeps the chooser to email apps. The body string is passed through
     * String.format with the app name as its only argument, so the template may use just one
     * placeholder.
     */
    public static void sendFeedbackEmail(Context context) {
        String email = "feedback@acme.example";
        Intent feedbackEmail = new Intent(Intent.ACTION_SENDTO, Uri
                .parse("mailto:" + email));
        feedbackEmail.putExtra(Intent.EXTRA_SUBJECT, context.getResources()
                .getString(R.string.translate_subject));
        feedbackEmail.putExtra(Intent.EXTRA_TEXT, String.format(
                context.getResources().getString(R.string.translate_body), context
                        .getResources()
                        .getString(R.string.call_recorder_app_name)));
        context.startActivity(Intent.createChooser(feedbackEmail,
                context.getResources().getString(R.string.send_mail)));
    }

    /**
     * On Lollipop and later the platform colorAccent attribute is resolved; earlier, the app's
     * AppCompat colorAccent attribute is found by name. resolveAttribute is told to follow
     * references, so data holds the final colour.
     */
    public static int getThemeAccentColor(final Context context) {
        int colorAttr;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            colorAttr = android.R.attr.colorAccent;
        } else {
            // Get colorAccent defined for AppCompat
            colorAttr = context.getResources().getIdentifier("colorAccent", "attr",
                    context.getPackageName());
        }
        TypedValue outValue = new TypedValue();
        context.getTheme().resolveAttribute(colorAttr, outValue, true);
        return outValue.data;
    }

    /**
     * Goes through a file URI so MimeTypeMap can read the extension: "rec.amr" gives "amr".
     * Callers prefix it with "audio/" to form the MIME type.
     */
    private String getFileExtension(String filePath) {
        File file = new File(filePath);
        String fileExtension = MimeTypeMap
                .getFileExtensionFromUrl(Uri.fromFile(file).toString());
        return fileExtension;
    }

    /**
     * Shows the savedLocale array with the current index checked. Picking an entry saves its
     * index, applies it to the application context, finishes this activity and asks Main to
     * restart, so the new language shows once the screens are rebuilt. Only indexes 0 to 21 are
     * saved; a longer array would ignore the extra entries.
     */
    public static void showLanguageDialog(final Activity activity) {
        int currentLanguage = Prefs.getInt("locale", 0);
        String[] arrayLang = activity.getResources().getStringArray(R.array.savedLocale);
        AlertDialog.Builder ask = new AlertDialog.Builder(activity);
        Dialog dialog = ask.create();
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = R.style.Animations_SmileWindow;
        }
        ask.setTitle(activity.getString(R.string.language));
        ask.setSingleChoiceItems(arrayLang, currentLanguage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichType) {
                        switch (whichType) {
                            case 0:
                                Prefs.saveInt("locale", 0);
                                break;
                            case 1:
                                Prefs.saveInt("locale", 1);
                                break;
                            case 2:
                                Prefs.saveInt("locale", 2);
                                break;
                            case 3:
                                Prefs.saveInt("locale", 3);
                                break;
                            case 4:
                                Prefs.saveInt("locale", 4);
                                break;
                            case 5:
                                Prefs.saveInt("locale", 5);
                                break;
                            case 6:
                                Prefs.saveInt("locale", 6);
                                break;
                            case 7:
                                Prefs.saveInt("locale", 7);
                                break;
                            case 8:
                                Prefs.saveInt("locale", 8);
                                break;
                            case 9:
                                Prefs.saveInt("locale", 9);
                                break;
                            case 10:
                                Prefs.saveInt("locale", 10);
                                break;
                            case 11:
                                Prefs.saveInt("locale", 11);
                                break;
                            case 12:
                                Prefs.saveInt("locale", 12);
                                break;
                            case 13:
                                Prefs.saveInt("locale", 13);
                                break;
                            case 14:
                                Prefs.saveInt("locale", 14);
                                break;
                            case 15:
                                Prefs.saveInt("locale", 15);
                                break;
                            case 16:
                                Prefs.saveInt("locale", 16);
                                break;
                            case 17:
                                Prefs.saveInt("locale", 17);
                                break;
                            case 18:
                                Prefs.saveInt("locale", 18);
                                break;
                            case 19:
                                Prefs.saveInt("locale", 19);
                                break;
                            case 20:
                                Prefs.saveInt("locale", 20);
                                break;
                            case 21:
                                Prefs.saveInt("locale", 21);
                                break;
                        }
                        // The application-wide context is updated only when it has been set; the
                        // restarted activity still reads the saved index.
                        if (CallRecorderApplication.context != null) {
                            AppHelper.applyLocale(CallRecorderApplication.context);
                        }
                        activity.finish();
                        dialog.dismiss();
                        Main.restartActivity();
                    }
                });
        AlertDialog alert = ask.create();
        alert.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
        alert.show();
    }

    /**
     * Clears the current map first, so any code holding the old reference sees it empty. It then
     * installs a new map built from recordingFiles.
     */
    public static void refreshCallDetails(Context context) {
        callDetails.clear();
        callDetails = buildSortedCallDetails(context);
    }

    /**
     * Builds one record per scanned file, reusing rows cached in calls_details so only new files
     * pay for the MediaPlayer duration read. With reverse_order_call_list on, the result iterates
     * oldest first, otherwise newest first. Direction, icon, path and the important flag are
     * always recomputed from the file and the important table rather than taken from the cache.
     */
    public static TreeMap<Date, CallRecord> buildSortedCallDetails(Context context) {
        RecordDatabase db = new RecordDatabase(context);

        TreeMap<Date, CallRecord> list;
        if (Prefs.getBoolean("reverse_order_call_list", false)) {
            list = new TreeMap<>(new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    Date d1 = (Date) object1;
                    Date d2 = (Date) object2;

                    return compareAsc(d1, d2);
                }

                int compareAsc(Date date1, Date date2) {
                    return date1.compareTo(date2);
                }
            });
        } else {
            list = new TreeMap<>(new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    Date d1 = (Date) object1;
                    Date d2 = (Date) object2;

                    return compareDesc(d1, d2);
                }

                int compareDesc(Date date1, Date date2) {
                    return date2.compareTo(date1);
                }
            });
        }

        CallRecord aCall = null;
        // The two icons are loaded once and shared by every record built in this pass.
        Drawable incomingIcon = context.getResources().getDrawable(
                R.drawable.action_incoming);
        Drawable outgoingIcon = context.getResources().getDrawable(
                R.drawable.action_outgoing);

        // Returning before the database is opened keeps each openDatabase call paired with its
        // closeDatabase.
        if (recordingFiles.size() < 1) {
            return list;
        }
        Set<Entry<Date, File>> setOfCalls = recordingFiles.entrySet();
        // One reference is held over the loop, so its lookups share one open database.
        DatabaseManager.getInstance().openDatabase();
        for (Entry<Date, File> entry : setOfCalls) {
            String filePathFull;
            try {

                filePathFull = entry.getValue().toString();
                File file = new File(filePathFull);
                // Cached rows are looked up by bare file name.
                aCall = db.getCallRecord("calls_details",
                        file.getName());
                if (aCall == null) {

                    if (file != null) {
                        CallRecord call = createCallDetailsWithIcons(
                                context,
                                file,
                                entry.getKey(),
                                incomingIcon, outgoingIcon, db);
                        aCall = call;
                        // Storing the new record means the next build takes the cached branch for
                        // this file.
                        db.insertCallRecord("calls_details",
                                call);

                    }

                } else {

                    boolean isImportant = db.existsFileName(file.getName(),
                            "important");
                    Drawable icon = null;
                    boolean isIncoming = false;
                    isIncoming = file.getName()
                            .toUpperCase().contains("INCOMING");
                    icon = isIncoming ? incomingIcon : outgoingIcon;

                    aCall.setFilePath(file.toString());
                    aCall.setIncoming(isIncoming);
                    aCall.setIcon(icon);
                    aCall.setImportant(isImportant);
                    // A display name equal to the number means no contact matched when the row was
                    // cached. The lookup is retried on each build, and a name found later is saved
                    // to the row.
                    if (aCall.getDisplayName().equalsIgnoreCase(
                            aCall.getPhoneNumber())) {
                        String contactName = lookupContactName(context,
                                (aCall.getPhoneNumber()));
                        if (contactName != null
                                && !contactName.equalsIgnoreCase("")) {
                            aCall.setDisplayName(contactName);
                            db.updateContactName(
                                    "calls_details",
                                    aCall.getFileName(), contactName);
                        }
                    }

                }

                // Entries keep their original date key; if several files share one date, the last
                // one processed wins.
                list.put(entry.getKey(), aCall);

            } catch (Exception e) {

                // A failure leaves only this entry out, and the loop carries on with the next
                // file.
                e.printStackTrace();
            }
        }
        DatabaseManager.getInstance().closeDatabase();
        return list;
    }

    /**
     * Shows the current page's label and list size, e.g. "ALL:12". Pages 0 to 3 map to the all,
     * incoming, outgoing and important lists, an order that must match the pager. Nothing changes
     * before Main's toolbar and pager exist, or while that page's list is null.
     */
    public static void updateSubtitle(Context context) {

        if (Main.toolbar != null && Main.viewPager != null) {
            int current = Main.viewPager.getCurrentItem();

            if (current == 0 && CallListFragment.calls != null) {
                String str = context.getResources().getString(
                        R.string.pager_title_all).toUpperCase();
                Main.toolbar.setSubtitle(str + ":"
                        + CallListFragment.calls.size());
            } else if (current == 1 && RecordingsListFragment.calls != null) {
                String str = context.getResources().getString(
                        R.string.pager_title_in).toUpperCase();
                Main.toolbar.setSubtitle(str + ":"
                        + RecordingsListFragment.calls.size());
            } else if (current == 2 && OutgoingCallListFragment.calls != null) {
                String str = context.getResources().getString(
                        R.string.pager_title_out).toUpperCase();
                Main.toolbar.setSubtitle(str + ":"
                        + OutgoingCallListFragment.calls.size());
            } else if (current == 3 && RecordingsFragment.calls != null) {
                String str = context.getResources().getString(
                        R.string.pager_title_important).toUpperCase();
                Main.toolbar.setSubtitle(str + ":"
                        + RecordingsFragment.calls.size());
            }
        }
    }

    /**
     * legally_allowed defaults to false, so the recording service starts only once that preference
     * has been set true. recordCall defaults to true.
     */
    public static void startRecorderIfAllowed(Context context) {
        // make sure user is legally allowed to record before initiating
        // recording
        boolean legallyAllowed = Prefs
                .getBoolean("legally_allowed",
                        false);

        if (legallyAllowed) {
            boolean recordCall = Prefs
                    .getBoolean("recordCall", true);
            if (recordCall) {
                context.startService(new Intent(context,
                        CallRecorderService.class));
            }
        }
    }

    /**
     * showProgress must have run on this same instance first; progressDialog is null until then.
     */
    public void dismissProgress() {

        progressDialog.dismiss();
    }

    /**
     * Shows one of two variants, chosen by isRateMeDialogStyle (default true): a rating prompt or
     * a more-apps prompt. In both, positive only cancels and negative stores exitPrompt false.
     * Neutral opens a store page; in the rating variant it also clears isRateMeDialogStyle, so
     * later calls show the more-apps variant.
     */
    public void showRateDialog(final Activity activity) {

        if (Prefs.getBoolean("isRateMeDialogStyle", true)) {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.cancel();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            Prefs.saveBoolean(
                                    "isRateMeDialogStyle", false);
                            hasRated = true;
                            Intent openStore = new Intent(Intent.ACTION_VIEW, Uri
                                    .parse("https://play.google.com/store/apps/details?id=com.example.callrecorder"));
                            activity.startActivity(openStore);
                            dialog.cancel();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Prefs.saveBoolean(
                                    "exitPrompt", false);
                            dialog.cancel();
                            break;
                    }
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    activity);
            builder.setTitle(
                    activity
                            .getString(R.string.common_dialog_rate_us))
                    .setMessage(
                            activity
                                    .getString(R.string.common_give_5_start_prompt))
                    .setPositiveButton(
                            activity
                                    .getString(android.R.string.cancel),
                            onClickListener)
                    .setNeutralButton(
                            activity
                                    .getString(R.string.common_dialog_rate_us),
                            onClickListener)
                    .setNegativeButton(
                            activity
                                    .getString(R.string.common_dialog_never),
                            onClickListener);
            android.support.v7.app.AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.windowAnimations = R.style.Animations_SmileWindow;
            }
            dialog.show();
        } else {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            dialog.cancel();
                            break;

                        case DialogInterface.BUTTON_NEUTRAL:
                            hasRated = true;
                            Intent openStore = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:%22Acme.Labs%22"));
                            activity.startActivity(openStore);
                            dialog.cancel();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            Prefs.saveBoolean(
                                    "exitPrompt", false);
                            dialog.cancel();
                            break;
                    }
                }
            };

            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(
                    activity);
            builder.setTitle(
                    activity
                            .getString(R.string.common_more_apps))
                    .setMessage(
                            activity
                                    .getString(R.string.app_wall_talk_1))
                    .setPositiveButton(
                            activity
                                    .getString(android.R.string.cancel),
                            onClickListener)
                    .setNeutralButton(
                            activity
                                    .getString(R.string.common_more_apps),
                            onClickListener)
                    .setNegativeButton(
                            activity
                                    .getString(R.string.common_dialog_never),
                            onClickListener);
            android.support.v7.app.AlertDialog dialog = builder.create();
            Window window = dialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.windowAnimations = R.style.Animations_SmileWindow;
            }
            dialog.show();
        }

    }

    /**
     * Only theme_select is handled; other ids do nothing. The chosen index is saved as a string
     * because the theme methods read it with getStringAsInt. After saving, this activity restarts,
     * and Main restarts too when updateMain is true and its instance is set.
     */
    public void handleMenuItem(final Activity activity, int itemId,
                               final boolean updateMain) {

        switch (itemId) {

            case R.id.theme_select:
                int currentTheme = Prefs.getStringAsInt("savedTheme",
                        Prefs.DEFAULT_THEME);
                String[] arrayTheme = activity.getResources().getStringArray(
                        R.array.savedTheme);
                AlertDialog.Builder ask = new AlertDialog.Builder(activity);
                Dialog dialog = ask.create();
                Window window = dialog.getWindow();
                if (window != null) {
                    WindowManager.LayoutParams params = window.getAttributes();
                    params.windowAnimations = R.style.Animations_SmileWindow;
                }
                ask.setTitle(activity.getResources().getString(R.string.change_skin));
                ask.setSingleChoiceItems(arrayTheme, currentTheme,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int whichType) {
                                switch (whichType) {
                                    case 0:
                                        Prefs.saveString("savedTheme", 0 + "");
                                        break;
                                    case 1:
                                        Prefs.saveString("savedTheme", 1 + "");
                                        break;
                                    case 2:
                                        Prefs.saveString("savedTheme", 2 + "");
                                        break;
                                    case 3:
                                        Prefs.saveString("savedTheme", 3 + "");
                                        break;
                                    case 4:
                                        Prefs.saveString("savedTheme", 4 + "");
                                        break;
                                    case 5:
                                        Prefs.saveString("savedTheme", 5 + "");
                                        break;
                                    case 6:
                                        Prefs.saveString("savedTheme", 6 + "");
                                        break;
                                    case 7:
                                        Prefs.saveString("savedTheme", 7 + "");
                                        break;
                                    case 8:
                                        Prefs.saveString("savedTheme", 8 + "");
                                        break;
                                    case 9:
                                        Prefs.saveString("savedTheme", 9 + "");
                                        break;
                                    case 10:
                                        Prefs.saveString("savedTheme", 10 + "");
                                        break;
                                }

                                // The dialog is dismissed before the restart so it is not left
                                // attached to the finishing activity.
                                dialog.dismiss();
                                restartActivity(activity);
                                if (updateMain && Main.instance != null) {
                                    restartActivity(Main.instance);
                                }
                            }
                        });
                AlertDialog alert = ask.create();
                alert.getWindow().getAttributes().windowAnimations = R.style.Animations_SmileWindow;
                alert.show();
                break;

        }
    }

    /**
     * Opens an options dialog for one recording, with a custom header showing the photo, name,
     * number with its direction icon, date and an important toggle. List actions are chosen by
     * position, so both options arrays must list the same actions in the same order. Entry 4 opens
     * the call details when no note exists and deletes the note when one does.
     */
    public void showOptionsDialog(final Activity activity,
                                  final CallRecord callRecord, final int viewPosition) {

        final RecordDatabase database = new RecordDatabase(
                activity);

        String note = null;

        // A SQLException is shown as a toast, and the dialog continues as if there were no note.
        try {
            note = database.getNote("notes",
                    callRecord.getFileName());
        } catch (SQLException e) {
            AppHelper.showToast(activity, e.getMessage());
            e.printStackTrace();
        }

        String[] arrayOptions;

        if (note == null) {
            arrayOptions = activity.getResources().getStringArray(
                    R.array.options);
        } else {
            arrayOptions = activity.getResources().getStringArray(
                    R.array.options_with_delete_note);
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View titleView = inflater.inflate(R.layout.option_list_title_view,
                null);
        ImageView avatar = (ImageView) titleView.findViewById(R.id.picture);

        // The record's photo must already be a Drawable, or this cast throws.
        avatar.setImageDrawable((Drawable) callRecord.getPhoto());
        TextView contactName = (TextView) titleView
                .findViewById(R.id.contactName);
        contactName.setText(callRecord.getDisplayName());

        TextView phoneTV = (TextView) titleView
                .findViewById(R.id.phone_number);

        phoneTV.setText(callRecord.getPhoneNumber());
        phoneTV.setCompoundDrawablesWithIntrinsicBounds(
                (Drawable) callRecord.getIcon(), null, null, null);

        TextView callDated = (TextView) titleView.findViewById(R.id.call_dated);
        callDated.setText(callRecord.getDate());

        int themeColor = CallListAdapter.getThemeColor(activity, R.attr.colorAccent);

        final ImageView star = (ImageView) titleView.findViewById(R.id.star);
        // mutate() gives each star its own drawable state, so tinting here does not tint other
        // views using the same resource.
        DrawableCompat.setTint(DrawableCompat.wrap(star.getDrawable()).mutate(),
                themeColor);
        final ImageView emptyStar = (ImageView) titleView
                .findViewById(R.id.empty_star);
        DrawableCompat.setTint(DrawableCompat.wrap(emptyStar.getDrawable()).mutate(),
                themeColor);

        final ImageView isImportant = (ImageView) titleView.findViewById(R.id.is_important);

        isImportant.setImageDrawable(new ColorDrawable(themeColor));
        // The star's starting state is read from the database, not from the record's own important
        // flag.
        boolean isImportantCall = database.existsFileName(callRecord
                .getFileName(), "important");

        if (isImportantCall) {
            star.setVisibility(View.VISIBLE);
            emptyStar.setVisibility(View.GONE);
            isImportant.setVisibility(View.VISIBLE);
        } else {
            star.setVisibility(View.GONE);
            emptyStar.setVisibility(View.VISIBLE);
            isImportant.setVisibility(View.GONE);

        }
        // Filled star: removes the mark. The important list and Main's lists are refreshed, and
        // the header swaps stars without closing the dialog.
        star.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                database.deleteByFileNameContact(
                        callRecord.getFileName(), "important");
                callRecord.setImportant(false);
                RecordingsFragment.refreshCallList(activity);
                Main.notifyListsChanged();
                star.setVisibility(View.GONE);
                emptyStar.setVisibility(View.VISIBLE);
                isImportant.setVisibility(View.GONE);
            }
        });
        // Empty star: adds the mark, with the same refresh and in-place swap as removing it.
        emptyStar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                database.insertFileName(callRecord.getFileName(),
                        "important");
                callRecord.setImportant(true);
                RecordingsFragment.refreshCallList(activity);
                Main.notifyListsChanged();
                star.setVisibility(View.VISIBLE);
                emptyStar.setVisibility(View.GONE);
                isImportant.setVisibility(View.VISIBLE);
            }
        });
        LayoutInflater listInflater = activity.getLayoutInflater();
        View listViewUserView = listInflater.inflate(
                R.layout.option_list_view, null);

        ListView listViewOptions = (ListView) listViewUserView
                .findViewById(R.id.listView);

        AlertDialog.Builder ask = new AlertDialog.Builder(activity);
        ask.setView(listViewUserView);
        ask.setCustomTitle(titleView);

        final Dialog dialog = ask.create();

        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.windowAnimations = R.style.Animations_SmileWindow;
        }
        final String filePath = callRecord.getFilePath();
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, arrayOptions);

        listViewOptions.setAdapter(adapter);
        // The note state is captured when the dialog opens, so entry 4's meaning does not change
        // while it stays open.
        final String existingNote = note;
        listViewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                String fileName = new File(filePath).getName();

                // Positions: 0 play, 1 delete after confirmation, 2 call, 3 share, 4 open details
                // or delete the note, 5 add the number to the ignore list, 6 select the row.
                switch (position) {
                    case 0:
                        playRecording(activity, callRecord);
                        break;

                    case 1:

                        confirmDeleteRecording(activity, filePath);

                        break;
                    case 2:
                        callNumber(activity, fileName);
                        break;
                    case 3:
                        shareRecording(activity, filePath);
                        break;

                    case 4:
                        if (existingNote == null) {

                            // The current pager page decides which fragment shows the details,
                            // using the same page order as updateSubtitle.
                            if (Main.viewPager.getCurrentItem() == 0) {
                                CallListFragment.openCall(callRecord);
                            } else if (Main.viewPager.getCurrentItem() == 1) {
                                RecordingsListFragment.showCallDetails(callRecord);
                            } else if (Main.viewPager.getCurrentItem() == 2) {
                                OutgoingCallListFragment.openCall(callRecord);
                            } else if (Main.viewPager.getCurrentItem() == 3) {
                                RecordingsFragment.showCallDetails(callRecord);
                            }
                        } else {
                            database.deleteFileRecord(
                                    "notes",
                                    callRecord.getFileName());
                            Main.notifyListsChanged();

                        }
                        break;
                    case 5:

                        // The number is stored in ignore_list; the dialog gives no confirmation.
                        database.insertPhoneNumber(
                                callRecord.getPhoneNumber(),
                                "ignore_list");

                        break;

                    case 6:

                        // viewPosition is the row index in the list of the page that opened this
                        // dialog.
                        if (Main.viewPager.getCurrentItem() == 0) {
                            CallListFragment.selectCall(activity, viewPosition);
                        } else if (Main.viewPager.getCurrentItem() == 1) {
                            RecordingsListFragment.onCallSelected(activity, viewPosition);
                        } else if (Main.viewPager.getCurrentItem() == 2) {
                            OutgoingCallListFragment.selectRow(activity, viewPosition);
                        } else if (Main.viewPager.getCurrentItem() == 3) {
                            RecordingsFragment.handleCallClick(activity, callRecord,
                                    viewPosition);
                        }
                        break;

                }
                // The dialog closes after any tap, including positions the switch does not handle.
                dialog.dismiss();

            }
        });

        dialog.show();
    }

    /**
     * Sends the file as EXTRA_STREAM with a file URI and an "audio/<extension>" type through a
     * chooser.
     */
    public void shareRecording(Activity activity, String filePath) {
        File file = new File(filePath);
        Intent share = new Intent(Intent.ACTION_SEND);
        String extension = getFileExtension(filePath);
        share.setType("audio/" + extension);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        activity
                .startActivity(Intent.createChooser(share,
                        activity.getString(R.string.share)));
    }

    /**
     * Copies the bundled "db" asset onto the app's database path when the databases folder is
     * missing or the first-run flag is still true. Clearing the flag afterwards keeps later runs
     * from overwriting stored data. If the copy throws, the flag stays true and the copy is tried
     * again on the next call.
     */
    public void initDatabase(Context context) {
        String folderPath = null;
        String fullPath = null;
        try {

            folderPath = context.getDatabasePath("db").getParent();
            fullPath = context.getDatabasePath("db").getPath();
            File folder = new File(folderPath);
            boolean isDbCreationFirstTime = Prefs.getBoolean(
                    "is_first_time_db_creation", true);

            if (!folder.exists() || isDbCreationFirstTime) {
                folder.mkdirs();
                folder.createNewFile();
                InputStream in = context.getAssets().open("db");
                OutputStream out = new FileOutputStream(fullPath);
                copyStream(in, out);
                Prefs.saveBoolean("is_first_time_db_creation", false);
            }

        } catch (IOException e) {

            e.printStackTrace();
        }
    }

    /**
     * show() and hide() animate the button, and the explicit visibility also leaves it in the
     * matching state for layout.
     */
    public void setFabVisible(FloatingActionButton fab, boolean visible) {
        if (visible) {
            fab.show();
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.hide();
            fab.setVisibility(View.GONE);
        }
    }

    /**
     * try-with-resources closes both streams even when a read or write throws. An existing dest
     * file is overwritten.
     */
    public void copyFile(File src, File dest) throws IOException {
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dest)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * A pending or running task is cancelled with interruption allowed, and the result of cancel
     * is returned. A finished or null task returns false.
     */
    public boolean cancelTask(AsyncTask task) {
        boolean cancelled = false;
        if (task != null) {
            AsyncTask.Status status = task.getStatus();
            switch (status) {
                case RUNNING:
                case PENDING:
                    cancelled = task.cancel(true);
                    break;

                case FINISHED:
                    cancelled = false;
                    break;
            }
        }
        return cancelled;
    }

    /**
     * Directories never match. Files match when the upper-cased full path contains INCOMING,
     * OUTGOING or _UNKNOWN.
     */
    public boolean isCallRecording(File file) {
        return file.isFile()
                && (file.toString().toUpperCase()
                .contains("INCOMING")
                || file.toString()
                .toUpperCase()
                .contains("OUTGOING") || file
                .toString()
                .toUpperCase()
                .contains("_UNKNOWN"));
    }

    /**
     * Drops everything up to and including the first underscore: "INCOMING_12345_x" gives
     * "12345_x". With no underscore indexOf gives -1 and the string comes back whole; a null
     * argument returns null.
     */
    public String stripFilePrefix(String fullPath) {
        String fileName = null;
        try {
            fileName = fullPath.substring(fullPath.indexOf("_") + 1);
        } catch (Exception e) {

        }
        return fileName;
    }

    /**
     * Shows an indeterminate dialog with no title. A second call replaces the stored reference
     * without closing the first dialog.
     */
    public void showProgress(Context context, String message) {
        progressDialog = ProgressDialog.show(context, null, message, true);
    }

    /**
     * Recycle-bin counterpart of scanRecordingFiles, with the same filter and the same
     * newest-first map, but built over binDir.
     */
    public TreeMap<Date, File> listCallRecordings() {
        File folder = new File(binDir);
        if (!folder.exists()) {
            folder.mkdir();
        }

        File[] files = folder.listFiles();
        if (files == null)
            files = new File[0];

        TreeMap<Date, File> list = new TreeMap<>(new Comparator() {
            public int compareDesc(Date date1, Date date2) {
                return date2.compareTo(date1);
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareDesc((Date) o1, (Date) o2);
            }
        });

        for (File file : files) {
            boolean isCallFile = false;
            if (file.isFile()) {

                isCallFile = isCallRecording(file);
            }
            if (isCallFile) {
                Date fileDate = parseDateFromFileName(file.toString());
                // A name whose date can't be read has no key, and is left out.
                if (fileDate != null)
                    list.put(fileDate, file);
            }
        }
        return list;
    }

    /**
     * A .nomedia file in the root folder makes media scanners skip it. With addToMusicLib on the
     * marker is deleted; otherwise it is created, and a rescan is requested only when the file was
     * newly made. Creation errors are shown as a toast.
     */
    public void updateNoMediaFile(Context context) {
        boolean addToMusicLib = Prefs.getBoolean("addToMusicLib", false);
        File folder = new File(appDir);
        if (!folder.exists()) {
            folder.mkdir();
        }
        File noMediaFile = new File(folder + File.separator + ".nomedia");
        if (addToMusicLib) {

            if (noMediaFile.exists()) {
                noMediaFile.delete();
            }
        } else {
            try {

                if (!noMediaFile.exists()) {
                    if (noMediaFile.createNewFile()) {
                        notifyMediaScanner(context);
                    }
                }
            } catch (Exception e) {
                AppHelper.showToast(context, e.getMessage());
            }
        }
    }

    /**
     * Same lookup as loadContactImage but without fallbacks: it returns null when there is no
     * cursor, no matching contact or no photo.
     */
    public Drawable loadContactPhoto(Context context, String number) {
        Drawable photo = null;

        ContentResolver contentResolver = context.getContentResolver();
        Uri lookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = contentResolver.query(lookupUri,
                new String[]{ContactsContract.PhoneLookup._ID}, null,
                null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                String contactId = cursor.getString(cursor
                        .getColumnIndex(ContactsContract.PhoneLookup._ID));
                InputStream inputStream;

                Uri uri = Uri.withAppendedPath(
                        ContactsContract.Contacts.CONTENT_URI,
                        String.valueOf(contactId));

                inputStream = ContactsContract.Contacts
                        .openContactPhotoInputStream(
                                context.getContentResolver(), uri);
                cursor.close();
                if (inputStream != null) {
                    BufferedInputStream bis = new BufferedInputStream(
                            inputStream);

                    photo = new BitmapDrawable(
                            context.getResources(),
                            BitmapFactory.decodeStream(bis));
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
            } else {

                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return photo;
    }

    /**
     * Asks for a media rescan in two ways, a MEDIA_MOUNTED broadcast and the same broadcast
     * through a shell am command. Any exception from either is ignored.
     */
    public void notifyMediaScanner(Context context) {
        try {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri
                    .parse("file://" + Environment.getExternalStorageDirectory())));
            Runtime
                    .getRuntime()
                    .exec("am broadcast -a android.intent.action.MEDIA_MOUNTED -d file://"
                            + Environment.getExternalStorageDirectory());
        } catch (Exception e) {

        }
    }

    /**
     * Sets load_calls_list first, even when the file turns out not to exist. In the recycle path
     * the file is copied into binDir under the same name, the original is deleted, and its
     * calls_details row is kept. The permanent path deletes the file and then its row. On success
     * the date key is removed from both shared maps and Main's lists refresh. Errors, including a
     * failed copy that leaves the original in place, are shown as a toast.
     */
    public void deleteRecording(Context context, String filePath) {
        boolean success = false;
        try {
            Prefs.saveBoolean("load_calls_list", true);

            File fileDel = new File(filePath);
            if (fileDel.exists()) {
                RecordDatabase database = new RecordDatabase(context);

                // The key is parsed from the same full-path form scanRecordingFiles uses, so it
                // matches the keys in both maps.
                Date fileKey = AppHelper.parseDateFromFileName(filePath);
                boolean moveToRecycle = Prefs
                        .getBoolean("moveToRecycleBin", true);
                if (moveToRecycle) {
                    copyFile(fileDel, new File(binDir + "/" + fileDel.getName()));
                    success = fileDel.delete();
                } else {
                    success = fileDel.delete();
                    if (success) {
                        database.deleteRecordByFileName(
                                "calls_details",
                                fileDel.getName());

                    }
                }

                if (success) {
                    if (recordingFiles != null) {
                        recordingFiles.remove(fileKey);
                    }
                    if (callDetails != null) {
                        callDetails.remove(fileKey);
                    }

                    Main.refreshAllLists();
                }
            }
        } catch (Exception e) {

            AppHelper.showToast(context, e.getMessage());
        }
    }

    /**
     * From API 23 on, opens the overlay-permission settings page for this package when it is not
     * yet granted. NEW_TASK lets a non-Activity context start it, and the call returns without
     * waiting for the user's choice.
     */
    public void requestOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(context)) {
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }
}
