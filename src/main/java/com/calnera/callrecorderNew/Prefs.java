/*
 * Wraps one private SharedPreferences file behind static getters and setters used across the app.
 * The constructor fills the static prefs and editor, so an instance must be created before any
 * static method is called, or it hits a null field. Every save goes through that one shared editor
 * and commits at once.
 */
package com.calnera.callrecorderNew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class Prefs {

    private static SharedPreferences prefs;
    private static SharedPreferences.Editor editor;
    public static final String DEFAULT_THEME = String.valueOf(10);

    public static int getDefaultSource() {
        // Returns 1 on Jelly Bean or later when the manufacturer matches one of five listed names,
        // ignoring case, and 0 otherwise; getRecordSource falls back to it when no source is
        // stored.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && (
                Build.MANUFACTURER.equalsIgnoreCase("samsung") ||
                Build.MANUFACTURER.equalsIgnoreCase("HUAWEI") ||
                Build.MANUFACTURER.equalsIgnoreCase("Xiaomi") ||
                Build.MANUFACTURER.equalsIgnoreCase("Sony") ||
                Build.MANUFACTURER.equalsIgnoreCase("LENOVO")
                ) ? 1 : 0;
    }
    @SuppressLint("CommitPrefEdits")
    public Prefs(Context context){
        prefs = context.getSharedPreferences("com.calnera.callrecorderNew_preferences", Context.MODE_PRIVATE);
        editor = prefs.edit();
    }
    public static int getRecordSource(){
        return getStringAsInt("recordSource", "" + getDefaultSource());
    }

    public static void setRecordSource(int source){
        saveString("recordSource", "" + source);
    }

   

    public static void setQuality(int quality){
        // Values outside 1 to 10 fall back to 1: 0 and 11 both save 1, while 7 saves 7.
        if(quality<1 || quality>10) quality = 1;
        saveInt("recorder_quality", quality);
    }

    

    

    

    

    public static void saveString(String key, String value){
        // commit() writes synchronously on the calling thread.
        editor.putString(key, value).commit();
    }

    public static void saveInt(String key, int value){
        editor.putInt(key, value).commit();
    }

    public static void saveLong(String key, long value){
        editor.putLong(key, value).commit();
    }

    public static void saveBoolean(String key, boolean value){
        editor.putBoolean(key, value).commit();
    }

    public static int getStringAsInt(String key, String defaultValue){
        // Throws NumberFormatException when the stored text, or the default, is not a whole
        // number.
        return Integer.parseInt(prefs.getString(key, defaultValue));
    }

    public static int getInt(String key, int defaultValue){
        return prefs.getInt(key, defaultValue);
    }

    public static Long getLong(String key, long defaultValue){
        return prefs.getLong(key, defaultValue);
    }

    public static String getString(String key, String defaultValue){
        return prefs.getString(key, defaultValue);
    }

    public static boolean getBoolean(String key, boolean defaultValue){
        return prefs.getBoolean(key, defaultValue);
    }

}
