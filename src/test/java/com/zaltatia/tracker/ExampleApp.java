/*
 * Runs a sample activity whose onCreate drives the SDK's static calls in a typical order. It calls
 * initTracker first with the activity, then sets test mode, logging, app info and the referrer
 * listener, and then sends the open, install, login and load-start events. The single test starts
 * that activity under Robolectric and waits for the queued requests to finish.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * An app using the SDK, run under Robolectric as its host against the tracking server's stand-in:
 * java stubs/TrackingServer.java 8080
 * mvn -q test -Dtest=ExampleApp -Dgsntracker.testhost=127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    public static class MainActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            GSNTracker.initTracker(this);
            GSNTracker.setTestSDK(true);
            GSNTracker.setEnableLog(true);
            GSNTracker.setAppInfo("ExampleGame", "1.0");
            GSNTracker.setListener(referrer -> Log.i("ExampleApp", "install referrer " + referrer));
            GSNTracker.sendTracking();
            GSNTracker.install("utm_source=example");
            GSNTracker.login("1001", "guest", null, "Player");
            GSNTracker.logLoadStart();
        }
    }

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output, including the listener's line, to the console.
        ShadowLog.stream = System.out;
        Robolectric.buildActivity(MainActivity.class).setup();
        GSNTrackerJobsTest.settle();
    }
}
