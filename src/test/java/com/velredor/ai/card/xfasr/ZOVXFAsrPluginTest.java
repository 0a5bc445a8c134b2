/*
 * Tests the speech-to-text plugin against an AsrServer on ports 10779 and 10780 (the latter is the
 * port of the local rtasrWsUrl) that accepts the secret s3cret. It covers file transcription and
 * realtime transcription of audio that a FakeCard sends over BLE. records builds the card's raw
 * records from an encoded sine tone, ogg writes them as a .opus file and converts it to a .ogg
 * beside it, and startAsr asks for a file by name with appid and secret. tearDown disconnects any
 * connected card and runs Page.idle before stopping the server.
 */
package com.velredor.ai.card.xfasr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velredor.ai.card.Page;
import com.velredor.ai.card.ble.FakeCard;
import com.velredor.ai.card.ble.ZOVBlePluginTest;
import com.velredor.ai.card.ble.core.BleManagerCore;
import com.velredor.ai.card.ble.util.OpusToOggConverter;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.io.ByteArrayOutputStream;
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

import server.AsrServer;

@RunWith(RobolectricTestRunner.class)
public class ZOVXFAsrPluginTest {
    private AsrServer asr;
    private Page page;
    private File dir;
    /**
     * Counts the 20 ms frames made so far in this test; it sets the sine phase, so successive
     * records calls continue the tone without a jump.
     */
    private int frame;

