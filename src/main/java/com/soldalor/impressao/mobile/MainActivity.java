/*
 * Hosts the app's web bridge activity. It registers the background-monitor plugin, asks at startup
 * for the runtime permissions the current Android version requires, and keeps the WebView and its
 * JavaScript timers running when the activity is paused or stopped.
 */
package com.soldalor.impressao.mobile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BridgeActivity {

    /**
     * Request code passed with the permission request, identifying it in the permission-result
     * callback.
     */
    private static final int REQ_PERMS = 4421;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins have to be registered before `super.onCreate` builds the bridge, or the bridge
        // would not include this plugin.
        registerPlugin(MonitorBgPlugin.class);
        super.onCreate(savedInstanceState);
        requestRuntimePermissions();
    }

    /** Tela em segundo plano (lock / home): mantém o WebView e os timers JS ativos. */
    @Override
    public void onPause() {
        // The resume runs after the superclass call, so the WebView is active again once the
        // activity's own pause handling has finished.
        super.onPause();
        retomarWebView();
    }

    @Override
    public void onStop() {
        super.onStop();
        retomarWebView();
    }

    private void retomarWebView() {
        try {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().getWebView().onResume();
                getBridge().getWebView().resumeTimers();
            }
        } catch (Exception ignored) {}
    }

    private void requestRuntimePermissions() {
        List<String> needed = new ArrayList<>();
        // Android 12 and later need the Bluetooth connect and scan permissions. Android 6 to 11
        // instead need fine location for Bluetooth discovery. Android 13 and later also need the
        // notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            maybeAdd(needed, Manifest.permission.BLUETOOTH_CONNECT);
            maybeAdd(needed, Manifest.permission.BLUETOOTH_SCAN);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            maybeAdd(needed, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            maybeAdd(needed, Manifest.permission.POST_NOTIFICATIONS);
        }
        // Only permissions not already granted are requested, and no dialog appears when all are
        // held.
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), REQ_PERMS);
        }
    }

    private void maybeAdd(List<String> list, String perm) {
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            list.add(perm);
        }
    }
}
