/*
 * Hosts the front end in a single DWebView. onCreate builds the view and exposes five plugin
 * objects to page script under the namespaces ble, audio, xfasr, file and auth. It then asks for
 * Bluetooth, location and nearby-WiFi permissions and loads the configured base URL. Only the BLE
 * and audio plugins are kept in fields, because onDestroy has to call teardown on them.
 */
package com.velredor.ai.card;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import com.velredor.ai.card.audio.ZOVAudioPlugin;
import com.velredor.ai.card.auth.ZOVAuthPlugin;
import com.velredor.ai.card.ble.ZOVBlePlugin;
import com.velredor.ai.card.config.AppConfigManager;
import com.velredor.ai.card.file.ZOVFilePlugin;
import com.velredor.ai.card.xfasr.ZOVXFAsrPlugin;

import wendu.dsbridge.DWebView;

/**
 * 承载前端页面的 DWebView，并向页面注册各个 JS 插件。
 */
public class MainActivity extends Activity {

    private ZOVBlePlugin blePlugin;
    private ZOVAudioPlugin audioPlugin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DWebView webView = new DWebView(this);
        setContentView(webView);

        blePlugin = new ZOVBlePlugin(webView);
        audioPlugin = new ZOVAudioPlugin(webView);
        webView.addJavascriptObject(blePlugin, "ble");
        webView.addJavascriptObject(audioPlugin, "audio");
        webView.addJavascriptObject(new ZOVXFAsrPlugin(webView), "xfasr");
        webView.addJavascriptObject(new ZOVFilePlugin(webView), "file");
        webView.addJavascriptObject(new ZOVAuthPlugin(), "auth");
        blePlugin.setWifiJoinContext(this);

        requestPermissions(new String[]{
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.NEARBY_WIFI_DEVICES}, 1);
        // Loading comes after every addJavascriptObject call, so all namespaces are registered
        // before the page is requested.
        webView.loadUrl(AppConfigManager.getBaseUrl(this));
    }

    @Override
    protected void onDestroy() {
        blePlugin.teardown();
        audioPlugin.teardown();
        super.onDestroy();
    }
}
