/*
 * Runs a full-screen WebView kiosk that first obtains a server URL, then a device token by
 * pairing, then holds a WebSocketManager session whose callbacks drive navigation, playlists,
 * remote input, screenshots, screencasts, volume, relay views and self-updates. WebSocket
 * callbacks arrive off the main thread and post their work to one main-looper handler, which also
 * owns the repeating and delayed runnables: playlist advance, health report, screencast frame and
 * foreground recovery. PageClient injects the page scripts on each finished load, and VideoBridge
 * lets page video hold or advance the playlist. Updates download and install on a worker thread,
 * and install failures come back through InstallResultReceiver's static callback, which onCreate
 * sets and onDestroy clears.
 */
package com.pelrerel.client

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Base64
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

private const val TAG = "MainActivity"

/**
 * Health reports repeat at this period from onConnected until onDisconnected, so 30 000 ms gives
 * two reports a minute.
 */
private const val HEALTH_REPORT_INTERVAL_MS = 30_000L

/**
 * Delay after onStop before the activity brings itself back; an onResume inside this window
 * cancels the relaunch.
 */
private const val FOREGROUND_RECOVERY_DELAY_MS = 2_000L
private const val SCREEN_CAPTURE_REQUEST_CODE = 4201

/** Interval between screencast frames, in milliseconds. */
private const val SCREENCAST_FRAME_INTERVAL_MS = 500L

/**
 * Page script that accepts cookie-consent banners, active only when the page is flagged with
 * `tcconsent=1` in the hash, the `__tcconsent=1` cookie or `window.__tcConsent`.
 */
