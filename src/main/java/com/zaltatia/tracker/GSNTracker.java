/*
 * Reports app install, first-source, login, open and optional debug events to a tracking server as
 * signed HTTP GET URLs. One static instance, made by initTracker from an Activity, holds device
 * details read once, app and partner settings from the static setters, and the action time and
 * type that each URL builder overwrites just before signing. Public static methods forward to
 * protected senders and catch all exceptions. Each sender posts a Runnable to the UI thread that
 * starts a TrackerServices task, whose reply goes to onResponseService. Activity preferences
 * record whether install and source were acknowledged, so each is reported again until the server
 * returns Result 1.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.text.format.Formatter;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class GSNTracker {
    /**
     * Read from the system property gsntracker.testhost when it is set, otherwise the built-in
     * default; both test URLs are built from it once, at class load.
     */
    private static final String TEST_HOST                     = System.getProperty("gsntracker.testhost", "203.0.113.28");
    /**
     * Each base URL ends in "?", so the builders append "partnerid=..." straight after it with no
     * separator.
     */
    private static final String URL_TEST						= "http://" + TEST_HOST + "/TrackClickInstall/log_directclient.php?";
    private static final String URL_PRODUCT           		= "http://tracking.example/TrackClickInstall/log_directclient.php?";
    private static final String URL_DEBUG_PRODUCT     		= "http://tracking.example/TrackClickInstall/log_direct_debug.php?";
    private static final String URL_DEBUG_TEST        		= "http://" + TEST_HOST + "/TrackClickInstall/log_direct_debug.php?";
    /**
     * Sent as partnerid and, for the main actions only, prefixed to the signed text.
     */
    private static final String DEFAULT_PARTNER	    		= "GSN";
    private static final String APP_OS			    		= "Android";
    /**
     * Each action type is sent as actiontype, is part of the signed text, and is passed to
     * TrackerServices as a tag that onResponseService matches without regard to case.
     */
    private static final String ACTION_INSTALL				= "INSTALL";
    private static final String ACTION_SOURCE					= "SOURCE";
    private static final String ACTION_LOGIN					= "LOGIN";
    private static final String ACTION_ACTIVE_APP             = "ACTIVE";
    /**
     * Debug action types, sent only while isEnableLog is true and signed by initSignatureLog.
     */
    public static final String LOG_LOAD_START                = "LOAD_START";
    public static final String LOG_LOAD_SUCCESS              = "LOAD_SUCCESS";
    public static final String LOG_UPDATE_ERROR              = "UPDATE_ERROR";
    public static final String LOG_JS_ERROR                  = "JS_ERROR";
    public static final String LOG_IMAGE_LOADFAIL            = "IMAGE_LOADFAIL";
    public static final String LOG_LOGIN_FAIL                = "LOGIN_FAIL";
    /**
     * Holds the URL-encoded source JSON from the time it is first sent until the server
     * acknowledges it; loadCache treats its presence as "source still pending".
     */
    private static final String KEY_SOURCE		    		= "gsn_tracker_source_download";
    /**
     * Becomes true once a source send returns Result 1; after that sendLogSource sends nothing.
     */
    private static final String KEY_SOURCE_LOG                = "gsn_tracker_source_send_log";
    /**
     * Read with a default of true, so a missing key means install has not been acknowledged yet;
     * firstOpenSuccess stores false.
     */
    private static final String KEY_FIRST_OPEN	    		= "gsn_tracker_first_time_open";

    /**
     * filterString replaces every entry of FILTER_STRING with this value, which deletes it.
     */
    private static final String FILTER_REPLACE			    = "";
    /**
     * Raw carriage return, line feed and pipe, followed by their percent-encoded text forms,
     * backslash-r and backslash-n (%5C is a backslash) and pipe (%7C).
     */
    private static final String[] FILTER_STRING				= {"\r", "\n", "|", "%5Cr", "%5Cn", "%7C"};
    /**
     * Used as the log tag for every Log.i call in this class.
     */
    public static final String SDK_VERSION						= "GSNTracker 2.0";
    //Singleton static
    private static GSNTracker _inst;
    /**
     * May stay null; callListener checks for that before it notifies.
     */
    private IGSNListener 	listener;

    /**
     * Needed for getPreferences and runOnUiThread; every preference helper dereferences it, so it
     * must be set by initApp first.
     */
    protected Activity		_activity;
    /**
     * Application context taken from the Activity, used for the content resolver and the WiFi
     * service.
     */
    protected Context		_context;

    /**
     * Set by loadCache when a source was saved but not yet acknowledged; sendTracking then tries
     * to send it again.
     */
    protected boolean		_isCacheSource;
    /**
     * Also gates clearCache, which only wipes the preference flags in test mode.
     */
    protected boolean		_testSDK;							// use Test or Production
    /**
     * False by default; checked by every debug sender and again by sendLogDebug.
     */
    protected boolean       isEnableLog;

    //common field
    protected String		urlRequest;
    /**
     * Base for debug URLs; setTestSDK switches it together with urlRequest.
     */
    protected String		urlLog;
    protected String		partnerId;
    protected String		appName;
    protected String		appOS;
    protected String		appVersion;
    /**
     * ANDROID_ID, or a placeholder when the lookup throws; it is appended to URLs without encoding
     * and is part of both signed texts.
     */
    protected String		uniqueId;
    /**
     * Milliseconds as a decimal string, restamped by every URL builder and debug sender; only its
     * last six digits are signed.
     */
    protected String		actionTime;
    protected String		actionType;
    /**
     * URL-encoded JSON of IP, model, device id, MAC and OS version, built once in initApp.
     */
    protected String		deviceInfo;
    /**
     * Already URL-encoded, so generateSourceURL appends it as it is.
     */
    protected String		sourceInfo;
    protected String		accountInfo;
    /**
     * Lowercase hex MD5 of the signed text, overwritten by each initSignature or initSignatureLog
     * call and read straight after.
     */
    protected String		signature;

    //detail
    protected String		osVersion;
    protected String		deviceModel;



    /**
     * Sets every URL, partner and payload field to its default through clear.
     */
    public GSNTracker() {
        super();
        clear();
    }

    /**
     * Replaces any earlier instance. initApp must run before loadCache, because loadCache reads
     * preferences through _activity; if initApp throws, _inst is already assigned but loadCache is
     * skipped.
     */
    public static void initTracker( Activity activity) {
        try {
            Log.i(SDK_VERSION, "SDK Version 2.0");
            _inst = new GSNTracker();
            _inst.initApp( activity);
            _inst.loadCache();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTracker error");
        }
    }

    /**
     * Set log action on test/product server.Default is the product server
     * @param enable true : Test Module - false : Product Module
     */
    public static void setTestSDK( boolean enable) {
        try {
            _inst._testSDK = enable;
            _inst.urlRequest = (enable == true) ? URL_TEST : URL_PRODUCT;
            _inst.urlLog = (enable == true) ? URL_DEBUG_TEST : URL_DEBUG_PRODUCT;
            Log.i(SDK_VERSION, "setTestSDK " + _inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setTestSDK Error");
        }
    }

    /**
     * Enable or disable sending debug logs. Disabled by default
     * @param enable true : send debug logs - false : skip them
     */
    public static void setEnableLog( boolean enable) {
        // When false, every log* call returns without building or sending anything.
        try {
            _inst.isEnableLog = enable;
            Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableLog Error");
        }
    }
    /**
     * Listener receives the install referrer information
     * @param newListener
     */
    public static void setListener(IGSNListener newListener) {
        // The listener is called by install with the raw referrer string, before that string is
        // filtered or sent.
        try {
            _inst.listener = newListener;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setListener Error");
        }
    }
    /**
     * Default is "GSN"
     * @param pId
     */
    public static void setPartnerID(String pId) {
        // A null id is sent as an empty partnerid, but the string concatenation in initSignature
        // turns it into "null" in the signed text.
        try {
            _inst.partnerId = pId;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }
    /**
     * Set application information sent with the tracking requests
     * @param appName
     * @param appVersion
     */
    public static void setAppInfo( String appName, String appVersion) {
        // Also fixes appOS, which stays empty from clear until this method runs; appOS is added to
        // URLs without encoding.
        try {
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }
    /**
     * Send information to tracking server. Automatic checks : install, open the app...
     */
    public static void sendTracking() {
        // Sends install while the first-open flag is unacknowledged, otherwise active. It then
        // retries a source that was cached at init; sendLogSource itself skips the send once the
        // source is marked as logged.
        try {
            _inst.sendLogOpenApp();
            if ( _inst._isCacheSource) {
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendTracking Error");
        }
    }

    /**
     * Null arguments become "". Each value is filtered and JSON-quoted, and the whole object is
     * filtered again and URL-encoded into accountInfo before a login event is sent. Login is not
     * gated by any preference, so each call sends one. Example: an accountId of "a|b" goes into
     * the JSON as "ab".
     */
    public static void login( String accountId, String accountType, String openId, String zingName) {
        try {
            String aId = ( accountId == null) ? "" : accountId;
            String aType = ( accountType == null) ? "" : accountType;
            String oId = ( openId == null) ? "" : openId;
            String zName = ( zingName == null) ? "" : zingName;

            String aInfo = "";
            aInfo += "{";
            aInfo += "\"AccountID\":" + JSONObject.quote( filterString( aId)) + ",";
            aInfo += "\"AccountType\":" + JSONObject.quote( filterString( aType)) + ",";
            aInfo += "\"OpenAccount\":" + JSONObject.quote( filterString( oId)) + ",";
            aInfo += "\"ZingName\":" + JSONObject.quote( filterString( zName));
            aInfo += "}";
            // The second pass runs over the assembled JSON text, so any remaining raw or encoded
            // break or pipe markers are removed from it as well.
            aInfo = filterString( aInfo);
            try {
                // If encoding fails, accountInfo is left empty and the login URL is still sent.
                _inst.accountInfo = URLEncoder.encode( aInfo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.accountInfo = "";
            }
            _inst.sendLogLogin();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "login Error");
        }
    }

    /**
     * A null or empty source does nothing. Otherwise the listener is told first, then sourceInfo
     * is set to the encoded {"Source":...} JSON, and sendLogSource saves it and sends it unless a
     * source was already acknowledged. The listener is called even in that case.
     */
    public static void install( String _source) {
        try {
            if ( _source != null && !_source.equals("")) {
                _inst.callListener( _source);

                String sInfo = "";
                sInfo += "{";
                sInfo += "\"Source\":" + JSONObject.quote( filterString( _source));
                sInfo += "}";
                // Filters the assembled JSON once more, matching how login builds accountInfo.
                sInfo = filterString( sInfo);
                try {
                    _inst.sourceInfo = URLEncoder.encode( sInfo, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    _inst.sourceInfo = "";
                }
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "install error");
        }
    }
    //!BEGIN LOG DEBUG

    public static void logLoadStart() {
        // This wrapper and the five after it only forward to the matching protected sender; each
        // sender does nothing unless setEnableLog(true) was called.
        try {
            _inst.sendLoadStart();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadStartError");
        }
    }

    /**
     * @param isSkip true when the update was skipped
     */
    public static void logLoadSuccess(boolean isSkip) {
        // isSkip true sends Message=SKIP_UPDATE, false sends an empty Message.
        try {
            _inst.sendLoadSuccess(isSkip);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logUpdateError(String errorMessage) {
        try {
            _inst.sendUpdateError(errorMessage);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logJSError(String fileName, String lineNo, String message, String version) {
        try {
            _inst.sendLogJSError(fileName, lineNo, message, version);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logImageLoadFail(String filename) {
        try {
            _inst.sendLogImageLoadFail(filename);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    public static void logLoginFail(String loginType, String errorType, String accountName, String message) {
        try {
            _inst.sendLogLoginFail(loginType, errorType, accountName, message);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }
    //!END LOG DEBUG

    //!BEGIN PROTECTED AREA
    protected void clear() {
        // Restores the product URLs, the default partner and empty payload strings.
        // _isCacheSource, listener, osVersion and deviceModel are left as they are.
        _activity		= null;
        _context		= null;
        _testSDK		= false;
        isEnableLog     = false;

        urlRequest		= URL_PRODUCT;
        urlLog          = URL_DEBUG_PRODUCT;
        partnerId		= DEFAULT_PARTNER;
        appName			= "";
        appOS			= "";
        appVersion		= "";

        uniqueId		= "";
        actionTime		= "";
        actionType		= "";
        deviceInfo		= "";
        sourceInfo		= "";
        accountInfo     = "";
        signature		= "";
    }

    protected void loadCache() {
        // A saved source that was never acknowledged is loaded back into sourceInfo, so a later
        // sendTracking can resend the same encoded value.
        SharedPreferences sharedPref = _activity.getPreferences( Context.MODE_PRIVATE);
        _isCacheSource = sharedPref.contains( KEY_SOURCE);
        if ( _isCacheSource) {
            this.sourceInfo = sharedPref.getString( KEY_SOURCE, "");
        }
    }

    /**
     * Reads the device details once. Each lookup falls back to a placeholder string, so the JSON
     * is always built; the results are packed into deviceInfo and uniqueId, and the debug fields
     * are set alongside them.
     */
    protected void initApp( Activity activity) {
        this._activity = activity;
        this._context = activity.getApplicationContext();

        // The placeholders keep the fields non-empty when a lookup throws.
        String _deviceId = "uniqueId_error";
        try {
            _deviceId = Settings.Secure.getString( _context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        String _deviceModel = "model_error";
        try {
            _deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception e) {
        }

        String _mac;
        String _ip;
        try {
            // Any failure in this block sets both the MAC and IP placeholders together and logs
            // the message.
            WifiManager manager = (WifiManager) _context.getSystemService( Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();

            _mac = info.getMacAddress();
            // Turns the int address reported by WifiInfo into dotted-quad text.
            _ip = Formatter.formatIpAddress( info.getIpAddress());
        } catch (Exception e) {
            _mac = "mac_error";
            _ip = "ip_error";
            Log.e("GSNTracker", "Network Error " + e.getMessage());
        }
        String _osVersion = Build.VERSION.RELEASE;

        // Built by string concatenation with the values placed between literal quotes;
        // filterString then strips breaks and pipes before the whole text is URL-encoded.
        String dInfo = "";
        dInfo += "{";
        dInfo += "\"IP\":\"" + _ip + "\",";
        dInfo += "\"DeviceModel\":\"" + _deviceModel + "\",";
        dInfo += "\"DeviceID\":\"" + _deviceId + "\",";
        dInfo += "\"MAC\":\"" + _mac + "\",";
        dInfo += "\"OSVersion\":\"" + _osVersion + "\"";
        dInfo += "}";
        // These copies are encoded separately because the debug URLs send them as their own
        // parameters.
        osVersion = formatString( _osVersion);
        deviceModel = formatString( _deviceModel);
        String filteredInfo = filterString( dInfo);
        try {
            this.deviceInfo = URLEncoder.encode( filteredInfo, "utf-8");
        } catch (Exception e) {
            this.deviceInfo = "";
        }
        // Kept raw; the builders append it unencoded and it enters the signed text as it is.
        this.uniqueId = _deviceId;
    }

    /**
     * Signs partnerId + appName + uniqueId + the last six characters of actionTime + actionType.
     * Example: an actionTime of "1234567890123" contributes "890123". Callers must set actionTime
     * and actionType first, because both are read from the fields.
     */
    protected void initSignature() {
        String aTime = actionTime;
        // A time of six characters or fewer is used whole.
        if ( aTime.length() > 6) {
            aTime = aTime.substring( aTime.length() - 6, aTime.length());
        }
        String signedText = this.partnerId + this.appName + this.uniqueId + aTime + this.actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update( signedText.getBytes("utf-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : messageDigest) {
                // The 0xFF mask stops sign extension: byte -1 would give "ffffffff" without it but
                // gives "ff" with it. Single digits are padded, so 0x0A becomes "0a" and the
                // digest is always 32 hex characters.
                String h = Integer.toHexString(0xFF & digestByte);
                while ( h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append( h);
            }
            signature = hexString.toString();
        } catch (Exception e) {
            // A fixed fallback is sent as sig when hashing or UTF-8 encoding throws.
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * Same digest as initSignature, but the signed text leaves out partnerId; only the debug
     * senders use it.
     */
    protected void initSignatureLog() {
        String aTime = actionTime;
        if ( aTime.length() > 6) {
            aTime = aTime.substring( aTime.length() - 6, aTime.length());
        }
        String signedText = this.appName + this.uniqueId + aTime + this.actionType;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update( signedText.getBytes("utf-8"));
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte digestByte : messageDigest) {
                String h = Integer.toHexString(0xFF & digestByte);
                while ( h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append( h);
            }
            signature = hexString.toString();
        } catch (Exception e) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    /**
     * No-op when no listener was set.
     */
    protected void callListener( String _referrer) {
        if ( listener != null) {
            listener.onInstallReferrer( _referrer);
        }
    }

    /**
     * The active event is only ever sent after the server has acknowledged install with Result 1,
     * because until then the first-open flag stays true and install is sent instead.
     */
    protected void sendLogOpenApp() {
        if ( checkFirstOpenApp()) {
            sendLogInstall();
        } else {
            sendLogActiveApp();
        }
    }

    /**
     * Posts to the UI thread because AsyncTask.execute must be started from it. The URL is built
     * inside the Runnable, so actionTime is stamped when the Runnable runs, not when this method
     * is called.
     */
    protected void sendLogInstall() {
        try {
            if ( checkFirstOpenApp() && _activity != null) {
                _activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TrackerServices tServices = new TrackerServices();
                            tServices.execute( generateInstallURL(), GSNTracker.ACTION_INSTALL);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }
    /**
     * The source is written to preferences before it is sent, so if it is not acknowledged it
     * survives a restart and loadCache marks it for resending.
     */
    protected void sendLogSource() {
        try {
            if ( !checkSourceLogged()) {
                saveSource();
                if ( _activity != null) {
                    _activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TrackerServices tServices = new TrackerServices();
                                tServices.execute( generateSourceURL(), GSNTracker.ACTION_SOURCE);
                            } catch (Exception e) {
                                Log.i(SDK_VERSION, "SendLogSource Thread Exception " + e.getMessage());
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }
    /**
     * Sends on every call; its reply is tagged LOGIN and onResponseService takes no action on it.
     */
    protected void sendLogLogin() {
        try {
            if ( _activity != null) {
                _activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TrackerServices tServices = new TrackerServices();
                            tServices.execute( generateLoginURL(), GSNTracker.ACTION_LOGIN);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
        }
    }
    /**
     * Same posting pattern as install, with no preference check of its own; sendLogOpenApp decides
     * when it runs.
     */
    protected void sendLogActiveApp() {
        try {
            if ( _activity != null) {
                _activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        try {
                            TrackerServices tServices = new TrackerServices();
                            tServices.execute( generateActiveAppURL(), GSNTracker.ACTION_ACTIVE_APP);
                        } catch (Exception e) {
                            Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + e.getMessage());
                        }
                    }
                });
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
        }
    }
    //!BEGIN LOG DEBUG
    protected void sendLoadStart() {
        // Unlike the main actions, the debug URL is built fully on the calling thread before it is
        // posted, so later changes to the shared action fields cannot alter it.
        if ( isEnableLog) {
            try {
                this.actionTime = String.valueOf( System.currentTimeMillis());
                this.actionType = GSNTracker.LOG_LOAD_START;
                this.initSignatureLog();

                String url = this.urlLog;
                url += "partnerid=" + formatString( this.partnerId);
                url += "&appname=" + formatString( this.appName);
                // appOS, uniqueId, actionType and actionTime are appended raw; the caller-supplied
                // strings go through formatString.
                url += "&appOS=" + this.appOS;
                url += "&appVersion=" + formatString( this.appVersion);
                url += "&uniqueid=" + this.uniqueId;
                url += "&actiontype=" + this.actionType;
                url += "&actiontime=" + this.actionTime;
                url +=  "&OSVersion=" + this.osVersion;
                url += "&DeviceModel=" + this.deviceModel;
                url += "&sig=" + this.signature;

                this.sendLogDebug( GSNTracker.LOG_LOAD_START, url);
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendLoadStart Exception " + e.getMessage());
            }
        }
    }

    protected void sendLoadSuccess(boolean isSkip) {
        if ( isEnableLog) {
            try {
                this.actionTime = String.valueOf( System.currentTimeMillis());
                this.actionType = GSNTracker.LOG_LOAD_SUCCESS;
                this.initSignatureLog();

                String url = this.urlLog;
                url += "partnerid=" + formatString( this.partnerId);
                url += "&appname=" + formatString( this.appName);
                url += "&appOS=" + this.appOS;
                url += "&appVersion=" + formatString( this.appVersion);
                url += "&uniqueid=" + this.uniqueId;
                url += "&actiontype=" + this.actionType;
                url += "&actiontime=" + this.actionTime;
                url += "&OSVersion=" + this.osVersion;
                url += "&DeviceModel=" + this.deviceModel;
                // isSkip true sends the encoded text SKIP_UPDATE; false sends an empty Message
                // value.
                url += "&Message=" + formatString( ( isSkip == true ? "SKIP_UPDATE" : ""));
                url += "&sig=" + this.signature;

                this.sendLogDebug( GSNTracker.LOG_LOAD_SUCCESS, url);
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendLoadSuccess Exception " + e.getMessage());
            }
        }
    }

    /**
     * Null or empty messages are sent as an empty ErrorMessage, because formatString maps null to
     * "".
     */
    protected void sendUpdateError(String message) {
        if ( isEnableLog) {
            try {
                this.actionTime = String.valueOf( System.currentTimeMillis());
                this.actionType = GSNTracker.LOG_UPDATE_ERROR;
                this.initSignatureLog();

                String url = this.urlLog;
                url += "partnerid=" + formatString( this.partnerId);
                url += "&appname=" + formatString( this.appName);
                url += "&appOS=" + this.appOS;
                url += "&appVersion=" + formatString( this.appVersion);
                url += "&uniqueid=" + this.uniqueId;
                url += "&actiontype=" + this.actionType;
                url += "&actiontime=" + this.actionTime;
                url += "&OSVersion=" + this.osVersion;
                url += "&DeviceModel=" + this.deviceModel;
                url += "&ErrorMessage=" + formatString( message);
                url += "&sig=" + this.signature;

                this.sendLogDebug( GSNTracker.LOG_UPDATE_ERROR, url);
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendUpdateError Exception " + e.getMessage());
            }
        }
    }

    /**
     * Sends the file, line number and version code together with the message, each encoded
     * separately.
     */
    protected void sendLogJSError(String fileName, String lineNo, String message, String version) {
        if ( isEnableLog) {
            try {
                this.actionTime = String.valueOf( System.currentTimeMillis());
                this.actionType = GSNTracker.LOG_JS_ERROR;
                this.initSignatureLog();

                String url = this.urlLog;
                url += "partnerid=" + formatString( this.partnerId);
                url += "&appname=" + formatString( this.appName);
                url += "&appOS=" + this.appOS;
                url += "&appVersion=" + formatString( this.appVersion);
                url += "&uniqueid=" + this.uniqueId;
                url += "&actiontype=" + this.actionType;
                url += "&actiontime=" + this.actionTime;
                url += "&OSVersion=" + this.osVersion;
                url += "&DeviceModel=" + this.deviceModel;
                url += "&FileName=" + formatString( fileName);
                url += "&LineNo=" + formatString( lineNo);
                url += "&versionCode=" + formatString( version);
                url += "&ErrorMessage=" + formatString( message);
                url += "&sig=" + this.signature;

                this.sendLogDebug( GSNTracker.LOG_JS_ERROR, url);
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendLogJSError Exception " + e.getMessage());
            }
        }

    }

    /**
     * The file name is sent in the ErrorMessage parameter.
     */
    protected void sendLogImageLoadFail(String fileName) {
        if ( isEnableLog) {
            try {
                this.actionTime = String.valueOf( System.currentTimeMillis());
                this.actionType = GSNTracker.LOG_IMAGE_LOADFAIL;
                this.initSignatureLog();

                String url = this.urlLog;
                url += "partnerid=" + formatString( this.partnerId);
                url += "&appname=" + formatString( this.appName);
                url += "&appOS=" + this.appOS;
                url += "&appVersion=" + formatString( this.appVersion);
                url += "&uniqueid=" + this.uniqueId;
                url += "&actiontype=" + this.actionType;
                url += "&actiontime=" + this.actionTime;
                url += "&OSVersion=" + this.osVersion;
                url += "&DeviceModel=" + this.deviceModel;
                url += "&ErrorMessage=" + formatString( fileName);
                url += "&sig=" + this.signature;

                this.sendLogDebug( GSNTracker.LOG_IMAGE_LOADFAIL, url);
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendLogLoadFail Exception " + e.getMessage());
            }
        }
    }

    /**
     * All four caller strings are filtered and encoded on their own before they are appended.
     */
    protected void sendLogLoginFail(String loginType, String errorType, String accountName, String message) {
        if ( isEnableLog) {
            try {
                this.actionTime = String.valueOf( System.currentTimeMillis());
                this.actionType = GSNTracker.LOG_LOGIN_FAIL;
                this.initSignatureLog();

                String url = this.urlLog;
                url += "partnerid=" + formatString( this.partnerId);
                url += "&appname=" + formatString( this.appName);
                url += "&appOS=" + this.appOS;
                url += "&appVersion=" + formatString( this.appVersion);
                url += "&uniqueid=" + this.uniqueId;
                url += "&actiontype=" + this.actionType;
                url += "&actiontime=" + this.actionTime;
                url += "&OSVersion=" + this.osVersion;
                url += "&DeviceModel=" + this.deviceModel;
                url += "&LoginType=" + formatString( loginType);
                url += "&ErrorType=" + formatString( errorType);
                url += "&AccountName=" + formatString( accountName);
                url += "&ErrorMessage=" + formatString( message);
                url += "&sig=" + this.signature;

                this.sendLogDebug( GSNTracker.LOG_LOGIN_FAIL, url);
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendLogLoginFail Exception " + e.getMessage());
            }
        }
    }

    /**
     * Checks isEnableLog again, so a send still stops if logging was turned off after the URL was
     * built. The action type is passed as the task tag; onResponseService only acts on the install
     * and source tags, so debug replies are only logged.
     */
    protected void sendLogDebug( final String actionType, final String url) {
        if ( isEnableLog) {
            try {
                if ( _activity != null) {
                    _activity.runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            try {
                                TrackerServices tServices = new TrackerServices();
                                tServices.execute( url, actionType);
                            } catch (Exception e) {
                                Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
                            }
                        }
                    });
                }
            } catch (Exception e) {
                Log.i(SDK_VERSION, "sendLogDebug Exception " + e.getMessage());
            }
        }
    }
    //!END LOG DEBUG

    protected String generateSourceURL() {
        // The action time and type are stamped, then signed, before the URL is assembled, so sig
        // always matches the actiontime and actiontype written into the same URL.
        this.actionTime = String.valueOf( System.currentTimeMillis());
        this.actionType = ACTION_SOURCE;
        this.initSignature();

        String url = "";
        url += "partnerid=" + formatString( this.partnerId);
        url += "&appname=" + formatString( this.appName);
        url += "&appOS=" + this.appOS;
        url += "&appVersion=" + formatString( this.appVersion);
        url += "&uniqueid=" + this.uniqueId;
        url += "&actiontype=" + this.actionType;
        url += "&actiontime=" + this.actionTime;
        // sourceInfo was encoded in install or loaded already encoded from preferences, so it is
        // not passed through formatString again.
        url += "&sourceinfo=" + this.sourceInfo;
        url += "&sig=" + this.signature;
        return this.urlRequest + url;
    }

    /**
     * Install and active URLs carry identical parameters and differ only in actiontype.
     */
    protected String generateInstallURL() {
        this.actionTime = String.valueOf( System.currentTimeMillis());
        this.actionType = ACTION_INSTALL;
        this.initSignature();

        String url = "";
        url += "partnerid=" + formatString( this.partnerId);
        url += "&appname=" + formatString( this.appName);
        url += "&appOS=" + this.appOS;
        url += "&appVersion=" + formatString( this.appVersion);
        url += "&uniqueid=" + this.uniqueId;
        url += "&actiontype=" + this.actionType;
        url += "&actiontime=" + this.actionTime;
        url += "&deviceinfo=" + this.deviceInfo;
        url += "&sig=" + this.signature;
        return this.urlRequest + url;
    }

    protected String generateActiveAppURL() {
        this.actionTime = String.valueOf( System.currentTimeMillis());
        this.actionType = ACTION_ACTIVE_APP;
        this.initSignature();

        String url = "";
        url += "partnerid=" + formatString( this.partnerId);
        url += "&appname=" + formatString( this.appName);
        url += "&appOS=" + this.appOS;
        url += "&appVersion=" + formatString( this.appVersion);
        url += "&uniqueid=" + this.uniqueId;
        url += "&actiontype=" + this.actionType;
        url += "&actiontime=" + this.actionTime;
        url += "&deviceinfo=" + this.deviceInfo;
        url += "&sig=" + this.signature;
        return this.urlRequest + url;
    }

    /**
     * Same parameters as install with accountinfo added; accountInfo is whatever the last login
     * call stored.
     */
    protected String generateLoginURL() {
        this.actionTime = String.valueOf( System.currentTimeMillis());
        this.actionType = ACTION_LOGIN;
        this.initSignature();

        String url = "";
        url += "partnerid=" + formatString( this.partnerId);
        url += "&appname=" + formatString( this.appName);
        url += "&appOS=" + this.appOS;
        url += "&appVersion=" + formatString( this.appVersion);
        url += "&uniqueid=" + this.uniqueId;
        url += "&actiontype=" + this.actionType;
        url += "&actiontime=" + this.actionTime;
        url += "&deviceinfo=" + this.deviceInfo;
        url += "&accountinfo=" + this.accountInfo;
        url += "&sig=" + this.signature;
        return this.urlRequest + url;
    }

    /**
     * Remove line breaks and pipe characters, raw or URL-encoded
     * @param input
     * @return
     */
    protected static String filterString( String input) {
        // Null is returned unchanged. Each entry is deleted in turn, and the while loop repeats
        // until none is left, because a deletion can join the text around it into a new match:
        // "%5%5CrCr" becomes "%5Cr" after one pass and "" after the next.
        String str = input;
        if ( str != null) {
            try {
                for ( int i = 0; i < FILTER_STRING.length; i++) {
                    String sFilter = FILTER_STRING[i];
                    while( str.indexOf( sFilter) > -1) {
                        str = str.replace( sFilter, FILTER_REPLACE);
                    }
                }
            } catch ( Exception e) {
                // On any exception the original input is returned unfiltered.
                str = input;
                Log.i(SDK_VERSION, "FilterString error !");
            }
            input = str;
        }
        return input;
    }

    /**
     * Maps null to "", filters, then URL-encodes as UTF-8. Example: "My App|1" becomes "My App1"
     * after filtering and "My+App1" after encoding, since URLEncoder writes a space as "+".
     */
    protected static String formatString( String input) {
        if ( input == null) {
            input = "";
        }
        try {
            input = filterString( input);
        } catch (Exception e) {
            // The prefixes mark in the sent value which of the two steps failed.
            input = "filter_" + input;
        }
        try {
            input = URLEncoder.encode( input, "utf-8");
        } catch (Exception e) {
            input = "exception_" + input;
        }
        return input;
    }
    /* --------------------------------------------------------------------------------------------
     * Function about cache data
     * ----------------------------------------------------------------------------------------- */
    protected void saveSource() {
        // commit writes synchronously, so the source is stored before the send is posted.
        SharedPreferences sharedPref = _activity.getPreferences( Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString( GSNTracker.KEY_SOURCE, sourceInfo);
        editor.commit();
    }

    /**
     * Deletes the saved source and sets the logged flag in one commit, so loadCache finds no
     * pending source on the next start.
     */
    protected void removeSource()  {
        SharedPreferences sharedPref = _activity.getPreferences( Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.remove( GSNTracker.KEY_SOURCE);
        editor.putBoolean( GSNTracker.KEY_SOURCE_LOG, true);
        editor.commit();
    }

    /**
     * False when the key is absent, so a fresh install sends its source once.
     */
    protected boolean checkSourceLogged() {
        SharedPreferences sharedPref = _activity.getPreferences( Context.MODE_PRIVATE);
        return sharedPref.getBoolean( GSNTracker.KEY_SOURCE_LOG, false);
    }

    /**
     * True when the key is absent, which is the state before install is acknowledged.
     */
    protected boolean checkFirstOpenApp() {
        SharedPreferences sharedPref = _activity.getPreferences( Context.MODE_PRIVATE);
        return sharedPref.getBoolean( GSNTracker.KEY_FIRST_OPEN, true);
    }

    protected void firstOpenSuccess() {
        SharedPreferences sharedPref = _activity.getPreferences( Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean( GSNTracker.KEY_FIRST_OPEN, false);
        editor.commit();
    }

    /**
     * Result is parsed from the reply into an int, and 999 marks that no result could be read. A
     * network failure yields "{}", where getString throws, so nothing is recorded and install or
     * source is retried on a later call. Example: {"Result":"1"} on an INSTALL reply stores
     * first-open false; on a SOURCE reply it marks the source as logged.
     */
    protected void onResponseService( String actType, String _result) {
        Log.i(SDK_VERSION, "onResponseService with action " + actType + " : " + _result);
        int result = 999;
        JSONObject obj;
        try {
            obj = new JSONObject( _result);
            result = Integer.valueOf( obj.getString("Result"));
        } catch (JSONException e) {
            obj = null;
        }
        if ( obj != null && result != 999) {
            if ( actType.equalsIgnoreCase( ACTION_INSTALL)) {
                if ( result == 1) {
                    firstOpenSuccess();
                }
            } else if ( actType.equalsIgnoreCase( ACTION_LOGIN)) {
                // nothing to do for login
            } else if ( actType.equalsIgnoreCase( ACTION_SOURCE)) {				// do action for source
                if ( result == 1) {
                    removeSource();
                }
            }
        }
    }

    /**
     * Returns the Result value, or 0 when the reply is not JSON or has no Result key.
     */
    protected int resultCodeResponse( String _result) {
        try {
            JSONObject obj = new JSONObject( _result);
            if ( obj.has("Result")) {
                return Integer.valueOf( obj.getString("Result"));
            }
        } catch (JSONException e) {
        }
        return 0;
    }

    /**
     * Does nothing outside test mode. In test mode it removes all three flags, so the next
     * sendTracking reports install again and a new source can be sent.
     */
    public static void clearCache() {
        if ( _inst._testSDK) {
            SharedPreferences sharedPref = _inst._activity.getPreferences( Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove( KEY_SOURCE);
            editor.remove( KEY_FIRST_OPEN);
            editor.remove( KEY_SOURCE_LOG);
            editor.commit();
        }
    }
    //!END PROTECTED AREA

    /**
     * Sends a tracking request and passes the response back to the tracker
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask makes the background write
         * visible to the UI-thread callback.
         */
        private String actionType = "";

        /**
         * params[0] is the full URL and params[1] the action tag; a missing entry leaves "" in its
         * place. Any request or read failure returns "{}", which onResponseService treats as
         * having no result.
         */
        @Override
        protected String doInBackground( String... params) {
            String url = "";
            try {
                url = params[0];
            } catch (Exception e) {
            }
            try {
                actionType = params[1];
            } catch (Exception e) {
                actionType = "";
            }
            Log.i(SDK_VERSION, "TrackerService URL : " + url);
            HttpGet request = new HttpGet( url);
            // A new client is created for each request, and the response body is read whole as a
            // string.
            HttpClient httpClient = new DefaultHttpClient();
            String s;
            try {
                HttpResponse response = httpClient.execute( request);
                s = EntityUtils.toString( response.getEntity());
            } catch (Exception e) {
                Log.i(SDK_VERSION, "TrackerServices Error : " + e.getMessage());
                s = "{}";
            }
            return s;
        }

        /**
         * Runs on the UI thread and reports to whatever instance _inst holds now, which is a new
         * one if initTracker ran again after this task was started.
         */
        @Override
        protected void onPostExecute( String _result) {
            super.onPostExecute( _result);
            GSNTracker._inst.onResponseService( actionType, _result);
        }
    }

}
