/*
 * Receives a broadcast and, whatever the intent holds, finishes the current Unity activity and
 * removes its task from the recent-tasks list.
 */
package com.welvanix.media2.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class DeleteIntentBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        UnityPlayer.currentActivity.finishAndRemoveTask();
    }
}
