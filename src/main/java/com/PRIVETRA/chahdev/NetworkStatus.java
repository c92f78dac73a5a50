package com.PRIVETRA.chahdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Keeps what the last connectivity broadcast said.
 */
public class NetworkStatus extends BroadcastReceiver {
    private static volatile boolean available = true;

    /** True unless the last connectivity broadcast said there is no network. */
    static boolean isAvailable() {
        return available;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
}
