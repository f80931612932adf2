/*
 * Serialises SettingData with Gson under one key in private SharedPreferences opened through the
 * application context. Callers follow load, change, save. getSettingData hides the unreadable case
 * by substituting defaults, while load reports it as null.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.obtalor.tcms.tcms.datas.SettingData;

/**
 * Keeps the whole SettingData as one Gson JSON text in the app's SharedPreferences. Every load
 * returns a fresh copy, so a change persists only through save.
 */
public class SettingDataStore {
    public static final String PREFS_NAME = "tcms_setting";
    public static final String KEY_SETTING = "setting_data";

    /**
     * Returns the stored settings, a new SettingData when none is stored yet, and null only when
     * the stored text can't be read.
     */
    public static SettingData load(Context context) {
        String json = prefs(context).getString(KEY_SETTING, null);
        if (json == null) {
            return new SettingData();
        }
        try {
            // JSON that parses but lacks some fields gives a SettingData with those fields at
            // their defaults.
            return new Gson().fromJson(json, SettingData.class);
        } catch (JsonParseException e) {
            LogUtil.logError(e, LogUtil.newBuilder("load :"), "SettingDataStore");
            return null;
        }
    }

    public static void save(Context context, SettingData data) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an immediate load already sees the new text.
        prefs(context).edit().putString(KEY_SETTING, new Gson().toJson(data)).apply();
    }

    public static SettingData getSettingData(Context context) {
        SettingData data = load(context);
        // Unlike load, this never returns null; unreadable stored text gives a fresh SettingData,
        // while the unreadable text stays stored until the next save.
        return data != null ? data : new SettingData();
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every Activity or Service open the same preferences file.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
