package com.calravel.commons.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/** Starts an activity of this app with the extras of the given data intent. */
public class LocalIntentStarter {
    private final Class<? extends Activity> activityClass;
    private final Intent data;

    public LocalIntentStarter(Class<? extends Activity> activityClass, Intent data) {
        this.activityClass = activityClass;
        this.data = data;
    }

    public void start(Context context) {
        // Only the extras of data are copied; its action and data URI are not.
        Intent intent = new Intent(context, activityClass).putExtras(data);
        // Starting an activity from a service or application context needs a new task, else
        // startActivity throws.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
