/*
 * Runs the screen transitions: on its first layout after a handler is set, it fades or slides its
 * children in one by one, then posts MESSAGE_LAYOUT_IN to that handler, and dismissLayout runs the
 * reverse and posts MESSAGE_LAYOUT_OUT. The layout state starts as COMING_IN and becomes GOING_OUT
 * on dismissal. Only animationEndMessageReceived moves it to IN. The style, the direction and the
 * stagger between children come from the AIF_AnimatedLayout XML attributes.
 */
package uk.co.zalnovik.rr;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

/**
 * The root of every screen. Once laid out it brings its children in, one after another, and then
 * tells the activity with MESSAGE_LAYOUT_IN; dismissLayout takes them out and then sends
 * MESSAGE_LAYOUT_OUT. With animations off both messages go at once.
 */
public class AIF_LinearLayout extends LinearLayout
{
    /**
     * Sent as the message's what through obtainMessage, so the receiving handler tells arrival and
     * departure apart by these two values alone.
     */
    public static final int MESSAGE_LAYOUT_IN = 10998;
    public static final int MESSAGE_LAYOUT_OUT = 10999;

    // animationModeStart and animationModeEnd values, as in attrs.xml
    public static final int MODE_FADE = 0;
    public static final int MODE_SLIDE = 1;

    // getLayoutState values: only LAYOUT_STATE_IN lets the activity save, leave or show its menu
    public static final int LAYOUT_STATE_COMING_IN = 0;
    public static final int LAYOUT_STATE_IN = 1;
    public static final int LAYOUT_STATE_GOING_OUT = 2;

    /**
     * Each child's animation length in milliseconds. With n children the whole run lasts
     * ANIMATION_DURATION + (n - 1) * mElementLag; for example, 5 children at the default lag of 50
     * take 300 + 4 * 50 = 500 ms before the message goes.
     */
    private static final int ANIMATION_DURATION = 300;

    private int mModeStart = MODE_FADE;
    private int mModeEnd = MODE_FADE;
    /**
     * Milliseconds between the starts of neighbouring children; the animationElementLag attribute
     * can replace it.
     */
    private int mElementLag = 50;

    private Handler mActivityHandler = null;
    private boolean mAnimationsActive = true;
    /**
     * onLayout runs on every layout pass, and this flag makes the in-animation start only once. It
     * is set only once a handler is present, so if the handler comes after the first layout, a
     * later layout pass starts the animation.
     */
    private boolean mStarted = false;
    /**
     * Nothing in this class sets LAYOUT_STATE_IN when the animations finish; it changes only when
     * animationEndMessageReceived is called.
     */
    private int mLayoutState = LAYOUT_STATE_COMING_IN;

    public AIF_LinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Each attribute the XML leaves out keeps the field's default. The TypedArray must be
        // recycled, as it is just below.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AIF_AnimatedLayout);
        mModeStart = a.getInt(R.styleable.AIF_AnimatedLayout_animationModeStart, mModeStart);
        mModeEnd = a.getInt(R.styleable.AIF_AnimatedLayout_animationModeEnd, mModeEnd);
        mElementLag = a.getInt(R.styleable.AIF_AnimatedLayout_animationElementLag, mElementLag);
        a.recycle();
    }

    public void setActivityHandler(Handler handler)
    {
        mActivityHandler = handler;
    }

    public void setAnimationsActive(boolean active)
    {
        mAnimationsActive = active;
    }

    public int getLayoutState()
    {
        return mLayoutState;
    }

    public void animationEndMessageReceived()
    {
        mLayoutState = LAYOUT_STATE_IN;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Without a handler, the in-message would have nowhere to go, so the start waits until
        // setActivityHandler has been called.
        if (!mStarted && (mActivityHandler != null))
        {
            mStarted = true;
            animateChildren(mModeStart, true, MESSAGE_LAYOUT_IN);
        }
    }

    public void dismissLayout()
    {
        // The state is set before the animations start, so getLayoutState reports GOING_OUT for
        // the whole departure, while the old children are still on screen.
        mLayoutState = LAYOUT_STATE_GOING_OUT;
        animateChildren(mModeEnd, false, MESSAGE_LAYOUT_OUT);
    }

    private void animateChildren(int mode, boolean comingIn, final int messageWhenDone)
    {
        // This stays 0 when animations are off or there are no children. The message is then still
        // posted rather than sent at once, so it arrives only after the work already queued on the
        // UI thread.
        int totalTime = 0;

        if (mAnimationsActive)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                Animation animation;

                // RELATIVE_TO_PARENT with 1f means one full parent width, so sliding moves each
                // child a whole screen width across.
                if (mode == MODE_SLIDE)
                {
                    // in from the right, out to the left
                    animation = comingIn ? new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_PARENT, 0f, 0, 0f, 0, 0f)
                                         : new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, -1f, 0, 0f, 0, 0f);
                }
                else
                {
                    animation = comingIn ? new AlphaAnimation(0f, 1f) : new AlphaAnimation(1f, 0f);
                }

                animation.setDuration(ANIMATION_DURATION);
                // Child i starts i * mElementLag ms late; for example, with a lag of 50 the third
                // child (i = 2) starts at 100 ms.
                animation.setStartOffset(i * mElementLag);
                // fillBefore holds each child at its start value during its offset, so a child
                // waiting to come in stays hidden or off screen instead of showing first.
                animation.setFillBefore(true);
                // Only departing children keep their end state, so they stay gone until the screen
                // is replaced; arriving children end in their normal state anyway.
                animation.setFillAfter(!comingIn);
                getChildAt(i).startAnimation(animation);

                // Overwritten on every pass, so after the loop it holds the end time of the last
                // child, which starts latest.
                totalTime = ANIMATION_DURATION + i * mElementLag;
            }
        }

        // The Runnable runs on the view's UI thread, and it checks the handler again when it runs.
        postDelayed(new Runnable()
        {
            public void run()
            {
                if (mActivityHandler != null)
                {
                    mActivityHandler.sendMessage(mActivityHandler.obtainMessage(messageWhenDone));
                }
            }
        }, totalTime);
    }
}
