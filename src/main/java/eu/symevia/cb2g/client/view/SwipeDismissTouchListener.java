/*
 * Tracks one gesture at a time, from ACTION_DOWN to ACTION_UP or ACTION_CANCEL, keeping the start
 * position, a swiping flag and a velocity tracker between events. Movement beyond the touch slop
 * turns the gesture into a drag that moves and fades the view. On release the gesture becomes a
 * tap, a dismissal or a snap back. A dismissal animates the view off screen and reports it through
 * the callbacks only when the animation ends.
 */
package eu.symevia.cb2g.client.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import eu.symevia.cb2g.client.R;

/**
 * Touch listener of the mini audio player: a horizontal swipe past half its width (or a fling)
 * moves the view out and dismisses it; a tap on one of its controls is passed on as a click.
 */
public class SwipeDismissTouchListener implements View.OnTouchListener {

    /**
     * Callbacks for the dismissal and the controls' clicks.
     */
    public interface DismissCallbacks {
        void onDismiss(View view);

        void onTextClicked();

        void onPreviousClicked();

        void onPauseClicked();

        void onResumeClicked();

        void onNextClicked();
    }

    private final View mView;
    private final DismissCallbacks mCallbacks;
    /**
     * Distance in pixels a finger may move before the gesture counts as a swipe; smaller moves
     * still end as a tap.
     */
    private final int mSlop;
    /**
     * Sixteen times the platform's minimum fling speed, in pixels per second, the unit the
     * ACTION_UP branch asks the tracker for.
     */
    private final int mMinFlingVelocity;
    private float mDownX;
    private boolean mSwiping;
    /**
     * Exists only from ACTION_DOWN to the end of the gesture and is null otherwise, which makes
     * stray MOVE and UP events return false.
     */
    private VelocityTracker mVelocityTracker;

    public SwipeDismissTouchListener(View view, DismissCallbacks callbacks) {
        ViewConfiguration configuration = ViewConfiguration.get(view.getContext());
        mSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 16;
        mView = view;
        mCallbacks = callbacks;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        event.offsetLocation(mView.getTranslationX(), 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getRawX();
                // Reset so that a drag in the previous gesture doesn't carry over into this one.
                mSwiping = false;
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(event);
                // Returning true claims the gesture so the listener receives the MOVE and UP
                // events that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                float deltaX = event.getRawX() - mDownX;
                if (Math.abs(deltaX) > mSlop) {
                    // Once past the slop the flag stays set until the next ACTION_DOWN, so moving
                    // back inside the slop still drags.
                    mSwiping = true;
                }
                if (mSwiping) {
                    mView.setTranslationX(deltaX);
                    // Fades linearly to fully transparent at half the width: with a width of 400,
                    // a drag of 100 gives alpha 0.5, and a drag of 200 or more gives 0.
                    mView.setAlpha(Math.max(0f, 1f - 2f * Math.abs(deltaX) / mView.getWidth()));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mVelocityTracker == null) {
                    return false;
                }
                mVelocityTracker.addMovement(event);
                mVelocityTracker.computeCurrentVelocity(1000);
                float velocityX = mVelocityTracker.getXVelocity();
                float totalX = event.getRawX() - mDownX;
                // Released before branching because every path below ends the gesture.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                // Without a drag this is a tap on v. Otherwise a drag past half the width
                // dismisses; the half uses integer division, so a width of 401 gives 200. A fling
                // of at least mMinFlingVelocity also dismisses, but only when its velocity has the
                // same sign as the total drag, so flinging back toward the start doesn't dismiss.
                if (!mSwiping) {
                    onClick(v);
                } else if (Math.abs(totalX) > mView.getWidth() / 2
                        || (Math.abs(velocityX) >= mMinFlingVelocity && velocityX * totalX > 0)) {
                    dismiss(totalX > 0);
                } else {
                    // Snaps back; setListener(null) removes any dismissal listener left on the
                    // view's animator, so the end of this animation reports no dismissal.
                    mView.animate().translationX(0).alpha(1).setListener(null);
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // Null when no tracked gesture is in progress.
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mView.animate().translationX(0).alpha(1).setListener(null);
                return true;
            default:
                return false;
        }
    }

    /**
     * Slides the view a full width in the drag direction while fading it out.
     */
    private void dismiss(boolean toRight) {
        mView.animate().translationX(toRight ? mView.getWidth() : -mView.getWidth()).alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCallbacks.onDismiss(mView);
                        // Restores position and opacity after reporting, so the view is in place
                        // and visible if shown again.
                        mView.setTranslationX(0);
                        mView.setAlpha(1);
                    }
                });
    }

    /**
     * Maps the touched view's id to a callback; ids not listed here do nothing.
     */
    private void onClick(View v) {
        int id = v.getId();
        if (id == R.id.view_player_text) {
            mCallbacks.onTextClicked();
        } else if (id == R.id.image_player_previous) {
            mCallbacks.onPreviousClicked();
        } else if (id == R.id.image_player_next) {
            mCallbacks.onNextClicked();
        } else if (id == R.id.image_player_play) {
            // A tag equal to the pause icon's resource id sends a pause; any other tag, including
            // none, sends a resume. Boxing the id lets equals cope with a null tag.
            if (Integer.valueOf(R.drawable.ic_pause_black_24dp).equals(v.getTag())) {
                mCallbacks.onPauseClicked();
            } else {
                mCallbacks.onResumeClicked();
            }
        }
    }
}
