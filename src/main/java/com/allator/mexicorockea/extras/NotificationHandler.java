/*
 * Builds the app's single ongoing media-player notification, with id 1 on its own channel, and
 * keeps it up to date for the song at Config's current position. All state is static and shared:
 * one cached builder, one notification, a small and a big RemoteViews and the Glide image targets.
 * Each getter fills its field lazily, and the variants that take true rebuild it. create() makes
 * everything anew in the loading state and puts PlayerService in the foreground. setPlay, setPause
 * and disableButtons change which buttons show and post again, and delete() removes the
 * notification; buttons fire broadcasts to NotificationButtonsReceiver, while a tap on the body
 * opens ActivityMain with the big player.
 */
package com.allator.mexicorockea.extras;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.NotificationTarget;
import com.allator.mexicorockea.ActivityMain;
import com.allator.mexicorockea.MainApplication;
import com.allator.mexicorockea.Pojo.Song;
import com.allator.mexicorockea.R;
import com.allator.mexicorockea.receiver.NotificationButtonsReceiver;
import com.allator.mexicorockea.services.PlayerService;

public class NotificationHandler {

    /**
     * Preference key for the created flag, built from the upper-cased Config.BASENAME.
     */
    private static final String NOTIFICATION_CREATE = "NOTIFICATION." + Config.BASENAME.toUpperCase() + ".CREATE";

    /**
     * Every startForeground, notify, cancel and image target uses this id, so all of them address
     * one and the same notification.
     */
    public static final Integer NOTIFICATION_ID = 1;

    private static int PRIORITY_HIGH = NotificationCompat.PRIORITY_HIGH;

    private static boolean create = false;

    /**
     * Filled on first use by getNotification, getNotificationBuilder and getNotificationManager;
     * the regenerate variants replace the first two.
     */
    public static Notification mNotification;
    public static NotificationCompat.Builder mNotificationBuilder;
    public static NotificationManagerCompat mNotificationManager;
    /**
     * Used both for the channel created on Android O and later and for the builder; the two must
     * match or the notification has no channel there.
     */
    private static String CHANNEL_ID = "com.allator.mexicorockea.01";

    /**
     * Overwritten by every image load that setupUIPlayer starts; create() and delete() pass it to
     * Glide's clear to stop a load that is still running.
     */
    private static NotificationTarget notificationTarget;
    // The small view's image target; notificationTarget holds the big view's, which is set up last
    private static NotificationTarget smallNotificationTarget;

    // The "created" state is persisted in preferences, not in the static field
    private static void setCreate(boolean create) {
        Config.getPreference().putBoolean(NOTIFICATION_CREATE, create);
    }

    private static boolean getCreate() {
        // Defaults to false, so before any create() or setPlay(), setPause and disableButtons skip
        // their work.
        return Config.getPreference().getBoolean(NOTIFICATION_CREATE, false);
    }


    // ###########################################################################################
    // Main layout
    // ###########################################################################################
    private static RemoteViews mSmallRemoteViews;
    private static RemoteViews mBigRemoteViews;

    private static Notification getNotification() {
        return getNotification(false);
    }

    /**
     * With true the builder is rebuilt too, so time, title, text, ticker and the tap intent are
     * read again from the current song; the small view is not rebuilt here and keeps the state set
     * on it.
     */
    private static Notification getNotification(boolean regenerate) {
        if (mNotification == null || regenerate)
            mNotification = getNotificationBuilder(regenerate).build();
        return mNotification;
    }

    private static NotificationCompat.Builder getNotificationBuilder() {
        return getNotificationBuilder(false);
    }

    private static NotificationCompat.Builder getNotificationBuilder(boolean regenerate) {
        if (mNotificationBuilder == null || regenerate)
            mNotificationBuilder = createNotificationBuilder();
        return mNotificationBuilder;
    }

    private static NotificationManagerCompat getNotificationManager() {
        // Made once from the application context, then reused by disableButtons and delete.
        if (mNotificationManager == null)
            mNotificationManager = NotificationManagerCompat.from(MainApplication.getAppContext());
        return mNotificationManager;
    }

    private static RemoteViews getSmallRemoteViews() {
        return getSmallRemoteViews(false);
    }

