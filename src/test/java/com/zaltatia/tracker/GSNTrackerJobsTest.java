/*
 * Drives each tracking job through GSNTracker's static calls and checks what reaches a local
 * TrackingServer on the port named by the gsntracker.testhost property. Each test clears the
 * server's event list and re-initialises the tracker on a fresh activity in test mode. It then
 * calls the SDK and uses sent() to wait for the requests, collect them and clear the list. The
 * server answers {"Result":1} only to signed requests, so the tracker's state after one answer
 * decides what the next call sends, as when INSTALL turns into ACTIVE.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.TrackingServer;
import stubs.TrackingServer.Event;

/** Each job through the static calls, against the tracking server's stand-in in test mode */
@RunWith(RobolectricTestRunner.class)
public class GSNTrackerJobsTest {
    /**
     * Shared by all tests and started once, so setUp must clear its events before each test.
     */
    private static TrackingServer server;
    private Activity activity;
    private final List<String> referrers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        String host = System.getProperty("gsntracker.testhost");
        server = new TrackingServer(Integer.parseInt(host.substring(host.lastIndexOf(':') + 1)));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        server.events().clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSNTracker.initTracker(activity);
        GSNTracker.setTestSDK(true);
        GSNTracker.setAppInfo("Game", "1.2");
        // Collects each referrer the listener receives, so tests can check how often it was called
        // and with what.
        GSNTracker.setListener(referrers::add);
    }

    /** Waits for the requests sent so far and lets their answers be handled */
    static void settle() throws InterruptedException {
        // A SERIAL_EXECUTOR task runs only after the tasks queued before it, so when the tracker's
        // requests go through this executor the latch opens once they are all done; 20 seconds
        // bounds the wait.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Runs the main-thread work the finished requests posted, so their answers are handled
        // before the caller looks at state.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Event> sent() throws InterruptedException {
        settle();
        // Copies before clearing, so each call returns only the events that arrived since the
        // previous one.
        List<Event> events = new ArrayList<>(server.events());
        server.events().clear();
        return events;
    }

    /**
     * Asserts there was exactly one event, of the given action type, whose signature the server
     * accepted.
     */
    private static Event only(List<Event> events, String actionType) {
        assertEquals(1, events.size());
        Event event = events.get(0);
        assertEquals(actionType, event.fields.get("actiontype"));
        assertTrue(event.signed);
        return event;
    }

    @Test
    public void firstOpenSendsInstallThenActive() throws Exception {
        // The first open on empty preferences is expected to be an INSTALL to the client path.
        GSNTracker.sendTracking();
        Event install = only(sent(), "INSTALL");
        assertEquals(TrackingServer.CLIENT, install.kind);
        assertEquals("GSN", install.fields.get("partnerid"));
        assertEquals("Game", install.fields.get("appname"));
        assertEquals("Android", install.fields.get("appOS"));
        assertEquals("1.2", install.fields.get("appVersion"));
        assertTrue(install.fields.get("deviceinfo").contains("\"DeviceModel\":\"robolectric_robolectric\""));

        // The INSTALL answer was {"Result":1} and was handled in settle, so this open is expected
        // to be ACTIVE.
        GSNTracker.sendTracking();
        only(sent(), "ACTIVE");
    }

    @Test
    public void appInfoWithSpacesAndAccentsIsSentAndSigned() throws Exception {
        // Spaces and non-ASCII letters must survive encoding: the server hashes the decoded
        // fields, so a signed event shows both sides hashed the same text.
        GSNTracker.setPartnerID("Partner X");
        GSNTracker.setAppInfo("Cờ Tướng", "1.2 beta");
        GSNTracker.setEnableLog(true);
        GSNTracker.sendTracking();
        GSNTracker.logLoadStart();
        List<Event> events = sent();
        assertEquals(2, events.size());
        for (Event event : events) {
            assertTrue(event.signed);
            assertEquals("Partner X|Cờ Tướng|1.2 beta", String.join("|", event.fields.get("partnerid"),
                    event.fields.get("appname"), event.fields.get("appVersion")));
        }
    }

    @Test
    public void installSendsSourceOnceAndCallsListener() throws Exception {
        // Expects a SOURCE with the referrer wrapped in JSON and the raw referrer passed to the
        // listener; once the signed SOURCE is answered, the pending-source preference should be
        // gone.
        GSNTracker.install("utm_source=ads");
        Event source = only(sent(), "SOURCE");
        assertEquals("{\"Source\":\"utm_source=ads\"}", source.fields.get("sourceinfo"));
        assertEquals(List.of("utm_source=ads"), referrers);
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).contains("gsn_tracker_source_download"));

        // A later referrer sends nothing once a source has been confirmed.
        GSNTracker.install("utm_source=other");
        assertTrue(sent().isEmpty());
    }

    @Test
    public void emptyReferrerSendsNothing() throws Exception {
        // Both the empty string and null must be ignored, with no request and no listener call.
        GSNTracker.install("");
        GSNTracker.install(null);
        assertTrue(sent().isEmpty());
        assertTrue(referrers.isEmpty());
    }

    @Test
    public void unconfirmedSourceIsSentAgainOnNextStart() throws Exception {
        // Seeds a percent-encoded pending source, as left when a SOURCE was never confirmed, then
        // re-initialises so the tracker reads it.
        activity.getPreferences(Context.MODE_PRIVATE).edit()
                .putString("gsn_tracker_source_download", "%7B%22Source%22%3A%22ref%22%7D").commit();
        GSNTracker.initTracker(activity);
        GSNTracker.setTestSDK(true);
        GSNTracker.sendTracking();
        List<Event> events = sent();
        // The next open is expected to send INSTALL first, then the pending SOURCE decoded into
        // sourceinfo.
        assertEquals(2, events.size());
        assertEquals("INSTALL", events.get(0).fields.get("actiontype"));
        assertEquals("{\"Source\":\"ref\"}", events.get(1).fields.get("sourceinfo"));
        assertTrue(events.get(1).signed);
    }

    @Test
    public void loginSendsAccountAndPartner() throws Exception {
        GSNTracker.setPartnerID("P7");
        // Null account type and open account are expected as empty strings in the accountinfo
        // JSON, with the partner ID carried in partnerid.
        GSNTracker.login("42", null, null, "Zed");
        Event login = only(sent(), "LOGIN");
        assertEquals("P7", login.fields.get("partnerid"));
        assertEquals("{\"AccountID\":\"42\",\"AccountType\":\"\",\"OpenAccount\":\"\",\"ZingName\":\"Zed\"}",
                login.fields.get("accountinfo"));
    }

    /**
     * Makes one call to each of the six debug logs, in the order the test checks them.
     */
    private static void logAll() {
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("disk full");
        GSNTracker.logJSError("main.js", "12", "boom", "7");
        GSNTracker.logImageLoadFail("logo.png");
        GSNTracker.logLoginFail("facebook", "timeout", "zed", "no answer");
    }

    @Test
    public void debugLogsAreSentOnlyWhenEnabled() throws Exception {
        // Logging is off after setUp, so these calls must send nothing.
        logAll();
        assertTrue(sent().isEmpty());

        GSNTracker.setEnableLog(true);
        logAll();
        List<Event> events = sent();
        assertEquals(6, events.size());
        for (Event event : events) {
            assertEquals(TrackingServer.DEBUG, event.kind);
            assertTrue(event.signed);
        }
        // Events arrive in call order: logLoadSuccess(true) shows up as Message SKIP_UPDATE, and
        // the JS error keeps file, line, version and message apart.
        assertEquals("LOAD_START", events.get(0).fields.get("actiontype"));
        assertEquals("SKIP_UPDATE", events.get(1).fields.get("Message"));
        assertEquals("disk full", events.get(2).fields.get("ErrorMessage"));
        Map<String, String> jsError = events.get(3).fields;
        assertEquals("main.js|12|7|boom", String.join("|", jsError.get("FileName"), jsError.get("LineNo"),
                jsError.get("versionCode"), jsError.get("ErrorMessage")));
        assertEquals("logo.png", events.get(4).fields.get("ErrorMessage"));
        Map<String, String> loginFail = events.get(5).fields;
        assertEquals("facebook|timeout|zed|no answer", String.join("|", loginFail.get("LoginType"),
                loginFail.get("ErrorType"), loginFail.get("AccountName"), loginFail.get("ErrorMessage")));
    }

    @Test
    public void clearCacheMakesTheNextOpenAnInstall() throws Exception {
        GSNTracker.sendTracking();
        only(sent(), "INSTALL");
        // Works because setUp turned test mode on, so the next open is an INSTALL again.
        GSNTracker.clearCache();
        GSNTracker.sendTracking();
        only(sent(), "INSTALL");
    }

    @Test
    public void productModeUsesProductUrls() throws Exception {
        // Leaving test mode switches both request URLs to the product host, read here from the
        // instance's fields.
        GSNTracker.setTestSDK(false);
        GSNTracker tracker = GSNTrackerRulesTest.instance();
        assertEquals("http://tracking.example/TrackClickInstall/log_directclient.php?", tracker.urlRequest);
        assertEquals("http://tracking.example/TrackClickInstall/log_direct_debug.php?", tracker.urlLog);
    }
}
