/*
 * Builds the app-wide AppConfig and AnalyticsTracker once when the process starts and hands the
 * same two instances to every caller.
 */
package com.bravimex.webapp.core;

import android.app.Application;

import support.AnalyticsTracker;
import support.AppConfig;

public class WebAppApplication extends Application
{
    private AppConfig appConfig;
    private AnalyticsTracker analytics;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both getters return null until onCreate has run.
        appConfig = new AppConfig(this);
        analytics = new AnalyticsTracker(this);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public AnalyticsTracker getAnalytics() {
        return analytics;
    }
}
