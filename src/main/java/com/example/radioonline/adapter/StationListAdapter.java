/*
 * Binds a list of Station objects to rows that show a logo, a cleaned name and a genre line,
 * recycling each row through a StationHolder kept in the view's tag. Logos load through the
 * app-wide Volley image loader, and tapping a row hands the bound Station to the
 * StationInterfaceClick callback.
 */
package com.example.radioonline.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.example.radioonline.AppController;
import com.example.radioonline.R;
import com.example.radioonline.model.Station;
import com.example.radioonline.utils.AppFunction;

import java.util.ArrayList;

public class StationListAdapter extends BaseAdapter{

    private Context mContext;
    /**
     * Held by reference, so the owner can change this same list and call notifyDataSetChanged, and
     * getCount then reads its current size.
     */
    private ArrayList<Station> stationArrayList;
    private StationInterfaceClick stationInterfaceClick;

    public StationListAdapter(Context context,
                              ArrayList<Station> arrayList, StationInterfaceClick stationInterfaceClick) {
        mContext = context;
        stationArrayList = arrayList;
        this.stationInterfaceClick = stationInterfaceClick;
    }

    @Override
    public int getCount() {
        return stationArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return stationArrayList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final StationHolder holder;

        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.item_list_station, null);
            holder = new StationHolder(convertView);
            convertView.setTag(holder);
        }else{
            holder = (StationHolder) convertView.getTag();
        }
        final Station station = stationArrayList.get(position);

        // A null or empty name is written as "" rather than skipped, because a recycled row would
        // otherwise keep the previous station's text.
        if (!TextUtils.isEmpty(station.getName())){
            // Same "&amp;" handling as the category titles: lowercase first, then replace, then
            // capsFirst.
            holder.stationNameTextView.setText(AppFunction.capsFirst(station.getName().toLowerCase().replace("&amp;","&")));
        }else{
            holder.stationNameTextView.setText("");
        }
        // The genre line gets the same empty check, blanking and cleanup as the name.
        if (!TextUtils.isEmpty(AppFunction.getGenresStation(station))){
            holder.stationCategoryTextView.setText(AppFunction.capsFirst(AppFunction.getGenresStation(station).toLowerCase().replace("&amp;","&")));
        }else{
            holder.stationCategoryTextView.setText("");
        }
        // Points the view at this station's logo URL. img_default shows while the logo loads or if
        // it fails, as set once in StationHolder.
        holder.stationImageView.setImageUrl(station.getLogo(), AppController.getInstance().getImageLoader());

        // Only an id of exactly -1 gets the red stroke; every other id, including 0, gets the
        // green one.
        if (station.getId() != -1){
            holder.stationImageView.setBackgroundResource(R.drawable.rectangle_background_green_stroke);
        }else{
            holder.stationImageView.setBackgroundResource(R.drawable.rectangle_background_red_stroke);
        }
        /** on item view click **/
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole row is clickable. With no callback the tap does nothing, and the
                // station passed on is the one bound when this listener was set.
                if (stationInterfaceClick != null){
                    stationInterfaceClick.openStation(station);
                }
            }
        });

        return convertView;
    }

    public interface StationInterfaceClick {
        void openStation(Station station);
        void openStationInfo();
    }

    private class StationHolder{
        TextView stationNameTextView, stationCategoryTextView;
        NetworkImageView stationImageView;
        ImageView stationInfoView;
        private StationHolder(View v){
            stationNameTextView = (TextView) v.findViewById(R.id.tv_station_name);
            stationCategoryTextView = (TextView) v.findViewById(R.id.tv_station_category);
            stationImageView = (NetworkImageView) v.findViewById(R.id.iv_station_image);
            stationInfoView = (ImageView) v.findViewById(R.id.iv_station_info);
            // The default and error images never change between binds, so they are set once per
            // inflated view.
            stationImageView.setDefaultImageResId(R.drawable.img_default);
            stationImageView.setErrorImageResId(R.drawable.img_default);
        }
    }

}
