/*
 * Opens three screens in Robolectric and checks them through their views: the app picker's list
 * and the result it returns, the tutorial's paging and back handling, and the themed check box's
 * tint. The picker's package list comes from Device installs plus one resolve entry for an audio
 * VIEW intent. The tutorial and check-box tests start TutorialActivity directly, and the check box
 * uses it only as a themed context.
 */
package com.jb.widget.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.CompoundButtonCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.jb.widget.music.settings.AppSelectionActivity;
import com.jb.widget.music.tutorial.TutorialActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.tint.MaterialThemeCheckBox;

/** J8 app picker, J9 tutorial and J11 check box. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void appPickerListsMediaAppsFirstAndReturnsTheChoice() {
        Device.install("org.example.tunes", "Tunes");
        Device.install("com.spotify.music", "Spotify");
        Device.install("org.example.notes", "Notes");
        Device.install("org.example.cards", "Cards");
        // Only Tunes answers an audio VIEW intent, which the assertions expect to put it among the
        // media apps; Notes and Cards resolve nothing and land under other apps.
        ResolveInfo tunes = new ResolveInfo();
        tunes.activityInfo = new ActivityInfo();
        tunes.activityInfo.packageName = "org.example.tunes";
        tunes.activityInfo.name = "org.example.tunes.Player";
        shadowOf(Device.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW).setType("audio/*"), tunes);

        AppSelectionActivity activity = Robolectric.buildActivity(AppSelectionActivity.class).setup().get();
        Device.idle();
        ListView list = activity.findViewById(R.id.list_view_apps);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        // Each row is inflated and its text read from the header title when the view type is 1, or
        // from the app title otherwise, which gives the visible order.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(adapter.getItemViewType(i) == 1 ? R.id.header_title : R.id.app_title))
                    .getText().toString());
        }
        // The media section holds its header, a "None" row, then apps by label; the other apps
        // follow their own header, also by label, so Cards comes before Notes.
        assertEquals(List.of("Media apps", "None", "Spotify", "Tunes", "Other apps"), rows.subList(0, 5));
        assertTrue(rows.indexOf("Cards") > 4 && rows.indexOf("Cards") < rows.indexOf("Notes"));
        // Row 2, the player that is already selected, is drawn at half alpha.
        assertEquals(0.5f, adapter.getView(2, null, list).getAlpha(), 0f);

        // Clicking the already selected row only shows a toast and keeps the picker open.
        list.performItemClick(null, 2, 0);
        assertEquals(Device.app().getString(R.string.settings_appselection_toast_alreadyselected), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Clicking Tunes finishes with RESULT_OK and returns its label and package as extras.
        list.performItemClick(null, 3, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("Tunes", shadowOf(activity).getResultIntent().getStringExtra("app_label"));
        assertEquals("org.example.tunes", shadowOf(activity).getResultIntent().getStringExtra("app_packagename"));
    }

    @Test
    public void tutorialPagesThroughAndCloses() {
        TutorialActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        ViewPager pager = activity.findViewById(R.id.view_pager);
        FloatingActionButton next = activity.findViewById(R.id.fab);
        // Four pages, with the access page second; back is ignored when the activity starts
        // without the allowBackButton extra.
        assertEquals(4, tabs.getTabCount());
        assertEquals(Device.app().getString(R.string.tutorial_access_title), tabs.getTabAt(1).getText());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Each FAB click moves one page forward, and idling lets the pager settle: 0 to 1, 1 to 2,
        // then 2 to 3.
        for (int page = 1; page < 4; page++) {
            next.performClick();
            Device.idle();
            assertEquals(page, pager.getCurrentItem());
        }
        // On the last page the FAB shows the check icon, and one more click closes the tutorial.
        assertEquals(R.drawable.ic_check_white_18dp, shadowOf(next.getDrawable()).getCreatedFromResId());
        next.performClick();
        assertTrue(activity.isFinishing());

        // Started with allowBackButton set to true, back closes the tutorial.
        TutorialActivity fromSettings = Robolectric.buildActivity(TutorialActivity.class,
                new Intent().putExtra("allowBackButton", true)).setup().get();
        fromSettings.onBackPressed();
        assertTrue(fromSettings.isFinishing());
    }

    @Test
    public void checkBoxTintsFromTheTheme() {
        AppCompatActivity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        MaterialThemeCheckBox box = new MaterialThemeCheckBox(activity, null);
        activity.setContentView(box);
        ColorStateList tint = CompoundButtonCompat.getButtonTintList(box);
        int primary = activity.getColor(R.color.colorPrimary);
        // Checked and enabled gives the primary color, while enabled-unchecked and
        // checked-disabled each get a different color.
        assertEquals(primary, tint.getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        int unchecked = tint.getColorForState(new int[] {android.R.attr.state_enabled}, 0);
        int disabled = tint.getColorForState(new int[] {android.R.attr.state_checked}, 0);
        assertTrue(unchecked != primary && disabled != unchecked);
        // An empty state set matches the disabled entry, so it gives the same color as
        // checked-but-disabled.
        assertEquals(disabled, tint.getColorForState(new int[0], 0));

        // Turning theme colors off removes the button tint entirely.
        box.setUseMaterialThemeColors(false);
        assertNull(CompoundButtonCompat.getButtonTintList(box));
    }
}
