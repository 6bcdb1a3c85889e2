/*
 * End-to-end Robolectric tests of the player driven through its notification. AndroidHost runs the
 * services, advances the clock and clicks the notification's views, while ShadowMediaPlayer
 * prepares each source in PREPARE_MILLIS and plays it for SONG_MILLIS. The tests cover the loading
 * and playing states, each button, the queue's wrap at both ends, audio focus, artwork fetched
 * from a local HttpServer, covers that arrive after the user has moved on, and the queue and
 * position saved to preferences.
 */
package com.allator.mexicorockea;

import static com.allator.mexicorockea.AndroidHost.PREPARE_MILLIS;
import static com.allator.mexicorockea.AndroidHost.SONG_MILLIS;
import static com.allator.mexicorockea.AndroidHost.app;
import static com.allator.mexicorockea.AndroidHost.bigView;
import static com.allator.mexicorockea.AndroidHost.image;
import static com.allator.mexicorockea.AndroidHost.notification;
import static com.allator.mexicorockea.AndroidHost.saveQueue;
import static com.allator.mexicorockea.AndroidHost.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.allator.mexicorockea.extras.Config;
import com.bumptech.glide.request.target.NotificationTarget;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The second song has an empty album, which the next-button test expects to hide the album
     * view; the mp3 URLs are never fetched because the media shadow answers for every source.
     */
    private static final String QUEUE = "[{id:'1',song:'Uno',album:'Disco',artist:'Banda',url:'http://127.0.0.1/1.mp3'},"
            + "{id:'2',song:'Dos',album:'',artist:'Grupo',url:'http://127.0.0.1/2.mp3'}]";

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost();
        // The queue is saved before each test, so launch() finds one and starts the player.
        saveQueue(QUEUE);
    }

    /** Launches the app and lets the first song load. */
    private void launch() {
        // Creating the activity sends the start intent, and host.idle() runs it, so the first song
        // is preparing when this returns.
        Robolectric.buildActivity(ActivityMain.class).setup();
        host.idle();
    }

    private static String song(View root) {
        return ((TextView) root.findViewById(R.id.not_song)).getText().toString();
    }

    private static ShadowAudioManager audio() {
        return shadowOf(app().getSystemService(AudioManager.class));
    }

    /**
     * The player and the big view must agree: Pause shows while playing, Play shows when not, and
     * the loading indicator is hidden in both cases.
     */
    private void assertPlaying(boolean playing) {
        View big = bigView();
        assertEquals(playing, host.mediaPlayer().isPlaying());
        assertEquals(playing, visible(big, R.id.not_pause));
        assertEquals(!playing, visible(big, R.id.not_play));
        assertFalse(visible(big, R.id.not_loading_song));
    }

    @Test
    public void launchShowsTheFirstSongLoadingThenPause() {
        launch();
        Notification notification = notification();
        assertEquals("Uno - Banda", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Uno - Banda", notification.extras.getString(Notification.EXTRA_TEXT));
        // The notification's channel has no sound, so updates to the notification stay silent.
        assertNull(app().getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getSound());
        // The small and the big layouts must both show the song, album and artist, with loading
        // shown and Pause hidden until the song is prepared.
        for (View view : new View[]{notification.contentView.apply(app(), null), bigView()}) {
            assertEquals("Uno", song(view));
            assertEquals("Disco", ((TextView) view.findViewById(R.id.not_album)).getText().toString());
            assertEquals("Banda", ((TextView) view.findViewById(R.id.not_artist)).getText().toString());
            assertTrue(visible(view, R.id.not_loading_song));
            assertFalse(visible(view, R.id.not_pause));
        }
        // The service runs in the foreground with this notification attached.
        assertTrue(shadowOf(host.service()).isLastForegroundNotificationAttached());

        // After PREPARE_MILLIS, onPrepared fires, focus is granted and playback starts.
        host.idleFor(PREPARE_MILLIS);
        assertPlaying(true);
    }

    @Test
    public void notificationButtonsDriveThePlayer() {
        launch();
        host.idleFor(PREPARE_MILLIS);
        // Pause and Play from the big view toggle both the player and the visible buttons.
        host.press(R.id.not_pause);
        assertPlaying(false);
        host.press(R.id.not_play);
        assertPlaying(true);

        host.press(R.id.not_next);
        View big = bigView();
        assertEquals("Dos", song(big));
        // "Dos" has an empty album, so its album view is hidden, and its loading indicator shows
        // until it is prepared.
        assertFalse(visible(big, R.id.not_album));
        assertTrue(visible(big, R.id.not_loading_song));
        host.idleFor(PREPARE_MILLIS);
        assertPlaying(true);

        // Previous is pressed in the small view to check that this layout carries working buttons
        // as well.
        host.pressSmall(R.id.not_prev);
        assertEquals("Uno", song(bigView()));
        host.idleFor(PREPARE_MILLIS);
        assertPlaying(true);

        // The focus listener is kept so that Close can be shown to abandon the same listener it
        // requested with.
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;
        // Close removes the notification, and host.idle() destroys the service after stopSelf,
        // which clears the started flag.
        host.press(R.id.not_close);
        assertNull(notification());
        assertNull(host.service());
        assertFalse(Config.playerServiceStarted);
        assertSame(listener, audio().getLastAbandonedAudioFocusListener());
    }

    @Test
    public void queueWrapsAfterTheLastSongAndStopsAtTheFirst() {
        launch();
        host.idleFor(PREPARE_MILLIS);
        // Previous at position 0 stays at 0, so "Uno" simply loads again.
        host.press(R.id.not_prev);
        assertEquals("Uno", song(bigView()));
        // The parcel size of the first song's views becomes the baseline for the check at the end.
        int size = size(notification());
        // 500 ms to prepare, then 180000 ms of play: the song completes, onCompletion calls
        // skip(1) and "Dos" is shown.
        host.idleFor(PREPARE_MILLIS + SONG_MILLIS);
        assertEquals("Dos", song(bigView()));
        host.idleFor(PREPARE_MILLIS);
        // Next from position 1 stores 2, which getCurrentPosition() turns back into 0, so "Uno"
        // returns.
        host.press(R.id.not_next);
        assertEquals("Uno", song(bigView()));
        assertEquals(0, Config.getCurrentPosition());
        // The views do not grow from song to song.
        assertEquals(size, size(notification()));
    }

    /** Bytes that the notification's views take in a parcel, as when they are posted. */
    private static int size(Notification notification) {
        // Both views go into one parcel; if updates piled up in the RemoteViews instead of
        // replacing them, this size would grow with each song.
        Parcel parcel = Parcel.obtain();
        notification.contentView.writeToParcel(parcel, 0);
        notification.bigContentView.writeToParcel(parcel, 0);
        int size = parcel.dataSize();
        parcel.recycle();
        return size;
    }

    @Test
    public void audioFocusPausesDucksAndResumes() {
        launch();
        host.idleFor(PREPARE_MILLIS);
        AudioManager.OnAudioFocusChangeListener listener = audio().getLastAudioFocusRequest().listener;

        // A duckable loss keeps playing at 0.1 volume instead of pausing.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(host.mediaPlayer().isPlaying());
        assertEquals(0.1f, shadowOf(host.mediaPlayer()).getLeftVolume(), 0f);
        // A full loss pauses and marks the pause as focus-caused, so the following gain resumes at
        // volume 1.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertPlaying(false);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(true);
        assertEquals(1f, shadowOf(host.mediaPlayer()).getLeftVolume(), 0f);

        // What the user paused stays paused when focus comes back.
        host.press(R.id.not_pause);
        // The user's pause already stopped playback, so this loss sets no flag and the gain does
        // not resume.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertPlaying(false);
    }

    @Test
    public void refusedFocusPlaysNothing() {
        // The shadow refuses the next focus request, so the prepared song is never started and
        // Play stays visible.
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        launch();
        host.idleFor(PREPARE_MILLIS);
        assertPlaying(false);
    }

    @Test
    public void artworkComesFromTheSongImageOrTheDefault() throws Exception {
        byte[] png = png();
        // Port 0 lets the system choose a free port, and the cover URL is built from the port
        // actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            saveQueue("[{id:'1',song:'Uno',artist:'Banda',url:'http://127.0.0.1/1.mp3',image:'http://127.0.0.1:"
                    + server.getAddress().getPort() + "/cover.png'},{id:'',song:'Dos',artist:'Grupo',url:'http://127.0.0.1/2.mp3'}]");
            launch();
            host.waitForArtwork();
            // A width of 7 shows that the served 7x5 cover, not the default image, reached the
            // notification.
            assertEquals(7, image(bigView()).getWidth());

            host.press(R.id.not_next);
            host.waitForArtwork();
            // "Dos" has no image, so the default artwork appears, and it is 48 pixels wide.
            assertEquals(48, image(bigView()).getWidth());
        } finally {
            server.stop(0);
        }
    }

    /** A 7x5 PNG cover. */
    private static byte[] png() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    /** Each cover arrives only after the user has moved on: to the next song, then to Close. */
    @Test
    public void coverThatComesLateBringsBackNoEarlierNotification() throws Exception {
        byte[] png = png();
        // Each latch holds back one cover's response until the test releases it, after the user
        // has already moved on.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ExecutorService threads = Executors.newCachedThreadPool();
        // A cached pool gives every request its own thread, so one held response does not block
        // the other.
        server.setExecutor(threads);
        server.createContext("/", exchange -> {
            try {
                (exchange.getRequestURI().getPath().equals("/1.png") ? first : second).await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        try {
            String cover = "http://127.0.0.1:" + server.getAddress().getPort();
            saveQueue("[{id:'1',song:'Uno',artist:'Banda',url:'http://127.0.0.1/1.mp3',image:'" + cover + "/1.png'},"
                    + "{id:'2',song:'Dos',artist:'Grupo',url:'http://127.0.0.1/2.mp3',image:'" + cover + "/2.png'}]");
            launch();
            // The load target for the first cover is captured before Next replaces it.
            NotificationTarget late = AndroidHost.artwork();
            host.press(R.id.not_next);
            // The first cover arrives only after Next, and it must not bring back the first song's
            // title.
            first.countDown();
            host.waitForArtwork(late);
            assertEquals("Dos - Grupo", notification().extras.getString(Notification.EXTRA_TITLE));

            // The second cover's target is captured before Close, and that cover is released only
            // after Close.
            late = AndroidHost.artwork();
            host.press(R.id.not_close);
            second.countDown();
            host.waitForArtwork(late);
            // A cover that lands after Close must not post the deleted notification again.
            assertNull(notification());
        } finally {
            // Releasing both latches here lets held handler threads answer at once instead of
            // waiting out their 5 seconds before the server stops.
            first.countDown();
            second.countDown();
            server.stop(0);
            threads.shutdown();
        }
    }

    @Test
    public void nextSavesTheQueueAndPositionForLater() {
        launch();
        host.press(R.id.not_next);
        // Emptying the in-memory queue and setting position -1 forces Config to read what Next
        // saved: position 1 and "Dos".
        Config.mCurrentData = new ArrayList<>();
        Config.mCurrentPosition = -1;
        assertEquals(1, Config.getCurrentPosition());
        assertEquals("Dos", Config.getCurrentData().get(1).getSong());
    }
}
