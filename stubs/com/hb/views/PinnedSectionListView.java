package com.hb.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for the PinnedSectionListView copy the app names com.hb.views: it hands on to the real
 * de.halfbit.pinnedsection one (served), whose adapters this nested interface extends, so section
 * headers of a {@link PinnedSectionListAdapter} are pinned by halfbit's code.
 */
public class PinnedSectionListView extends de.halfbit.pinnedsection.PinnedSectionListView {

    public interface PinnedSectionListAdapter
            extends de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter {
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