    @Before
    public void setUp() throws Exception {
        asr = new AsrServer(10779, 10780, "s3cret");
        asr.start();
        page = new Page();
        dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "zov/audios/guest");
        dir.mkdirs();
    }

    @After
    public void tearDown() throws Exception {
        if (BleManagerCore.getInstance().isConnected()) BleManagerCore.getInstance().disconnect();
        Page.idle();
        asr.stop();
    }

    /** The card's audio: 88-byte records, an 8-byte header and an 80-byte Opus packet of 20 ms at 16 kHz. */
    private byte[] records(int count) throws Exception {
        // Mono 16 kHz with VBR off: 32000 bit/s over 20 ms is 640 bits, exactly 80 bytes, so each
        // packet fills the fixed 80-byte slot, which the assert below checks.
        OpusEncoder encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_VOIP);
        encoder.setBitrate(32000);
        encoder.setUseVBR(false);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < count; i++, frame++) {
            // 320 samples are 20 ms at 16 kHz.
            short[] pcm = new short[320];
            // A 440 Hz tone at amplitude 8000, indexed by the absolute sample number frame*320+s
            // so that the phase carries across records calls.
            for (int s = 0; s < pcm.length; s++) pcm[s] = (short) (8000 * Math.sin((frame * 320 + s) * 2 * Math.PI * 440 / 16000));
            byte[] packet = new byte[80];
            assertEquals(80, encoder.encode(pcm, 0, 320, packet, 0, 80));
            // The 8 header bytes are left as zeros.
            out.write(new byte[8], 0, 8);
            out.write(packet, 0, 80);
        }
        return out.toByteArray();
    }

    private void ogg(String name, int count) throws Exception {
        File raw = new File(dir, name + ".opus");
        Files.write(raw.toPath(), records(count));
        OpusToOggConverter.convertOpusFileToOgg(raw, new File(dir, name + ".ogg"));
    }

    private JSONObject startAsr(String fileName, String secret) throws Exception {
        return page.await(page.call("xfasr.startAsr",
                new JSONObject().put("file_name", fileName).put("appid", "app1").put("secretkey", secret)));
    }

    @Test
    public void transcribesALocalRecording() throws Exception {
        // 200 records of 20 ms make 4.00 seconds, the duration that the answer text starts with.
        ogg("REC_0001", 200);
        JSONObject answer = startAsr("REC_0001.ogg", "s3cret");
        assertTrue(answer.toString(), answer.getBoolean("success"));
        assertTrue(answer.getString("text"), answer.getString("text").startsWith("音频 4.00 秒"));
    }

    @Test
    public void tooShortMissingNotOggAndBadSignatureFail() throws Exception {
        // 20 records are 0.4 seconds, which is refused as too short.
        ogg("SHORT", 20);
        assertTrue(startAsr("SHORT.ogg", "s3cret").getString("msg").startsWith("转译失败，音频时长过短"));
        assertTrue(startAsr("NOPE.ogg", "s3cret").getString("msg").startsWith("转译失败，文件不存在"));
        // 20000 zero bytes named .ogg fail at transcoding, not at the duration check.
        Files.write(new File(dir, "junk.ogg").toPath(), new byte[20000]);
        assertEquals("转译失败: 转码失败", startAsr("junk.ogg", "s3cret").getString("msg"));
        ogg("REC_0002", 200);
        // A wrong secret makes the server reject the upload with error 10105.
        assertTrue(startAsr("REC_0002.ogg", "wrong").getString("msg").startsWith("转译失败，上传错误[10105]"));
    }

    @Test
    public void realtimeAudioFromTheCardIsTranscribed() throws Exception {
        FakeCard card = new FakeCard("00:11:22:33:44:66", "ZOV Card", "SN1");
        // Connects the fake card through the BLE plugin and starts recording, so that realtime
        // audio notifications are handled.
        ZOVBlePluginTest.connect(page, card);
        page.await(page.call("ble.startRecord", null));

        // The direct answer only reports that the session is starting; results arrive later as
        // xfasr.onRealTimeResult events.
        JSONObject started = page.await(page.call("xfasr.startRealTimeAsr",
                new JSONObject().put("appid", "app1").put("secretkey", "s3cret")));
        assertEquals("starting", started.getJSONObject("payload").getString("status"));
        // Each poll feeds five more records (100 ms) until some event payload has isFinal true.
        Page.waitUntil(() -> {
            try {
                card.notifyRaw(FakeCard.REALTIME, records(5));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return page.events("xfasr.onRealTimeResult").stream().anyMatch(e -> e.optJSONObject("payload") != null
                    && e.optJSONObject("payload").optBoolean("isFinal"));
        }, "a final realtime result");

        List<JSONObject> results = page.events("xfasr.onRealTimeResult");
        // The first result is a partial one whose text starts with segment 0.
        JSONObject first = results.get(0).getJSONObject("payload");
        assertFalse(first.getBoolean("isFinal"));
        assertTrue(first.getString("text"), first.getString("text").startsWith("第0段"));

        // A restart while the old session still decodes five seconds of audio: the new session keeps running.
        card.notifyRaw(FakeCard.REALTIME, records(250));
        Page.idle();
        page.await(page.call("xfasr.startRealTimeAsr", new JSONObject().put("appid", "app1").put("secretkey", "s3cret")));
        // Waits a fixed 1.5 s for the old session to end, then notes how many results exist so
        // that only later ones are checked.
        long settled = System.currentTimeMillis() + 1500;
        Page.waitUntil(() -> System.currentTimeMillis() > settled, "the old session to end");
        int mark = page.events("xfasr.onRealTimeResult").size();
        Page.waitUntil(() -> {
            try {
                card.notifyRaw(FakeCard.REALTIME, records(5));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            List<JSONObject> all = page.events("xfasr.onRealTimeResult");
            // Only events after mark count, so a final result left from the first session cannot
            // satisfy this wait.
            return all.subList(mark, all.size()).stream().anyMatch(e -> e.optJSONObject("payload") != null
                    && e.optJSONObject("payload").optBoolean("isFinal"));
        }, "a final result from the restarted session");
        JSONObject stopped = page.await(page.call("xfasr.stopRealTimeAsr", null));
        assertEquals("stopped", stopped.getJSONObject("payload").getString("status"));
    }

    @Test
    public void realtimeWithABadSignatureReportsTheError() throws Exception {
        // The call is not awaited; the signature failure arrives as the first onRealTimeResult
        // event, with success false and server code 10105.
        page.call("xfasr.startRealTimeAsr", new JSONObject().put("appid", "app1").put("secretkey", "wrong"));
        JSONObject error = page.awaitEvents("xfasr.onRealTimeResult", 1).get(0);
        assertFalse(error.getBoolean("success"));
        assertTrue(error.getString("msg"), error.getString("msg").startsWith("实时转写错误[10105]"));
    }
}
