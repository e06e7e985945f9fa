/*
 * Shows a web view owned by a bound service inside a plain FrameLayout, and manages the
 * draw-over-other-apps permission. onCreate binds the service. Once connected, the service
 * attaches its view to root, any pending auth intent is passed to it, and a notification prompt is
 * scheduled. Overlay permission is requested through system settings and then polled on the
 * main-thread handler. When it is granted, the activity is brought back to the front, and onResume
 * starts the service in the foreground with the OPEN action.
 */
package com.quadario.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class MainActivity extends Activity {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Polls up to 240 times, 750 ms apart, which is about three minutes. Once permission is
     * granted, a REORDER_TO_FRONT and SINGLE_TOP intent returns to this activity so onResume can
     * act on pendingPermission. Polling stops quietly if that flag was cleared.
     */
    final Runnable permissionCheck = new Runnable() {
        @Override
        public void run() {
            if (!pendingPermission || isFinishing()) {
                return;
            }
            if (Settings.canDrawOverlays(MainActivity.this)) {
                startActivity(new Intent(MainActivity.this, MainActivity.class)
                        .setAction("OVERLAY_GRANTED")
                        .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            } else if (++permissionChecks < 240) {
                handler.postDelayed(this, 750);
            }
        }
    };
    OverlayService service;
    FrameLayout root;
    boolean bound;
    boolean pendingPermission;
    boolean resumed;
    int permissionChecks;

    /**
     * Prompts at most once. The flag is saved before the request, so after a denial or dismissal
     * the prompt never reappears. It only runs on Android 13 and later, and only while resumed.
     */
    void requestNotifications() {
        if (!resumed || isFinishing() || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
                || getPreferences(MODE_PRIVATE).getBoolean("notificationAsked", false)) {
            return;
        }
        getPreferences(MODE_PRIVATE).edit().putBoolean("notificationAsked", true).apply();
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 81);
    }

    final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only if the service returns its LocalBinder, which requires an
            // in-process binding.
            service = ((OverlayService.LocalBinder) binder).getService();
            service.attachActivity(MainActivity.this, root);
            // onNewIntent skips auth handling while service is null, so an intent that arrived
            // earlier is handled here.
            handleAuthIntent(getIntent());
            handler.postDelayed(MainActivity.this::requestNotifications, 600);
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        root = new FrameLayout(this);
        root.setBackgroundColor(0xff102131);
        root.setFitsSystemWindows(true);
        setContentView(root);
        // Restoring the flag means a settings round-trip that recreated this activity is still
        // checked in onResume.
        pendingPermission = saved != null && saved.getBoolean("pendingPermission");
        // bound records whether binding succeeded, so onDestroy unbinds only in that case.
        bound = bindService(new Intent(this, OverlayService.class), connection, BIND_AUTO_CREATE);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("pendingPermission", pendingPermission);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        handler.postDelayed(this::requestNotifications, 800);
        if (service != null) {
            ViewParent parent = service.web.getParent();
            // Reattaches when the service's web view has a parent other than root, or no parent at
            // all.
            if (parent != root) {
                service.attachActivity(this, root);
            }
        }
        if (pendingPermission) {
            // The flag is cleared and the poller removed first, so the result is handled only
            // once.
            pendingPermission = false;
            handler.removeCallbacks(permissionCheck);
            if (Settings.canDrawOverlays(this)) {
                root.post(this::enableOverlay);
            } else if (service != null) {
                service.error("Permissão não concedida. Toque novamente no cronômetro flutuante quando quiser autorizar.");
            }
        }
    }

    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }

    public void requestOverlay() {
        if (!resumed || service == null) {
            return;
        }
        if (Settings.canDrawOverlays(this)) {
            enableOverlay();
            return;
        }
        // The flag is set before settings opens, and the first poll runs 750 ms later.
        pendingPermission = true;
        permissionChecks = 0;
        try {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            handler.postDelayed(permissionCheck, 750);
        } catch (ActivityNotFoundException error) {
            // No settings screen exists, so the flag is cleared to keep onResume from reporting a
            // denial.
            pendingPermission = false;
            service.error("Abra Configurações > Aplicativos > Acesso especial > Aparecer sobre outros apps e autorize Estudo Líquido.");
        }
    }

    private void enableOverlay() {
        if (service == null) {
            // If the service has not connected yet, this retries every 250 ms with no limit.
            root.postDelayed(this::enableOverlay, 250);
            return;
        }
        if (!resumed || !Settings.canDrawOverlays(this)) {
            return;
        }
        try {
            // If starting the service fails with a RuntimeException, the user is shown an error
            // instead of the activity crashing.
            startForegroundService(new Intent(this, OverlayService.class).setAction("OPEN"));
        } catch (RuntimeException error) {
            service.error("Não foi possível iniciar a janela. Abra o aplicativo e tente novamente.");
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (service != null) {
            handleAuthIntent(intent);
        }
    }

    @Override public void onBackPressed() {
        // While the overlay is showing, back only moves the task to the background. Otherwise it
        // walks the web history, and at the start of that history the task is backgrounded rather
        // than finished.
        if (service != null && service.overlay != null) {
            moveTaskToBack(true);
        } else if (service != null && service.web.canGoBack()) {
            service.web.goBack();
        } else {
            moveTaskToBack(true);
        }
    }

    void handleAuthIntent(Intent intent) {
        // Only URIs whose host is "auth" are handled. The data and the payload extra are then
        // cleared, so a later getIntent on reconnection will not complete the login twice.
        if (service != null && intent != null && intent.getData() != null && "auth".equals(intent.getData().getHost())) {
            service.completeGoogleLogin(intent);
            intent.setData(null);
            intent.removeExtra("payload");
        }
    }

    @Override protected void onDestroy() {
        // Removes the poller and all delayed prompts so that none of them run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        if (service != null) {
            service.detachActivity(this);
        }
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }
}
