/*
 * Runs the app under Robolectric and prints what a user would see after each step. The queue has
 * to be saved before ActivityMain is built, and the run stops early if no player service comes up.
 * Each word of the press property goes to a notification button, to the audio focus listener, or
 * to the notification's tap intent. After every step except TAP, report waits for the song and its
 * image, then prints the notification text, the views that are showing, the image size, and the
 * player's state.
 */
package com.allator.mexicorockea;

import static com.allator.mexicorockea.AndroidHost.PREPARE_MILLIS;
import static com.allator.mexicorockea.AndroidHost.app;
import static com.allator.mexicorockea.AndroidHost.bigView;
import static com.allator.mexicorockea.AndroidHost.image;
import static com.allator.mexicorockea.AndroidHost.notification;
import static com.allator.mexicorockea.AndroidHost.visible;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import com.allator.mexicorockea.extras.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

/**
 * Starts the app as Android would, under Robolectric, from a queue file, then presses what a user
 * or the system would and prints the state after each step. Not a test (mvn test leaves it out):
 * mvn -q test -Dtest=StartApp -Dqueue=queue.json -Dpress=PAUSE,PLAY,NEXT,PREVIOUS,TAP,LOSS,DUCK,GAIN,CLOSE
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /**
     * Maps press words to view ids in the notification's big view, so each word is handled by
     * host.press like a real tap on that button.
     */
    private static final Map<String, Integer> BUTTONS = Map.of("PLAY", R.id.not_play, "PAUSE", R.id.not_pause,
            "NEXT", R.id.not_next, "PREVIOUS", R.id.not_prev, "CLOSE", R.id.not_close);
    /**
     * Each focus word is sent as its AudioManager code to the focus listener the app last
     * registered, as if the system had changed audio focus.
     */
    private static final Map<String, Integer> FOCUS = Map.of("LOSS", AudioManager.AUDIOFOCUS_LOSS,
            "DUCK", AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK, "GAIN", AudioManager.AUDIOFOCUS_GAIN);
    /**
     * These ids are checked in this order, so the shown list always lists buttons from left to
     * right, with prev and next appearing either enabled or disabled.
     */
    private static final int[] SHOWN = {R.id.not_prev, R.id.not_prev_disabled, R.id.not_loading_song,
            R.id.not_play, R.id.not_pause, R.id.not_next, R.id.not_next_disabled, R.id.not_close};

    private final AndroidHost host = new AndroidHost();

    @Test
    public void start() throws Exception {
        Path file = Path.of(System.getProperty("queue", ""));
        // The queue is written before the activity starts, because ActivityMain reads it at
        // launch. If the property is unset or names no regular file, nothing is written.
        if (Files.isRegularFile(file)) AndroidHost.saveQueue(Files.readString(file, StandardCharsets.UTF_8));
        Robolectric.buildActivity(ActivityMain.class).setup();
        // Runs queued main-looper work so the service that the activity started has been created
        // before it is checked.
        host.idle();
        if (host.service() == null) {
            System.out.println("launch: the queue '" + file + "' is empty or missing, so ActivityMain started no player");
            return;
        }
        report("launch");
        for (String word : System.getProperty("press", "").split(",")) {
            if (word.isEmpty()) continue;
            // This is checked before every word, so once CLOSE removes the notification, each
            // later word only prints this line.
            if (notification() == null) {
                System.out.println(word + ": no notification is left to act on");
            } else if (BUTTONS.containsKey(word)) {
                host.press(BUTTONS.get(word));
                report(word);
            } else if (FOCUS.containsKey(word)) {
                // Uses the listener from the latest focus request recorded by the shadow
                // AudioManager, so a focus word only reaches the player after it has asked for
                // focus.
                shadowOf(app().getSystemService(AudioManager.class)).getLastAudioFocusRequest()
                        .listener.onAudioFocusChange(FOCUS.get(word));
                report(word);
            } else if (word.equals("TAP")) {
                // Sends the PendingIntent the way the system would when the notification is
                // tapped, then idles so the activity start is recorded before it is read.
                notification().contentIntent.send();
                host.idle();
                Intent started = shadowOf(app()).getNextStartedActivity();
                System.out.println("TAP: started " + started.getComponent().getShortClassName() + " with "
                        + Config.SHOWBIGPLAYER + "=" + started.getBooleanExtra(Config.SHOWBIGPLAYER, false));
            } else {
                System.out.println(word + ": unknown; use PLAY, PAUSE, NEXT, PREVIOUS, CLOSE, TAP, LOSS, DUCK or GAIN");
            }
        }
    }

    /** Lets the song load and its image arrive, then prints one line of what the user sees and hears. */
    private void report(String step) throws InterruptedException {
        // Gives the player PREPARE_MILLIS of simulated time to finish preparing before its state
        // is read.
        host.idleFor(PREPARE_MILLIS);
        if (notification() == null) {
            System.out.println(step + ": no notification is left; player running: " + (host.service() != null));
            return;
        }
        // Waits for the artwork to finish loading, then reads the notification again so the image
        // is the new one.
        host.waitForArtwork();
        Notification notification = notification();
        View big = bigView();
        StringBuilder shown = new StringBuilder();
        for (int id : SHOWN) {
            if (visible(big, id)) shown.append(app().getResources().getResourceEntryName(id)).append(' ');
        }
        Bitmap bitmap = image(big);
        System.out.println(step + ": title '" + notification.extras.getString(Notification.EXTRA_TITLE)
                + "' | song '" + text(big, R.id.not_song) + "' album '" + text(big, R.id.not_album)
                + "' artist '" + text(big, R.id.not_artist) + "' | shown: " + shown
                + "| image: " + (bitmap == null ? "none" : bitmap.getWidth() + "x" + bitmap.getHeight() + " bitmap")
                + " | playing: " + host.mediaPlayer().isPlaying()
                + " volume: " + shadowOf(host.mediaPlayer()).getLeftVolume());
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // A view that is not VISIBLE prints as (hidden), so text it still holds from an earlier
        // song does not show up.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "(hidden)";
    }
}
