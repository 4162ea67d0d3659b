/*
 * Checks the first screen that a launcher tap opens. StationFragment must be in the main
 * container, and the pager and tab row must each have three entries titled by text_all,
 * text_styles and text_favorites in that order. The banner ad view must be visible.
 */
package com.example.radioonline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.fragment.StationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OpenAppTest {

    @Test
    public void launcherShowsTheThreeTabsAndTheBanner() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.example.radioonline", MainActivity.class.getName());
        // setup runs the activity to resumed, so the fragment transaction from onCreate has been
        // executed before the checks.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof StationFragment);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.result_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.text_all), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.text_styles), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.text_favorites), tabs.getTabAt(2).getText());
        // The ad view must be VISIBLE, not just present, so a hidden banner fails this test.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
    }
}
