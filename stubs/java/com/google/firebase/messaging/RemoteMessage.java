// Stand-in for Firebase Cloud Messaging: a push message, held as the Bundle of extras it came
// with. Its notification block is read from the "title" and "body" extras.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    @Nullable
    public Notification getNotification() {
        String title = bundle.getString("title");
        String body = bundle.getString("body");
        return title == null && body == null ? null : new Notification(title, body);
    }

    public Intent toIntent() {
        return new Intent().putExtras(bundle);
    }

    /** The message's string extras. */
    public Map<String, String> getData() {
        // Every string extra counts as data; Firebase drops its reserved keys.
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        @Nullable
        public String getTitle() {
            return title;
        }

        @Nullable
        public String getBody() {
            return body;
        }
    }
}
