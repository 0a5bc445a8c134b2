/*
 * Stand-in for media3's ExoPlayer (media3 is not served by any registry here): the members the
 * app calls, handing the playback on to android.media.MediaPlayer.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {
    private final Context context;
    private final MediaPlayer player = new MediaPlayer();
    private final List<Player.Listener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MediaItem mediaItem;
    private boolean prepared;
    private boolean playWhenReady;

    private ExoPlayer(Context context) {
        this.context = context;
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
        }
    }

    /**
     * handleAudioFocus is ignored in this stub, whereas media3 requests and releases audio focus
     * itself when it is true.
     */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        player.setAudioAttributes(new android.media.AudioAttributes.Builder()
                .setUsage(attributes.usage)
                .setContentType(attributes.contentType)
                .build());
    }

    public void setMediaItem(MediaItem item) {
        this.mediaItem = item;
    }

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    /**
     * Listeners only ever see STATE_READY and STATE_ENDED from this stub; media3 also reports
     * STATE_BUFFERING while preparing and STATE_IDLE after an error or stop().
     */
    public void prepare() {
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (playWhenReady) mp.start();
            for (Player.Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(Player.STATE_READY);
        });
        player.setOnCompletionListener(mp -> {
            for (Player.Listener l : new ArrayList<>(listeners)) l.onPlaybackStateChanged(Player.STATE_ENDED);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new PlaybackException("MediaPlayer error " + what + "/" + extra, null, what));
            return true;
        });
        try {
            player.setDataSource(context, mediaItem.uri);
            player.prepareAsync();
        } catch (Exception e) {
            mainHandler.post(() -> fail(new PlaybackException(e.getMessage(), e, 0)));
        }
    }

    private void fail(PlaybackException error) {
        prepared = false;
        for (Player.Listener l : new ArrayList<>(listeners)) l.onPlayerError(error);
    }

    public void play() {
        playWhenReady = true;
        if (prepared) player.start();
    }

    public void pause() {
        playWhenReady = false;
        if (prepared && player.isPlaying()) player.pause();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public long getDuration() {
        int duration = prepared ? player.getDuration() : -1;
        return duration < 0 ? C.TIME_UNSET : duration;
    }

    public long getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    /**
     * A seek made before preparation completes is dropped in this stub; media3 keeps it as the
     * start position.
     */
    public void seekTo(long positionMs) {
        if (prepared) player.seekTo((int) positionMs);
    }

    public void stop() {
        playWhenReady = false;
        if (prepared) player.stop();
        prepared = false;
    }

    public void release() {
        listeners.clear();
        prepared = false;
        player.release();
    }
}
