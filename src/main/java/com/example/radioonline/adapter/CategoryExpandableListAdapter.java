/*
 * Adapts a SparseArray of Category objects to a two-level expandable list, where each array entry
 * is a group row and its getChildren() list supplies that group's child rows. Both row kinds are
 * inflated once and then recycled through a holder stored in the view's tag. Each bind writes a
 * cleaned title made of the name plus the count in parentheses. Tapping a title at either level
 * passes the bound Category to the CategoryInterfaceClick given at construction, which may be null
 * so that taps are ignored.
 */
package com.example.radioonline.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.radioonline.R;
import com.example.radioonline.model.Category;
import com.example.radioonline.utils.AppFunction;

import java.lang.reflect.Field;

public class CategoryExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Groups are fetched with the position as the key, so the keys must run from 0 to size()-1; a
     * missing key makes get return null, and the callers below then fail when they dereference it.
     */
    private SparseArray<Category> categoryArrayList;
    private Context mContext;
    private CategoryInterfaceClick categoryInterfaceClick;


    public CategoryExpandableListAdapter(Context context,
                                         SparseArray<Category> categoryArrayList,CategoryInterfaceClick categoryInterfaceClick) {
        this.mContext = context;
        this.categoryArrayList = categoryArrayList;
        this.categoryInterfaceClick = categoryInterfaceClick;

    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Resolves the group first and then indexes its children list, so childPosition must be
        // below getChildrenCount for the same group.
        return categoryArrayList.get(groupPosition).getChildren()
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final CategoryChildHolder categoryChildHolder;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // attached as the tag. Otherwise the tag from that earlier inflation is reused, which
        // relies on the recycled view coming from this same child layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_category_child,
                    null);
            categoryChildHolder = new CategoryChildHolder(convertView);
            convertView.setTag(categoryChildHolder);
        } else {
            categoryChildHolder = (CategoryChildHolder) convertView.getTag();
        }
        final Category category = (Category) getChild(groupPosition, childPosition);

        // Lowercasing comes before the replace, so "&AMP;" is caught as well as "&amp;". For
        // example, name "ROCK &amp; POP" with count 12 becomes capsFirst("rock & pop") + " (12)".
        // getName() must not be null here.
        categoryChildHolder.titleChild.setText(AppFunction.capsFirst(category.getName().toLowerCase().replace("&amp;","&"))+" ("+category.getCount()+")");
        // The listener is replaced on every bind because a recycled view may now show another
        // position. It captures the Category bound at this call, so a tap reports the row
        // currently on screen.
        categoryChildHolder.titleChild.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryInterfaceClick != null){
                    categoryInterfaceClick.chooseCategory(category);
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return categoryArrayList.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categoryArrayList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        // The group count is the number of entries in the SparseArray, not its highest key plus
        // one.
        return categoryArrayList.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        final CategoryParentHolder categoryParentHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_list_category_group,
                    null);
            categoryParentHolder = new CategoryParentHolder(convertView);
            convertView.setTag(categoryParentHolder);
        } else {
            categoryParentHolder = (CategoryParentHolder) convertView.getTag();
        }
        final Category category = (Category) getGroup(groupPosition);

        categoryParentHolder.titleHeader.setText(AppFunction.capsFirst(category.getName().toLowerCase().replace("&amp;","&"))+" ("+category.getCount()+")");
        // The arrow is hidden for categories not flagged as having children, but its up or down
        // image is still set below.
        if (category.isHaschildren()){
            categoryParentHolder.iconExpandView.setVisibility(View.VISIBLE);
        }else{
            categoryParentHolder.iconExpandView.setVisibility(View.GONE);
        }

        // The up arrow shows while the group is open and the down arrow while it is closed. Both
        // cases are set on every bind because a recycled header may still show the other state.
        if (isExpanded) {
            categoryParentHolder.iconExpandView.setImageResource(R.drawable.ic_arrow_up_black);
        }else{
            categoryParentHolder.iconExpandView.setImageResource(R.drawable.ic_arrow_down_black);
        }
        // Only the title text chooses a category, and the callback receives the group's own
        // Category rather than a child.
        categoryParentHolder.titleHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categoryInterfaceClick != null){
                    categoryInterfaceClick.chooseCategory(category);
                }
            }
        });
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return true;
    }

    /**
     * Looks up the header row's views once at inflation, so later binds skip findViewById.
     */
    private class CategoryParentHolder{
        TextView titleHeader;
        ImageView iconExpandView, categoryIcon;
        private CategoryParentHolder(View v){
            titleHeader = (TextView) v.findViewById(R.id.tv_category_name);
            iconExpandView = (ImageView) v.findViewById(R.id.iv_expand_group);
            categoryIcon = (ImageView) v.findViewById(R.id.iv_category_icon);
        }
    }

    private class CategoryChildHolder{
        TextView titleChild;
        private CategoryChildHolder(View v){
            titleChild = (TextView) v.findViewById(R.id.lblListItem);
        }
    }
    /**
     * get drawable resource id from its name, or the default image if not found
     */
    private static int getResId(String resName) {
        // Reads the static int field of that name from the generated R.drawable class by
        // reflection; the argument to getInt is ignored because the field is static. Any
        // exception, not only a missing name, leads to the fallback.
        try {
            Field idField = R.drawable.class.getDeclaredField(resName);
            return idField.getInt(idField);
        } catch (Exception e) {
            e.printStackTrace();
            return R.drawable.img_default;
        }
    }

    /**
     * Implemented by the host to react when a category title is tapped, whether it belongs to a
     * group or to a child.
     */
    public interface CategoryInterfaceClick {
        void chooseCategory(Category category);
    }
}