private const val CONSENT_JS = """
(function () {
  if ((location.hash || '').indexOf('tcconsent=1') === -1 &&
      (document.cookie || '').indexOf('__tcconsent=1') === -1 &&
      !window.__tcConsent) return;
  if (window.__tcConsentInstalled) return;
  window.__tcConsentInstalled = true;

  var ACCEPT_RE = /^(accept all|accept cookies|accept all cookies|accept additional cookies|accept|i accept|accept (all )?(and|&) continue|agree|i agree|yes,? i (agree|accept)|agree (and|&) continue|agree to all|allow all|allow all cookies|allow cookies|allow|got it|ok|okay|continue|understood|i understand|yes)[!. ]*$/i;
  var BLOCK_RE = /reject|decline|deny|necessary|required|essential|manage|settings|preferences|customi|options|more info|learn more|privacy|policy|withdraw/i;
  var CTX_RE = /cookie|consent|gdpr|privacy|tracking|cc-|cmp/i;
  var CMP_SELECTORS = [
    '#onetrust-accept-btn-handler', '#accept-recommended-btn-handler',
    '#CybotCookiebotDialogBodyLevelButtonLevelOptinAllowAll',
    '#CybotCookiebotDialogBodyButtonAccept',
    '#didomi-notice-agree-button', '.cky-btn-accept', '#truste-consent-button',
    '.iubenda-cs-accept-btn', '.cc-accept', '.cc-allow', '.cc-dismiss',
    '.qc-cmp2-summary-buttons button[mode="primary"]',
    '[data-testid="uc-accept-all-button"]', '.sp_choice_type_11',
    '.js-cookie-consent-accept', '.cookie-consent__accept',
    // BBC "Orbit" banner (weather/news older stack) - deterministic ids, no CMP API.
    '#bbccookies-accept-button', '#bbcprivacy-continue-button', '#bbccookies-continue-button'
  ];

  var isVisible = function (el) {
    try {
      var r = el.getBoundingClientRect();
      if (r.width < 2 || r.height < 2) return false;
      var st = (el.ownerDocument || document).defaultView.getComputedStyle(el);
      return st && st.display !== 'none' && st.visibility !== 'hidden';
    } catch (e) { return false; }
  };
  var press = function (el) {
    try { el.focus(); } catch (e) {}
    try {
      ['pointerdown', 'mousedown', 'pointerup', 'mouseup', 'click'].forEach(function (t) {
        el.dispatchEvent(new MouseEvent(t, { bubbles: true, cancelable: true, view: window }));
      });
    } catch (e) {}
    try { el.click(); } catch (e) {}
  };
  var tryCmpApi = function () {
    try {
      var w = window;
      if (w.OneTrust && typeof w.OneTrust.AllowAll === 'function') { w.OneTrust.AllowAll(); return true; }
      if (w.Cookiebot) {
        if (typeof w.Cookiebot.submitCustomConsent === 'function') { w.Cookiebot.submitCustomConsent(true, true, true); return true; }
        if (typeof w.Cookiebot.submitConsent === 'function') { w.Cookiebot.submitConsent(); return true; }
      }
      if (w.Didomi && typeof w.Didomi.setUserAgreeToAll === 'function') { w.Didomi.setUserAgreeToAll(); return true; }
      if (w._iub && w._iub.cs && w._iub.cs.api && typeof w._iub.cs.api.consentGiven === 'function') { w._iub.cs.api.consentGiven(); return true; }
    } catch (e) {}
    return false;
  };
  var scanRoot = function (root) {
    for (var i = 0; i < CMP_SELECTORS.length; i++) {
      try {
        var matches = root.querySelectorAll(CMP_SELECTORS[i]);
        for (var j = 0; j < matches.length; j++) { if (isVisible(matches[j])) { press(matches[j]); return true; } }
      } catch (e) {}
    }
    // Bespoke banners: an accept-labelled button inside a consent-looking container.
    var best = null, bestScore = -1;
    var cand = root.querySelectorAll('button, a, [role="button"], input[type="button"], input[type="submit"]');
    for (var i = 0; i < cand.length; i++) {
      var el = cand[i];
      var label = '';
      try { label = (el.innerText || el.value || el.getAttribute('aria-label') || el.textContent || '').trim(); } catch (e) {}
      if (!label || label.length > 60) continue;
      if (!ACCEPT_RE.test(label) || BLOCK_RE.test(label)) continue;
      if (!isVisible(el)) continue;
      var inCtx = false;
      for (var p = el; p && p.nodeType === 1;) {
        var ctx = (p.id || '') + ' ' + (typeof p.className === 'string' ? p.className : '') + ' ' + ((p.getAttribute && p.getAttribute('role')) || '');
        if (CTX_RE.test(ctx)) { inCtx = true; break; }
        var next = p.parentNode;
        if (!next || next.nodeType === 11) {
          var r = p.getRootNode ? p.getRootNode() : null;
          next = (r && r.host) || next;
        }
        p = next;
      }
      if (!inCtx) continue;
      var score = /all/i.test(label) ? 2 : 1;
      if (score > bestScore) { best = el; bestScore = score; }
    }
    if (best) { press(best); return true; }
    // Open shadow roots (Usercentrics and similar web-component CMPs).
    var all = root.querySelectorAll('*');
    for (var i = 0; i < all.length; i++) {
      if (all[i].shadowRoot && scanRoot(all[i].shadowRoot)) return true;
    }
    return false;
  };
  var attempt = function () {
    try { if (tryCmpApi()) return true; } catch (e) {}
    try { if (document.documentElement && scanRoot(document)) return true; } catch (e) {}
    try {
      var frames = document.querySelectorAll('iframe');
      for (var i = 0; i < frames.length; i++) {
        var d = frames[i].contentDocument;
        if (d && scanRoot(d)) return true;
      }
    } catch (e) {}
    return false;
  };

  // Banners render late and asynchronously - poll plus watch mutations, but cap both so a
  // busy page doesn't get scanned forever. Two successful clicks before stopping covers
  // CMPs whose accept flow has a second confirmation layer.
  var scans = 0, hits = 0;
  var mo = null;
  var stop = function () { clearInterval(timer); if (mo) mo.disconnect(); };
  var safeAttempt = function () {
    if (scans++ > 80 || hits >= 2) { stop(); return; }
    try { if (attempt()) hits++; } catch (e) {}
  };
  var timer = setInterval(safeAttempt, 500);
  try { mo = new MutationObserver(safeAttempt); } catch (e) {}
  var armObserver = function () {
    if (mo && document.documentElement) {
      try { mo.observe(document.documentElement, { childList: true, subtree: true }); } catch (e) {}
    }
  };
  if (document.documentElement) armObserver();
  else document.addEventListener('DOMContentLoaded', armObserver);
  safeAttempt();
})();
"""

