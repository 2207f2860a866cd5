/*
 * Creates the shared AppPreferences singleton when the process starts, before any activity can
 * read it.
 */
package com.caltavik.lock;

import android.app.Application;

import com.caltavik.lock.utils.AppPreferences;

public class LockApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppPreferences.init(this);
    }
}
