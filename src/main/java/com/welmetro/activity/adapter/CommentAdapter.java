/*
 * Shows one article and its comments in a list: row 0 is a fixed article view, the rows after it
 * are recycled comment rows, and the last row is a fixed footer holding one button. The footer
 * button's tag holds a LastViewStatus that both styles the button and decides what a tap does:
 * fetch more comments, or open the comment editor after a login check. Comment lists are fetched
 * on a CommentListThread and handed to a CommentListHandler, which swaps in the list, refreshes
 * the counters and resets the footer, dropping replies whose article id no longer matches.
 * mVoteCommentBack collects the article id and the latest comment total for a caller to read.
 */
package com.welmetro.activity.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welmetro.R;
import com.welmetro.XqbApp;
import com.welmetro.activity.CommentActivity;
import com.welmetro.activity.LoginActivity;
import com.welmetro.activity.PostCommentActivity;
import com.welmetro.image.ImageLoader;
import com.welmetro.model.Article;
import com.welmetro.model.Comment;
import com.welmetro.model.User;
import com.welmetro.text.CommentList;
import com.welmetro.text.Poster;
import com.welmetro.utils.Login;
import com.welmetro.utils.Misc;

import java.util.ArrayList;

public class CommentAdapter extends BaseAdapter {

    /**
     * Footer states; setLastViewStatus stores the value as the button tag, and LastButtonListener
     * ignores taps while it is LOADING because that case falls through to default.
     */
    private enum LastViewStatus {
        LOADING,
        COMMENT_LEFT,
        GRAB_SAFA,
        TO_COMMENT
    };

    /**
     * Message codes for CommentListHandler; both kinds of reply carry the requested article id in
     * arg1 so that replies for another article can be dropped.
     */
    private static final int COMMENT_LIST_RET = 125;
    private static final int ERROR_OCCUR = 126;

    private CommentActivity mAct;
    private LayoutInflater mInflater;

    /**
     * The article being shown; renewCommentAdapter replaces it, and the handler compares each
     * reply's id against its current value.
     */
    private Article article;
    /**
     * Header and footer views are inflated once per adapter and returned directly by getView,
     * never recycled.
     */
    private View mArticleView;
    private LastButtonListener mButtonListener;
    private ArticleListAdapter.ArticleViewHolder mArticleVh;
    private ButtonClickListener mVoteCommentListener;

    private ArrayList<Comment> mCommentList;
    private View mLastView;
    private Button lastButton;
    /**
     * Four slots: the article id, two slots this adapter leaves at 0, and the latest comment total
     * in slot 3.
     */
    private int[] mVoteCommentBack;

    /**
     * Sets the label, stores the status as the button tag for LastButtonListener, and picks text
     * colour and background: LOADING and COMMENT_LEFT share one look, GRAB_SAFA and TO_COMMENT
     * share the other.
     */
    private void setLastViewStatus(LastViewStatus status, String buttonText) {
        lastButton.setText(buttonText);
        lastButton.setTag(status);
        switch (status) {
        case LOADING:
            lastButton.setTextColor(0xffaaaaaa);
            lastButton.setBackgroundResource(R.drawable.load_comment_background);
            break;
        case COMMENT_LEFT:
            lastButton.setTextColor(0xffaaaaaa);
            lastButton.setBackgroundResource(R.drawable.load_comment_background);
            break;
        case GRAB_SAFA:
            lastButton.setTextColor(0xffcccccc);
            lastButton.setBackgroundResource(R.drawable.inputbar);
            break;
        case TO_COMMENT:
            lastButton.setTextColor(0xffcccccc);
            lastButton.setBackgroundResource(R.drawable.inputbar);
            break;
        }
    }

