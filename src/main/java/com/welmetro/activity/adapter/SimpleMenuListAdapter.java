/*
 * Turns three parallel resource arrays into menu rows: the labels give the row text and the row
 * count, the names are what getItem returns, and the typed icon array gives each row's drawable.
 * In list mode each row gets a corner background based on its place in the list. In grid mode it
 * keeps the background of its layout.
 */
package com.welmetro.activity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetro.R;

public class SimpleMenuListAdapter extends BaseAdapter {

    /**
     * Stays open for the adapter's life because getView reads a drawable from it on every bind. It
     * is recycled in finalize.
     */
    private TypedArray mMenuListIcons;
    private String[] mMenuListLabels;
    private String[] mMenuListNames;
    /**
     * False uses the list row layout plus corner backgrounds. True uses the grid item layout.
     */
    private boolean mIsGrid = false;

    private Context mContext;

    public SimpleMenuListAdapter(Context con, int menuListIconsID,
            int menuListLabelsID, int menuListNamesID) {
        mContext = con;
        Resources res = mContext.getResources();
        mMenuListLabels = res.getStringArray(menuListLabelsID);
        mMenuListNames = res.getStringArray(menuListNamesID);
        mMenuListIcons = res.obtainTypedArray(menuListIconsID);
    }

    public SimpleMenuListAdapter(Context con, int menuListIconsID,
            int menuListLabelsID, int menuListNamesID, boolean isGrid) {
        mIsGrid = isGrid;
        mContext = con;
        Resources res = mContext.getResources();
        mMenuListLabels = res.getStringArray(menuListLabelsID);
        mMenuListNames = res.getStringArray(menuListNamesID);
        mMenuListIcons = res.obtainTypedArray(menuListIconsID);
    }

    @Override
    public int getCount() {
        // The count comes from the labels, so the names and icons arrays need at least as many
        // entries, or getItem and getView fail on the extra positions.
        return mMenuListLabels == null ? 0 : mMenuListLabels.length;
    }

    @Override
    public String getItem(int pos) {
        // Returns the name at that index, not the label shown on screen.
        return mMenuListNames[pos];
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        // A recycled view is reused as is, because the icon, the text and, in list mode, the
        // background are all overwritten below.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    mIsGrid ? R.layout.simple_menu_list_item_2 : R.layout.simple_menu_list_item, null);
        }

        ImageView iv = (ImageView) convertView.findViewById(R.id.menu_list_item_icon);
        iv.setImageDrawable(mMenuListIcons.getDrawable(pos));
        ((TextView) convertView.findViewById(R.id.menu_list_item_text)).setText(mMenuListLabels[pos]);
        if (!mIsGrid) {
            selectCornerStyle(convertView, pos);
        }
        return convertView;
    }

    @Override
    protected void finalize() throws Throwable {
        mMenuListIcons.recycle();
        super.finalize();
    }

    // Rounded corners depend on whether the row is first, last, alone or in the middle.
    private void selectCornerStyle(View view, int pos) {
        if (pos == 0) {
            // When there is only one entry, position 0 is both first and last, so it gets the
            // fully rounded background.
            if (pos == mMenuListNames.length - 1) {
                view.setBackgroundResource(R.drawable.background_corner_alone);
            } else {
                view.setBackgroundResource(R.drawable.background_corner_top);
            }
        } else if (pos == mMenuListNames.length - 1) {
            view.setBackgroundResource(R.drawable.background_corner_bot);
        } else {
            view.setBackgroundResource(R.drawable.background_corner_mid);
        }
    }
}
