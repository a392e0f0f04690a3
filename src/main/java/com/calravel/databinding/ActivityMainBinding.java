/*
 * Inflates activity_main without a parent and wraps its DrawerLayout root. drawerLayout and
 * getRoot() are the same object. The nested toolbar_root view is wrapped by ToolbarBinding.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;

import androidx.drawerlayout.widget.DrawerLayout;

import com.calravel.R;

/** Binding of layout/activity_main.xml, in the shape view binding generates. */
public final class ActivityMainBinding {
    private final DrawerLayout rootView;
    public final DrawerLayout drawerLayout;
    public final ToolbarBinding toolbarRoot;

    private ActivityMainBinding(DrawerLayout rootView) {
        this.rootView = rootView;
        this.drawerLayout = rootView;
        // Requires toolbar_root to exist in the layout. The bound toolbar is found inside it.
        this.toolbarRoot = ToolbarBinding.bind(rootView.findViewById(R.id.toolbar_root));
    }

    public DrawerLayout getRoot() {
        return rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        // With a null parent, the layout params of the root in the XML are not applied. The cast
        // fails if the layout's root is not a DrawerLayout.
        return new ActivityMainBinding((DrawerLayout) inflater.inflate(R.layout.activity_main, null, false));
    }
}
