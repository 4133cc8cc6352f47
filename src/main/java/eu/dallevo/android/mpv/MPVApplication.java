/*
 * Sets up the process-wide application object: on creation it logs a marker, then stores a shared
 * FirebaseAnalytics instance in a static field.
 */
package eu.dallevo.android.mpv;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

import unnamed.AppUtils;

public class MPVApplication extends Application {

    /**
     * Stays null until onCreate has run.
     */
    public static FirebaseAnalytics analytics;
    @Override
    public void onCreate() {
        AppUtils.logDebug("-----------------------   MPVApplication  onCreate ------------------------");
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
    }



    @Override
    public void onTerminate() {

        super.onTerminate();

    }
}
