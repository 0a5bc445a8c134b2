/*
 * Checks the app configuration manager obtained from the Robolectric application in two ways. The
 * first test switches among named environments and reads per-environment strings with a fallback.
 * The second swaps the manager's private config JSON by reflection and checks that incomplete or
 * missing sections give built-in defaults. The original config is restored in a finally block, so
 * later tests that use getInstance see the real settings again.
 */
package com.velredor.ai.card.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppConfigManager manager = AppConfigManager.getInstance(app);

    @Test
    public void environmentsAndSwitching() {
        // Each test switches to the environment it needs first, since the manager keeps the last
        // switch and test order is not fixed.
        manager.switchEnvironment("prod");
        AppConfigManager.EnvironmentConfig prod = manager.getCurrentEnvironmentConfig();
        assertEquals("http://203.0.113.10:10778", prod.baseUrl);
        assertEquals(10000, prod.apiTimeout);
        assertFalse(prod.enableDebug);
        // cardHost is read from the current environment, here prod, so the fallback is not used.
        assertEquals("192.168.200.1", manager.getEnvironmentString("cardHost", "fallback"));

        manager.switchEnvironment("local");
        assertEquals("http://127.0.0.1:10778", AppConfigManager.getBaseUrl(app));
        assertEquals("ws://127.0.0.1:10780/v1/ws", manager.getEnvironmentString("rtasrWsUrl", "fallback"));
        // A key the environment lacks gives the fallback given by the caller.
        assertEquals("fallback", manager.getEnvironmentString("missing", "fallback"));

        // An unknown environment name is ignored, and the current environment stays local.
        manager.switchEnvironment("staging");
        assertEquals("local", manager.getCurrentEnvironment());
    }

    @Test
    public void sectionsAreReadWholeOrFallBackToTheirDefaults() throws Exception {
        manager.switchEnvironment("local");
        assertEquals(20000, manager.getBluetoothConfig().connectTimeout);
        assertEquals(16000, manager.getAudioConfig().defaultBitrate);
        assertArrayEquals(new String[]{"opus", "ogg"}, manager.getAudioConfig().supportedFormats);
        assertArrayEquals(new String[]{".opus", ".ogg"}, manager.getFileConfig().supportedExtensions);

        Field field = AppConfigManager.class.getDeclaredField("config");
        field.setAccessible(true);
        Object saved = field.get(manager);
        // The replacement has a local environment with only baseUrl, partial bluetooth and audio
        // sections, and no file section at all.
        field.set(manager, new JSONObject("{\"environments\":{\"local\":{\"baseUrl\":\"http://x\"}},"
                + "\"bluetooth\":{\"scanTimeout\":1},\"audio\":{\"maxFileSize\":1,\"supportedFormats\":[\"opus\"]}}"));
        try {
            // getCurrentEnvironmentConfig ignores the one-key local entry and returns built-in
            // defaults, while getEnvironmentString still reads baseUrl from that entry.
            assertEquals("http://192.168.8.63:8080", manager.getCurrentEnvironmentConfig().baseUrl);
            assertEquals("http://x", manager.getEnvironmentString("baseUrl", "fallback"));
            // A section that is present but incomplete is not merged: scanTimeout 1 and
            // maxFileSize 1 are dropped, and the three default formats replace the single one
            // given.
            assertEquals(10000, manager.getBluetoothConfig().scanTimeout);
            assertEquals(52428800L, manager.getAudioConfig().maxFileSize);
            assertArrayEquals(new String[]{"opus", "ogg", "mp3"}, manager.getAudioConfig().supportedFormats);
            // With no file section, the default list of six extensions is used.
            assertEquals(6, manager.getFileConfig().supportedExtensions.length);
        } finally {
            field.set(manager, saved);
        }
    }
}
