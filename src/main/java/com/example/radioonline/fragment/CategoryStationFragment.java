/*
 * Shows radio stations by category on two pages of a ViewFlipper: an expandable list of categories
 * fetched over HTTP, then a paged list of the stations in the chosen category. Picking a category
 * arrives through chooseCategory, which flips to the station page, resets the paging fields and
 * asks for the first page. The load-more listener asks for the next pages until an empty page
 * clears isMoreStation. pageStation, isMoreStation and selectedIdCategory are shared by these
 * callbacks and the request handlers. The back key first hides the player, then returns to the
 * category page.
 */
package com.example.radioonline.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.example.radioonline.AppController;
import com.example.radioonline.R;
import com.example.radioonline.activities.MainActivity;
import com.example.radioonline.adapter.CategoryExpandableListAdapter;
import com.example.radioonline.adapter.StationListAdapter;
import com.example.radioonline.model.Category;
import com.example.radioonline.model.Station;
import com.example.radioonline.utils.AppFunction;
import com.example.radioonline.utils.CacheRequest;
import com.example.radioonline.utils.Debug;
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

public class CategoryStationFragment extends Fragment implements RequestUrlConstant, StationListAdapter.StationInterfaceClick, CategoryExpandableListAdapter.CategoryInterfaceClick {

    /**
     * Child 0 holds the category list and child 1 the station list; chooseCategory moves forward
     * with showNext and the back key returns with showPrevious.
     */
    private ViewFlipper viewFlipper;
    /**
     * Replaced with a new SparseArray on each successful category response, and a new adapter is
     * built around it each time.
     */
    private SparseArray<Category> categoryArrayList = new SparseArray<Category>();
    /**
     * Handed to stationListAdapter when it is created, then only changed in place (clear, addAll)
     * before notifyDataSetChanged, so the adapter keeps seeing the same list.
     */
    private ArrayList<Station> stationArrayList = new ArrayList<Station>();
    private ExpandableListView categoryListView;
    private LoadMoreListView stationListView;
    private CategoryExpandableListAdapter categoryListAdapter;
    private StationListAdapter stationListAdapter;
    private ProgressBar progressBar;
    private LinearLayout emptyLayout;

    /**
     * Cleared when a page comes back with no stations and set again by chooseCategory; while
     * false, load-more fetches nothing.
     */
    private Boolean isMoreStation = true;
    /**
     * One-based page of the current category; 1 means the first page, which clears the list and
     * uses the full progress bar, and it is moved back by one when a later page fails.
     */
    private int pageStation = 1;
    /**
     * -1 means no category has been chosen yet, so load-more has nothing to fetch.
     */
    private int selectedIdCategory = -1;

