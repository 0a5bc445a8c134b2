package com.velredor.ai.card;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import wendu.dsbridge.DWebView;

/**
 * Starts the app under Robolectric (its host here): ZOCardApplication, then MainActivity, and
 * prints what the WebView loaded and the namespaces registered on the bridge.
 * Run: mvn -q test -Dtest=AppHost
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        Page page = new Page();
        Field field = DWebView.class.getDeclaredField("javaScriptNamespaceInterfaces");
        field.setAccessible(true);
        System.out.println("Application: " + ZOCardApplication.getInstance().getClass().getName());
        System.out.println("Activity:    " + page.controller.get().getClass().getName());
        System.out.println("WebView loaded: " + page.lastLoadedUrl());
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) field.get(page.webView)).entrySet()) {
            System.out.println("namespace " + entry.getKey() + " -> " + entry.getValue().getClass().getName());
        }
    }
}
