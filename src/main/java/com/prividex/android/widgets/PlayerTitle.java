/*
 * Fills the player's title overlay for one media item: its title, a share button and a comment
 * button, each of which starts an activity for a result from the hosting Activity. It is shown and
 * hidden through PlayerPanel, with its open and close animation pairs passed in the reverse order
 * of PlayerController's.
 */
package com.prividex.android.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.prividex.android.timeline.TimelineComment;
import com.prividex.android.timeline.TimelineComment20;
import com.prividex.android.ui.R;
import com.prividex.android.ui.ShareTargetsList;
import com.prividex.android.utils.IntentUtils;
import com.prividex.android.utils.MiscUtils;
import com.prividex.android.utils.ShareUtils;
import com.prividex.common.soap.MediaInstance;
import com.prividex.common.utils.VectorUtils;

import java.util.Vector;

public class PlayerTitle extends PlayerPanel
{
    public PlayerTitle(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.anim.close_slideup, R.anim.close_slidedown, R.anim.open_slideup, R.anim.open_slidedown);
    }

    /**
     * index must be valid in medias. The click handlers cast getContext to Activity, so the view
     * must be hosted by one.
     */
    public void setup(Vector<MediaInstance> medias, int index)
    {
        final MediaInstance media = medias.get(index);

        // Title
        TextView title = (TextView) findViewById(R.id.PlayerTitle);
        title.setText(media.title_);

        // Share
        View share = findViewById(R.id.PlayerShare);
        // The share click first asks ShareUtils.checkForSharing. Only when that allows it does the
        // click open the share targets list with the media wrapped in a one-element vector, using
        // request code 0.
        share.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Check if can share
                if (ShareUtils.checkForSharing(getContext(), 0, 0))
                {
                    Intent intent = new Intent(getContext(), ShareTargetsList.class);
                    IntentUtils.setIntentMedia(intent, VectorUtils.vectorize(media));

                    // Flags
                    ShareUtils.setSharingFlags(intent, getContext());

                    // Go to the share target list with the selected media
                    ((Activity) getContext()).startActivityForResult(intent, 0);
                    declareActivity();
                }
            }
        });
        // Share and comment are exclusive: local files can be shared and other media commented on.
        // INVISIBLE keeps the hidden button's space in the layout.
        share.setVisibility(media.localFile_ ? View.VISIBLE : View.INVISIBLE);

        // Comment
        View comment = findViewById(R.id.PlayerComment);
        comment.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent;
                // Picks the comment screen by platform version; request code 1 keeps its result
                // apart from the share result.
                if (MiscUtils.getAndroidVersion() >= MiscUtils.VERSION_OS_2_0)
                    intent = new Intent(getContext(), TimelineComment20.class);
                else
                    intent = new Intent(getContext(), TimelineComment.class);

                ((Activity) getContext()).startActivityForResult(intent, 1);
            }
        });
        comment.setVisibility(media.localFile_ ? View.INVISIBLE : View.VISIBLE);
    }
}