/** Page script that keeps every video muted while the page hash carries `tcmute=1`. */
private const val MUTE_ENFORCE_JS = """
(function () {
  if (window.__tcMuteInstalled) return;
  window.__tcMuteInstalled = true;
  var wanted = function () { return (location.hash || '').indexOf('tcmute=1') !== -1; };
  var mute = function (v) { try { v.muted = true; v.volume = 0; } catch (e) {} };
  var sweep = function () {
    if (!wanted()) return;
    var vs = document.querySelectorAll('video');
    for (var i = 0; i < vs.length; i++) mute(vs[i]);
  };
  ['loadedmetadata', 'play', 'playing', 'volumechange', 'canplay'].forEach(function (evt) {
    document.addEventListener(evt, function (e) {
      if (wanted() && e.target && e.target.tagName === 'VIDEO' && !e.target.muted) mute(e.target);
    }, true);
  });
  document.addEventListener('DOMContentLoaded', sweep);
  setInterval(sweep, 1000);
  sweep();
})();
"""

/** Page script that forwards playing/ended signals from the page to the `TcVideoBridge` interface. */
private const val VIDEO_BRIDGE_JS = """
(function () {
  if (window.__tcVideoBridgeInstalled) return;
  window.__tcVideoBridgeInstalled = true;
  window.__tcVideoPlaying = function () {
    try { if (window.TcVideoBridge && window.TcVideoBridge.playing) TcVideoBridge.playing(); } catch (e) {}
  };
  window.__tcVideoEnded = function () {
    try { if (window.TcVideoBridge && window.TcVideoBridge.ended) TcVideoBridge.ended(); } catch (e) {}
  };
  // If the wrapper signalled before this bridge was installed, flush the pending state.
  try {
    var pending = window.__tcVideoPending || {};
    if (pending.Playing) window.__tcVideoPlaying();
    if (pending.Ended) window.__tcVideoEnded();
    window.__tcVideoPending = {};
  } catch (e) {}
})();
"""

/**
 * The kiosk screen: asks for the server URL once, pairs, then keeps a [WebSocketManager] session
 * and obeys the server's commands on a full-screen WebView.
 */
class MainActivity : Activity(), WebSocketCallbacks {
    /**
     * All callback work and every self-rescheduling runnable run through this main-looper handler,
     * so playlist, screencast and relay state is only touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Used for pairing; the SupervisorJob keeps one failed child from cancelling the scope, and
     * onDestroy cancels whatever is still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var store: DeviceStore
    private lateinit var deviceInfoProvider: DeviceInfoProvider
    private lateinit var root: FrameLayout
    private lateinit var webView: WebView
    private lateinit var wipeOverlay: WipeOverlayView
    /**
     * Null until startSession; every use goes through ?. so sends before a session exists are
     * silently dropped.
     */
    private var webSocket: WebSocketManager? = null
    /**
     * Extra WebView stacked above the content while a relay runs; when set, it receives all remote
     * input.
     */
    private var relayView: WebView? = null
    /**
     * Created on the first update download only.
     */
    private val http by lazy { OkHttpClient() }

    /** The version of the update being applied, for the install result's status. */
    @Volatile
    private var updateVersion = ""

    /**
     * Reported alongside each screenshot; stays about:blank until the first load.
     */
    private var currentUrl = "about:blank"

