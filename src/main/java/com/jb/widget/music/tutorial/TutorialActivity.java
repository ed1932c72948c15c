/*
 * Shows a paged tutorial, with tabs tied to a view pager and one floating button that steps
 * through it. Each tap moves one page forward. On the last page a tap instead offers to pin the
 * music widget and closes the activity. A page-change listener keeps the button icon in step,
 * showing a check mark on the last page and a next arrow elsewhere. Back works only when the
 * launching intent asks for it.
 */
package com.jb.widget.music.tutorial;

import com.jb.widget.music.databinding.ActivityTutorialBinding;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jb.widget.music.MusicWidgetProvider;
import com.jb.widget.music.R;

import app.actionbar.ToolbarHost;

public final class TutorialActivity extends ToolbarHost {

    private ActivityTutorialBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The binding must exist before setContentView and the listeners below, since they all
        // reach their views through it.
        binding = ActivityTutorialBinding.inflate(LayoutInflater.from(this));

        this.setContentView(binding.getRoot());
        FragmentManager fragmentManager = this.getSupportFragmentManager();
        TutorialPagerAdapter adapter = new TutorialPagerAdapter(this, fragmentManager);
        binding.viewPager.setAdapter(adapter);

        binding.tabLayout.setupWithViewPager(binding.viewPager);

        binding.fab.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View it) {
                // advance returns false only on the last page, which is the signal to finish.
                boolean advanced = advance();
                if (!advanced) {
                    TutorialActivity.this.finish();
                }
            }
        });

        binding.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                int resId = R.drawable.ic_navigate_next_white_18dp;
                if (isLastPage(position)) {
                    resId = R.drawable.ic_check_white_18dp;
                }

                binding.fab.setImageResource(resId);
            }
        });
    }

    /**
     * With no adapter there is nothing to page through, so it counts as the last page and a tap
     * finishes. With three pages the count is 3, so position 2 is last.
     */
    private boolean isLastPage(int position) {
        PagerAdapter adapter = binding.viewPager.getAdapter();
        if (adapter == null) {
            return true;
        } else {
            return position == adapter.getCount() - 1;
        }
    }

    private boolean advance() {
        ViewPager viewPager = binding.viewPager;
        boolean lastPage = this.isLastPage(viewPager.getCurrentItem());
        if (!lastPage) {
            viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
            return true;
        } else {
            // On the last page, offer to pin the widget if none has been placed yet
            if (Build.VERSION.SDK_INT >= 26) {
                ComponentName provider = new ComponentName(this, MusicWidgetProvider.class);
                AppWidgetManager manager = AppWidgetManager.getInstance(this);
                int[] ids = manager.getAppWidgetIds(provider);
                // Pinning is requested only when no widget of this provider is placed yet; the two
                // nulls pass no extras and no success callback.
                if (ids.length == 0) {
                    AppWidgetManager.getInstance(this).requestPinAppWidget(provider, null, null);
                }
            }

            return false;
        }
    }

    @Override
    public void onBackPressed() {
        // Unless the intent sets allowBackButton to true, back presses are swallowed, so the
        // tutorial can only be left through the button.
        if (this.getIntent().getBooleanExtra("allowBackButton", false)) {
            super.onBackPressed();
        }
    }
}
