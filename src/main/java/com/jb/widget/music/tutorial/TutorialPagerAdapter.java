/*
 * Pager adapter for the tutorial. TITLES and TEXTS are parallel arrays indexed by page position.
 * getItem builds a PageFragment whose only input is its text resource id, stored in the arguments.
 * getPageTitle reads the same position from TITLES for the tab strip.
 */
package com.jb.widget.music.tutorial;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.jb.widget.music.R;

/**
 * The tutorial's pages, each with a tab title and a short text on what the app needs.
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {
    /**
     * The page count comes from TITLES alone, so TEXTS must have at least as many entries or
     * getItem throws for the last pages.
     */
    private static final int[] TITLES = {R.string.tutorial_widget_title, R.string.tutorial_access_title,
            R.string.tutorial_place_title, R.string.tutorial_settings_title};
    private static final int[] TEXTS = {R.string.tutorial_widget_text, R.string.tutorial_access_text,
            R.string.tutorial_place_text, R.string.tutorial_settings_text};

    private final Context context;

    public TutorialPagerAdapter(Context context, FragmentManager fragmentManager) {
        // With this behaviour only the page on screen is moved to resumed. Neighbouring pages stop
        // at started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        Bundle arguments = new Bundle();
        // The id goes in the arguments rather than a field, so a page the FragmentManager
        // recreates after a restore can still read it.
        arguments.putInt("text", TEXTS[position]);
        Fragment page = new PageFragment();
        page.setArguments(arguments);
        return page;
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside the four entries throws ArrayIndexOutOfBoundsException rather than
        // giving a null title.
        return context.getString(TITLES[position]);
    }

    public static class PageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The tutorial_page layout's root must be a TextView, or this cast fails.
            TextView text = (TextView) inflater.inflate(R.layout.tutorial_page, container, false);
            text.setText(requireArguments().getInt("text"));
            return text;
        }
    }
}
