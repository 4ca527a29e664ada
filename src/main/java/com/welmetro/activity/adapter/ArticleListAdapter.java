/*
 * Backs the article list by inflating a row layout per item and binding author, text, thumbnail,
 * tags, vote state and counts into it through a view holder stored as each row's tag. One shared
 * ButtonClickListener handles the buttons of every row, and the adapter keeps that listener's id
 * array in step with the current list whenever the list is set or switched. Vote highlighting
 * comes from the vote Poster has stored for each article id, and images are fetched through
 * ImageLoader. Counts returned from the comment screen are written back into the matching article
 * by updateVoteComment.
 */
package com.welmetro.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.image.ImageLoader;
import com.welmetro.model.Article;
import com.welmetro.text.Poster;
import com.welmetro.utils.Misc;

import java.util.ArrayList;

public class ArticleListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<Article> mArticleList = null;
    private ButtonClickListener mVoteCommentListener = null;
    /**
     * Horizontal margin in pixels subtracted from the list width before sizing thumbnails; 10dp
     * converted with the screen density, so 20px at density 2.0.
     */
    private int IMAGE_WIDTH_SUB = 0;

    public ArticleListAdapter(Context ctx, ArrayList<Article> articleList) {
        super();

        mArticleList = articleList;
        mInflater = LayoutInflater.from(ctx);
        // The listener must exist before updateArticleIdArray runs, because that method writes
        // into it; HOT is not ARTICLE, so taps on content and comment buttons open the comment
        // screen.
        mVoteCommentListener = new ButtonClickListener(ButtonClickListener.PageType.HOT);
        mVoteCommentListener.mCurrentArticle = null;

        updateArticleIdArray();

        // 目前图片显示大小为列表宽度3/5
        // 此处想提前获取Item宽度，以设置图片的大小
        IMAGE_WIDTH_SUB = (int) (10 * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Replaces the backing list and rebuilds the id array so the comment screen receives the ids
     * of the new list, then asks the list view to rebind.
     */
    public void switchList(ArrayList<Article> newList) {
        mArticleList = newList;

        updateArticleIdArray();
        this.notifyDataSetChanged();
    }

    /**
     * Copies each article id, in list order, into the shared listener's array; a null list leaves
     * the listener with a null array rather than an empty one.
     */
    private void updateArticleIdArray() {
        if (mArticleList == null)
            mVoteCommentListener.mArticleIds = null;
        else {
            mVoteCommentListener.mArticleIds =  new int[mArticleList.size()];
            int index = 0;
            for (Article art : mArticleList)
                mVoteCommentListener.mArticleIds[index++] = art.id;
        }
    }

    @Override
    public int getCount() {
        return (mArticleList != null) ? (mArticleList.size()) : (0);
    }

    @Override
    public Object getItem(int position) {
        return (mArticleList != null) ? (mArticleList.get(position)) : (null);
    }

    /**
     * Uses the article's own id as the row id.
     */
    @Override
    public long getItemId(int position) {
        return mArticleList.get(position).id;
    }

    /**
     * Caches the row's child views and the article it currently shows; ButtonClickListener reads
     * this object back from the row tag to know which article was tapped.
     */
    static class ArticleViewHolder{
        public RelativeLayout forAnimate;
        public Article article;

        /**
         * All clickable children share one listener, which tells them apart by view id.
         */
        public ArticleViewHolder(View v, Article art, View.OnClickListener onClick) {
            this.author        = v.findViewById(R.id.authorView);
            this.authorName    = (TextView) v.findViewById(R.id.authorName);
            this.articleContent = (TextView) v.findViewById(R.id.articleContent);
            this.articleTag    = (TextView) v.findViewById(R.id.articleTag);
            this.authorAvatar  = (ImageView) v.findViewById(R.id.authorAvatar);
            this.articleImage  = (ImageView) v.findViewById(R.id.articleImage);
            this.voteUp        = (ImageButton) v.findViewById(R.id.buttonUp);
            this.textUp        = (TextView) v.findViewById(R.id.textUp);
            this.voteDn        = (ImageButton) v.findViewById(R.id.buttonDown);
            this.textDn        = (TextView) v.findViewById(R.id.textDn);
            this.comment       = (ImageButton) v.findViewById(R.id.buttonComment);
            this.textComment   = (TextView) v.findViewById(R.id.textComment);
            this.article = art;

            this.voteUp.setOnClickListener(onClick);
            this.voteDn.setOnClickListener(onClick);
            this.comment.setOnClickListener(onClick);
            v.findViewById(R.id.buttonShare).setOnClickListener(onClick);
            this.articleImage.setOnClickListener(onClick);
            this.articleContent.setOnClickListener(onClick);
        }

        public View author;
        public TextView authorName;
        public TextView articleContent;
        public TextView articleTag;

        public ImageView authorAvatar;
        public ImageView articleImage;

        public ImageButton voteUp;
        public ImageButton voteDn;
        public ImageButton comment;

        public TextView textUp;
        public TextView textDn;
        public TextView textComment;
    }

    @Override
    @SuppressLint("NewApi")
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleViewHolder vh = null;
        // A recycled row keeps its holder, so the article is reassigned below; without that,
        // clicks on the row would act on the article it showed before.
        Article article = mArticleList.get(position);

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.article, null);
            vh = new ArticleViewHolder(convertView, article, mVoteCommentListener);
            convertView.setTag(vh);

            // 保留左、右共10dip的空间
            int w = (parent.getWidth() - IMAGE_WIDTH_SUB) * 3 / 5;
            vh.articleImage.setTag(ImageLoader.ID_IMAGEVIEW_FIXWID, Integer.valueOf(w));
        }
        else {
            vh = (ArticleViewHolder)convertView.getTag();
            vh.article = article;
        }

        // 更新投票状态
        int voteSelect = Poster.getVote(article.id);
        vh.voteUp.setSelected(voteSelect == 1);
        vh.textUp.setTextColor((voteSelect == 1) ? (0xFF1485CC) : (0xFFAAAAAA));

        vh.voteDn.setSelected(voteSelect == -1);
        vh.textDn.setTextColor((voteSelect == -1) ? (0xFF1485CC) : (0xFFAAAAAA));

        // 更新文章内容
        vh.authorAvatar.setTag(Integer.valueOf(0));
        // Articles without a user hide the author block and clear the avatar; otherwise the
        // default avatar is shown until the loader replaces it.
        if (article.user == null) {
            vh.author.setVisibility(View.GONE);
            ImageLoader.replaceImageView(vh.authorAvatar, null);
        } else {
            vh.author.setVisibility(View.VISIBLE);
            vh.authorName.setText(article.user.name);

            ImageLoader.replaceImageView(vh.authorAvatar, XqbApp.smDefaultAvatar);
            ImageLoader.getInstance().loadPictureToImageView(article.user.avatar, vh.authorAvatar);
        }

        vh.articleContent.setText(article.content);

        vh.articleImage.setTag(Integer.valueOf(0));
        // With no thumbnail the image view is cleared and removed from layout; otherwise a loading
        // placeholder is shown while the thumbnail loads.
        if (Misc.isNullString(article.thumbnail)) {
            ImageLoader.replaceImageView(vh.articleImage, null);
            vh.articleImage.setVisibility(View.GONE);
        }
        else {
            ImageLoader.replaceImageView(vh.articleImage, XqbApp.smImageLoading);
            ImageLoader.getInstance().loadPictureToImageView(article.thumbnail, vh.articleImage, true, null);
            vh.articleImage.setVisibility(View.VISIBLE);
        }

        if (article.tags == null || article.tags.equals("")) {
            vh.articleTag.setVisibility(View.GONE);
        } else {
            vh.articleTag.setVisibility(View.VISIBLE);
            vh.articleTag.setText(article.tags);
        }

        // The up count is shown with an explicit sign, for example +3, while the down and comment
        // counts are shown as plain numbers.
        vh.textUp.setText(String.format("%+d", article.pos));
        vh.textDn.setText(String.format("%d", article.neg));
        vh.textComment.setText(String.format("%d", article.comment));

        return (convertView);
    }

    // 评论的状态改变后，要对当前的Article进行修改
    public int updateVoteComment(int[] vcBack) {
        if (mArticleList != null) {
            int index = 0;
            for (Article art : mArticleList) {
                if (vcBack[0] == art.id) {
                    if (vcBack[1] != 0)
                        art.pos = vcBack[1];
                    if (vcBack[2] != 0)
                        art.neg = vcBack[2];
                    if (vcBack[3] != 0)
                        art.comment = vcBack[3];
                    break;
                }
                index++;
            }
            return (index >= mArticleList.size()) ? (0) : (index);
        }
        else
            return (-1);
    }
}
