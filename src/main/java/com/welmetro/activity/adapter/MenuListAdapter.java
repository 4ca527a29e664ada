/*
 * Shows a grouped menu built from two parallel string-array resources: labels are displayed and
 * names identify entries, and an empty name makes a spacer row that splits the groups. Each item
 * row gets a rounded background chosen by whether its neighbours are spacers. Names listed as new
 * features carry a badge until clearNewFeature stores false for them in the "MenuList"
 * preferences.
 */
package com.welmetro.activity.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetro.R;
import com.welmetro.utils.Misc;

import java.util.HashSet;

public class MenuListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Names eligible for a badge, or null when none were passed; the badge drawable is built on
     * first use and then shared by all rows.
     */
    private HashSet<String> mNewFeature;
    private Drawable mNFDrawable;
    private String[] mMenuListLabel;
    private String[] mMenuListName;

    /**
     * Both resource arrays must have the same length, since getCount uses the labels while rows
     * are indexed into the names.
     */
    public MenuListAdapter(Context context, int menuListLabel, int menuListName,
                           String[] newFeature) {
        mContext = context;

        Resources res = context.getResources();
        mMenuListLabel = res.getStringArray(menuListLabel);
        mMenuListName = res.getStringArray(menuListName);
        if (newFeature == null) {
            mNewFeature = null;
        } else {
            mNewFeature = new HashSet<String>(newFeature.length);
            for (String s : newFeature)
                mNewFeature.add(s);
        }

        mNFDrawable = null;
    }

    @Override
    public int getCount() {
        return mMenuListLabel == null ? 0 : mMenuListLabel.length;
    }
    @Override
    public String getItem(int position) {
        return mMenuListName == null ? null : mMenuListName[position];
    }
    @Override
    public long getItemId(int position) {
        return 0;
    }
    @Override
    public int getItemViewType(int position) {
        // Type 0 for spacer rows and 1 for items, so a recycled view is of the same kind as the
        // row it is reused for.
        return Misc.isNullString(mMenuListName[position]) ? 0 : 1;
    }
    @Override
    public int getViewTypeCount() {
        return 2;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View newView = null;
        if (convertView == null) {
            if (mMenuListName[position].length() == 0) {
                // Spacers are bare ImageViews with a 25px minimum height and get no text, badge or
                // background.
                newView = new ImageView(mContext);
                newView.setMinimumHeight(25);
            } else {
                newView = LayoutInflater.from(mContext).inflate(
                        R.layout.menu_list_item, null);
            }
        } else {
            newView = convertView;
        }
        if (mMenuListName[position].length() > 0) {
            String s = mMenuListLabel[position];
            TextView tv = ((TextView)newView.findViewById(R.id.menu_list_item_text));
            tv.setText(s);
            // A recycled row may still carry the badge of the row it showed before.
            tv.setCompoundDrawables(null, null, null, null);
            if (mNewFeature != null && mNewFeature.contains(mMenuListName[position])) {
                // A missing preference reads as true, so a listed name shows the badge until
                // clearNewFeature writes false for it.
                boolean isNewFeature = mContext.getSharedPreferences("MenuList",
                        Context.MODE_PRIVATE).getBoolean(mMenuListName[position], true);
                if (isNewFeature) {
                    if (mNFDrawable == null) {
                        // The badge is 11dp square and raised by two thirds of its size: at
                        // density 2.0, NF_LEN is 22 and the bounds run from -14 to 8 vertically.
                        int NF_LEN = (int)(11 * mContext.getResources().getDisplayMetrics().density);
                        mNFDrawable = mContext.getResources().getDrawable(R.drawable.new_feature);
                        mNFDrawable.setBounds(0, -NF_LEN * 2 / 3, NF_LEN, NF_LEN - NF_LEN * 2 / 3);
                    }
                    tv.setCompoundDrawables(null, null, mNFDrawable, null);
                }
            }
            selectCornerStyle(newView, position);
        }
        return newView;
    }

    /**
     * An item is first in its group at index 0 or after a spacer, and last at the end or before a
     * spacer: first and last gives the alone style, first only top, last only bottom, neither
     * middle. Names {"a","b","","c"} give top, bottom, a spacer, then alone.
     */
    private void selectCornerStyle(View view, int position) {
        if (position == 0 || mMenuListName[position - 1].length() == 0) {
            if (position == mMenuListName.length - 1
                    || mMenuListName[position + 1].length() == 0) {
                view.setBackgroundResource(R.drawable.background_corner_alone);
            } else {
                view.setBackgroundResource(R.drawable.background_corner_top);
            }
        } else {
            if (position == mMenuListName.length - 1
                    || mMenuListName[position + 1].length() == 0) {
                view.setBackgroundResource(R.drawable.background_corner_bot);
            } else {
                view.setBackgroundResource(R.drawable.background_corner_mid);
            }
        }
    }

    /**
     * Only names in the badge set are written, and commit saves synchronously; rows already on
     * screen keep their badge until they are bound again.
     */
    public void clearNewFeature(String key) {
        if (mNewFeature != null && mNewFeature.contains(key)) {
            mContext.getSharedPreferences("MenuList",
                Context.MODE_PRIVATE)
                .edit()
                .putBoolean(key, false)
                .commit();
        }
    }
}
