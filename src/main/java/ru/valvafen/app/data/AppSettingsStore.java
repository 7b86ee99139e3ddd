/*
 * Persists the theme and measurement system in a private SharedPreferences file and reads them
 * back as one AppSettings. Each read and save locks the same SharedPreferences object. Saves
 * commit synchronously and throw if the write fails, so a caller that returns normally knows the
 * value reached storage.
 */
package ru.valvafen.app.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

import ru.valvafen.app.diagnostics.Log;

public final class AppSettingsStore {
    private final SharedPreferences preferences;

    public AppSettingsStore(Context context) {
        preferences = context.getSharedPreferences(AppConfig.Appearance.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public AppSettings read() {
        synchronized (preferences) {
            return new AppSettings(readTheme(), readUnits());
        }
    }

    public void saveTheme(AppTheme theme) {
        Objects.requireNonNull(theme, "theme");
        synchronized (preferences) {
            commit(preferences.edit().putString("theme", theme.name()), "theme", theme.name());
        }
    }

    public void saveUnits(MeasurementSystem units) {
        Objects.requireNonNull(units, "units");
        synchronized (preferences) {
            commit(preferences.edit().putString("units", units.name()), "units", units.name());
        }
    }

    private AppTheme readTheme() {
        // getAll avoids the ClassCastException that getString throws for a non-string value. A
        // missing key falls back to SYSTEM; an unknown name makes valueOf throw, which is logged
        // and also yields SYSTEM.
        Object stored = preferences.getAll().get("theme");
        String value = stored == null ? AppTheme.SYSTEM.name() : stored.toString();
        try {
            return AppTheme.valueOf(value);
        } catch (RuntimeException exception) {
            Log.e("VmesteAppearance", "Cannot read device theme value=" + value, exception);
            return AppTheme.SYSTEM;
        }
    }

    private MeasurementSystem readUnits() {
        // Same fallback scheme as readTheme, with METRIC as the default.
        Object stored = preferences.getAll().get("units");
        String value = stored == null ? MeasurementSystem.METRIC.name() : stored.toString();
        try {
            return MeasurementSystem.valueOf(value);
        } catch (RuntimeException exception) {
            Log.e("VmesteAppearance", "Cannot read device units value=" + value, exception);
            return MeasurementSystem.METRIC;
        }
    }

    private void commit(SharedPreferences.Editor editor, String key, String value) {
        // commit returns false when the write did not reach storage.
        if (!editor.commit()) {
            throw new IllegalStateException("Cannot persist device appearance preference key=" + key + " value=" + value);
        }
    }
}
