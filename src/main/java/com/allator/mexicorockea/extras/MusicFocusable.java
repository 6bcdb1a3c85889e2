/*
 * Callbacks a player implements to react when audio focus is gained or lost.
 */
package com.allator.mexicorockea.extras;

public interface MusicFocusable {

    public void onGainedAudioFocus();

    public void onLostAudioFocus(boolean canDuck);

}
