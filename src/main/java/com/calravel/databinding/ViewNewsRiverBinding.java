/*
 * Merge layout that inflate adds directly into the given parent. It holds the list, progress,
 * empty-text and filter views, and each is found by id inside that parent afterwards. The parent
 * is the binding's root.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calravel.R;
import com.calravel.pma.feature.main.view.FilterView;

/** Binding of layout/view_news_river.xml (a merge), in the shape view binding generates. */
public final class ViewNewsRiverBinding {
    private final ViewGroup rootView;
    public final RecyclerView content;
    public final View progressBar;
    public final TextView empty;
    public final FilterView filter;

    /**
     * Each lookup searches the parent's whole subtree. Any view that is missing leaves its field
     * null.
     */
    private ViewNewsRiverBinding(ViewGroup rootView) {
        this.rootView = rootView;
        this.content = rootView.findViewById(R.id.content);
        this.progressBar = rootView.findViewById(R.id.progress_bar);
        this.empty = rootView.findViewById(R.id.empty);
        this.filter = rootView.findViewById(R.id.filter);
    }

    public ViewGroup getRoot() {
        return rootView;
    }

    public static ViewNewsRiverBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The parent must be non-null because a merge layout has no root of its own. The views are
        // attached to it at once.
        inflater.inflate(R.layout.view_news_river, parent);
        // getRoot() returns the parent passed in, not a view created from the layout.
        return new ViewNewsRiverBinding(parent);
    }
}
