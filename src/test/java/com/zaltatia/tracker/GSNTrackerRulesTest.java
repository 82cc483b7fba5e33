/*
 * Checks GSNTracker's local rules with no server involved, by reaching the instance that
 * initTracker stores and calling its package-level members directly. Tests set fields and call
 * initSignature, the string filters, onResponseService with sample answers and the cache methods.
 * They then read the results back through the check methods and the activity's preferences.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules that need no server: signatures, string filters, answers and the cache */
@RunWith(RobolectricTestRunner.class)
public class GSNTrackerRulesTest {
    private Activity activity;
    private GSNTracker tracker;

    /** The tracker that initTracker made, as the static calls use it */
    static GSNTracker instance() throws Exception {
        // _inst is private and static, so it is read by reflection with a null receiver.
        Field field = GSNTracker.class.getDeclaredField("_inst");
        field.setAccessible(true);
        return (GSNTracker) field.get(null);
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSNTracker.initTracker(activity);
        tracker = instance();
    }

    private SharedPreferences prefs() {
        return activity.getPreferences(Context.MODE_PRIVATE);
    }

    @Test
    public void signaturesAreMd5OfFieldsWithLastSixDigitsOfTime() {
        // By the server's rule the client signature hashes partnerid, appname, uniqueid, the last
        // six digits of actiontime and actiontype, here GSN + Game + uid-1 + 123456 + INSTALL.
        tracker.partnerId = "GSN";
        tracker.appName = "Game";
        tracker.uniqueId = "uid-1";
        tracker.actionTime = "1700000123456";
        tracker.actionType = "INSTALL";
        tracker.initSignature();
        assertEquals("a27b2e9d37f2e083861497b8598a3da7", tracker.signature);

        tracker.actionType = "LOAD_START";
        // The log signature drops the partner, so only appname, uniqueid, 123456 and LOAD_START go
        // in.
        tracker.initSignatureLog();
        assertEquals("c8407e142c9df0b9131307378405b7af", tracker.signature);
    }

    @Test
    public void filtersStripBreaksAndPipesRawOrEncoded() {
        // Raw CR, LF and pipe are dropped, and so are their percent-encoded escape forms.
        assertEquals("abcdef", GSNTracker.filterString("a\rb\nc|d%5Cre%7Cf%5Cn"));
        // formatString also drops the pipe and line break, then URL-encodes what remains, so a
        // space becomes + and & becomes %26; null gives the empty string.
        assertEquals("a+b%26c", GSNTracker.formatString("a b|&\nc"));
        assertEquals("", GSNTracker.formatString(null));
    }

    @Test
    public void confirmedInstallAndSourceUpdateTheCache() {
        // A confirmed INSTALL ends first open, and a confirmed SOURCE both removes the pending
        // source and marks it logged.
        tracker.onResponseService("INSTALL", "{\"Result\":1}");
        assertFalse(tracker.checkFirstOpenApp());

        tracker.saveSource();
        tracker.onResponseService("SOURCE", "{\"Result\":1}");
        assertFalse(prefs().contains("gsn_tracker_source_download"));
        assertTrue(tracker.checkSourceLogged());
    }

    @Test
    public void otherAnswersChangeNothing() {
        tracker.saveSource();
        // Neither a zero result nor an answer without Result may change state, and a confirmed
        // LOGIN touches neither flag.
        for (String answer : new String[] {"{\"Result\":0}", "{}"}) {
            tracker.onResponseService("INSTALL", answer);
            tracker.onResponseService("SOURCE", answer);
        }
        tracker.onResponseService("LOGIN", "{\"Result\":1}");
        assertTrue(tracker.checkFirstOpenApp());
        assertTrue(prefs().contains("gsn_tracker_source_download"));
        assertFalse(tracker.checkSourceLogged());
    }

    @Test
    public void clearCacheWorksInTestModeOnly() {
        tracker.firstOpenSuccess();
        tracker.saveSource();
        tracker.removeSource();

        // Test mode has not been set in this test, so this clearCache is expected to leave both
        // flags as they were.
        GSNTracker.clearCache();
        assertFalse(tracker.checkFirstOpenApp());
        assertTrue(tracker.checkSourceLogged());

        GSNTracker.setTestSDK(true);
        // With test mode on, clearing resets first open and the logged-source flag.
        GSNTracker.clearCache();
        assertTrue(tracker.checkFirstOpenApp());
        assertFalse(tracker.checkSourceLogged());
    }
}
