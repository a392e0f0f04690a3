/*
 * Static helpers for finding the hosting FragmentActivity of a Context and for reaching the
 * application's resources through App.ctx().
 */
package com.calravel.commons.android.app;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.calravel.App;

public final class Ctx {
    private Ctx() {
    }

    /** The FragmentActivity the context is or wraps, else null. */
    @Nullable
    public static FragmentActivity fragmentActivity(Context context) {
        // Unwraps base contexts one level at a time. For example, a ContextThemeWrapper around a
        // FragmentActivity yields that activity. The loop ends at the first context that is not a
        // ContextWrapper and returns null.
        while (context instanceof ContextWrapper) {
            if (context instanceof FragmentActivity) return (FragmentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    /**
     * Returns the application's resources, not those of any activity. Valid only after
     * App.onCreate.
     */
    public static Resources res() {
        return App.ctx().getResources();
    }
}