    @Override
    public void onResume() {
        super.onResume();
        // The root view must be focusable and focused, or the key listener set below receives no
        // key events.
        this.getView().setFocusableInTouchMode(true);
        this.getView().requestFocus();
        this.getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                Debug.e("CategoryChannelFragment", "KEYCODE_BACK" + keyCode);

                // Acting on every action except ACTION_UP means a single back press is handled on
                // its down event only, not twice.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        Debug.e("CategoryChannelFragment", "KEYCODE_BACK if");

                        // An open player takes priority; only when none is showing does back leave
                        // the station page. Returning true consumes the key, false lets the
                        // activity handle back.
                        if (((MainActivity) getActivity()).checkPlayerStatus()) {
                            ((MainActivity) getActivity()).hidePlayer();
                            return true;

                        } else if (viewFlipper.getDisplayedChild() == 1) {
                            viewFlipper.showPrevious();
                            // The old category's stations are dropped so the next chosen category
                            // starts from an empty list.
                            stationArrayList.clear();
                            stationListAdapter.notifyDataSetChanged();
                            return true;
                        }

                        return false;
                    }
                }
                return false;
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_category_channel, container, false);

        initViews(rootView);
        getAllCategoryRequest();

        return rootView;
    }

    private void initViews(View rootView) {

        viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
        stationListView = (LoadMoreListView) rootView.findViewById(R.id.listView_station);
        categoryListView = (ExpandableListView) rootView.findViewById(R.id.expandableListView_category);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar_category);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.ln_empty_list);

        stationListView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Nothing is fetched when the last page was empty or no category is chosen, but
                // the list is still told the load is finished so it leaves its loading state.
                if (isMoreStation && selectedIdCategory != -1) {
                    // Incremented before the request because getStationsByCategoryRequest builds
                    // its offset from pageStation; the failure paths undo this.
                    pageStation++;
                    getStationsByCategoryRequest(selectedIdCategory);
                } else {
                    stationListView.onLoadMoreComplete();
                }
            }
        });

        stationListAdapter = new StationListAdapter(getActivity(), stationArrayList, CategoryStationFragment.this);
        stationListView.setAdapter(stationListAdapter);
    }

    private void getAllCategoryRequest() {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("k", "YOUR_API_KEY");
        params.put("parentid", "0");
        params.put("f", "json");

        // The progress bar covers the wait and the empty layout stays hidden until a response
        // decides between list and empty view.
        progressBar.setVisibility(View.VISIBLE);
        emptyLayout.setVisibility(View.GONE);

        CacheRequest categoryRequest = new CacheRequest(Request.Method.GET, AppFunction.getUrlGET("http://api.shoutcast.com/genre/secondary", params),
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));

                            try {

                                JSONObject mainObject = new JSONObject(jsonString);
                                JSONObject objectResult = mainObject.getJSONObject("response");

                                // The status is read from the nested "response" object; on any
                                // other status the categories already loaded are kept and only the
                                // progress bar is cleared.
                                if (objectResult.getInt("statusCode") == 200) {

                                    JSONArray categoryArray = objectResult.getJSONObject("data")
                                            .getJSONObject("genrelist")
                                            .getJSONArray("genre");

                                    // The parsed list is turned into a SparseArray by AppFunction,
                                    // and a fresh adapter is set on the list so it shows the new
                                    // array.
                                    categoryArrayList.clear();
                                    categoryArrayList = AppFunction.getCategoryListSparseArray(JsonParser.getCategoryList(categoryArray));
                                    categoryListAdapter = new CategoryExpandableListAdapter(getActivity(), categoryArrayList, CategoryStationFragment.this);
                                    categoryListView.setAdapter(categoryListAdapter);

                                    progressBar.setVisibility(View.GONE);
                                    AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);

                                } else {
                                    progressBar.setVisibility(View.GONE);
                                    AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                                }
                            } catch (JSONException e) {
                                // A malformed body ends like a failed status: the progress bar
                                // goes away and the count of whatever categories are held decides
                                // the empty view.
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The user may have left the screen before the request failed.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();
                progressBar.setVisibility(View.GONE);
                AppFunction.showEmptyLayout(categoryArrayList.size(), categoryListView, emptyLayout);
            }
        });

        // The request runs on the app-wide Volley queue, which delivers both listeners later on
        // the main thread, so they may touch the views.
        AppController.getInstance().addToRequestQueue(categoryRequest);
    }

    private void getStationsByCategoryRequest(int idCategory) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("k", "YOUR_API_KEY");
        // The station search is limited to the chosen category and to the audio/mpeg type.
        params.put("genre_id", String.valueOf(idCategory));
        params.put("mt", "audio/mpeg");
        params.put("f", "json");
        // The limit value is "<offset>,50": the offset comes from AppFunction.getOffset for the
        // current page and 50 is the page size.
        params.put("limit", String.valueOf(AppFunction.getOffset(pageStation)) + ",50");

        // Only the first page uses the full progress bar; later pages rely on the list's load-more
        // state, which is released once they finish.
        if (pageStation == 1) {
            progressBar.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }

        CacheRequest stationRequest = new CacheRequest(Request.Method.GET, AppFunction.getUrlGET("http://api.shoutcast.com/station/advancedsearch", params),
                new Response.Listener<NetworkResponse>() {

                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            String jsonString = new String(response.data,
                                    HttpHeaderParser.parseCharset(response.headers));

                            try {

                                JSONObject mainObject = new JSONObject(jsonString);
                                JSONObject objectResult = mainObject.getJSONObject("response");

                                if (objectResult.getInt("statusCode") == 200) {

                                    JSONArray stationArray = objectResult.getJSONObject("data")
                                            .getJSONObject("stationlist").getJSONArray("station");

                                    List<Station> stationListTemp = JsonParser.getStationList(stationArray);

                                    // A first page replaces the stations of any earlier category,
                                    // while later pages are appended to the ones already shown.
                                    if (pageStation == 1) {
                                        stationArrayList.clear();
                                    }

                                    // An empty page marks the end: if page 3 returns stations and
                                    // page 4 returns none, isMoreStation becomes false and every
                                    // later load-more only completes without fetching.
                                    if (stationListTemp.size() > 0) {
                                        stationArrayList.addAll(stationListTemp);
                                        stationListAdapter.notifyDataSetChanged();
                                    } else {
                                        isMoreStation = false;
                                    }

                                    // Each path must close the indicator it opened: the progress
                                    // bar for page 1, the load-more state for later pages.
                                    if (pageStation == 1) {
                                        progressBar.setVisibility(View.GONE);
                                        AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                                    } else {
                                        stationListView.onLoadMoreComplete();
                                    }
                                } else {
                                    // Any other status fails the page as a parse failure does.
                                    throw new JSONException("statusCode " + objectResult.getInt("statusCode"));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                // A failed later page is asked for again at the next load-more.
                                if (pageStation > 1) {
                                    pageStation--;
                                    stationListView.onLoadMoreComplete();
                                }
                                AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                            }

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // The user may have left the screen before the request failed.
                if (getActivity() == null) {
                    return;
                }
                Toast.makeText(getActivity(), AppFunction.getErrorRequest(error, getActivity()), Toast.LENGTH_LONG).show();

                // A network error is handled like a parse error: for a later page the counter
                // steps back, so if page 3 fails pageStation returns to 2 and the next load-more
                // asks for page 3 again.
                if (pageStation == 1) {
                    progressBar.setVisibility(View.GONE);
                    AppFunction.showEmptyLayout(stationArrayList.size(), stationListView, emptyLayout);
                } else {
                    pageStation--;
                    stationListView.onLoadMoreComplete();
                }
            }
        });

        // Added to the same queue as the category request, so responses arrive asynchronously on
        // the main thread.
        AppController.getInstance().addToRequestQueue(stationRequest);

    }

    @Override
    public void openStationInfo() {
    }

    @Override
    public void chooseCategory(Category category) {

        selectedIdCategory = category.getId();

        if (selectedIdCategory != -1) {
            viewFlipper.showNext();

            // Paging is reset before the request so it fetches page 1, which clears the previous
            // category's stations when it arrives.
            pageStation = 1;
            isMoreStation = true;
            getStationsByCategoryRequest(selectedIdCategory);
        }
    }

    @Override
    public void openStation(Station station) {
        ((MainActivity) getActivity()).openPlayerStation(station);
    }
}