    /** The playlist from the last content:update; empty when none runs. */
    private var playlist: List<JSONObject> = emptyList()
    /**
     * After showItem this is always a valid index into playlist; endPlaylist leaves it unchanged,
     * which is harmless because readers use getOrNull.
     */
    private var playlistIndex = 0
    /**
     * Parsed from the last content:update; null, or any type other than wipe, means pages swap
     * without animation.
     */
    private var transition: TransitionSpec? = null
    private var wipe: ValueAnimator? = null
    /**
     * A single instance, so removeCallbacks can cancel a pending advance before a new one is
     * posted.
     */
    private val nextItem = Runnable { showItem(playlistIndex + 1) }

    /** Counts the screencast starts; 0 while none has run. */
    private var screencastSessionId = 0
    /**
     * Only guards against a second start; the frame loop itself ends only when onScreencastStop
     * removes its callback.
     */
    private var screencasting = false
    /**
     * Each run captures the whole window, sends it tagged with the current session id, then
     * re-posts itself 500 ms later.
     */
    private val screencastFrame = object : Runnable {
        override fun run() {
            val frame = capture(window.decorView)
            webSocket?.sendScreencastFrame(jpegBase64(frame), screencastSessionId, frame.width, frame.height)
            handler.postDelayed(this, SCREENCAST_FRAME_INTERVAL_MS)
        }
    }

    /**
     * Sends one report per run and re-posts itself, so one run starts an endless loop that only
     * removeCallbacks stops.
     */
    private val healthReport = object : Runnable {
        override fun run() {
            webSocket?.sendHealthReport()
            handler.postDelayed(this, HEALTH_REPORT_INTERVAL_MS)
        }
    }

    /**
     * REORDER_TO_FRONT brings the existing instance forward instead of stacking a new one;
     * NEW_TASK lets the start succeed while the activity is in the background.
     */
    private val foregroundRecovery = Runnable {
        Log.i(TAG, "Bringing the kiosk back to the front")
        startActivity(
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
        )
    }

