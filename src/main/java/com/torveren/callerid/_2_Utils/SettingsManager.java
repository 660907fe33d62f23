/*
 * Wrappers over the app's default SharedPreferences that read, write and remove values by key
 * string or by string resource id, whose text becomes the key. Reads pick the typed getter from
 * the runtime type of the default value, and writes pick the typed put from the value's type.
 * Every write or removal commits synchronously. Only String, Integer, Float and Boolean are
 * handled.
 */
package com.torveren.callerid._2_Utils;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

public class SettingsManager {
    public static boolean contains(final Context context, final String key) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.contains(key);
    }

    public static boolean contains(final Context context, final int key) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.contains(context.getString(key));
    }

    /**
     * The default's class decides the getter: getValue(c, k, 0) reads an int and getValue(c, k,
     * 0f) a float. A null default or another type, such as Long, returns null without reading. A
     * stored value whose type differs from the default's makes the getter throw
     * ClassCastException.
     */
    public static <T> T getValue(final Context context, final String key, final T defaultValue) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        T result = null;

        if (defaultValue instanceof String)
            result = (T) sharedPreferences.getString(key, (String) defaultValue);
        else if (defaultValue instanceof Integer)
            result = (T) (Object) sharedPreferences.getInt(key, (Integer) defaultValue);
        else if (defaultValue instanceof Float)
            result = (T) (Object) sharedPreferences.getFloat(key, (Float) defaultValue);
        else if (defaultValue instanceof Boolean)
            result = (T) (Object) sharedPreferences.getBoolean(key, (Boolean) defaultValue);

        return result;
    }

    public static <T> T getValue(final Context context, final int key, final T defaultValue) {
        return getValue(context, context.getString(key), defaultValue);
    }

    public static void setValue(final Context context, final String key, final Object value) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        putValue(preferencesEditor, key, value);

        // commit writes to storage on the calling thread and returns a success flag, which is
        // ignored here.
        preferencesEditor.commit();
    }

    public static void setValue(final Context context, final int key, final Object value) {
        setValue(context, context.getString(key), value);
    }

    /**
     * All pairs go into one editor, so they are committed together in a single write.
     */
    public static void setValues(final Context context, final HashMap<String, Object> keyValues) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        for (final Map.Entry<String, Object> keyValue : keyValues.entrySet())
            putValue(preferencesEditor, keyValue.getKey(), keyValue.getValue());

        preferencesEditor.commit();
    }

    public static void clearValue(final Context context, final String key) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.remove(key);

        preferencesEditor.commit();
    }

    public static void clearValue(final Context context, final int key) {
        clearValue(context, context.getString(key));
    }

    /**
     * Removes every listed key in one commit; an empty array still commits, changing nothing.
     */
    public static void clearValues(final Context context, final String[] keys) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        for (String key : keys) {
            preferencesEditor.remove(key);
        }

        preferencesEditor.commit();
    }

    /**
     * Values of any other type, null included, are skipped without notice, so the key keeps its
     * old value.
     */
    private static void putValue(SharedPreferences.Editor preferencesEditor, final String key, final Object value) {
        if (value instanceof String)
            preferencesEditor.putString(key, (String) value);
        else if (value instanceof Integer)
            preferencesEditor.putInt(key, (Integer) value);
        else if (value instanceof Float)
            preferencesEditor.putFloat(key, (Float) value);
        else if (value instanceof Boolean)
            preferencesEditor.putBoolean(key, (Boolean) value);
    }
}