    /**
     * Builds the header and footer views, sets the initial comment state, then fills every header
     * field from the article.
     */
    public CommentAdapter(CommentActivity ctx, CommentList.ListAndMore commentListAndMore, Article art) {
        mAct = ctx;
        mInflater = LayoutInflater.from(ctx);

        article = art;

        mArticleView = mInflater.inflate(R.layout.article, null);
        mVoteCommentListener = new ButtonClickListener(ButtonClickListener.PageType.ARTICLE);
        mArticleVh = new ArticleListAdapter.ArticleViewHolder(mArticleView, article, mVoteCommentListener);
        mArticleView.setTag(mArticleVh);

        mLastView = mInflater.inflate(R.layout.load_comment, null);
        lastButton = (Button)mLastView.findViewById(R.id.comment_last_button);
        mButtonListener = new LastButtonListener();
        lastButton.setOnClickListener(mButtonListener);

        // lastButton must already exist here because updateCommentList sets the footer status, and
        // fromPost must be false because mVoteCommentBack is only created on the last line of the
        // constructor.
        updateCommentList(commentListAndMore, false);

        mArticleVh.authorAvatar.setTag(Integer.valueOf(0));
        if (article.user == null) {
            mArticleVh.author.setVisibility(View.GONE);
            ImageLoader.replaceImageView(mArticleVh.authorAvatar, null);
        } else {
            mArticleVh.author.setVisibility(View.VISIBLE);
            mArticleVh.authorName.setText(article.user.name);
            ImageLoader.replaceImageView(mArticleVh.authorAvatar, XqbApp.smDefaultAvatar);
            ImageLoader.getInstance().loadPictureToImageView(article.user.avatar,
                    mArticleVh.authorAvatar);
        }
        mArticleVh.articleContent.setText(article.content);

        {
            // Stores the display width minus 10dp under the ImageLoader fixed-width tag key; at
            // density 2.0 on a 720px-wide display that is 720 - 20 = 700.
            int dp10 = (int) (10 * ctx.getResources().getDisplayMetrics().density);
            int screen_width = ctx.getWindowManager().getDefaultDisplay().getWidth() - dp10;
            mArticleVh.articleImage.setTag(ImageLoader.ID_IMAGEVIEW_FIXWID, Integer.valueOf(screen_width));
        }
        mArticleVh.articleImage.setTag(Integer.valueOf(0));
        if (Misc.isNullString(article.thumbnail)) {
            ImageLoader.replaceImageView(mArticleVh.articleImage, null);
        } else {
            ImageLoader.replaceImageView(mArticleVh.articleImage, XqbApp.smImageLoading);
            ImageLoader.getInstance().loadPictureToImageView(article.thumbnail,
                    mArticleVh.articleImage, true, null);
            mArticleVh.articleImage.setVisibility(View.VISIBLE);
        }

        if (article.tags != null && !article.tags.equals("")) {
            mArticleVh.articleTag.setVisibility(View.VISIBLE);
            mArticleVh.articleTag.setText(article.tags);
        } else {
            mArticleVh.articleTag.setVisibility(View.GONE);
        }

        // %+d always prints a sign, so 5 becomes "+5" and 0 becomes "+0"; the down and comment
        // counts are printed unsigned.
        mArticleVh.textUp.setText(String.format("%+d", article.pos));
        mArticleVh.textDn.setText(String.format("%d", article.neg));
        mArticleVh.textComment.setText(String.format("%d", article.comment));
        // A stored vote of 1 selects the up button and recolours its count, -1 does the same for
        // the down button, and any other value leaves both unselected.
        int vote = Poster.getVote(article.id);
        mArticleVh.voteUp.setSelected(vote == 1);
        mArticleVh.textUp.setTextColor(vote == 1 ? 0xff1485cc : 0xffaaaaaa);
        mArticleVh.voteDn.setSelected(vote == -1);
        mArticleVh.textDn.setTextColor(vote == -1 ? 0xff1485cc : 0xffaaaaaa);
        // Reset for this article; slot 3 is filled in later when a comment list arrives.
        mVoteCommentBack = new int[]{article.id, 0, 0, 0};
    }

