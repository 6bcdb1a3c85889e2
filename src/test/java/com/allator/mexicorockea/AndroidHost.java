package com.allator.mexicorockea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.allator.mexicorockea.Pojo.Song;
import com.allator.mexicorockea.extras.Config;
import com.allator.mexicorockea.extras.NotificationHandler;
import com.allator.mexicorockea.services.PlayerService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.NotificationTarget;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The part of Android that Robolectric leaves to its caller: it runs the services the app starts,
 * lets the main looper run, and presses the notification's views. ShadowMediaPlayer stands in for
 * the audio device: every source plays for SONG_MILLIS.
 */
public class AndroidHost {

    public static final int SONG_MILLIS = 180_000;
    public static final int PREPARE_MILLIS = 500;

    private ServiceController<PlayerService> player;
    private int startId = 0;

    public AndroidHost() {
        forgetStatics();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(SONG_MILLIS, PREPARE_MILLIS));
    }

    /**
     * Robolectric gives each test a new Application but keeps static fields: drop those that hold
     * the previous one, as a new process would.
     */
    private static void forgetStatics() {
        try {
            for (String name : new String[]{"Preference", "mCurrentData"}) forget(Config.class, name);
            for (String name : new String[]{"mNotification", "mNotificationBuilder", "mNotificationManager",
                    "mSmallRemoteViews", "mBigRemoteViews", "notificationTarget", "smallNotificationTarget"}) forget(NotificationHandler.class, name);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Config.mCurrentPosition = -1;
        Config.playerServiceStarted = false;
        PlayerService.mPlayerService = null;
        Glide.tearDown();
    }

    private static void forget(Class<?> owner, String name) throws ReflectiveOperationException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Saves a JSON queue where the player keeps its queue, as an earlier run of it would have. */
    public static void saveQueue(String json) {
        ArrayList<Song> queue = new Gson().fromJson(json, new TypeToken<ArrayList<Song>>() {}.getType());
        if (queue != null) Config.getPreference().putListObject(Config.PLAYER_CURRENT_DATA, queue);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and every service start or stop until nothing is left to do. */
    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (player == null) player = Robolectric.buildService(PlayerService.class, started).create();
            player.withIntent(started).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (player != null && shadowOf(player.get()).isStoppedBySelf()) {
            player.destroy();
            player = null;
        }
    }

    /** Lets the clock run on, as while a song loads or plays. */
    public void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    public PlayerService service() {
        return player == null ? null : player.get();
    }

    /** The service's MediaPlayer, as the audio device sees it. */
    public MediaPlayer mediaPlayer() {
        return (MediaPlayer) read(PlayerService.class, "mMediaPlayer", service());
    }

    /** Idles until Glide has loaded (or failed to load) the notification's latest image, 10 s at most. */
    public void waitForArtwork() throws InterruptedException {
        waitForArtwork(artwork());
    }

    /** Idles until Glide has finished or dropped the image load into target, 10 s at most. */
    public void waitForArtwork(NotificationTarget target) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (target != null && target.getRequest() != null && target.getRequest().isRunning()
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    /** Where the notification's latest image load goes. */
    public static NotificationTarget artwork() {
        return (NotificationTarget) read(NotificationHandler.class, "notificationTarget", null);
    }

    private static Object read(Class<?> owner, String name, Object instance) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(instance);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player's notification as posted, or null. */
    public static Notification notification() {
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        return shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_ID);
    }

    /** The notification's big view, inflated as the system would show it. */
    public static View bigView() {
        return notification().bigContentView.apply(app(), null);
    }

    public static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The bitmap that the notification's image shows, or null. */
    public static Bitmap image(View root) {
        Drawable drawable = ((ImageView) root.findViewById(R.id.not_image)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /** Clicks a view of the notification's big view, then lets the app handle it. */
    public void press(int id) {
        bigView().findViewById(id).performClick();
        idle();
    }

    /** Clicks a view of the notification's small view, then lets the app handle it. */
    public void pressSmall(int id) {
        notification().contentView.apply(app(), null).findViewById(id).performClick();
        idle();
    }
}
