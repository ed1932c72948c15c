/*
 * Inflates content_apk_selection without a parent and keeps its list of apps and its empty-state
 * text as fields. getRoot() hands the inflated tree to the caller.
 */
package com.jb.widget.music.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jb.widget.music.R;

/**
 * View binding of content_apk_selection.
 */
public final class ContentApkSelectionBinding {
    private final View root;
    public final ListView listViewApps;
    public final TextView emptyView;

    private ContentApkSelectionBinding(View root) {
        this.root = root;
        // These lookups give null when the layout has no such id, so the list and empty view
        // depend on these ids staying in the layout.
        listViewApps = root.findViewById(R.id.list_view_apps);
        emptyView = root.findViewById(R.id.empty_view);
    }

    public static ContentApkSelectionBinding inflate(LayoutInflater inflater) {
        return new ContentApkSelectionBinding(inflater.inflate(R.layout.content_apk_selection, null, false));
    }

    public View getRoot() {
        return root;
    }
}