    private static RemoteViews getSmallRemoteViews(boolean regenerate) {
        // The new view is stored in the field before init runs: init calls getSmallRemoteViews()
        // and may build the notification, which asks for the small view again, so storing it later
        // would recurse without end.
        if (mSmallRemoteViews == null || regenerate) {
            mSmallRemoteViews = new RemoteViews(MainApplication.getAppContext().getPackageName(),
                    R.layout.notification_small_player);
            initSmallRemoteViews();
        }
        return mSmallRemoteViews;
    }

    private static RemoteViews getBigRemoteViews() {
        return getBigRemoteViews(false);
    }

    private static RemoteViews getBigRemoteViews(boolean regenerate) {
        // Same order as the small view, since initBigRemoteViews reaches the view only through
        // getBigRemoteViews(); below Jelly Bean the view is made but left without buttons or song
        // data.
        if (mBigRemoteViews == null || regenerate) {
            mBigRemoteViews = new RemoteViews(MainApplication.getAppContext().getPackageName(),
                    R.layout.notification_big_player);
            initBigRemoteViews();
        }
        return mBigRemoteViews;
    }

    /**
     * All five broadcasts use request code 0 and differ only by action, which is enough for
     * Android to keep the PendingIntents apart; the view then starts in the loading state with the
     * current song's data.
     */
    private static void initSmallRemoteViews() {
        // SET ON CLICK NOTIFICATION
        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_close, PendingIntent.getBroadcast(
                MainApplication.getAppContext(), 0,
                new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_CLOSE), 0));

        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_play, PendingIntent.getBroadcast(
                MainApplication.getAppContext(), 0,
                new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_PLAY), 0));

        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_pause, PendingIntent.getBroadcast(
                MainApplication.getAppContext(), 0,
                new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_PAUSE), 0));

        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_next, PendingIntent.getBroadcast(
                MainApplication.getAppContext(), 0,
                new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_NEXT), 0));

        getSmallRemoteViews().setOnClickPendingIntent(R.id.not_prev, PendingIntent.getBroadcast(
                MainApplication.getAppContext(), 0,
                new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_PREVIOUS), 0));

        getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);
        getSmallRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
        getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);

        getSmallRemoteViews().setViewVisibility(R.id.not_prev, View.VISIBLE);
        getSmallRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.GONE);
        setupUIPlayer(getSmallRemoteViews());
        // Taken right after the small view's load starts, before the big view replaces
        // notificationTarget with its own target.
        smallNotificationTarget = notificationTarget;
    }

    /**
     * Same buttons as the small view, plus next shown and its disabled image hidden, then filled
     * with the current song.
     */
    private static void initBigRemoteViews() {
        // SET ON CLICK NOTIFICATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getBigRemoteViews().setOnClickPendingIntent(R.id.not_close, PendingIntent.getBroadcast(
                    MainApplication.getAppContext(), 0,
                    new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_CLOSE), 0));

            getBigRemoteViews().setOnClickPendingIntent(R.id.not_play, PendingIntent.getBroadcast(
                    MainApplication.getAppContext(), 0,
                    new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_PLAY), 0));

            getBigRemoteViews().setOnClickPendingIntent(R.id.not_pause, PendingIntent.getBroadcast(
                    MainApplication.getAppContext(), 0,
                    new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_PAUSE), 0));

            getBigRemoteViews().setOnClickPendingIntent(R.id.not_next, PendingIntent.getBroadcast(
                    MainApplication.getAppContext(), 0,
                    new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_NEXT), 0));

            getBigRemoteViews().setOnClickPendingIntent(R.id.not_prev, PendingIntent.getBroadcast(
                    MainApplication.getAppContext(), 0,
                    new Intent(MainApplication.getAppContext(), NotificationButtonsReceiver.class).setAction(Config.NOTIFICATION_PREVIOUS), 0));

            getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);
            getBigRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
            getBigRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);

            getBigRemoteViews().setViewVisibility(R.id.not_next, View.VISIBLE);
            getBigRemoteViews().setViewVisibility(R.id.not_next_disabled, View.GONE);

            getBigRemoteViews().setViewVisibility(R.id.not_prev, View.VISIBLE);
            getBigRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.GONE);

            setupUIPlayer(getBigRemoteViews());
        }
    }

    private static void setupUIPlayer(RemoteViews remoteViews) {
        // The current position must be a valid index into the current list.
        Song song = Config.getCurrentData().get(Config.getCurrentPosition());
        String album = song.getAlbum();

        remoteViews.setTextViewText(R.id.not_song, song.getSong());
        // A null or empty album hides the album line instead of leaving a blank row; its text is
        // cleared as well.
        if (album == null || album.length() == 0) {
            remoteViews.setViewVisibility(R.id.not_album, View.GONE);
            remoteViews.setTextViewText(R.id.not_album, "");
        } else {
            remoteViews.setViewVisibility(R.id.not_album, View.VISIBLE);
            remoteViews.setTextViewText(R.id.not_album, song.getAlbum());
        }
        remoteViews.setTextViewText(R.id.not_artist, song.getArtist());
        // Songs without an id get the default artwork
        if (!song.getId().equals(""))
            putImageRemoteView(MainApplication.getAppContext(), remoteViews, song.getImage());
        else
            putDefaultImageRemoteView(MainApplication.getAppContext(), remoteViews);
    }

    private static void putDefaultImageRemoteView(Context mContext, RemoteViews mRemoteView) {
        try {
            // The target holds the view, the notification cached at this moment (built here if
            // none exists) and NOTIFICATION_ID; when the bitmap is ready Glide sets it into
            // not_image and posts that notification again. Any exception is printed and the image
            // is left unset.
            notificationTarget = new NotificationTarget(mContext, R.id.not_image, mRemoteView, getNotification(), NOTIFICATION_ID);
            Glide.with(mContext.getApplicationContext()).asBitmap()
                    .load(R.drawable.ic_music_default).into(notificationTarget);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same as the default variant, but loads from the url and shows the default artwork until the
     * download arrives.
     */
    private static void putImageRemoteView(Context mContext, RemoteViews mRemoteView, String url) {
        try {

            notificationTarget = new NotificationTarget(mContext, R.id.not_image, mRemoteView, getNotification(), NOTIFICATION_ID);
            Glide.with(mContext.getApplicationContext()).asBitmap().load(url)
                    .apply(new RequestOptions().placeholder(R.drawable.ic_music_default)).into(notificationTarget);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static NotificationCompat.Builder createNotificationBuilder() {
        Song actualSong = Config.getCurrentData().get(Config.getCurrentPosition());
        Intent goFullPlayerIntent = new Intent(MainApplication.getAppContext(), ActivityMain.class);
        goFullPlayerIntent.putExtra(Config.SHOWBIGPLAYER, true);
        // With SINGLE_TOP and CLEAR_TOP a running ActivityMain receives this intent instead of a
        // new one being stacked on top.
        goFullPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take this
        // intent's extras.
        PendingIntent goFullPlayerPending = PendingIntent.getActivity(MainApplication.getAppContext(), 0,
                goFullPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Runs on every rebuild; creating a channel whose id already exists keeps its importance
        // and updates only name and description. A null sound keeps track changes silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "mexicorockea_chanel_name",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("mexicorockea_chanel_description");
            channel.setSound(null, null);

            NotificationManager notificationManager = MainApplication.getAppContext()
                    .getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Ongoing and not auto-cancelled, so a tap opens the player without dismissing the
        // notification; title, text and ticker all read like "Song A - Artist B" for song "Song A"
        // by "Artist B".
        return new NotificationCompat.Builder(MainApplication.getAppContext(), CHANNEL_ID)
                .setWhen(System.currentTimeMillis())
                .setContent(getSmallRemoteViews())
                .setContentText(actualSong.getSong() + " - " + actualSong.getArtist())
                .setContentTitle(actualSong.getSong() + " - " + actualSong.getArtist())
                .setSmallIcon(R.drawable.ic_music_box)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker(actualSong.getSong() + " - " + actualSong.getArtist())
                .setContentIntent(goFullPlayerPending);
    }

    // ###########################################################################################
    // Notification methods
    // ###########################################################################################
    public static Notification create() {

        Config.imageToLoad = 2;
        // Set before building so the update methods act on this notification; it stays true until
        // delete().
        setCreate(true);
        // Rebuilds builder and notification from the current song; the image targets made just
        // below get this notification. FLAG_NO_CLEAR keeps it from being cleared by the user.
        getNotification(true).flags |= Notification.FLAG_NO_CLEAR;
        // The image loads of the views replaced below are dropped, so that a late one does not
        // post an earlier notification again.
        Glide.with(MainApplication.getAppContext()).clear(smallNotificationTarget);
        Glide.with(MainApplication.getAppContext()).clear(notificationTarget);
        // Both layouts are made anew, in the loading state (spinner shown, play and pause hidden)
        // for the current song: RemoteViews keep every action set on them, so reusing them would
        // grow them with each song. The rebuilt notification still carries the old small view.
        getSmallRemoteViews(true);
        getBigRemoteViews(true);
        getNotification().contentView = getSmallRemoteViews();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getNotification().bigContentView = getBigRemoteViews();
        }
        // There is no try block here, so a failure reaches the caller, unlike in the other public
        // methods; startForeground posts the notification and puts the service in the foreground.
        PlayerService.mPlayerService.startForeground(NOTIFICATION_ID, getNotification());
        return getNotification();
    }

    public static void setPause() {
        // Any exception is printed and swallowed, so the notification stays as it was.
        try {
            // Each call adds further visibility actions to the same RemoteViews; they start over
            // only when create() makes the views anew.
            if (getCreate()) {
                // The rebuilt notification takes the existing small view, not a new one; the big
                // view is assigned again after its changes.
                getNotification(true).flags |= Notification.FLAG_NO_CLEAR;

                getSmallRemoteViews().setViewVisibility(R.id.not_play, View.VISIBLE);
                getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getBigRemoteViews().setViewVisibility(R.id.not_play, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);
                    getNotification().bigContentView = getBigRemoteViews();
                }
                // Calling startForeground again with the same id updates the posted notification
                // in place.
                PlayerService.mPlayerService.startForeground(NOTIFICATION_ID, getNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setPlay() {
        try {
            // Unlike setPause, this sets the flag itself first, so it also brings the notification
            // back after delete() cleared it.
            setCreate(true);
            if (getCreate()) {
                getNotification(true).flags |= Notification.FLAG_NO_CLEAR;

                // Pause is shown and play hidden because the song is playing; the spinner goes
                // away in both views.
                getSmallRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.VISIBLE);
                getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getBigRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_pause, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.GONE);
                    getNotification().bigContentView = getBigRemoteViews();
                }
                PlayerService.mPlayerService.startForeground(NOTIFICATION_ID, getNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the spinner and hides play and pause while a song loads, posting without keeping the
     * service in the foreground; does nothing until the created flag is set.
     */
    public static void disableButtons() {
        try {
            if (getCreate()) {
                getNotification(true).flags |= Notification.FLAG_NO_CLEAR;

                // The small view hides previous and its disabled image alike, while the big view
                // below shows the disabled images for previous and next.
                getSmallRemoteViews().setViewVisibility(R.id.not_prev, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                getSmallRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    getBigRemoteViews().setViewVisibility(R.id.not_next, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_next_disabled, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_prev, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_prev_disabled, View.VISIBLE);
                    getBigRemoteViews().setViewVisibility(R.id.not_play, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_pause, View.GONE);
                    getBigRemoteViews().setViewVisibility(R.id.not_loading_song, View.VISIBLE);
                    getNotification().bigContentView = getBigRemoteViews();
                }

                // false keeps the notification while the service leaves the foreground, so the
                // update is posted through the manager instead of startForeground.
                PlayerService.mPlayerService.stopForeground(false);
                getNotificationManager().notify(NOTIFICATION_ID, getNotification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the notification and marks it as not created; exceptions are printed and swallowed.
     */
    public static void delete() {
        try {
            // Cleared first so setPause and disableButtons do nothing from here on, until create()
            // or setPlay() set it again.
            setCreate(false);
            // A pending image load would post the notification again once it finishes. Clearing
            // it posts the notification once more now, before it is removed below.
            Glide.with(MainApplication.getAppContext()).clear(smallNotificationTarget);
            Glide.with(MainApplication.getAppContext()).clear(notificationTarget);
            // true removes the notification as the service leaves the foreground; cancel below
            // removes it by id as well and is skipped without an application context.
            PlayerService.mPlayerService.stopForeground(true);
            if (MainApplication.getAppContext() != null)
                getNotificationManager().cancel(NOTIFICATION_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
