/*
 * Applies stored appearance settings to shared UI state. It reads the settings, picks a palette
 * from the chosen theme and whether the system is in night mode, gives the palette to Ui, and
 * configures measurement units. beforeCreate does this and then sets the activity theme to match.
 * It belongs before the activity builds its views, because setTheme only affects views created
 * afterwards.
 */
package ru.valvafen.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import ru.valvafen.app.R;
import ru.valvafen.app.data.AppPalettes;
import ru.valvafen.app.data.AppSettings;
import ru.valvafen.app.data.AppSettingsStore;
import ru.valvafen.app.data.AppearancePalette;
import ru.valvafen.app.data.Measurements;

public final class AppAppearance {
    private AppAppearance() {
    }

    public static void initialize(Context context) {
        AppSettings settings = new AppSettingsStore(context).read();
        AppearancePalette palette = AppPalettes.select(
                settings.theme(), isSystemDark(context));
        Ui.applyPalette(palette);
        Measurements.configure(settings.units());
    }

    public static void beforeCreate(Activity activity) {
        initialize(activity);
        // Ui.isDark reflects the palette that initialize has just applied, so this call has to
        // come after it.
        activity.setTheme(Ui.isDark()
                ? R.style.AppThemeDark
                : R.style.AppThemeLight);
    }

    private static boolean isSystemDark(Context context) {
        // Only the night bits of uiMode count here. An undefined or "no" night mode is treated as
        // light.
        int mode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }
}
