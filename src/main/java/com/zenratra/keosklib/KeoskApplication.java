/*
 * Starts fetching the kiosk's menu groups in the background as soon as the application process is
 * created, so later screens can read them from CoverManager.
 */
package com.zenratra.keosklib;

import android.app.Application;

import com.zenratra.keosklib.cover.CoverManager;

public class KeoskApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        CoverManager.loadMenuGroups(this);
    }
}
