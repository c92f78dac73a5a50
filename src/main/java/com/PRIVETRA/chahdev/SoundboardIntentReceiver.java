/*
 * Receives broadcasts but does nothing with the intents it is given.
 */
package com.PRIVETRA.chahdev;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