    /**
     * Order matters: the install-failure callback and all views exist before any session can
     * start, and the same root layout is reused by pairing and the session.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(
            WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_FULLSCREEN,
        )
        FireTvPowerHelper.applyIfPermitted(this)
        store = DeviceStore(this)
        deviceInfoProvider = DeviceInfoProvider(this)
        // Reads updateVersion when the failure arrives, so it reports the version of the most
        // recently started update.
        InstallResultReceiver.onFailure = { message -> webSocket?.sendUpdateStatus("failed", updateVersion, message) }
        webView = newWebView()
        // Added after the WebView so it draws on top; it stays GONE except during a wipe.
        wipeOverlay = WipeOverlayView(this).apply { visibility = View.GONE }
        root = FrameLayout(this).apply {
            addView(webView)
            addView(wipeOverlay)
        }
        // A stored URL wins; otherwise the build default is used, with an empty default treated as
        // absent, so a fresh install without a default goes to setup.
        val serverUrl = store.serverUrl ?: BuildConfig.DEFAULT_SERVER_URL.ifEmpty { null }
        val token = store.deviceToken
        // No URL leads to setup, a URL without a token leads to pairing, and both together skip
        // straight to the session.
        when {
            serverUrl == null -> showSetup()
            token == null -> startPairing(serverUrl)
            else -> startSession(serverUrl, token)
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the front within the recovery delay cancels the pending relaunch.
        handler.removeCallbacks(foregroundRecovery)
    }

    override fun onStop() {
        super.onStop()
        // Leaving the app for another one brings the kiosk back after 2 s, while a finish() exit
        // does not.
        if (!isFinishing) handler.postDelayed(foregroundRecovery, FOREGROUND_RECOVERY_DELAY_MS)
    }

    override fun onDestroy() {
        // Stops any pairing in flight, drops the static callback so the receiver no longer calls
        // into this activity, and clears every pending runnable, ending all loops.
        scope.cancel()
        InstallResultReceiver.onFailure = null
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** The setup view: one field for the server URL and a button that stores it and starts pairing. */
    private fun showSetup() {
        val field = EditText(this).apply {
            hint = DeviceStore.SERVER_URL_HINT
            inputType = InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine()
        }
        val button = Button(this).apply { text = "Pair" }
        button.setOnClickListener {
            // Trimmed, so a whitespace-only entry is rejected like an empty one.
            val url = field.text.toString().trim()
            if (url.isEmpty()) {
                Toast.makeText(this, "Enter the server URL", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Saved before pairing, so a restart after a failed pairing resumes at pairing instead
            // of setup.
            store.serverUrl = url
            startPairing(url)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(field)
            addView(button)
        })
    }

    private fun startPairing(serverUrl: String) {
        // The root must be shown because pairing loads its pages into the content WebView.
        setContentView(root)
        scope.launch {
            // PairingManager receives a loader for webView; on success the token is stored before
            // the session starts, so the next launch skips pairing.
            when (val result = PairingManager(serverUrl).run { url -> webView.loadUrl(url) }) {
                is PairingResult.Paired -> {
                    store.deviceToken = result.token
                    startSession(serverUrl, result.token)
                }
                is PairingResult.Failed -> {
                    // The stored URL is kept even though the setup form comes back empty.
                    Toast.makeText(this@MainActivity, result.message, Toast.LENGTH_LONG).show()
                    showSetup()
                }
            }
        }
    }

    private fun startSession(serverUrl: String, token: String) {
        setContentView(root)
        // This activity is the callback target, which is why every callback below hops to the main
        // thread.
        webSocket = WebSocketManager(serverUrl, token, deviceInfoProvider, this).also { it.connect() }
    }

    /**
     * Used for both the content and relay views, so both get the page scripts, the video bridge
     * and autoplay without a user gesture.
     */
    private fun newWebView(): WebView = WebView(this).apply {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        webViewClient = PageClient()
        // The name must match window.TcVideoBridge in VIDEO_BRIDGE_JS.
        addJavascriptInterface(VideoBridge(), "TcVideoBridge")
    }

    /** Shows playlist item [index] (wrapping around), with the transition and its auto-login cookies. */
    private fun showItem(index: Int) {
        // Cancels any pending advance, so a jump from ended or a new content update never leaves
        // two timers running.
        handler.removeCallbacks(nextItem)
        // Wraps around: with 3 items, index 3 shows item 0; callers only reach here with a
        // non-empty playlist, as the modulo requires.
        playlistIndex = index % playlist.size
        val item = playlist[playlistIndex]
        val url = item.optString("url")
        val cookies = item.optJSONArray("cookies")
        // A missing cookies array becomes an empty list; the cookies are applied before the load
        // starts.
        AutoLoginInjector.applyCookies(url, List(cookies?.length() ?: 0) { cookies!!.getString(it) })
        // Runs before load, so the snapshot shows the outgoing page.
        if (transition?.type == "wipe") startWipe(transition!!)
        load(url)
        // Duration is in seconds, so 15 schedules the next item after 15 000 ms; a single item, or
        // a duration that is zero or missing, stays up until something else changes it.
        val seconds = item.optLong("duration")
        if (playlist.size > 1 && seconds > 0) handler.postDelayed(nextItem, seconds * 1000)
    }

    /**
     * With the playlist empty, PageClient skips auto-login and ended signals no longer advance
     * anything.
     */
    private fun endPlaylist() {
        handler.removeCallbacks(nextItem)
        playlist = emptyList()
    }

    /** Covers the incoming page with a snapshot of the outgoing one and wipes it away. */
    private fun startWipe(spec: TransitionSpec) {
        // Skips when the root has not been laid out, because a zero-sized bitmap cannot be
        // created.
        if (root.width == 0 || root.height == 0) return
        // Cancelling ends the old animation, whose end listener hides the overlay and drops its
        // snapshot before the lines below set up the new one.
        wipe?.cancel()
        // A missing angle reads as 0 degrees.
        wipeOverlay.angleDeg = (spec.angleDeg ?: 0).toFloat()
        wipeOverlay.vertical = spec.direction == "vertical"
        wipeOverlay.revealFraction = 0f
        wipeOverlay.setSnapshot(capture(root))
        wipeOverlay.visibility = View.VISIBLE
        // Animates the overlay's reveal fraction from 0 to 1 over durationMs, redrawing each
        // frame; a missing duration reads as 0.
        wipe = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = spec.durationMs
            addUpdateListener {
                wipeOverlay.revealFraction = it.animatedValue as Float
                wipeOverlay.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    wipeOverlay.visibility = View.GONE
                    wipeOverlay.setSnapshot(null)
                }
            })
            start()
        }
    }

    /** [view] drawn into a bitmap of its size. */
    private fun capture(view: View): Bitmap =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }

    /**
     * JPEG quality 80, and NO_WRAP keeps the Base64 on one line for embedding in a message.
     */
    private fun jpegBase64(bitmap: Bitmap): String {
        val out = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    /** The top-most WebView: the relay's when one is shown, else the content's. */
    private fun inputTarget(): WebView = relayView ?: webView

    /** Dispatches a touch gesture through [points], given in the screenshot's pixel space. */
    private fun touch(vararg points: Pair<Int, Int>) {
        // Screenshot coordinates are made local by subtracting the target's window position; a
        // full-screen target at (0,0) leaves them unchanged.
        val target = inputTarget()
        val origin = IntArray(2).also { target.getLocationInWindow(it) }
        val downTime = SystemClock.uptimeMillis()
        // The first point is DOWN, the last UP and any between MOVE, all sharing one downTime so
        // they form a single gesture; a lone point would send only DOWN.
        points.forEachIndexed { i, (x, y) ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                points.lastIndex -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            val event = MotionEvent.obtain(
                downTime, SystemClock.uptimeMillis(), action,
                (x - origin[0]).toFloat(), (y - origin[1]).toFloat(), 0,
            )
            target.dispatchTouchEvent(event)
            // Each event is recycled right after its synchronous dispatch.
            event.recycle()
        }
    }

    private fun dispatchKeys(events: List<KeyEvent>) {
        val target = inputTarget()
        events.forEach { target.dispatchKeyEvent(it) }
    }

    private fun removeRelay() {
        // Detached from the layout before being destroyed; clearing the field sends input back to
        // the content WebView.
        relayView?.let {
            root.removeView(it)
            it.destroy()
        }
        relayView = null
    }

    /** Downloads the APK into the cache and commits it to a PackageInstaller session; runs off the main thread. */
    private fun applyUpdate(url: String, version: String) {
        // Reports downloading, then installing; after commit only a failure is reported, through
        // InstallResultReceiver.
        webSocket?.sendUpdateStatus("downloading", version)
        // A fixed cache path, overwritten on each update.
        val apk = File(cacheDir, "update.apk")
        // A blocking call, which is why this runs on a worker thread; a non-2xx response throws
        // and becomes a failed status in onClientUpdateApply.
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("download failed: HTTP ${response.code}")
            apk.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        webSocket?.sendUpdateStatus("installing", version)
        val installer = packageManager.packageInstaller
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own PendingIntent despite FLAG_UPDATE_CURRENT.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                // Flushes the written APK to storage before the session is committed.
                session.fsync(out)
            }
            // An explicit intent carrying the action that InstallResultReceiver checks before
            // handling anything.
            val result = Intent(this, InstallResultReceiver::class.java).setAction(InstallResultReceiver.ACTION_INSTALL_RESULT)
            // Mutable, as the installer fills in the status extras.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
            // The install result arrives later as a broadcast, not from this call.
            session.commit(PendingIntent.getBroadcast(this, sessionId, result, flags).intentSender)
        }
    }

    /** Shows [url] on the content WebView and reports it as the current URL. */
    private fun load(url: String) {
        // The URL is recorded and reported before loading, so screenshots and the server see it
        // even if the load fails.
        currentUrl = url
        webSocket?.setCurrentUrl(url)
        webView.loadUrl(url)
    }

    /** Runs the page scripts in every page when it finishes loading. */
    private inner class PageClient : WebViewClient() {
        /**
         * Runs for the relay view too; each script guards against double installation with a
         * window flag, and the consent script acts only on pages flagged for it.
         */
        override fun onPageFinished(view: WebView, url: String?) {
            view.evaluateJavascript(CONSENT_JS, null)
            view.evaluateJavascript(MUTE_ENFORCE_JS, null)
            view.evaluateJavascript(VIDEO_BRIDGE_JS, null)
            val item = playlist.getOrNull(playlistIndex)
            // Auto-login applies only to the content view while a playlist item is active, since
            // direct navigation and endPlaylist clear the playlist.
            if (view !== webView || item == null) return
            // If localStorage entries were written, the page reloads so it sees them, and the next
            // finished load repeats this check; otherwise the login form is filled.
            AutoLoginInjector.ensureLocalStorage(view, item) { written ->
                if (written > 0) view.reload() else AutoLoginInjector.fillLoginForm(view, item)
            }
        }
    }

    /** The `TcVideoBridge` JavaScript interface; its calls arrive on a WebView thread. */
    private inner class VideoBridge {
        /**
         * Posted so the timer is cancelled on the main thread; the playlist then waits until
         * ended.
         */
        @JavascriptInterface
        fun playing() {
            // Holds the playlist while a video plays.
            handler.post { handler.removeCallbacks(nextItem) }
        }

        @JavascriptInterface
        fun ended() {
            // Advances at once when there are at least two items; a single item keeps playing.
            handler.post { if (playlist.size > 1) showItem(playlistIndex + 1) }
        }
    }

    // The callbacks arrive on OkHttp's thread; each posts its work to the main thread.

    override fun onConnected() {
        // Removing first keeps a reconnect from starting a second loop; run sends a report at
        // once, then every 30 s.
        handler.post {
            handler.removeCallbacks(healthReport)
            healthReport.run()
        }
    }

    override fun onDisconnected() {
        handler.post { handler.removeCallbacks(healthReport) }
    }

    /**
     * Ends the playlist first, so no pending advance replaces the page and auto-login stops.
     */
    override fun onDisplayNavigate(url: String) {
        handler.post {
            endPlaylist()
            load(url)
        }
    }

    override fun onScreenshotRequest() {
        // Captures the decor view, so the wipe overlay and any relay view appear in the shot.
        handler.post { webSocket?.sendScreenshot(jpegBase64(capture(window.decorView)), currentUrl) }
    }

    override fun onScreencastStart() {
        // A repeated start is ignored; otherwise the id counts up from 1 and the first frame goes
        // out immediately.
        handler.post {
            if (screencasting) return@post
            screencasting = true
            screencastSessionId++
            screencastFrame.run()
        }
    }

    override fun onScreencastStop() {
        handler.post {
            screencasting = false
            handler.removeCallbacks(screencastFrame)
        }
    }

    override fun onRemoteClick(x: Int, y: Int) {
        // A DOWN and an UP at the same point make a tap.
        handler.post { touch(x to y, x to y) }
    }

    override fun onRemoteScroll(x: Int, y: Int, deltaX: Int, deltaY: Int) {
        // The finger moves against the delta: deltaY 300 at (500,800) drags up to (500,500),
        // scrolling the page down; the end point is repeated so a MOVE precedes the UP.
        handler.post { touch(x to y, x - deltaX to y - deltaY, x - deltaX to y - deltaY) }
    }

    override fun onRemoteType(text: String) {
        handler.post {
            // getEvents returns null when a character cannot be typed on the virtual keyboard map,
            // in which case orEmpty makes the whole text send nothing.
            val events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())
            dispatchKeys(events.orEmpty().asList())
        }
    }

    override fun onRemoteKey(key: String) {
        // The key is mapped on the callback thread; unknown names are logged and dropped without
        // posting.
        val keyCode = when (key) {
            "Enter" -> KeyEvent.KEYCODE_ENTER
            "Backspace" -> KeyEvent.KEYCODE_DEL
            "Tab" -> KeyEvent.KEYCODE_TAB
            "Escape" -> KeyEvent.KEYCODE_ESCAPE
            "ArrowUp" -> KeyEvent.KEYCODE_DPAD_UP
            "ArrowDown" -> KeyEvent.KEYCODE_DPAD_DOWN
            "ArrowLeft" -> KeyEvent.KEYCODE_DPAD_LEFT
            "ArrowRight" -> KeyEvent.KEYCODE_DPAD_RIGHT
            else -> {
                Log.w(TAG, "Unknown remote key '$key' - ignored")
                return
            }
        }
        // Sends a DOWN/UP pair, so each remote key is one press.
        handler.post { dispatchKeys(listOf(KeyEvent(KeyEvent.ACTION_DOWN, keyCode), KeyEvent(KeyEvent.ACTION_UP, keyCode))) }
    }

    override fun onTeamsRelayStart(playerUrl: String, sessionId: Int) {
        handler.post {
            // At most one relay exists; it is added last, so it sits above the content and the
            // wipe overlay, and its session id is only logged.
            removeRelay()
            Log.i(TAG, "Relay session $sessionId: $playerUrl")
            relayView = newWebView().also {
                root.addView(it)
                it.loadUrl(playerUrl)
            }
        }
    }

    override fun onTeamsRelayEnd() {
        handler.post { removeRelay() }
    }

    override fun onClientUpdateApply(payload: JSONObject) {
        // A JSON null reads back from optString as the text null, so that case is rejected along
        // with a missing URL.
        val version = payload.optString("version", "")
        val url = payload.optString("url", "")
        if (url.isEmpty() || url == "null") {
            webSocket?.sendUpdateStatus("failed", version, "no url")
            return
        }
        // Set before the worker starts, so an install failure reports this version.
        updateVersion = version
        // Every exception from download or install becomes a failed status carrying its message.
        thread {
            try {
                applyUpdate(url, version)
            } catch (e: Exception) {
                Log.e(TAG, "Client update failed", e)
                webSocket?.sendUpdateStatus("failed", version, e.message ?: e.toString())
            }
        }
    }

    override fun onContentUpdate(items: JSONArray, transition: JSONObject?) {
        handler.post {
            endPlaylist()
            // Missing fields fall back: type becomes empty so no wipe runs, direction becomes null
            // so the wipe is not vertical, and a missing angle stays null and reads as 0 later.
            this.transition = transition?.let {
                TransitionSpec(
                    type = it.optString("type"),
                    durationMs = it.optLong("durationMs"),
                    direction = it.optString("direction", null),
                    angleDeg = if (it.has("angleDeg")) it.optInt("angleDeg") else null,
                )
            }
            // Entries that are not objects become empty objects, which load an empty URL.
            playlist = List(items.length()) { items.optJSONObject(it) ?: JSONObject() }
            // An empty content update blanks the screen instead of showing an item.
            if (playlist.isEmpty()) load("about:blank") else showItem(0)
        }
    }

    override fun onScreenVolume(action: String) {
        handler.post {
            val audio = getSystemService(AUDIO_SERVICE) as AudioManager
            val stream = AudioManager.STREAM_MUSIC
            val direction = when (action) {
                "mute" -> AudioManager.ADJUST_MUTE
                "unmute" -> AudioManager.ADJUST_UNMUTE
                "up" -> AudioManager.ADJUST_RAISE
                "down" -> AudioManager.ADJUST_LOWER
                else -> null
            }
            // Flag 0 adjusts the volume without showing system volume UI; an unknown action
            // changes nothing.
            direction?.let { audio.adjustStreamVolume(stream, it, 0) }
            // Reports muted, or current/max such as 7/15, together with an error when the action
            // was unknown.
            val state = if (audio.isStreamMute(stream)) "muted"
                else "${audio.getStreamVolume(stream)}/${audio.getStreamMaxVolume(stream)}"
            webSocket?.sendScreenVolumeStatus(state, action, if (direction == null) "unknown action" else null)
        }
    }
}
