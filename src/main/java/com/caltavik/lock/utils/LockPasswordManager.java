/*
 * Stores the unlock pattern in the default SharedPreferences as a string of cell indices and
 * checks drawn patterns against it. savedPatternExists lets the launcher decide whether a pattern
 * must be set first.
 */
package com.caltavik.lock.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.caltavik.lock.app.widget.LockPatternView;

import java.util.List;

public class LockPasswordManager {

    private static final String KEY_LOCK_PATTERN = "key_lock_pattern";
    private final SharedPreferences preferences;

    public LockPasswordManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static String patternToString(List<LockPatternView.Cell> cells) {
        StringBuilder builder = new StringBuilder();
        for (LockPatternView.Cell cell : cells) {
            // Each cell becomes one digit, row*3+column, so the pattern 0,1,2,5 is stored as
            // "0125". Order matters, and 0,1,2,5 does not match 5,2,1,0.
            builder.append(cell.row * 3 + cell.column);
        }
        return builder.toString();
    }

    public void savePattern(List<LockPatternView.Cell> cells) {
        preferences.edit().putString(KEY_LOCK_PATTERN, patternToString(cells)).apply();
    }

    public boolean savedPatternExists() {
        return preferences.contains(KEY_LOCK_PATTERN);
    }

    public boolean checkPattern(List<LockPatternView.Cell> cells) {
        // Before any pattern is saved, the stored value is null, so every check fails.
        return patternToString(cells).equals(preferences.getString(KEY_LOCK_PATTERN, null));
    }
}
