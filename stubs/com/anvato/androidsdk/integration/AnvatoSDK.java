// Stand-in for the video SDK's player entry point (no registry serves that SDK): only what
// WelvaTro calls. Each call's effect is kept so it can be read back, and the player reports to
// the two listeners it was built with.
package com.anvato.androidsdk.integration;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import com.anvato.androidsdk.player.AnvatoPlayerUI;

import org.json.JSONObject;

public class AnvatoSDK {

    public enum State { STOPPED, PLAYING, PAUSED }

    /** Playback of the loaded video. load reports VIDEO_LOAD_SUCCESS, seek a VIDEO_PLAYHEAD. */
    public class Video {
        private AnvatoPlayerUI playerView;
        private String videoId;
        private AnvatoGlobals.VideoType videoType;
        private State state = State.STOPPED;
        private boolean muted;
        private float volume;
        private int position;

        public void initPlayer(Context context, AnvatoPlayerUI playerView) {
            this.playerView = playerView;
        }

        /** Autoplay starts playing; otherwise the video waits paused at 0. */
        public void load(String videoId, AnvatoGlobals.VideoType videoType, AnvatoPlaybackOptions options) {
            this.videoId = videoId;
            this.videoType = videoType;
            position = 0;
            muted = options.videoInfo.isMute;
            state = options.videoInfo.autoplay ? State.PLAYING : State.PAUSED;
            Bundle extra = new Bundle();
            extra.putString("videoJson", "{\"id\":" + JSONObject.quote(videoId) + "}");
            dataListener.onDataEvent(AnvatoGlobals.DataEvent.VIDEO_LOAD_SUCCESS, null, extra);
        }

        public void pause() {
            state = State.PAUSED;
        }

        public void resume() {
            state = State.PLAYING;
        }

        public void stop() {
            state = State.STOPPED;
        }

        public void mute() {
            muted = true;
        }

        public void unmute() {
            muted = false;
        }

        /** Moves to the given second and reports the new playhead in milliseconds as "ts". */
        public void seek(int seconds) {
            position = seconds;
            Bundle extra = new Bundle();
            extra.putLong("ts", seconds * 1000L);
            videoListener.onVideoEvent(AnvatoGlobals.VideoEvent.VIDEO_PLAYHEAD, extra);
        }

        public void setVolume(float volume) {
            this.volume = volume;
        }

        public AnvatoPlayerUI getPlayerView() { return playerView; }
        public String getVideoId() { return videoId; }
        public AnvatoGlobals.VideoType getVideoType() { return videoType; }
        public State getState() { return state; }
        public boolean isMuted() { return muted; }
        public float getVolume() { return volume; }
        public int getPosition() { return position; }
    }

    public static class ControlBar {
        private int visibility = View.VISIBLE;

        public void setVisibility(int visibility) {
            this.visibility = visibility;
        }

        public int getVisibility() { return visibility; }
    }

    public static class ClosedCaptions {
        private int visibility = View.INVISIBLE;
        private int textSize;

        /** Spelled as the caller spells it. */
        public void setClosedCaptionVisibitility(int visibility) {
            this.visibility = visibility;
        }

        public void setClosedCaptionTextSize(int textSize) {
            this.textSize = textSize;
        }

        public int getVisibility() { return visibility; }
        public int getTextSize() { return textSize; }
    }

    public static class Player {
        private Drawable progressBarIcon;
        private int videoViewWidth;
        private int videoViewHeight;

        public void setProgressBarIcon(Drawable icon) {
            progressBarIcon = icon;
        }

        public void setVideoViewSize(int width, int height) {
            videoViewWidth = width;
            videoViewHeight = height;
        }

        public Drawable getProgressBarIcon() { return progressBarIcon; }
        public int getVideoViewWidth() { return videoViewWidth; }
        public int getVideoViewHeight() { return videoViewHeight; }
    }

    public static class UI {
        public final ControlBar controlBar = new ControlBar();
        public final ClosedCaptions cc = new ClosedCaptions();
        public final Player player = new Player();
    }

    private final AnvatoGlobals.AnvatoVideoEventListener videoListener;
    private final AnvatoGlobals.AnvatoDataEventListener dataListener;
    private boolean closed;
    public final Video video = new Video();
    public final UI ui = new UI();

    private AnvatoSDK(AnvatoGlobals.AnvatoVideoEventListener videoListener, AnvatoGlobals.AnvatoDataEventListener dataListener) {
        this.videoListener = videoListener;
        this.dataListener = dataListener;
    }

    /** Builds a new player on the current configuration, which AnvatoConfig.createNew must have made. */
    public static AnvatoSDK getInstance(Context context, AnvatoGlobals.AnvatoVideoEventListener videoListener,
                                        AnvatoGlobals.AnvatoDataEventListener dataListener) throws AnvatoSDKException {
        if (AnvatoConfig.getInstance() == null) throw new AnvatoSDKException("AnvatoConfig.createNew was not called");
        return new AnvatoSDK(videoListener, dataListener);
    }

    /** Stops playback and releases the player view. */
    public void close() {
        video.stop();
        video.playerView = null;
        closed = true;
    }

    public boolean isClosed() { return closed; }
}
