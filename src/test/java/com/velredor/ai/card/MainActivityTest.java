/*
 * Starts the whole app through Page and checks the wiring end to end: the application class, the
 * resumed activity, the loaded URL, an answered call in each of the five bridge namespaces, and
 * that no ble.onStateChange event reaches the page after the activity is destroyed.
 */
package com.velredor.ai.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.velredor.ai.card.config.AppConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheFrontEndAnswersBridgeCallsAndTearsDown() throws Exception {
        Page page = new Page();

        assertTrue(RuntimeEnvironment.getApplication() instanceof ZOCardApplication);
        assertEquals(page.controller.get(), ZOCardApplication.getTopActivity());
        assertEquals(AppConfigManager.getBaseUrl(page.controller.get()), page.lastLoadedUrl());

        // Under Robolectric's Bluetooth adapter the state check succeeds and reports state 0.
        JSONObject state = page.await(page.call("ble.checkState", null));
        assertTrue(state.getBoolean("success"));
        assertEquals(0, state.getInt("state"));
        for (String method : new String[]{"audio.stop", "xfasr.stopRealTimeAsr", "file.setUserDir", "auth.executeRequest"}) {
            assertTrue(method, page.await(page.call(method, new JSONObject())).length() > 0);
        }

        page.controller.pause().stop().destroy();
        // A Bluetooth state broadcast after destroy must produce no event, which shows the BLE
        // teardown stops forwarding adapter changes to the page.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        Page.idle();
        assertTrue(page.events("ble.onStateChange").isEmpty());
    }
}
