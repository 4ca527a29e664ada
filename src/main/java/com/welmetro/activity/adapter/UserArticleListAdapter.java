/*
 * Lists a user's articles followed by one footer row. updateData swaps in the list and the count
 * of articles still to fetch, then refreshes the view. The footer row sits at position size() and
 * shows a refresh prompt when there are no articles; otherwise it shows the message from
 * updateLastItemMsg, built from that count when no message was given. Article rows bind through a
 * ViewHolder kept in the view's tag. The background and status line depend on the article's
 * status, and a thumbnail is loaded through ImageLoader when one is set.
 */
package com.welmetro.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.image.ImageLoader;
import com.welmetro.model.Article;
import com.welmetro.utils.Misc;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UserArticleListAdapter extends BaseAdapter {
    private Context                  mContext;
    private ArrayList<Article>       mArticleList;
    private SimpleDateFormat         mDateFormat;
    /**
     * Footer text. It stays null until updateLastItemMsg runs, and getView calls that on demand
     * once the list has articles.
     */
    private String                   mLastItemMsg = null;

    /**
     * Count of articles not yet fetched. It is read only when building the default footer text.
     */
    private int                      mNLeft       = 0;

    public UserArticleListAdapter (Context con) {
        mContext = con;
        mArticleList = null;
        mDateFormat = new SimpleDateFormat("MM-dd HH:mm");
    }

    /**
     * Leaves mLastItemMsg alone, so footer text built for an earlier count stays on screen until
     * updateLastItemMsg is called again.
     */
    public void updateData(ArrayList<Article> data, int nLeft) {
        mArticleList = data;
        mNLeft = nLeft;
        notifyDataSetChanged();
    }

    public void updateLastItemMsg(String msg) {
        if (msg == null) {
            // A null msg asks for the default text. With a count of 3 this is the load-more prompt
            // showing 3; with 0 it is the no-more-articles text.
            mLastItemMsg = mNLeft > 0? String.format("点击获取更多帖子，还有%d个帖子", mNLeft): "没有更多帖子了";
        } else {
            mLastItemMsg = msg;
        }
    }

    public ArrayList<Article> getData() {
        return mArticleList;
    }

    public int getNumLeft() {
        return mNLeft;
    }

    // One extra row at the end for the footer message.
    @Override
    public int getCount() {
        // A null list still gives one row, the footer, so there is always a row to tap.
        return mArticleList == null? 1: mArticleList.size() + 1;
    }

    @Override
    public Article getItem(int pos) {
        Article art = null;
        // The footer position, or any position past the end of the list, yields null.
        if (mArticleList != null && pos < mArticleList.size()) {
          art = mArticleList.get(pos);
        }
        return art;
    }

    @Override
    public long getItemId(int pos) {
        int aid = 0;
        if (mArticleList != null && pos < mArticleList.size()) {
            // The row id is the article's id, and the footer row gets 0.
            aid = mArticleList.get(pos).id;
        }
        return aid;
    }

    // 0 is the footer row, 1 is an article row.
    @Override
    public int getItemViewType (int pos) {
        int itemType = 0;
        if (mArticleList != null && pos < mArticleList.size()) {
            itemType = 1;
        }
        return itemType;
    }

    @Override
    public int getViewTypeCount () {
        return 2;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        // Footer and article rows use different layouts. Declaring two view types ensures a
        // recycled convertView already has the layout that matches pos.
        if(getItemViewType(pos) == 0) {
            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.just_one_textview, null);
            }
            // When the list is null or empty, the footer shows the refresh prompt instead of the
            // stored message.
            if (mArticleList == null || mArticleList.size() == 0) {
                ((TextView) view).setText("点击刷新帖子列表");
            } else {
                if (mLastItemMsg == null) {
                    updateLastItemMsg(null);
                }
                ((TextView) view).setText(mLastItemMsg);
            }
        } else {
            ViewHolder vh;

            if (convertView == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.user_article_item, null);
                vh = new ViewHolder(view);
                view.setTag(vh);
            } else {
                vh = (ViewHolder)view.getTag();
            }
            final Article article = mArticleList.get(pos);
            vh.mHead.setText(String.format("糗事#%d", article.id));
            // createdAt is treated as seconds. The long literal keeps the multiplication in long
            // arithmetic, so 1500000000 becomes 1500000000000 milliseconds without int overflow.
            vh.mTime.setText(String.format("投稿时间: %s", mDateFormat.format(article.createdAt * 1000L)));
            vh.mContent.setText(article.content);
            if (Misc.isNullString(article.tags)) {
                vh.mTags.setVisibility(View.GONE);
            } else {
                vh.mTags.setVisibility(View.VISIBLE);
                vh.mTags.setText(article.tags);
            }
            int viewStyle;
            // Any status other than private or publish, including null, gets the pending
            // background.
            if ("private".equals(article.status)) {
                viewStyle = R.drawable.private_bg;
            } else if ("publish".equals(article.status)) {
                viewStyle = R.drawable.publish_bg;
            } else {
                viewStyle = R.drawable.pending_bg;
            }
            view.setBackgroundResource(viewStyle);
            // Vote and comment counts show only for published articles. Otherwise the text is
            // cleared, so a recycled row doesn't keep the previous article's counts.
            if ("publish".equals(article.status)) {
                vh.mStatus.setText(String.format(" [顶:+%d] [踩:%d] [评论:%d]", article.pos, article.neg, article.comment));
            } else {
                vh.mStatus.setText("");
            }

            vh.mImageView.setTag(Integer.valueOf(0));
            if (Misc.isNullString(article.thumbnail)) {
                // Clears the reused image view so a row with no thumbnail doesn't show the
                // previous article's picture.
                ImageLoader.replaceImageView(vh.mImageView, null);
                vh.mImageView.setVisibility(View.GONE);
            } else {
                // Shows the loading image first, then asks ImageLoader to load the thumbnail into
                // the same view.
                ImageLoader.replaceImageView(vh.mImageView, XqbApp.smImageLoading);
                ImageLoader.getInstance().loadPictureToImageView(article.thumbnail, vh.mImageView, true, null);
                vh.mImageView.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    /**
     * Holds the child views of one article row, so findViewById runs only when a row is first
     * inflated.
     */
    private static class ViewHolder {
        public TextView  mHead;
        public TextView  mTime;
        public TextView  mContent;
        public TextView  mTags;
        public TextView  mStatus;
        public ImageView mImageView;

        public ViewHolder(View view) {
            mHead = (TextView)view.findViewById(R.id.user_article_head);
            mTime = (TextView)view.findViewById(R.id.user_article_time);
            mContent = (TextView)view.findViewById(R.id.user_article_content);
            mTags = (TextView)view.findViewById(R.id.user_article_tags);
            mStatus = (TextView)view.findViewById(R.id.user_article_status);
            mImageView = (ImageView)view.findViewById(R.id.user_article_image);
        }
    }
}
