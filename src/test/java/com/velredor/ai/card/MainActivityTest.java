package com.velredor.ai.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velredor.ai.card.config.AppConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheFrontEndAndAnswersABridgeCall() throws Exception {
        Page page = new Page();

        assertTrue(RuntimeEnvironment.getApplication() instanceof ZOCardApplication);
        assertEquals(page.controller.get(), ZOCardApplication.getTopActivity());
        assertEquals(AppConfigManager.getBaseUrl(page.controller.get()), page.lastLoadedUrl());

        JSONObject state = page.await(page.call("ble.checkState", null));
        assertTrue(state.getBoolean("success"));
        assertEquals(0, state.getInt("state"));
        assertTrue(state.has("isConnected"));

        for (String namespace : new String[]{"audio", "xfasr", "file", "auth"}) {
            String method = namespace.equals("audio") ? "audio.stop"
                    : namespace.equals("xfasr") ? "xfasr.stopRealTimeAsr"
                    : namespace.equals("file") ? "file.setUserDir" : "auth.executeRequest";
            JSONObject answer = page.await(page.call(method, new JSONObject()));
            assertTrue(method + " " + answer, answer.length() > 0);
        }
    }
}
