/*
 * Base for player overlays built on a ViewFlipper: child 0 is the hidden state and child 1 the
 * shown one. show and hide flip between them, using the slide animations given to the constructor
 * when animated. Subclasses call declareActivity on user actions to notify the single registered
 * activity listener.
 */
package com.prividex.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import com.prividex.common.log.Logger;

public abstract class PlayerPanel extends ViewFlipper
{
    private static final int INDEX_SHOWN = 1;

    private OnActivityListener activityListener_;
    private int animOpenIn_;
    private int animOpenOut_;
    private int animCloseIn_;
    private int animCloseOut_;

    protected PlayerPanel(Context context, AttributeSet attrs, int openIn, int openOut, int closeIn, int closeOut)
    {
        super(context, attrs);

        animOpenIn_ = openIn;
        animOpenOut_ = openOut;
        animCloseIn_ = closeIn;
        animCloseOut_ = closeOut;
    }

    public void setOnActivityListener(OnActivityListener listener)
    {
        activityListener_ = listener;
    }

    /**
     * Overrides View.isShown: here it means the flipper currently displays child 1.
     */
    public boolean isShown()
    {
        return getDisplayedChild() == INDEX_SHOWN;
    }

    /**
     * Leaves the views alone if the panel is already shown, but always reports activity, so a
     * repeated show still counts as user activity.
     */
    public void show(boolean animated)
    {
        if (!isShown())
        {
            Logger.i("PlayerPanel.show, animate=" + animated);

            if (animated)
            {
                Animation open = AnimationUtils.loadAnimation(getContext(), animOpenIn_);
                Animation close = AnimationUtils.loadAnimation(getContext(), animOpenOut_);
                setInAnimation(open);
                setOutAnimation(close);
            }

            showNext();
        }

        declareActivity();
    }

    /**
     * Hides only when shown; unlike show, hiding does not report activity.
     */
    public void hide(boolean animated)
    {
        if (isShown())
        {
            Logger.i("PlayerPanel.hide, animate=" + animated);

            if (animated)
            {
                Animation open = AnimationUtils.loadAnimation(getContext(), animCloseIn_);
                Animation close = AnimationUtils.loadAnimation(getContext(), animCloseOut_);
                setInAnimation(open);
                setOutAnimation(close);
            }

            showPrevious();
        }
    }

    /**
     * Does nothing until a listener is set.
     */
    protected void declareActivity()
    {
        if (activityListener_ != null)
            activityListener_.onActivity();
    }

    public interface OnActivityListener
    {
        public void onActivity();
    }
}
