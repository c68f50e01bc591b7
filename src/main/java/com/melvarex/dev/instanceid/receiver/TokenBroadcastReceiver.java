/*
 * Abstract BroadcastReceiver with no members; concrete subclasses still must implement onReceive.
 */
package com.melvarex.dev.instanceid.receiver;

import android.content.BroadcastReceiver;

public abstract class TokenBroadcastReceiver extends BroadcastReceiver {
}
