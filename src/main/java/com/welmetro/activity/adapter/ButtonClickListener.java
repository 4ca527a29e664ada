/*
 * Handles taps on a row's content, image, vote, comment and share controls in the article list. It
 * climbs from the tapped view to the row root to get the row's
 * ArticleListAdapter.ArticleViewHolder, then either opens the comment, large image or share
 * screen, or records an up or down vote through Poster and updates the row's buttons, colours and
 * counts in place. The adapter fills mArticleIds, which is forwarded to the comment screen, and
 * mCurrentArticle records the article last opened for comments.
 */
package com.welmetro.activity.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.welmetro.R;
import com.welmetro.activity.ArticleListActivity;
import com.welmetro.activity.CommentActivity;
import com.welmetro.activity.LargeImageActivity;
import com.welmetro.activity.ShareActivity;
import com.welmetro.model.Article;
import com.welmetro.text.Poster;

/**
 * @brief 列表页面点击Button相关的监听函数
 */
class ButtonClickListener implements View.OnClickListener {
    /**
     * Comment navigation is skipped only for ARTICLE.
     */
    private PageType iListType = PageType.HOT;
    public int [] mArticleIds = null;
    public Article mCurrentArticle = null;

    public enum PageType {
        ARTICLE,
        HOT,
        IMAGE,
        LATE
    }

    public ButtonClickListener(PageType iType) {
        iListType = iType;
    }

    @Override
    public void onClick(View v) {
        final int vId = v.getId();
        // Content and image sit directly under the row root, while the other controls are nested
        // two levels deeper, so they climb three parents to reach the view holding the holder tag.
        View parentView = (View) v.getParent();
        if (vId != R.id.articleContent && vId != R.id.articleImage)
            parentView = (View) parentView.getParent().getParent();

        ArticleListAdapter.ArticleViewHolder vh = (ArticleListAdapter.ArticleViewHolder) parentView.getTag();
        if (vh == null) return;

        switch (vId) {
            case R.id.articleContent:
            case R.id.buttonComment:
                if (PageType.ARTICLE != iListType) {
                    Activity ctx = (Activity) v.getContext();
                    Intent intent = new Intent(ctx, CommentActivity.class);
                    intent.putExtra("ARTICLE", vh.article);
                    intent.putExtra("aids", mArticleIds);
                    // Remembered so the caller can match the comment screen's result to this
                    // article.
                    mCurrentArticle = vh.article;
                    ctx.startActivityForResult(intent, ArticleListActivity.VOTE_COMMENT_REQUEST);
                }
                break;

            case R.id.articleImage: {
                Intent intent = new Intent(v.getContext(), LargeImageActivity.class);
                intent.putExtra("nail", vh.article.thumbnail);
                // Both the thumbnail and full picture addresses are passed so the large image
                // screen can show one while the other loads.
                intent.putExtra("url",  vh.article.picture);

                v.getContext().startActivity(intent);
            } break;

            case R.id.buttonUp: {
                int lastVote = Poster.getVote(vh.article.id);
                // Repeating the current vote does nothing; switching or making a new vote records
                // it and moves the highlight.
                if (lastVote != 1) {
                    Poster.putVote(vh.article.id, 1, "xx");

                    vh.voteDn.setSelected(false);
                    vh.textDn.setTextColor(0xFFAAAAAA);

                    vh.voteUp.setSelected(true);
                    vh.textUp.setTextColor(0xFF1485CC);
                    VoteAnimate.playVoteAnimate(parentView.getContext(), vId, v);

                    vh.article.pos++;
                    vh.textUp.setText(String.format("%+d", vh.article.pos));
                    // Switching from a down vote also undoes its effect on the down tally, which a
                    // down vote decrements.
                    if (lastVote == -1) {
                        vh.article.neg++;
                        vh.textDn.setText(String.format("%d", vh.article.neg));
                    }
                }
            } break;

            case R.id.buttonDown: {
                int lastVote = Poster.getVote(vh.article.id);
                // Mirror of the up case: the down tally is decremented, and a previous up vote is
                // taken back from the up count.
                if (lastVote != -1) {
                    Poster.putVote(vh.article.id, -1, "xx");

                    vh.voteUp.setSelected(false);
                    vh.textUp.setTextColor(0xFFAAAAAA);

                    vh.voteDn.setSelected(true);
                    vh.textDn.setTextColor(0xFF1485CC);
                    VoteAnimate.playVoteAnimate(parentView.getContext(), vId, v);

                    vh.article.neg--;
                    vh.textDn.setText(String.format("%+d", vh.article.neg));
                    if (lastVote == 1) {
                        vh.article.pos--;
                        vh.textUp.setText(String.format("%+d", vh.article.pos));
                    }
                }
            } break;

            case R.id.buttonShare: {
                Activity ctx = (Activity) v.getContext();
                Intent intent = new Intent(ctx, ShareActivity.class);
                intent.putExtra("article", vh.article);
                ctx.startActivity(intent);
            }break;
        }
    }
}
