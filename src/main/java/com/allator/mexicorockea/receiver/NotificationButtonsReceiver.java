package com.allator.mexicorockea.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.allator.mexicorockea.services.PlayerService;

/**
 * Receives the notification's buttons (Config.NOTIFICATION_*) and hands each action to the player.
 */
public class NotificationButtonsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, PlayerService.class).setAction(intent.getAction()));
    }
}
