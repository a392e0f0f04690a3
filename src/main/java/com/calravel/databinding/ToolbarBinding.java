/*
 * Wraps a view already inflated from toolbar.xml, whose root is a FrameLayout, and exposes the
 * Toolbar inside it. ActivityMainBinding builds it through bind().
 */
package com.calravel.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.Toolbar;

import com.calravel.R;

/** Binding of layout/toolbar.xml, in the shape view binding generates. */
public final class ToolbarBinding {
    private final FrameLayout rootView;
    public final Toolbar toolbar;

    private ToolbarBinding(FrameLayout rootView) {
        this.rootView = rootView;
        // Null when the FrameLayout has no child with the toolbar id.
        this.toolbar = rootView.findViewById(R.id.toolbar);
    }

    public FrameLayout getRoot() {
        return rootView;
    }

    public static ToolbarBinding bind(View view) {
        // The cast requires a FrameLayout. A null view passes the cast but then fails at
        // findViewById in the constructor.
        return new ToolbarBinding((FrameLayout) view);
    }
}
