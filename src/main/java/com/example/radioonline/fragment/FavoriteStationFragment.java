/*
 * Lists the favorite stations held in the local database through DatabaseHandler, without any
 * network request. Each way of loading goes through getFavoritesStations: the first view creation,
 * a swipe-to-refresh and a "FAVORITE_STATION" broadcast. That method rebuilds the list shared with
 * the adapter in place. The whole list is read at once, so load-more has nothing further to fetch.
 * Tapping a station hands it to MainActivity to play.
 */
package com.example.radioonline.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.example.radioonline.R;
import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.adapter.StationListAdapter;
import com.example.radioonline.helper.DatabaseHandler;
import com.example.radioonline.model.Station;
import com.example.radioonline.utils.AppFunction;
import com.example.radioonline.utils.RequestUrlConstant;
import com.example.radioonline.utils.widget.LoadMoreListView;

import java.util.ArrayList;

public class FavoriteStationFragment extends Fragment implements StationListAdapter.StationInterfaceClick, RequestUrlConstant {

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private LinearLayout emptyLayout;
    private ProgressBar stationProgressBar;
    private StationListAdapter stationListAdapter;
    private LoadMoreListView stationListView;
    private ArrayList<Station> stationArrayList = new ArrayList<Station>();

    /**
     * Reloads the list when a "FAVORITE_STATION" broadcast arrives, using the progress-bar path
     * rather than the swipe indicator; an intent with no action is ignored.
     */
    private BroadcastReceiver mFavoriteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("FAVORITE_STATION")) {
                getFavoritesStations(false);
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("FAVORITE_STATION");
        // Registered on the application context; onDestroy unregisters it from that same context.
        getActivity().getApplicationContext().registerReceiver(mFavoriteReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_favorite_channel, container, false);

        initViews(rootView);
        getFavoritesStations(false);

        return rootView;
    }

    private void initViews(View rootView) {

        stationListView = (LoadMoreListView) rootView.findViewById(R.id.listView_station);
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.station_swipe_refresh);
        stationProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_station);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ln_empty_list);

        // Refresh after swipe screen
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        getFavoritesStations(true);
                    }
                }
        );

        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // The database read returns every favorite at once, so load-more is finished
                // straight away.
                stationListView.onLoadMoreComplete();
            }
        });

        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, FavoriteStationFragment.this);
        stationListView.setAdapter(stationListAdapter);
    }

    /**
     * isRefresh picks the indicator: true means the swipe spinner is already showing and is
     * stopped at the end, false shows the progress bar and then hides it.
     */
    private void getFavoritesStations(Boolean isRefresh) {
        // Cleared first so each reload replaces the list instead of appending duplicates of the
        // stations already shown.
        stationArrayList.clear();

        if (!isRefresh) {
            stationProgressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        DatabaseHandler db = new DatabaseHandler(getActivity());
        // The read completes within this call, before the adapter is notified and the empty view
        // is chosen from the new count.
        stationArrayList.addAll(db.getAllFavoriteStations());
        stationListAdapter.notifyDataSetChanged();

        if (isRefresh) {
            mSwipeRefreshLayout.setRefreshing(false);
            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
        } else {
            stationProgressBar.setVisibility(View.GONE);
            AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
        }
    }


    @Override
    public void openStationInfo() {
    }

    @Override
    public void openStation(Station station) {
        ((MainActivity) getActivity()).openPlayerStation(station);
    }

    @Override
    public void onDestroy() {
        // Unregistered from the application context it was registered on in onResume.
        getActivity().getApplicationContext().unregisterReceiver(mFavoriteReceiver);
        super.onDestroy();
    }
}
