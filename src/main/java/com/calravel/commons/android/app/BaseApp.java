/*
 * Application base class with a minimal in-process broadcast bus. Receivers are registered with an
 * IntentFilter and kept in registration order. sendLocalBroadcast posts delivery to the main
 * looper. At delivery it picks the receivers whose filter has the intent's action and calls their
 * onReceive with this Application as the context.
 */
package com.calravel.commons.android.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Application with in-process broadcasts: delivered on the main thread, never leave the app. */
public class BaseApp extends Application {
    /**
     * Each receiver has one filter, so registering it again replaces the earlier filter. The
     * insertion order is the order of delivery. All access is guarded by this map's lock.
     */
    private final Map<BroadcastReceiver, IntentFilter> localReceivers = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        synchronized (localReceivers) {
            localReceivers.put(receiver, filter);
        }
    }

    public void unregisterLocalReceiver(BroadcastReceiver receiver) {
        synchronized (localReceivers) {
            localReceivers.remove(receiver);
        }
    }

    public void sendLocalBroadcast(Intent intent) {
        // The work is posted even when called on the main thread, so sendLocalBroadcast returns
        // before any receiver runs.
        mainHandler.post(() -> {
            // The matching receivers are copied under the lock and called after it is released.
            // This lets a receiver register or unregister during onReceive without changing the
            // map while it is being iterated.
            List<BroadcastReceiver> targets = new ArrayList<>();
            synchronized (localReceivers) {
                for (Map.Entry<BroadcastReceiver, IntentFilter> e : localReceivers.entrySet()) {
                    if (e.getValue().hasAction(intent.getAction())) targets.add(e.getKey());
                }
            }
            // A receiver removed after the copy was taken still gets this one intent.
            for (BroadcastReceiver receiver : targets) receiver.onReceive(this, intent);
        });
    }
}
