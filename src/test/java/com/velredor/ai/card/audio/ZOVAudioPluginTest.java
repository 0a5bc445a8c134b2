/*
 * Plays a local recording through the audio namespace and checks both the direct answers and the
 * onPlaybackStateChange events. It then checks the error messages for a blank name, an unknown
 * file, and pause or resume with nothing playing.
 */
package com.velredor.ai.card.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.net.Uri;

import com.velredor.ai.card.Page;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ZOVAudioPluginTest {
    private Page page;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        page = new Page();
        // The file sits under zov/audios/guest in the app's files directory, the folder the test
        // expects the plugin to search once Page has cleared the user dir; its four bytes only
        // make the file exist.
        File recording = new File(app.getFilesDir(), "zov/audios/guest/REC_0001.ogg");
        recording.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[]{'O', 'g', 'g', 'S'});
        // Robolectric's media shadow reports a 3000 ms duration and prepares with no delay, which
        // the plugin must answer as duration 3.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(recording)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    private JSONObject call(String method, String fileName) throws Exception {
        return page.await(page.call(method, new JSONObject().put("file_name", fileName)));
    }

    @Test
    public void playPauseResumeToTheEndAndStop() throws Exception {
        JSONObject playing = call("audio.play", "REC_0001.ogg");
        assertTrue(playing.getBoolean("success"));
        assertEquals("playing", playing.getString("status"));
        assertEquals("REC_0001", playing.getString("file_name"));
        assertEquals(3, playing.getInt("duration"));

        assertEquals("paused", call("audio.pause", "").getString("status"));
        assertEquals("playing", call("audio.resume", "").getString("status"));
        // The fourth event, completed, comes only after looper time passes the 3000 ms duration,
        // which awaitEvents advances 20 ms at a time; its position is then 3.
        List<JSONObject> events = page.awaitEvents("audio.onPlaybackStateChange", 4);
        assertEquals("completed", events.get(3).getString("status"));
        assertEquals(3, events.get(3).getInt("current_position"));

        assertEquals("stopped", call("audio.stop", "").getString("status"));
        // Events arrive as playing, paused, playing, completed and stopped, so stop is the fifth.
        events = page.awaitEvents("audio.onPlaybackStateChange", 5);
        assertEquals("playing", events.get(0).getString("status"));
        assertEquals("paused", events.get(1).getString("status"));
        assertEquals("stopped", events.get(4).getString("status"));
        assertEquals("REC_0001", events.get(4).getString("file_name"));
    }

    @Test
    public void missingRecordingsAndNoPlayerAreErrors() throws Exception {
        assertEquals("缺少音频文件名", call("audio.play", " ").getString("msg"));
        JSONObject missing = call("audio.play", "NOPE.ogg");
        assertFalse(missing.getBoolean("success"));
        assertEquals("未找到本地音频文件", missing.getString("msg"));
        assertEquals("当前没有可暂停的音频", call("audio.pause", "").getString("msg"));
        assertEquals("当前没有可恢复的音频", call("audio.resume", "").getString("msg"));
    }
}
