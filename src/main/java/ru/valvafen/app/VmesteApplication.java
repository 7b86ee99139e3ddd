/*
 * Sets up file-based diagnostics logging and the app's appearance when the process starts, and
 * reapplies the appearance after configuration changes. onCreate builds a diagnostics config from
 * build values, the process id and the AppConfig file limits, then initializes the log in a
 * directory under the no-backup files area.
 */
package ru.valvafen.app;

import android.app.Application;
import android.content.res.Configuration;

import java.io.File;

import ru.valvafen.app.data.AppConfig;
import ru.valvafen.app.diagnostics.DiagnosticsConfig;
import ru.valvafen.app.diagnostics.Log;
import ru.valvafen.app.ui.AppAppearance;

public final class VmesteApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        DiagnosticsConfig diagnosticsConfig = new DiagnosticsConfig(
                "vmeste-android",
                BuildConfig.DEBUG ? "debug" : "release",
                BuildConfig.VERSION_NAME,
                BuildConfig.API_URL,
                android.os.Process.myPid(),
                AppConfig.Diagnostics.FILE_PREFIX,
                AppConfig.Diagnostics.MAX_FILE_BYTES,
                AppConfig.Diagnostics.MAX_RETAINED_FILES,
                AppConfig.Diagnostics.MAX_ARCHIVE_AGE_MILLIS
        );
        // Catching Throwable lets startup always reach the appearance setup, even if log
        // initialization fails.
        try {
            Log.initialize(
                    new File(getNoBackupFilesDir(), AppConfig.Diagnostics.DIRECTORY_NAME),
                    diagnosticsConfig
            );
            Log.i("VmesteApplication", "operation=applicationStart diagnostics=" + diagnosticsConfig);
        } catch (Throwable throwable) {
            // The failure is still passed to Log.e, along with the config that was being used.
            Log.e("VmesteDiagnostics", "Cannot initialize application diagnostics config=" + diagnosticsConfig, throwable);
        }
        AppAppearance.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Repeats the onCreate appearance setup so it is redone for the new configuration.
        AppAppearance.initialize(this);
    }
}