    /**
     * Rebinds the same header and footer views to another article without building a new adapter:
     * a fresh view holder replaces the header's tag and every header field is set again. Replacing
     * article means replies still in flight for the old id fail the handler's id check.
     */
    public void renewCommentAdapter(CommentList.ListAndMore commentListAndMore, Article art) {
        article = art;
        mArticleVh = new ArticleListAdapter.ArticleViewHolder(mArticleView, article, mVoteCommentListener);
        mArticleView.setTag(mArticleVh);
        updateCommentList(commentListAndMore, false);

        mArticleVh.authorAvatar.setTag(Integer.valueOf(0));
        if (article.user == null) {
            mArticleVh.author.setVisibility(View.GONE);
            ImageLoader.replaceImageView(mArticleVh.authorAvatar, null);
        } else {
            mArticleVh.author.setVisibility(View.VISIBLE);
            mArticleVh.authorName.setText(article.user.name);
            ImageLoader.replaceImageView(mArticleVh.authorAvatar, XqbApp.smDefaultAvatar);
            ImageLoader.getInstance().loadPictureToImageView(article.user.avatar,
                    mArticleVh.authorAvatar);
        }
        mArticleVh.articleContent.setText(article.content);

        mArticleVh.articleImage.setTag(Integer.valueOf(0));
        if (Misc.isNullString(article.thumbnail)) {
            ImageLoader.replaceImageView(mArticleVh.articleImage, null);
            mArticleVh.articleImage.setVisibility(View.GONE);
        } else {
            ImageLoader.replaceImageView(mArticleVh.articleImage, XqbApp.smImageLoading);
            ImageLoader.getInstance().loadPictureToImageView(article.thumbnail,
                    mArticleVh.articleImage, true, null);
            mArticleVh.articleImage.setVisibility(View.VISIBLE);
        }

        if (article.tags != null && !article.tags.equals("")) {
            mArticleVh.articleTag.setVisibility(View.VISIBLE);
            mArticleVh.articleTag.setText(article.tags);
        } else {
            mArticleVh.articleTag.setVisibility(View.GONE);
        }

        mArticleVh.textUp.setText(String.format("%+d", article.pos));
        mArticleVh.textDn.setText(String.format("%d", article.neg));
        mArticleVh.textComment.setText(String.format("%d", article.comment));
        int vote = Poster.getVote(article.id);
        mArticleVh.voteUp.setSelected(vote == 1);
        mArticleVh.textUp.setTextColor(vote == 1 ? 0xff1485cc : 0xffaaaaaa);
        mArticleVh.voteDn.setSelected(vote == -1);
        mArticleVh.textDn.setTextColor(vote == -1 ? 0xff1485cc : 0xffaaaaaa);
        // Replaces the array, so a caller still holding the earlier one no longer sees count
        // updates.
        mVoteCommentBack = new int[]{article.id, 0, 0, 0};
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the header, 2 the footer (position size + 1, or any position past 0 when there
        // is no list), 1 a comment row; this keeps the views recycled into comment rows coming
        // from comment rows.
        return position == 0 ? 0 : (mCommentList == null || position == (mCommentList.size() + 1)) ? 2 : 1;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        // Header plus footer plus one row per comment: 3 comments give 5 rows, with 0 the article,
        // 1 to 3 the comments and 4 the footer; with no list only the header and footer remain.
        return mCommentList != null ? mCommentList.size() + 2 : 2;
    }

    @Override
    public Object getItem(int position) {
        // Mirrors getView's layout: the article at 0, the footer view at the last row, otherwise
        // the comment at position - 1.
        return position == 0 ? mArticleVh.article : (getCount() - 1 == position ? mLastView
                : (mCommentList != null ?mCommentList.get(position - 1) : null));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

     @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Header and footer are returned as they are, ignoring convertView, because each is a
        // single view owned by the adapter.
        if (position == 0) {
            return mArticleView;
        }
        if (getCount() - 1 == position) {
            return mLastView;
        }
        Comment comment = mCommentList.get(position - 1);
        CommentViewHolder criticVh;
        // A row and its holder are made once; recycled rows reuse the holder stored in the view's
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.comment, null);
            criticVh = new CommentViewHolder(convertView, comment);
            convertView.setTag(criticVh);
        } else {
            criticVh = (CommentViewHolder)convertView.getTag();
        }

