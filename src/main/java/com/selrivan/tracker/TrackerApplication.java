/*
 * Supplies WorkManager's configuration through Configuration.Provider, left at builder defaults,
 * so no executor or worker factory is customized.
 */
package com.selrivan.tracker;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

public class TrackerApplication extends Application implements Configuration.Provider {
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
