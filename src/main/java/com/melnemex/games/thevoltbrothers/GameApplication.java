/*
 * Application subclass that starts ACRA crash reporting when the app process creates it, before
 * the base class setup runs.
 */
package com.melnemex.games.thevoltbrothers;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Silent mode sends crash reports without showing the user any dialog or notice.
 */
@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY", mode = ReportingInteractionMode.SILENT)
public class GameApplication extends Application {

	@Override
    public void onCreate() {
        // The following line triggers the initialization of ACRA
        ACRA.init(this);
        super.onCreate();
    }
}
