package com.allator.mexicorockea.extras;

import android.content.Context;
import android.media.AudioManager;

/**
 * Bridges system audio-focus callbacks to a MusicFocusable. Focus changes are reported only after
 * requestFocus() has registered this listener.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    AudioManager mAM;
    MusicFocusable mFocusable;

    /**
     * A null receiver is accepted. Focus changes are then ignored, but requesting and abandoning
     * focus still work.
     */
    public AudioFocusHelper(Context mContext, MusicFocusable fEventsReceiver) {
        mAM = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = fEventsReceiver;
    }

    /**
     * Asks for long-term focus on the music stream. True only when the result is
     * AUDIOFOCUS_REQUEST_GRANTED. A failed request returns false and plays nothing.
     */
    public boolean requestFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.requestAudioFocus(this,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * True only when the release returns AUDIOFOCUS_REQUEST_GRANTED. It must use the same
     * listener instance that was passed to requestFocus().
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAM.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {

        // Guards against a helper built with a null receiver.
        if (mFocusable == null) return;

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            // Ducking loss: the receiver may keep playing at reduced volume.
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;

            // Permanent and transient losses both report canDuck false. Any other focus code is
            // ignored.
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
        }
    }
}
