/*
 * Inflates activity_tutorial with no parent and looks up the pager, tab strip and floating button
 * once by id. The caller gets the views as fields and uses getRoot() as its content view.
 */
package com.jb.widget.music.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.jb.widget.music.R;

/**
 * View binding of activity_tutorial.
 */
public final class ActivityTutorialBinding {
    private final View root;
    public final ViewPager viewPager;
    public final TabLayout tabLayout;
    public final FloatingActionButton fab;

    private ActivityTutorialBinding(View root) {
        this.root = root;
        // Each findViewById gives null if the layout lacks that id, so these fields may be null
        // after a layout edit.
        viewPager = root.findViewById(R.id.view_pager);
        tabLayout = root.findViewById(R.id.tab_layout);
        fab = root.findViewById(R.id.fab);
    }

    public static ActivityTutorialBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, the root's XML layout params are applied only
        // once the caller adds it to a parent.
        return new ActivityTutorialBinding(inflater.inflate(R.layout.activity_tutorial, null, false));
    }

    public View getRoot() {
        return root;
    }
}
