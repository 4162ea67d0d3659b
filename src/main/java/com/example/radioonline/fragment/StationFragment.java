/*
 * Home screen that puts three station tabs (all, categories, favorites) in a ViewPager linked to a
 * TabLayout. It also shows a banner ad when AdMob is enabled in Constants.
 */
package com.example.radioonline.fragment;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.example.radioonline.R;
import com.example.radioonline.adapter.ViewPagerAdapter;
import com.example.radioonline.utils.Constants;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class StationFragment extends Fragment {

    // ADS
    private AdView mAdView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_home, container, false);

        loadBannerAds(rootView);

        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        setupViewPager(viewPager);

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.result_tabs);
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    private void setupViewPager(ViewPager viewPager) {
        // The child fragment manager makes the three tab fragments belong to this fragment rather
        // than to the activity.
        ViewPagerAdapter adapter = new ViewPagerAdapter(getChildFragmentManager());
        adapter.addFragment(new AllStationFragment(), getString(R.string.text_all));
        adapter.addFragment(new CategoryStationFragment(), getString(R.string.text_styles));
        adapter.addFragment(new FavoriteStationFragment(), getString(R.string.text_favorites));
        // With three pages and a limit of 3, every tab stays alive when the user switches tabs, so
        // their lists and category paging are not rebuilt.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setAdapter(adapter);
    }

    /**
     * Load banner
     */
    private void loadBannerAds(View rootView) {
        // Load ads google AdMod
        if (Constants.isAdMobEnabled) {
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice("YOUR_TEST_DEVICE_ID")
                    .build();

            mAdView.loadAd(adRequest);
        } else {
            mAdView = (AdView) rootView.findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);
        }
    }
}
