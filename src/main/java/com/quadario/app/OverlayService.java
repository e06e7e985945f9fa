/*
 * Runs a bindable service that owns one WebView for the study site and moves it between an
 * activity's container and a floating overlay window. Each finished page load starts
 * installBridge, which hands the page a message port and retries until the page answers
 * bridge-ack; JSON commands arriving on that port then drive the overlay, the timer notification
 * and Google sign-in. Timer state sent by the page feeds a foreground notification that keeps the
 * service running while a timer is active. stopOverlayForeground ends it once neither a timer nor
 * an overlay needs it.
 */
package com.quadario.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class OverlayService extends Service {
    /**
     * Notification channel id; timerNotification creates the channel again on each build.
     */
    static final String CHANNEL = "study_overlay";
    /**
     * Target origin for postWebMessage, so the init port is only delivered to a main frame of that
     * origin.
     */
    static final String ORIGIN = "https://quadario.com";
    /**
     * Main-looper handler for the bridge retry, the permission poll and popup destruction;
     * onDestroy clears everything queued on it.
     */
    final Handler main = new Handler(Looper.getMainLooper());
    final LocalBinder binder = new LocalBinder();
    /**
     * attachActivity and detachActivity swap this wrapper's base between an activity and the
     * service, so the one WebView outlives activity changes.
     */
    MutableContextWrapper webContext;
    WebView web;
    MainActivity activity;
    FrameLayout activityRoot;
    /**
     * True between startNotification and stopOverlayForeground; it guards stopForeground and
     * notification refreshes.
     */
    boolean foreground;
    /**
     * While true, clamp pins the overlay to the bottom-right of the available bounds; nothing in
     * this class sets it to false.
     */
    boolean cornerAnchored = true;
    WindowManager wm;
    LinearLayout overlay;
    WindowManager.LayoutParams params;
    /**
     * Native end of the current channel; it is replaced on each bridge attempt and cleared on a
     * new page start, so messages on older ports fail the port check.
     */
    WebMessagePort nativePort;
    boolean pageReady;
    boolean bridgeAcknowledged;
    /**
     * Counts installBridge attempts for the current page, capped at five and reset in
     * onPageStarted.
     */
    int bridgeAttempts;
    /**
     * Runs 900 ms after each init post and tries again until the page acknowledges, stops being
     * ready, or five attempts are used.
     */
    final Runnable bridgeRetry = () -> {
        if (!pageReady || bridgeAcknowledged || bridgeAttempts >= 5) return;
        installBridge();
    };
    boolean timerActive;
    boolean timerRunning;
    boolean timerCountdown;
    /**
     * Wall-clock anchor for the notification chronometer: start time when counting up, end time
     * when counting down.
     */
    long timerWhen;
    String timerLabel = "Estudo Líquido";
    String timerText = "00:00:00";
    /**
     * Remembers the last posted notification so updateTimer only posts again on a visible change.
     */
    String lastNotificationKey = "";
    long lastNotificationWhen;
    NativeTimerOverlay nativeTimer;
    final NativeGoogleAuth googleAuth = new NativeGoogleAuth();
    /**
     * Kept until the page sends google-consumed or google-signout, so it can be resent on each
     * ready or bridge-ack.
     */
    String pendingGoogleToken;

    /**
     * Polls once a second while an overlay exists; revoking the permission removes the overlay
     * without reopening the app. It stops rescheduling once overlay is null.
     */
    final Runnable permissionMonitor = new Runnable() {
        @Override
        public void run() {
            if (overlay == null) return;
            if (!Settings.canDrawOverlays(OverlayService.this)) {
                returnToApp(false);
                error("A permissão de sobreposição foi desativada.");
                return;
            }
            main.postDelayed(this, 1000);
        }
    };

    /**
     * Lets a client in this process that binds reach the service instance directly.
     */
    public class LocalBinder extends Binder {
        OverlayService getService() { return OverlayService.this; }
    }

    @Override
    public IBinder onBind(Intent intent) { return binder; }

    @Override
    public void onCreate() {
        super.onCreate();
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // A mutable wrapper lets the WebView's context be repointed later without recreating the
        // view.
        webContext = new MutableContextWrapper(this);
        web = new WebView(webContext);
        web.setBackgroundColor(0xff102131);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // File and content URIs are blocked, and HTTP subresources on the HTTPS page are refused.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Needed so window.open reaches onCreateWindow below instead of being ignored.
        settings.setSupportMultipleWindows(true);
        settings.setUserAgentString(settings.getUserAgentString() + " QuadaRioAndroid/98.18.46");
        CookieManager.getInstance().setAcceptCookie(true);
        web.setWebViewClient(new WebViewClient() {
            // Main-frame navigations stay in the WebView only if trusted accepts them; others are
            // cancelled and handed to openExternal. Subframes are left to the WebView.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (!request.isForMainFrame()) return false;
                Uri uri = request.getUrl();
                if (trusted(uri)) return false;
                openExternal(uri);
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A new page invalidates the old bridge, so commands are not accepted until it
                // acknowledges again.
                pageReady = false;
                bridgeAcknowledged = false;
                bridgeAttempts = 0;
                main.removeCallbacks(bridgeRetry);
                // Catches loads that reach another host without passing shouldOverrideUrlLoading:
                // they are stopped and opened outside.
                if (!trusted(Uri.parse(url))) {
                    view.stopLoading();
                    openExternal(Uri.parse(url));
                } else if (nativePort != null) {
                    nativePort.close();
                    nativePort = null;
                }
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures mark the page not ready, which stops retries and page
                // events for it.
                if (!request.isForMainFrame()) return;
                pageReady = false;
                main.removeCallbacks(bridgeRetry);
                Toast.makeText(OverlayService.this, "Não foi possível carregar o Estudo Líquido. Verifique a internet e reabra o aplicativo.", Toast.LENGTH_LONG).show();
            }
            @Override public void onPageFinished(WebView view, String url) {
                // pageReady is set only on an allowed host and gates installBridge, emit and every
                // incoming command.
                if (!trusted(Uri.parse(url))) return;
                pageReady = true;
                installBridge();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
                // Popups need a user gesture. The popup is never shown: its first navigation goes
                // to openExternal.
                if (!userGesture) return false;
                WebView popup = new WebView(webContext);
                popup.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                        openExternal(request.getUrl());
                        // Posted, because the popup is still inside its own callback at this
                        // point.
                        main.post(popup::destroy);
                        return true;
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });
        // Loading starts when the service is created, before any activity attaches.
        web.loadUrl("https://quadario.com/");
    }

    /**
     * Accepts only https, exactly this host and the default port: getPort gives -1 when no port is
     * written and 443 when it is; 8443, any subdomain or http fail.
     */
    static boolean trusted(Uri uri) {
        return "https".equals(uri.getScheme()) && "quadario.com".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    void openExternal(Uri uri) {
        // Only http, https and mailto leave the app; other schemes are dropped silently. NEW_TASK
        // is needed because a Service has no task.
        if (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()) && !"mailto".equals(uri.getScheme())) return;
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
        catch (ActivityNotFoundException ignored) { error("Nenhum aplicativo disponível para abrir esse link."); }
    }

    /**
     * Each attempt makes a new channel, keeps port 0 and sends port 1 once the listener script has
     * run. The page replies bridge-ack on the port, which ends the retries.
     */
    void installBridge() {
        if (bridgeAcknowledged || bridgeAttempts >= 5 || !pageReady) return;
        bridgeAttempts++;
        if (nativePort != null) nativePort.close();
        WebMessagePort[] ports = web.createWebMessageChannel();
        nativePort = ports[0];
        nativePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
            @Override public void onMessage(WebMessagePort port, WebMessage message) {
                if (port != nativePort) return;
                // Messages count only on the current port while an allowed page is loaded, so a
                // port kept by an earlier page cannot send commands.
                if (message.getData() == null || !pageReady || web.getUrl() == null || !trusted(Uri.parse(web.getUrl()))) return;
                try {
                    JSONObject command = new JSONObject(message.getData());
                    // bridge-ack completes the handshake and delivers any Google token that
                    // arrived before the bridge existed.
                    if ("bridge-ack".equals(command.optString("type"))) {
                        bridgeAcknowledged = true;
                        main.removeCallbacks(bridgeRetry);
                        deliverGoogleToken();
                        return;
                    }
                    // Unknown types and resize do nothing; malformed JSON is dropped by the catch.
                    switch (command.optString("type")) {
                        case "open" -> {
                            // Without an attached activity the overlay cannot be requested, so
                            // only the error is shown.
                            if (activity != null) activity.requestOverlay();
                            else error("Abra o aplicativo para ativar o cronômetro.");
                        }
                        case "ui" -> {
                            if (nativeTimer != null) nativeTimer.receiveState(command);
                        }
                        case "timer" -> updateTimer(command);
                        case "command-result" -> {
                            if (nativeTimer != null) nativeTimer.commandResult(command);
                        }
                        case "close" -> returnToApp(true);
                        case "ready" -> deliverGoogleToken();
                        case "google-login" -> beginGoogleLogin();
                        // Sign-out drops any undelivered token and clears googleAuth's state.
                        case "google-signout" -> { pendingGoogleToken = null; googleAuth.clear(OverlayService.this); }
                        case "google-consumed" -> pendingGoogleToken = null;
                        case "resize" -> {}
                    }
                } catch (JSONException ignored) {}
            }
        });
        // The page script waits for the init message, keeps the transferred port and answers with bridge-ack.
        web.evaluateJavascript("(()=>{const init=e=>{if(e.data!=='el-native-init'||!e.ports[0])return;window.removeEventListener('message',init);const p=e.ports[0];window.ElNative={postMessage:m=>p.postMessage(m)};p.postMessage(JSON.stringify({type:'bridge-ack'}));window.dispatchEvent(new Event('el-native-ready'));};window.addEventListener('message',init)})()", script -> {
            // The callback runs after the listener is installed, so init cannot arrive before the
            // page listens; the URL is checked again in case the page navigated.
            if (!pageReady || web.getUrl() == null || !trusted(Uri.parse(web.getUrl()))) return;
            try {
                // If the message is not delivered or throws, the retry scheduled below covers it.
                web.postWebMessage(new WebMessage("el-native-init", new WebMessagePort[]{ports[1]}), Uri.parse(ORIGIN));
            } catch (RuntimeException ignored) {}
            main.removeCallbacks(bridgeRetry);
            // bridgeRetry returns early after bridge-ack, so at most five init messages go to one
            // page.
            main.postDelayed(bridgeRetry, 900);
        });
    }

    /**
     * Dispatches an el-native-overlay event; JSONObject's toString quotes and escapes the strings,
     * giving a valid object literal for the script.
     */
    void emit(String type, boolean active, String message) {
        if (!pageReady) return;
        JSONObject event = new JSONObject();
        try { event.put("type", type); event.put("active", active); event.put("message", message); }
        catch (JSONException ignored) {}
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('el-native-overlay',{detail:" + event + "}))", null);
    }

    /**
     * The toast still shows when the page is not ready and emit does nothing.
     */
    void error(String message) {
        emit("overlay-error", false, message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A view can have only one parent, so the WebView leaves its current one before being added
     * elsewhere.
     */
    void detachWeb() {
        if (web.getParent() instanceof ViewGroup) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
    }

    void attachActivity(MainActivity owner, FrameLayout container) {
        activity = owner;
        activityRoot = container;
        detachWeb();
        // The WebView now works against the activity's context instead of the service's.
        webContext.setBaseContext(owner);
        container.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Leaves foreground if it was entered only for an overlay attempt that never opened and no
        // timer runs.
        if (foreground && !timerActive && overlay == null) stopOverlayForeground();
    }

    void detachActivity(MainActivity owner) {
        // Only the attached activity may detach, so an old activity's teardown cannot pull the
        // WebView from its replacement.
        if (activity != owner) return;
        detachWeb();
        activity = null;
        activityRoot = null;
        webContext.setBaseContext(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // TRACK only enters foreground for the timer notification; updateTimer sends it through
        // startForegroundService, which requires startForeground soon after.
        if (intent != null && "TRACK".equals(intent.getAction())) {
            try { startNotification(); }
            catch (RuntimeException failed) { error("Ative as notificações do Estudo Líquido nas configurações."); }
            return START_NOT_STICKY;
        }
        // Any other action, or a null intent, does nothing; START_NOT_STICKY means a killed
        // service is not recreated just to get a null intent.
        if (intent == null || !"OPEN".equals(intent.getAction())) return START_NOT_STICKY;
        try {
            startNotification();
            // The overlay needs the permission, a loaded page and a resumed activity; otherwise
            // the just-started foreground state is dropped again, unless a timer is active.
            if (!Settings.canDrawOverlays(this) || !pageReady || activity == null || !activity.resumed) {
                if (!timerActive) stopOverlayForeground();
                error("Volte ao aplicativo e autorize Aparecer sobre outros apps.");
                return START_NOT_STICKY;
            }
            showOverlay();
        } catch (RuntimeException failed) {
            returnToApp(true);
            error("Não foi possível abrir a sobreposição. Confira a permissão e tente novamente.");
        }
        return START_NOT_STICKY;
    }

    /**
     * A running timer uses the system chronometer anchored at timerWhen, so the shade advances
     * without new posts; a paused timer shows the frozen timerText.
     */
    Notification timerNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(
                new NotificationChannel(CHANNEL, "Cronômetro de estudo", NotificationManager.IMPORTANCE_LOW));
        // FLAG_UPDATE_CURRENT keeps one intent for request code 0; FLAG_IMMUTABLE stops receivers
        // changing it.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(timerActive ? timerLabel : "Cronômetro flutuante")
                .setContentText(timerActive
                        ? (timerRunning ? "Sessão em andamento · toque para abrir" : timerText + " · toque para abrir")
                        : "Toque para voltar ao Estudo Líquido")
                .setContentIntent(open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_STOPWATCH)
                .setVisibility(Notification.VISIBILITY_PRIVATE);
        if (timerActive && timerRunning) {
            builder.setWhen(timerWhen).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(timerCountdown);
        } else {
            builder.setShowWhen(false).setUsesChronometer(false);
        }
        return builder.build();
    }

    void startNotification() {
        Notification notification = timerNotification();
        // From Android 14 a foreground service type must be passed; special use is chosen here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(40, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        } else {
            startForeground(40, notification);
        }
        foreground = true;
    }

    void updateTimer(JSONObject state) {
        timerActive = state.optBoolean("active");
        timerRunning = state.optBoolean("running");
        timerCountdown = state.optBoolean("countdown");
        timerLabel = state.optString("label", "Em estudo");
        timerText = state.optString("text", "00:00:00");
        // Negative elapsed values become 0, and a missing sampleAt means now.
        long elapsed = Math.max(0L, state.optLong("elapsedMs"));
        long sample = state.optLong("sampleAt", System.currentTimeMillis());
        // Example: sampleAt 100000 and elapsedMs 30000 give 70000 counting up, so the chronometer
        // shows 0:30 at sample time, and 130000 counting down, with 0:30 left.
        timerWhen = timerCountdown ? sample + elapsed : sample - elapsed;
        // Foreground starts only while the activity is resumed, because a start from the
        // background may be refused; a timer that stops with no overlay open ends foreground and
        // the service.
        if (timerActive && !foreground && activity != null && activity.resumed) {
            activity.requestNotifications();
            try {
                startForegroundService(new Intent(this, OverlayService.class).setAction("TRACK"));
            } catch (RuntimeException failed) {
                error("Abra o aplicativo para iniciar o cronômetro na notificação.");
            }
        } else if (!timerActive && overlay == null) {
            stopOverlayForeground();
        }
        // The text is left out while running because the chronometer advances by itself; when
        // paused it is included so the frozen text updates.
        String key = timerLabel + timerRunning + timerCountdown + timerActive + (timerRunning ? "" : timerText);
        if (nativeTimer != null) {
            nativeTimer.renderState();
            nativeTimer.updateClock();
        }
        // Posts again on a visible change or when the anchor moves over 1.5 s, as after a pause
        // and resume; smaller jitter between samples is not posted.
        if (foreground && (!key.equals(lastNotificationKey)
                || Math.abs(lastNotificationWhen - timerWhen) > 1500)) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(40, timerNotification());
            lastNotificationKey = key;
            lastNotificationWhen = timerWhen;
        }
    }

    void beginGoogleLogin() {
        // The account picker needs a resumed activity; success stores and delivers the token, and
        // every failure goes to googleError.
        if (activity == null || !activity.resumed) {
            googleError("Abra o aplicativo para entrar com Google.");
            return;
        }
        try {
            googleAuth.begin(activity, new NativeGoogleAuth.Result() {
                @Override public void success(String token) {
                    pendingGoogleToken = token;
                    deliverGoogleToken();
                }
                @Override public void failure(String message) {
                    googleError(message);
                }
            });
        } catch (Exception failed) {
            googleError("Não foi possível abrir o seletor Google. Tente novamente.");
        }
    }

    void googleError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // The toast always shows; the page event is sent only to an allowed, ready page, and
        // JSONObject.quote makes the message a valid string literal.
        if (!pageReady || web.getUrl() == null || !trusted(Uri.parse(web.getUrl()))) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('el-native-google-error',{detail:{message:"
                + JSONObject.quote(message) + "}}))", null);
    }

    void completeGoogleLogin(Intent data) {
        try {
            // finish either returns a token or throws, and a throw is reported as an expired or
            // mismatched response.
            pendingGoogleToken = googleAuth.finish(this, data);
            deliverGoogleToken();
        } catch (Exception failed) {
            googleError("O retorno do Google expirou ou não pertence a esta tentativa. Toque em Entrar com Google novamente.");
        }
    }

    void deliverGoogleToken() {
        // Can run several times; the token stays pending until the page sends google-consumed, so
        // a page loaded later still receives it.
        if (!pageReady || pendingGoogleToken == null || web.getUrl() == null
                || !trusted(Uri.parse(web.getUrl()))) return;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('el-native-google',"
                + "{detail:{idToken:" + JSONObject.quote(pendingGoogleToken)
                + ",isNewUser:" + googleAuth.wasNewUser + "}}))", null);
    }

    /**
     * Rounds dp to pixels, e.g. 8 dp at density 2.75 gives 22 px.
     */
    int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Full display size, used only for the fallback bounds before Android 11.
     */
    int screenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    int screenHeight() {
        return getResources().getDisplayMetrics().heightPixels;
    }

    void showOverlay() {
        // Ignored while an overlay exists. The NativeTimerOverlay root becomes overlay, which the
        // rest of the class takes to mean the overlay is showing.
        if (overlay != null) return;

        nativeTimer = new NativeTimerOverlay(this);
        overlay = nativeTimer.root;
        nativeTimer.show();
        emit("overlay-state", true, "");
        main.postDelayed(permissionMonitor, 1000);
    }

    Rect availableBounds() {
        // Before Android 11, fixed margins are used: 8 dp at the sides, 32 dp top, 48 dp bottom.
        // Later versions subtract system bars and cutouts, even hidden ones, plus 8 dp.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new Rect(dp(8), dp(32), screenWidth() - dp(8), screenHeight() - dp(48));
        }
        WindowMetrics metrics = wm.getCurrentWindowMetrics();
        Rect rect = new Rect(metrics.getBounds());
        Insets unsafeArea = metrics.getWindowInsets()
                .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
        rect.left += unsafeArea.left + dp(8);
        rect.top += unsafeArea.top + dp(8);
        rect.right -= unsafeArea.right + dp(8);
        rect.bottom -= unsafeArea.bottom + dp(8);
        return rect;
    }

    /**
     * Example: bounds 16,16 to 1016,2016 at density 2 and a size of 1200x300 give 1000x300;
     * anchored, x = 1016-1000 = 16 and y = 2016-300 = 1716.
     */
    void clamp() {
        if (params == null) return;
        Rect bounds = availableBounds();
        params.width = Math.min(params.width, bounds.width());
        // The cap is 90% of the bounds height but never below 130 dp, so on a short screen the
        // overlay can be taller than the bounds; the y clamp then puts it at bounds.top.
        params.height = Math.min(params.height, Math.max(dp(130), (int) (bounds.height() * .9)));
        if (cornerAnchored) {
            params.x = bounds.right - params.width;
            params.y = bounds.bottom - params.height;
        }
        // Unanchored positions are also kept inside bounds; left and top win when the overlay is
        // larger than the bounds.
        params.x = Math.max(bounds.left, Math.min(params.x, bounds.right - params.width));
        params.y = Math.max(bounds.top, Math.min(params.y, bounds.bottom - params.height));
    }

    void updateLayout() {
        // If the window manager rejects the update, the overlay is removed without reopening the
        // app.
        if (overlay == null || !overlay.isAttachedToWindow()) return;
        try {
            wm.updateViewLayout(overlay, params);
        } catch (RuntimeException rejected) {
            returnToApp(false);
        }
    }
    boolean sendCommand(JSONObject command) {
        // Returns false when no acknowledged bridge exists on an allowed page, telling the caller
        // nothing was sent.
        if (!pageReady || web == null || web.getUrl() == null
                || !trusted(Uri.parse(web.getUrl())) || !bridgeAcknowledged) return false;
        web.evaluateJavascript("window.dispatchEvent(new CustomEvent('el-native-command',"
                + "{detail:" + command + "}))", null);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation or a size change fits the overlay to the new bounds again.
        if (overlay != null) {
            clamp();
            updateLayout();
        }
    }

    void stopOverlayForeground() {
        if (foreground) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            foreground = false;
        }
        // Stops the service even when not in foreground; a bound service keeps running until its
        // clients unbind.
        stopSelf();
    }

    void returnToApp(boolean reopenApp) {
        // Order matters: the poll stops first so it cannot call this again, then the window goes,
        // the page is told, and foreground is kept only while a timer needs the notification.
        main.removeCallbacks(permissionMonitor);
        if (nativeTimer != null) nativeTimer.dispose();
        if (overlay != null) {
            try { wm.removeViewImmediate(overlay); }
            catch (IllegalArgumentException ignored) {}
            overlay = null;
        }
        nativeTimer = null;
        emit("overlay-state", false, "");
        if (reopenApp) {
            startActivity(new Intent(this, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        if (!timerActive) stopOverlayForeground();
    }

    @Override
    public void onDestroy() {
        // Clears the handler first so no retry or poll runs against the destroyed WebView.
        main.removeCallbacksAndMessages(null);
        if (nativeTimer != null) nativeTimer.dispose();
        if (overlay != null) {
            try { wm.removeViewImmediate(overlay); }
            catch (IllegalArgumentException ignored) {}
            overlay = null;
        }
        nativeTimer = null;
        if (nativePort != null) nativePort.close();
        detachWeb();
        web.destroy();
        super.onDestroy();
    }
}
