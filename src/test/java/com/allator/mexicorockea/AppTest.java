/*
 * Robolectric tests for the pieces around playback: the launcher's start rule, how Config restores
 * the saved queue and position, NotificationHandler after deletion, the network check and
 * AudioFocusHelper's handling of odd input. Each test begins with a new AndroidHost, which clears
 * the static state that Robolectric keeps from test to test.
 */
package com.allator.mexicorockea;

import static com.allator.mexicorockea.AndroidHost.app;
import static com.allator.mexicorockea.AndroidHost.notification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.allator.mexicorockea.extras.AudioFocusHelper;
import com.allator.mexicorockea.extras.CheckInternetConnection;
import com.allator.mexicorockea.extras.Config;
import com.allator.mexicorockea.extras.MusicFocusable;
import com.allator.mexicorockea.extras.NotificationHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private AndroidHost host;

    /**
     * A fresh host per test resets Config, NotificationHandler and Glide statics and sets the
     * media shadow's timings.
     */
    @Before
    public void setUp() {
        host = new AndroidHost();
    }

    private static void saveQueue(int position) {
        // Gson accepts this single-quoted, unquoted-key JSON, so the two songs stay readable
        // inline.
        AndroidHost.saveQueue("[{id:'',song:'Uno',artist:'Banda',url:'http://127.0.0.1/1.mp3'},"
                + "{id:'',song:'Dos',artist:'Grupo',url:'http://127.0.0.1/2.mp3'}]");
        // The position is saved separately from the queue, just as playCurrent saves it.
        Config.getPreference().putInt(Config.PLAYER_CURRENT_POSITION, position);
    }

    @Test
    public void tapOpensActivityMainWithTheBigPlayer() throws Exception {
        saveQueue(0);
        // setup() runs onCreate; with a saved queue and no player, ActivityMain starts
        // PlayerService, which host.idle() then runs.
        Robolectric.buildActivity(ActivityMain.class).setup();
        host.idle();
        // Tapping the notification must bring back ActivityMain with SHOWBIGPLAYER set; with
        // FLAG_ACTIVITY_SINGLE_TOP, an instance already on top receives the intent instead of a
        // new one being created.
        notification().contentIntent.send();
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra(Config.SHOWBIGPLAYER, false));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
    }

    @Test
    public void launchStartsThePlayerOnlyWithAQueueAndOnce() {
        // No saved queue means Config.getCurrentData() is empty, so no service is started.
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertNull(shadowOf(app()).getNextStartedService());

        saveQueue(0);
        // The flag alone stands for a running player, so even with a queue no second start is
        // made.
        Config.playerServiceStarted = true;
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void configReadsTheSavedQueueBackAndResetsABadPosition() {
        saveQueue(1);
        // Saved position 1 selects the second entry, "Dos".
        assertEquals("Dos", Config.getCurrentData().get(Config.getCurrentPosition()).getSong());

        // -1 in memory means "not loaded", which makes Config read the saved position back; the
        // saved 7 is past a two-song queue, so 0 comes back.
        Config.mCurrentPosition = -1;
        Config.getPreference().putInt(Config.PLAYER_CURRENT_POSITION, 7);
        assertEquals(0, Config.getCurrentPosition());
    }

    @Test
    public void notificationChangesNeedACreatedNotification() {
        saveQueue(0);
        Robolectric.buildActivity(ActivityMain.class).setup();
        host.idle();
        // After delete, setPause and disableButtons must not post the notification again.
        NotificationHandler.delete();
        NotificationHandler.setPause();
        NotificationHandler.disableButtons();
        assertNull(notification());
    }

    @Test
    public void networkCheckCountsConnectedAndConnecting() {
        ConnectivityManager manager = app().getSystemService(ConnectivityManager.class);
        CheckInternetConnection check = new CheckInternetConnection(app());
        // Each row is a detailed state, a state and the expected result: connecting counts as
        // connected, disconnected does not.
        Object[][] cases = {
                {NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED, true},
                {NetworkInfo.DetailedState.CONNECTING, NetworkInfo.State.CONNECTING, true},
                {NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED, false},
        };
        for (Object[] c : cases) {
            shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance((NetworkInfo.DetailedState) c[0],
                    ConnectivityManager.TYPE_WIFI, 0, true, (NetworkInfo.State) c[1]));
            assertEquals(c[2], check.isConnectingToInternet());
        }
        // With no active network at all, the check must answer false rather than fail.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(check.isConnectingToInternet());
    }

    @Test
    public void focusHelperIgnoresUnknownCodesAndANullReceiver() {
        // A one-element array lets the anonymous class below raise the count, since the variable
        // itself has to be effectively final.
        int[] calls = {0};
        MusicFocusable counter = new MusicFocusable() {
            public void onGainedAudioFocus() {
                calls[0]++;
            }

            public void onLostAudioFocus(boolean canDuck) {
                calls[0]++;
            }
        };
        // AUDIOFOCUS_NONE is not a focus change, so no callback may fire; with a null receiver a
        // real loss must not throw.
        new AudioFocusHelper(app(), counter).onAudioFocusChange(AudioManager.AUDIOFOCUS_NONE);
        new AudioFocusHelper(app(), null).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(0, calls[0]);
    }
}
