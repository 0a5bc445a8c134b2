/*
 * Checks the WiFi transfer path through the page bridge. After a normal BLE connect and a
 * card-info call in setUp, opening WiFi asks the card over BLE and then joins its network through
 * ConnectivityManager. Robolectric does not complete that join by itself, so openWifi completes it
 * by hand. FakeCardWifi serves file listing and fetching over that network, and closing must reach
 * both the WiFi side and the card.
 */
package com.velredor.ai.card.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;

import com.velredor.ai.card.Page;
import com.velredor.ai.card.ble.core.BleManagerCore;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class WifiTransferTest {
    private Application app;
    private Page page;
    private FakeCard card;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        page = new Page();
        card = new FakeCard("00:11:22:33:44:77", "ZOV Card", "SN7");
        // Reuses the plugin test's scan-and-connect helper, then awaits one getCardInfo call,
        // whose result includes the card's WiFi SSID.
        ZOVBlePluginTest.connect(page, card);
        page.await(page.call("ble.getCardInfo", null));
    }

    @After
    public void tearDown() {
        if (BleManagerCore.getInstance().isConnected()) BleManagerCore.getInstance().disconnect();
        Page.idle();
    }

    /**
     * Starts the open call and returns its handle without waiting for the answer. Once a network
     * request is registered, each callback is handed a shadow network with id 101 as available. If
     * the call has already been answered, as when it is refused, there is no callback and nothing
     * is faked.
     */
    private String openWifi() {
        String open = page.call("ble.openWifiTransfer", null);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Page.waitUntil(() -> !shadowOf(cm).getNetworkCallbacks().isEmpty() || !page.answers(open).isEmpty(), "requestNetwork");
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            Network network = ShadowNetwork.newInstance(101);
            callback.onAvailable(network);
        }
        return open;
    }

    @Test
    public void filesComeOverTheCardsWifi() throws Exception {
        // Both permissions and an enabled location service are set up first, since the other test
        // shows the open failing on a missing permission.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.NEARBY_WIFI_DEVICES);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Forty 88-byte records with the pattern i*3.
        byte[] raw = new byte[88 * 40];
        for (int i = 0; i < raw.length; i++) raw[i] = (byte) (i * 3);
        card.files.put("REC_0010", raw);

        try (FakeCardWifi wifi = new FakeCardWifi(card)) {
            JSONObject opened = page.await(openWifi());
            assertTrue(opened.toString(), opened.getBoolean("success"));
            assertEquals("XNOTE_1234", opened.getString("ssid"));
            // Opening sends 0x1B with payload 1; closing later sends it with 0.
            assertArrayEquals(new byte[]{1}, card.lastCommand(0x1B));

            // The listing answers twice: one entry per file, then a total.
            List<JSONObject> listed = page.await(page.call("ble.wifiGetFileList", null), 2);
            assertEquals("REC_0010", listed.get(0).getString("file_name"));
            assertEquals(raw.length, listed.get(0).getInt("size"));
            assertEquals(1, listed.get(1).getInt("total"));

            JSONObject fetched = page.await(page.call("ble.wifiFetchFile", new JSONObject().put("file_name", "REC_0010")));
            File dir = new File(app.getFilesDir(), "zov/audios/guest");
            // The reported path ends in .ogg, while the fetched bytes land unchanged in a sibling
            // .opus file in the guest audio folder.
            assertEquals(new File(dir, "REC_0010.ogg").getAbsolutePath(), fetched.getString("file_path"));
            assertArrayEquals(raw, Files.readAllBytes(new File(dir, "REC_0010.opus").toPath()));
            assertEquals("设备拒绝 WIFI 文件获取请求", page.await(page.call("ble.wifiFetchFile",
                    new JSONObject().put("file_name", "NOPE"))).getString("msg"));

            assertTrue(page.await(page.call("ble.wifiStopFetch", null)).getBoolean("success"));
            assertTrue(page.await(page.call("ble.closeWifiTransfer", null)).getBoolean("success"));
            // Closing reaches the WiFi side with 0x0C and 0x21 and the card over BLE with 0x1B;
            // each of these is polled rather than assumed done when the call returns.
            Page.waitUntil(() -> wifi.received(0x0C), "0x0C");
            Page.waitUntil(() -> wifi.received(0x21), "0x21");
            Page.waitUntil(() -> card.lastCommand(0x1B)[0] == 0, "0x1B [00]");

            // The card's WiFi dropping unbinds the app from it.
            openWifi();
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A successful join binds the whole process to the card's network, and losing that
            // network must undo the binding.
            Network joined = cm.getBoundNetworkForProcess();
            assertNotNull(joined);
            for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) callback.onLost(joined);
            assertNull(cm.getBoundNetworkForProcess());
        }
    }

    @Test
    public void openWifiNeedsPermissionAndTheCardsConsent() throws Exception {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Location is on but no permission is granted, so the open stops at the permission check.
        assertTrue(page.await(page.call("ble.openWifiTransfer", null)).getString("msg").startsWith("缺少 WIFI 连接权限"));
        // A reply of 1 to 0x1B is the card refusing, and the open then fails with the refusal
        // message.
        card.replies.put(0x1B, new byte[]{1});
        assertEquals("设备拒绝打开 WIFI 快传", page.await(page.call("ble.openWifiTransfer", null)).getString("msg"));
    }
}
