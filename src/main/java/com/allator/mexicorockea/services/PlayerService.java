/*
 * Plays the saved queue and answers the notification's buttons. A start intent with no action
 * plays the current song; playCurrent saves the queue and position, asks NotificationHandler for a
 * notification and prepares the song's URL asynchronously. onPrepared then starts playback through
 * startPlaying, which plays only with audio focus, and onCompletion moves on with skip(1). Focus
 * callbacks lower the volume, or pause and remember that they did, so a later gain resumes only
 * what focus loss stopped. While the service lives, the static mPlayerService and
 * Config.playerServiceStarted describe it to the rest of the app.
 */
package com.allator.mexicorockea.services;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import com.allator.mexicorockea.Pojo.Song;
import com.allator.mexicorockea.extras.AudioFocusHelper;
import com.allator.mexicorockea.extras.Config;
import com.allator.mexicorockea.extras.MusicFocusable;
import com.allator.mexicorockea.extras.NotificationHandler;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the queue of Config (current song at Config.getCurrentPosition()), keeps the now-playing
 * notification of NotificationHandler and takes the notification's actions (Config.NOTIFICATION_*).
 */
public class PlayerService extends Service implements MusicFocusable,
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    /**
     * Volume for both channels while another app has focus and allows ducking; the focus test
     * expects exactly 0.1.
     */
    private static final float DUCK_VOLUME = 0.1f;

    /**
     * Set to the running instance in onCreate, so code without a binding can reach the service.
     */
    public static PlayerService mPlayerService;

    private MediaPlayer mMediaPlayer;
    private AudioFocusHelper mAudioFocusHelper;
    /**
     * True only while a focus loss, not the user, has paused playback; playCurrent clears it for
     * each new song.
     */
    private boolean mPausedByFocusLoss = false;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayerService = this;
        // ActivityMain reads this flag so that a second launch does not start the service again;
        // onDestroy clears it.
        Config.playerServiceStarted = true;
        mAudioFocusHelper = new AudioFocusHelper(this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start from ActivityMain carries no action, and a null intent is treated the same way:
        // both play the current song.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            playCurrent();
        } else if (action.equals(Config.NOTIFICATION_PLAY)) {
            startPlaying();
        } else if (action.equals(Config.NOTIFICATION_PAUSE)) {
            pause();
        } else if (action.equals(Config.NOTIFICATION_NEXT)) {
            skip(1);
        } else if (action.equals(Config.NOTIFICATION_PREVIOUS)) {
            skip(-1);
        } else if (action.equals(Config.NOTIFICATION_CLOSE)) {
            close();
        }
        // If the process is killed, the system does not recreate the service until something
        // starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Saves the queue and position, shows the loading notification and prepares the song.
     */
    private void playCurrent() {
        ArrayList<Song> data = Config.getCurrentData();
        int position = Config.getCurrentPosition();
        // The queue and position are saved before loading, so a later launch with empty memory can
        // restore them from preferences.
        Config.getPreference().putListObject(Config.PLAYER_CURRENT_DATA, data);
        Config.getPreference().putInt(Config.PLAYER_CURRENT_POSITION, position);
        NotificationHandler.create();

        // The player is built once and then reused; reset() puts it back into the idle state, the
        // only state in which setDataSource is allowed.
        if (mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            // Full volume until a ducking loss lowers it.
            mMediaPlayer.setVolume(1f, 1f);
        } else {
            mMediaPlayer.reset();
        }
        mPausedByFocusLoss = false;
        try {
            // If this throws IOException, nothing is prepared and onPrepared never fires for this
            // song.
            mMediaPlayer.setDataSource(data.get(position).getUrl());
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Next or previous song. Past the last, getCurrentPosition() goes back to the first; before
     * the first stays at 0, since a negative position means "not loaded".
     */
    private void skip(int step) {
        NotificationHandler.disableButtons();
        // Example with two songs: at position 1, Next stores 2 and getCurrentPosition() then
        // returns 0; at position 0, Previous gives max(-1, 0) = 0, which reloads the same song.
        Config.mCurrentPosition = Math.max(Config.getCurrentPosition() + step, 0);
        playCurrent();
    }

    /**
     * Plays only with audio focus; refused, nothing plays and the notification shows Play.
     */
    private void startPlaying() {
        // Playback starts only when the focus request is granted.
        if (mAudioFocusHelper.requestFocus()) {
            mMediaPlayer.start();
            NotificationHandler.setPlay();
        } else {
            NotificationHandler.setPause();
        }
    }

    private void pause() {
        // The isPlaying check avoids calling pause() on a player that was never started, which
        // MediaPlayer treats as an invalid state.
        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) mMediaPlayer.pause();
        NotificationHandler.setPause();
    }

    private void close() {
        // reset() here, not release(): stopSelf leads to onDestroy, which releases the player.
        if (mMediaPlayer != null) mMediaPlayer.reset();
        mAudioFocusHelper.abandonFocus();
        NotificationHandler.delete();
        stopSelf();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        startPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The end of a song acts like Next, so the last song runs on into the first.
        skip(1);
    }

    @Override
    public void onGainedAudioFocus() {
        if (mMediaPlayer == null) return;
        // Any gain undoes ducking, whether or not playback was paused.
        mMediaPlayer.setVolume(1f, 1f);
        // A player the user paused has this flag false, so it stays paused.
        if (mPausedByFocusLoss) {
            mPausedByFocusLoss = false;
            mMediaPlayer.start();
            NotificationHandler.setPlay();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        if (mMediaPlayer == null) return;
        if (canDuck) {
            mMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else if (mMediaPlayer.isPlaying()) {
            pause();
            mPausedByFocusLoss = true;
        }
    }

    @Override
    public void onDestroy() {
        if (mMediaPlayer != null) {
            // Setting the field to null after release stops later focus callbacks, which return
            // early on null, from touching a released player.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        Config.playerServiceStarted = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
