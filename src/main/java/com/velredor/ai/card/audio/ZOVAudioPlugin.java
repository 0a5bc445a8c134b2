/*
 * Plays per-user audio files for a DSBridge web page through one ExoPlayer, and exposes play,
 * pause, resume and stop as JavaScript calls. Each call posts its work to the main looper. The
 * player is built on that thread, and the player field and current file name are read and changed
 * only there. play releases any earlier player before it builds a new one, so at most one track is
 * loaded at a time; pause, resume and stop act on whatever play left in place. Each status change
 * is pushed to the page as an audio.onPlaybackStateChange event and, when a call is waiting, also
 * returned through its completion handler as the same JSON plus a success flag.
 */
package com.velredor.ai.card.audio;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.velredor.ai.card.file.ZOVFilePlugin;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;

public class ZOVAudioPlugin {

    /**
     * Page-side handler name passed to callHandler for every status push; this is separate from
     * the per-call completion replies.
     */
    private static final String EVENT_PLAYBACK_STATE_CHANGE = "audio.onPlaybackStateChange";

    private final DWebView webView;
    private final Context appContext;
    /**
     * JavascriptInterface methods are invoked on a WebView background thread, so every player
     * operation is posted here to keep all ExoPlayer access on the main looper it was built on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever no track is loaded; only play sets it and only releasePlayer clears it.
     */
    private ExoPlayer mediaPlayer;
    private String currentFileName;

    public ZOVAudioPlugin(DWebView webView) {
        this.webView = webView;
        // With a null web view the context stays null, and resolveAudioFile then makes every play
        // report the file as not found.
        this.appContext = webView != null ? webView.getContext().getApplicationContext() : null;
    }

    @JavascriptInterface
    public void play(Object args, CompletionHandler<String> handler) {
        // Accepts names with or without .ogg or .opus, e.g. "intro.ogg" becomes "intro"; a missing
        // key, null args or unparseable JSON all give an empty name and an immediate error reply.
        String fileName = normalizedBaseName(stringArg(args, "file_name"));
        if (fileName.isEmpty()) {
            completeError(handler, "缺少音频文件名");
            return;
        }

        mainHandler.post(() -> {
            File audioFile = resolveAudioFile(fileName);
            if (audioFile == null || !audioFile.exists()) {
                completeError(handler, "未找到本地音频文件");
                return;
            }

            // Releasing first keeps a single player alive; the previous track is stopped without
            // any stopped event being pushed for it.
            releasePlayer();
            mediaPlayer = new ExoPlayer.Builder(appContext).build();
            currentFileName = fileName;

            try {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                        .build();
                // The true flag lets ExoPlayer handle audio focus for this media usage.
                mediaPlayer.setAudioAttributes(audioAttributes, true);

                MediaItem mediaItem = MediaItem.fromUri(Uri.fromFile(audioFile));
                mediaPlayer.setMediaItem(mediaItem);

                mediaPlayer.addListener(new Player.Listener() {
                    // Per-player flag so the play call's handler is completed once: on the first
                    // READY, or on an error that comes before it; later READY transitions after
                    // buffering are ignored.
                    private boolean isPrepared = false;

                    @Override
                    public void onPlaybackStateChanged(int playbackState) {
                        if (playbackState == Player.STATE_READY && !isPrepared) {
                            isPrepared = true;
                            // Position is reported as 0 because playback is just starting;
                            // duration can still be 0 if the player does not know it yet.
                            JSONObject payload = buildStatePayload("playing", fileName, 0, safeDurationSeconds(mediaPlayer));
                            emitPlaybackState(payload);
                            completeSuccess(handler, payload);
                        } else if (playbackState == Player.STATE_ENDED) {
                            // On natural end the position is reported equal to the duration, e.g.
                            // 183 and 183; the player is kept, so resume can rewind it.
                            JSONObject payload = buildStatePayload("completed", currentFileName, safeDurationSeconds(mediaPlayer), safeDurationSeconds(mediaPlayer));
                            emitPlaybackState(payload);
                        }
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        // An error before the first READY fails the pending play call and discards
                        // the player; a later error is pushed as a stopped event instead, because
                        // the play call was already answered.
                        if (!isPrepared) {
                            isPrepared = true;
                            releasePlayer();
                            completeError(handler, error.getMessage() != null ? error.getMessage() : "播放启动失败");
                        } else {
                            JSONObject payload = buildStatePayload("stopped", currentFileName, 0, safeDurationSeconds(mediaPlayer));
                            emitPlaybackState(payload);
                            releasePlayer();
                        }
                    }
                });

                // play only marks the player as ready to play, so audio starts once preparation
                // reaches READY, which triggers the success reply above.
                mediaPlayer.prepare();
                mediaPlayer.play();
            } catch (Exception e) {
                // A failure during setup releases the half-built player so the fields return to
                // the no-track state.
                releasePlayer();
                completeError(handler, e.getMessage() != null ? e.getMessage() : "播放启动失败");
            }
        });
    }

    @JavascriptInterface
    public void pause(Object args, CompletionHandler<String> handler) {
        mainHandler.post(() -> {
            if (mediaPlayer == null) {
                completeError(handler, "当前没有可暂停的音频");
                return;
            }

            // Pausing a track that is already paused or ended is not an error; the paused status
            // is still reported with the current position.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }

            JSONObject payload = buildStatePayload("paused", currentFileName, safeCurrentPositionSeconds(mediaPlayer), safeDurationSeconds(mediaPlayer));
            emitPlaybackState(payload);
            completeSuccess(handler, payload);
        });
    }

