package com.allator.mexicorockea;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.allator.mexicorockea.extras.Config;
import com.allator.mexicorockea.services.PlayerService;

/**
 * The launcher, and the screen the notification brings back (with Config.SHOWBIGPLAYER).
 * It starts the player when there is a play queue and the player is not running yet.
 */
public class ActivityMain extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!Config.getCurrentData().isEmpty() && !Config.playerServiceStarted) {
            startService(new Intent(this, PlayerService.class));
        }
    }
}
