/*
 * Single-method callback that takes a Segment. Because it has one method, Java and Kotlin callers
 * can pass a lambda.
 */
package com.calravel.component;

import com.calravel.rbm.data.Segment;

public interface OnSegmentChangedListener {
    void onSegmentChanged(Segment segment);
}
