package ru.valvafen.app;

import android.app.Application;
import android.content.res.Configuration;

import java.io.File;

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
                "application",
                8000000L,
                5,
                7L * 24L * 60L * 60L * 1000L
        );
        try {
            Log.initialize(
                    new File(getNoBackupFilesDir(), "diagnostics"),
                    diagnosticsConfig
            );
            Log.i("VmesteApplication", "operation=applicationStart diagnostics=" + diagnosticsConfig);
        } catch (Throwable throwable) {
            Log.e("VmesteDiagnostics", "Cannot initialize application diagnostics config=" + diagnosticsConfig, throwable);
        }
        AppAppearance.initialize(this);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        AppAppearance.initialize(this);
    }
}
