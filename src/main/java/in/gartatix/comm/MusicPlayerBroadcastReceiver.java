/*
 * Relays ACTION_PLAYER_NOTIFICATION broadcasts as an in-process ACTION_RESENT_NOT local broadcast,
 * copying the MODE extra, so that only receivers registered with LocalBroadcastManager in this app
 * get it.
 */
package in.gartatix.comm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class MusicPlayerBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if ("ACTION_PLAYER_NOTIFICATION".equals(intent.getAction())) {
            // A missing MODE extra is passed on as null; every other action is ignored.
            String mode = intent.getStringExtra("MODE");
            Intent intent2 = new Intent("ACTION_RESENT_NOT");
            intent2.putExtra("MODE", mode);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent2);
        }
    }
}