    @JavascriptInterface
    public void resume(Object args, CompletionHandler<String> handler) {
        mainHandler.post(() -> {
            if (mediaPlayer == null) {
                completeError(handler, "当前没有可恢复的音频");
                return;
            }

            try {
                // Example of the rewind rule: duration 183000 ms and position 182960 ms are within
                // 50 ms of the end, so playback seeks to 0; a TIME_UNSET or zero duration skips
                // the check.
                long duration = mediaPlayer.getDuration();
                // 已播放到结尾时从头开始
                if (duration != C.TIME_UNSET && duration > 0 && mediaPlayer.getCurrentPosition() >= duration - 50) {
                    mediaPlayer.seekTo(0);
                }
                mediaPlayer.play();

                // Duration comes from the value read before any seek, while position is read
                // afterwards, so a rewind reports position 0.
                JSONObject payload = buildStatePayload("playing", currentFileName, safeCurrentPositionSeconds(mediaPlayer), toSeconds(duration));
                emitPlaybackState(payload);
                completeSuccess(handler, payload);
            } catch (Exception e) {
                completeError(handler, "恢复播放失败");
            }
        });
    }

    @JavascriptInterface
    public void stop(Object args, CompletionHandler<String> handler) {
        mainHandler.post(() -> {
            // Name and duration are captured before releasePlayer clears them; with no track
            // loaded the call still succeeds, with an empty name and zero duration.
            String fileName = currentFileName;
            int duration = safeDurationSeconds(mediaPlayer);
            releasePlayer();

            JSONObject payload = buildStatePayload("stopped", fileName, 0, duration);
            emitPlaybackState(payload);
            completeSuccess(handler, payload);
        });
    }

    public void teardown() {
        // Posted rather than run directly, so release happens on the player's thread after any
        // bridge calls already queued; it can be called from any thread.
        mainHandler.post(this::releasePlayer);
    }

    /**
     * The only place the player is destroyed; stop errors are swallowed so that release and the
     * null reset still run, and the file name is cleared even when no player existed.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (Exception ignored) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        currentFileName = null;
    }

    /**
     * Looks in the current user's audio folder under the app files directory, first for the exact
     * base name and then with .ogg appended, e.g. "intro" tries intro and then intro.ogg.
     */
    private File resolveAudioFile(String fileName) {
        if (appContext == null) return null;
        File audioDir = new File(appContext.getFilesDir(), ZOVFilePlugin.getCurrentUserAudioDir());
        File file = new File(audioDir, fileName);
        if (file.exists()) return file;

        file = new File(audioDir, fileName + ".ogg");
        if (file.exists()) return file;

        return null;
    }

    private void emitPlaybackState(JSONObject payload) {
        if (webView == null || payload == null) return;
        webView.callHandler(EVENT_PLAYBACK_STATE_CHANGE, new Object[]{payload.toString()});
    }

    /**
     * The reply is the event payload's keys copied into a fresh object plus success true; a null
     * handler means no reply is sent.
     */
    private void completeSuccess(CompletionHandler<String> handler, JSONObject data) {
        if (handler == null) return;
        JSONObject response = new JSONObject();
        try {
            if (data != null) {
                Iterator<String> keys = data.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    response.put(key, data.opt(key));
                }
            }
            response.put("success", true);
        } catch (JSONException ignored) {
        }
        handler.complete(response.toString());
    }

    private void completeError(CompletionHandler<String> handler, String message) {
        if (handler == null) return;
        JSONObject response = new JSONObject();
        try {
            response.put("success", false);
            response.put("msg", message);
        } catch (JSONException ignored) {
        }
        handler.complete(response.toString());
    }

    /**
     * Negative times are clamped to 0 and a null name becomes an empty string, so all four fields
     * are always present.
     */
    private JSONObject buildStatePayload(String status, String fileName, int currentPosition, int duration) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("status", status);
            payload.put("file_name", fileName == null ? "" : fileName);
            payload.put("current_position", Math.max(currentPosition, 0));
            payload.put("duration", Math.max(duration, 0));
        } catch (JSONException ignored) {
        }
        return payload;
    }

    /**
     * Rounds to the nearest second: 1499 ms gives 1 and 1500 ms gives 2; TIME_UNSET maps to 0.
     */
    private static int toSeconds(long millis) {
        if (millis == C.TIME_UNSET) return 0;
        return Math.max(Math.round(millis / 1000f), 0);
    }

    /**
     * A null player, a negative position or any exception all give 0, so building a payload never
     * fails.
     */
    private static int safeCurrentPositionSeconds(ExoPlayer player) {
        if (player == null) return 0;
        try {
            long position = player.getCurrentPosition();
            if (position < 0) return 0;
            return toSeconds(position);
        } catch (Exception ignored) {
            return 0;
        }
    }

    private static int safeDurationSeconds(ExoPlayer player) {
        if (player == null) return 0;
        try {
            long duration = player.getDuration();
            if (duration == C.TIME_UNSET || duration < 0) return 0;
            return toSeconds(duration);
        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Trims the name and strips a trailing .ogg or .opus; a name that is only the extension, e.g.
     * ".ogg", has its dot at index 0 and is kept unchanged.
     */
    private static String normalizedBaseName(String input) {
        if (input == null) return "";
        String value = input.trim();
        if (value.endsWith(".ogg") || value.endsWith(".opus")) {
            int dotIndex = value.lastIndexOf('.');
            if (dotIndex > 0) {
                return value.substring(0, dotIndex);
            }
        }
        return value;
    }

    /**
     * Parses args from its string form, so either a JSON string or an object whose toString is
     * JSON works; any parse failure returns an empty string.
     */
    private static String stringArg(Object args, String key) {
        if (args == null) return "";
        try {
            JSONObject json = new JSONObject(args.toString());
            return json.optString(key, "");
        } catch (JSONException ignored) {
            return "";
        }
    }
}
