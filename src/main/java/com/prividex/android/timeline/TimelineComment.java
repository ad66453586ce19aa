package com.prividex.android.timeline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.prividex.android.ui.R;

/**
 * Comment editor opened for a result by TimelinePost and PlayerTitle. OK returns the text under
 * TimelinePost.RESULT_COMMENT with RESULT_OK; Cancel, Back or an empty text return RESULT_CANCELED.
 */
public class TimelineComment extends Activity
{
    /** Transition applied when the editor closes; the 2.0 variant replaces it. */
    protected IAnimation animation_ = new Animation();

    private EditText text_;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.timeline_comment);
        setTitle(R.string.timeline_title_comment);

        text_ = (EditText)findViewById(R.id.CommentText);
        text_.setHint(R.string.timeline_write_comment);

        Button ok = (Button)findViewById(R.id.CommentOK);
        ok.setText(R.string.timeline_comment_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Surrounding whitespace is trimmed, so a text of only spaces counts as empty and
                // cancels.
                String comment = text_.getText().toString().trim();
                if (comment.length() > 0)
                {
                    Intent result = new Intent();
                    result.putExtra(TimelinePost.RESULT_COMMENT, comment);
                    setResult(RESULT_OK, result);
                }
                else
                    setResult(RESULT_CANCELED);
                finish();
            }});

        Button cancel = (Button)findViewById(R.id.CommentCancel);
        cancel.setText(R.string.timeline_comment_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Cancel gives the same result as Back or an empty text.
                setResult(RESULT_CANCELED);
                finish();
            }});
    }

    @Override
    public void finish()
    {
        // The transition has to be set right after finish(). Doing it here covers every way out:
        // OK, Cancel and Back, since Back also calls finish().
        super.finish();
        // Slides the editor back down, the reverse of the push up that opened it.
        animation_.overridePendingTransition(this, R.anim.push_down_in, R.anim.push_down_out);
    }
}
