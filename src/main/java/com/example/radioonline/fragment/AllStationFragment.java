/*
 * Shows stations from a remote search in a paging list with pull-to-refresh, asking for fifty at a
 * time. All loading goes through getAllStationRequest: onCreateView calls it for page 1, the swipe
 * listener first resets page and isMore, and the load-more listener first raises page. Each
 * response adds to stationArrayList, the same list the adapter reads, clearing it first when page
 * is 1. Each response also stops whichever indicator began the request: the progress bar, the
 * swipe spinner or the list footer. A failed later page lowers page again so that it is retried.
 */
package com.example.radioonline.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.example.radioonline.AppController;
import com.example.radioonline.R;
import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.adapter.StationListAdapter;
import com.example.radioonline.model.Station;
import com.example.radioonline.utils.AppFunction;
import com.example.radioonline.utils.CacheRequest;
import com.example.radioonline.utils.JsonParser;
import com.example.radioonline.utils.RequestUrlConstant;
import com.example.radioonline.utils.widget.LoadMoreListView;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllStationFragment extends Fragment implements
        StationListAdapter.StationInterfaceClick, RequestUrlConstant {

    private LoadMoreListView stationListView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Shared with the adapter by reference, so it is changed in place with clear and addAll rather
     * than replaced.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<Station>();
    private StationListAdapter stationListAdapter;
    /**
     * Becomes false when a page comes back empty; load-more then stops requesting until a refresh
     * sets it back to true.
     */
    private Boolean isMore = true;
    /**
     * The one-based page of the latest request. Load-more raises it before sending, and the
     * failure handlers lower it again.
     */
    private int page = 1;
    private ProgressBar stationProgressBar;
    private LinearLayout emptyLayout;

    public AllStationFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_all_channel, container, false);
        initViews(view);
        // The first load uses isRefresh false with page 1, so the centre progress bar shows
        // instead of the swipe spinner.
        getAllStationRequest(false);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void initViews(View view) {
        stationListView = (LoadMoreListView) view
                .findViewById(R.id.listView_station);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view
                .findViewById(R.id.station_swipe_refresh);
        stationProgressBar = (ProgressBar) view
                .findViewById(R.id.progressBar_station);
        emptyLayout = (LinearLayout) view.findViewById(R.id.ln_empty_list);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset before requesting so that the response clears the list instead of
                // appending, and so that paging works again after an earlier empty page.
                page = 1;
                isMore = true;
                getAllStationRequest(true);
            }
        });
        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                // With no more pages left, the footer is closed without sending a request.
                if (isMore) {
                    page++;
                    getAllStationRequest(false);
                }else{
                    stationListView.onLoadMoreComplete();
                }
            }
        });
        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, this);
        stationListView.setAdapter(stationListAdapter);
    }

    /**
     * Both listeners capture isRefresh, which decides which indicator they stop; page is read
     * again when the reply arrives, not when it was sent.
     */
    private void getAllStationRequest(Boolean isRefresh) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("k", "YOUR_SHOUTCAST_API_KEY");
        params.put("genre_id", "0");
        params.put("mt", "audio/mpeg");
        params.put("f", "json");
        // Sent as "offset,50", where AppFunction.getOffset turns the current page into the
        // starting offset and 50 is the count.
        params.put("limit",
                String.valueOf(AppFunction.getOffset(page)) + ",50");

        // Only a first page that is not a refresh shows the progress bar and hides the empty
        // layout; refreshes rely on the swipe spinner, and later pages on the list footer.
        if (!isRefresh && page == 1) {
            stationProgressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        // getUrlGET builds the URL from the params map. The reply arrives as a raw
        // NetworkResponse, so the body is decoded here.
        CacheRequest allChannelRequest = new CacheRequest(Request.Method.GET,
                AppFunction.getUrlGET("http://api.shoutcast.com/station/advancedsearch", params),
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // Decodes the body with the charset named in the response headers;
                            // Volley's parseCharset falls back to ISO-8859-1 when none is named.
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));

                            try {
                                // The expected shape is response.statusCode plus
                                // response.data.stationlist.station as an array; any missing key
                                // throws a JSONException into the handler below.
                                JSONObject responseObject = new JSONObject(jsonString).getJSONObject("response");
                                int statusCode = responseObject.getInt("statusCode");
                                if (statusCode == 200){
                                    JSONObject dataObject = responseObject.getJSONObject("data");
                                    JSONObject stationListObject = dataObject.getJSONObject("stationlist");
                                    JSONArray stationArray = stationListObject.getJSONArray("station");

                                    List<Station> list = JsonParser.getStationList(stationArray);
                                    // The list is cleared on page 1 before the size check, so an
                                    // empty first page leaves no rows.
                                    if (page == 1){
                                        stationArrayList.clear();
                                    }
                                    if (list.size() > 0){
                                        stationArrayList.addAll(list);
                                        stationListAdapter.notifyDataSetChanged();

                                    }else{
                                        // An empty page marks the end. page keeps its raised
                                        // value, and the next load-more only closes the footer.
                                        isMore = false;
                                    }
                                    // Each way of starting a request has its own stop: the spinner
                                    // for a refresh, the progress bar plus the empty-layout check
                                    // for the first page, and the footer for later pages.
                                    if (isRefresh){
                                        mSwipeRefreshLayout.setRefreshing(false);
                                        AppFunction.showEmptyLayout(stationArrayList.size(),stationListView,emptyLayout);
                                    }else{
                                        if (page == 1){
                                            stationProgressBar.setVisibility(View.GONE);
                                            AppFunction.showEmptyLayout(stationArrayList.size(),stationListView,emptyLayout);
                                        }else{
                                            stationListView.onLoadMoreComplete();
                                        }
                                    }
                                }else{
                                    // Any other status fails the page as a parse failure does.
                                    throw new JSONException("statusCode " + statusCode);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // After a parse failure, the progress bar and the swipe spinner are
                                // hidden, a failed later page is asked for again at the next
                                // load-more, and the empty layout reflects whatever the list still
                                // holds.
                                stationProgressBar.setVisibility(View.GONE);
                                mSwipeRefreshLayout.setRefreshing(false);
                                if (!isRefresh && page > 1){
                                    page--;
                                    stationListView.onLoadMoreComplete();
                                }
                                AppFunction.showEmptyLayout(stationArrayList.size(),stationListView,emptyLayout);
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The user may have left the screen before the request failed.
                if (getActivity() == null){
                    return;
                }
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();

                // Uses the same indicator handling as a successful reply, and also lowers page so
                // the failed page is asked for again at the next load-more.
                if (isRefresh){
                    mSwipeRefreshLayout.setRefreshing(false);
                    AppFunction.showEmptyLayout(stationArrayList.size(),stationListView,emptyLayout);
                }else{
                    if (page == 1){
                        stationProgressBar.setVisibility(View.GONE);
                        AppFunction.showEmptyLayout(stationArrayList.size(),stationListView,emptyLayout);
                    }else{
                        page--;
                        stationListView.onLoadMoreComplete();
                    }
                }
            }
        });
        // Added to the app-wide Volley queue, which delivers both listeners on the main thread, so
        // they can update views directly.
        AppController.getInstance().addToRequestQueue(allChannelRequest);
    }

    @Override
    public void openStationInfo() {

    }

    /**
     * Opens the player through the host activity, which must be a MainActivity or the cast throws.
     */
    @Override
    public void openStation(Station station) {
        ((MainActivity)getActivity()).openPlayerStation(station);
    }
}