        // Reset to the default avatar first so a recycled row does not keep the previous comment's
        // picture while the new one loads; comments with no avatar URL keep the default.
        ImageLoader.replaceImageView(criticVh.criticAvatar, XqbApp.smDefaultAvatar);
        if (!Misc.isNullString(comment.user.avatar)) {
            ImageLoader.getInstance().loadPictureToImageView(
                comment.user.avatar,
                criticVh.criticAvatar);
        }
        criticVh.criticName.setText(comment.user.name);
        criticVh.criticFloor.setText(String.format("%d楼", comment.floor));
        criticVh.criticContent.setText(comment.content);
        return convertView;
    }

    /**
     * Applies a fetched list, or starts over on null. A non-null list sets the footer to
     * COMMENT_LEFT with the remaining count when mNumLeft > 0, else to TO_COMMENT, and fromPost
     * also copies mNumAll into the article, the header counter and slot 3. A null list clears the
     * rows and either shows GRAB_SAFA at once when the article has 0 comments or shows LOADING and
     * fetches in the background. The adapter is notified in every case.
     */
    public void updateCommentList(CommentList.ListAndMore commentListAndMore, boolean fromPost) {
        if (commentListAndMore != null) {
            if (commentListAndMore.mNumLeft > 0) {
                setLastViewStatus(LastViewStatus.COMMENT_LEFT,
                        String.format("还有%d条评论", commentListAndMore.mNumLeft));
            } else {
                setLastViewStatus(LastViewStatus.TO_COMMENT, "我也说两句");
            }
            mCommentList = commentListAndMore.mList;
            if (fromPost) {
                article.comment = commentListAndMore.mNumAll;
                mArticleVh.textComment.setText(String.format("%d", article.comment));
                mVoteCommentBack[3]=commentListAndMore.mNumAll;
            }
        } else {
            mCommentList = null;
            if (article.comment == 0) {
                setLastViewStatus(LastViewStatus.GRAB_SAFA, "添加评论");
            } else {
                setLastViewStatus(LastViewStatus.LOADING, "评论加载中...");
                // A no-argument Handler binds to the calling thread's Looper, so the reply is
                // handled on this thread rather than on the worker.
                new CommentListThread(article, new CommentListHandler()).start();
            }
        }
        notifyDataSetChanged();
    }

    private class LastButtonListener implements View.OnClickListener {
        public void onClick(View v) {
            // Dispatches on the footer's current tag status.
            switch ((LastViewStatus) v.getTag()) {
            case COMMENT_LEFT:
                // The LOADING label is posted to run after this click returns, while the fetch
                // starts at once; a failed fetch sets COMMENT_LEFT again, so another tap retries.
                lastButton.post(new Runnable() {
                    public void run() {
                        setLastViewStatus(LastViewStatus.LOADING, "更多评论加载中...");
                    }
                });
                new CommentListThread(article, new CommentListHandler()).start();
                break;
            case GRAB_SAFA:
            case TO_COMMENT:
                // The view's context is taken as the activity that will receive the result for the
                // request code.
                final Activity activity = (Activity)v.getContext();
                startPostComment(activity);
                break;
            default:
            }
        }

        /**
         * With no logged-in user, a non-cancelable dialog forces a choice: the negative button
         * goes on to the editor anyway, while the positive one opens LoginActivity for
         * LOGIN_REQUEST with a "justwait" flag and does not open the editor here.
         */
        private void startPostComment(final Activity activity) {
            User user = Login.getUser();
            if (user == null) {
                new AlertDialog.Builder(activity).setTitle("请登录发表评论")
                         .setMessage(R.string.msg_login_for_comment)
                         .setNegativeButton("不登录了",
                                 new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 startPostCommentAfterLoginCheck(activity);
                             }
                         })
                         .setPositiveButton("登录", new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int which) {
                                 Intent in = new Intent(activity, LoginActivity.class);
                                 in.putExtra("justwait", true);
                                 activity.startActivityForResult(in, CommentActivity.LOGIN_REQUEST);
                             }
                         })
                         .setCancelable(false)
                         .create()
                         .show();
            } else {
                startPostCommentAfterLoginCheck(activity);
            }
        }
        /**
         * Opens the editor with the article and a "src" extra, expecting a result under
         * POST_COMMENT_REQUEST.
         */
        private void startPostCommentAfterLoginCheck(Activity activity) {
            Intent in = new Intent(activity, PostCommentActivity.class);
            in.putExtra("src", "sa");
            in.putExtra("article", article);
            activity.startActivityForResult(in, CommentActivity.POST_COMMENT_REQUEST);
        }
    }

    /**
     * On COMMENT_LIST_RET whose arg1 still equals the current article id, it swaps in the list,
     * scrolls the activity to the first comment, updates the counter and slot 3, and sets the
     * footer the same way updateCommentList does. An ERROR_OCCUR reply for the current article
     * leaves a retry label in COMMENT_LEFT state, so the next tap fetches again; replies for any
     * other id are ignored.
     */
    private class CommentListHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == COMMENT_LIST_RET) {
                CommentList.ListAndMore list = (CommentList.ListAndMore)msg.obj;
                if (msg.arg1 == article.id) {
                    mCommentList = list.mList;
                    notifyDataSetChanged();
                    mAct.gotoFirstComment();

                    mArticleVh.textComment.setText(String.format("%d", list.mNumAll));
                    mVoteCommentBack[3]=list.mNumAll;
                    if (list.mNumLeft > 0) {
                        setLastViewStatus(LastViewStatus.COMMENT_LEFT,
                                String.format("还有%d条评论", list.mNumLeft));
                    } else {
                        setLastViewStatus(LastViewStatus.TO_COMMENT, "我也说两句");
                    }
                }
            } else if (ERROR_OCCUR == msg.what && msg.arg1 == article.id) {
                setLastViewStatus(LastViewStatus.COMMENT_LEFT, "加载失败，请重试");
            }
       }
    }

    /**
     * Fetches comments off the UI thread. Its own article field keeps the article given at start,
     * so the id sent in arg1 is the one requested even if the adapter switches articles meanwhile.
     * Success sends COMMENT_LIST_RET with the list in obj and 0 in arg2; a null result sends
     * ERROR_OCCUR with 1 in arg2 and the last error text, or a fixed fallback, in obj.
     */
    private class CommentListThread extends Thread {
        private Article article;
        private Handler mHandler;
        public CommentListThread(Article art, Handler handler) {
            super(String.format("comment-list%d", art.id));
            mHandler = handler;
            article = art;
        }
        @Override
        public void run() {
            CommentList.ListAndMore commentAndMore = CommentList.getFromServer(article.id);
            if (commentAndMore == null) {
                String errString = Misc.getLastError();
                if (errString == null) errString = "未知错误";
                mHandler.sendMessage(mHandler
                        .obtainMessage(ERROR_OCCUR, article.id, 1, errString));
            } else {
                mHandler.sendMessage(mHandler.obtainMessage(COMMENT_LIST_RET,
                        article.id, 0, commentAndMore));
            }
        }
    }

    /**
     * Returns the live array rather than a copy, so later count updates reach the caller until
     * renewCommentAdapter replaces it.
     */
    public int[] getVoteCommentBack(){
        return mVoteCommentBack;
    }

    /**
     * Caches a comment row's four views so that recycled rows skip findViewById.
     */
    private static class CommentViewHolder {
        public ImageView criticAvatar;
        public TextView criticName;
        public TextView criticFloor;
        public TextView criticContent;

        public CommentViewHolder(View v, Comment cmt) {
            criticName = (TextView)v.findViewById(R.id.criticName);
            criticContent = (TextView)v.findViewById(R.id.criticContent);
            criticFloor = (TextView)v.findViewById(R.id.criticFloor);
            criticAvatar = (ImageView)v.findViewById(R.id.criticAvatar);
        }
    }

}
