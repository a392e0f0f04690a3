/*
 * The layout is a merge, so its children are inflated straight into the given parent. The parent
 * therefore becomes the root, and every view below is looked up inside it. This binding must be
 * created through inflate with a non-null parent.
 */
package com.calravel.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calravel.R;
import com.calravel.pma.feature.nowplaying.view.schedule.ScheduleView;

/** Binding of layout/player_now_playing_expanded.xml (a merge), in the shape view binding generates. */
public final class PlayerNowPlayingExpandedBinding {
    private final ViewGroup rootView;
    public final TextView programName;
    public final TextView programPeriod;
    public final ScheduleView scheduleView;
    public final View nowPlayingProgramPane;
    public final TextView onDemandPlayingTextView;

    /**
     * findViewById searches the whole parent subtree, so a view with the same id elsewhere in the
     * parent can be found first. An id that is missing leaves its field null.
     */
    private PlayerNowPlayingExpandedBinding(ViewGroup rootView) {
        this.rootView = rootView;
        this.programName = rootView.findViewById(R.id.program_name);
        this.programPeriod = rootView.findViewById(R.id.program_period);
        this.scheduleView = rootView.findViewById(R.id.schedule_view);
        this.nowPlayingProgramPane = rootView.findViewById(R.id.now_playing_program_pane);
        this.onDemandPlayingTextView = rootView.findViewById(R.id.on_demand_playing_text_view);
    }

    public ViewGroup getRoot() {
        return rootView;
    }

    public static PlayerNowPlayingExpandedBinding inflate(LayoutInflater inflater, ViewGroup parent) {
        // The two-argument inflate attaches the layout to the parent, which a merge layout
        // requires.
        inflater.inflate(R.layout.player_now_playing_expanded, parent);
        // Returns a binding over the parent, because a merge layout has no root view of its own.
        return new PlayerNowPlayingExpandedBinding(parent);
    }
}
