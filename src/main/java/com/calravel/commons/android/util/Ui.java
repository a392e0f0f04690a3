/*
 * Converts dp to whole pixels using the display density, rounded with Math.round. For example, at
 * density 2.0, a value of 1.25 dp gives 2.5, which rounds to 3 px.
 */
package com.calravel.commons.android.util;

import android.content.Context;
import android.util.TypedValue;

public final class Ui {
    private Ui() {
    }

    public static int dp2px(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }
}
