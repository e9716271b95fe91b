package com.github.elvitec.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * center state view : loading single
 */
public class MS903 extends FrameLayout {
    /**
     * default none state
     */
    public static final int STATE_NONE = 0;
    /**
     * loading data state
     */
    public static final int STATE_LOADING = 1;
    /**
     * no data state
     */
    public static final int STATE_EMPTY = 2;
    /**
     * error state, waiting for reload
     */
    public static final int STATE_RELOAD = 3;

    private static final String TAG = "MS903";

    //state
    private int mState = STATE_NONE;

    //default state views
    private View mDefaultLoading;
    private View mDefaultEmpty;
    private View mDefaultReload;

    //custom state view
    private View mCustomLoading;
    /**
     * A non-null custom view takes the place of its default in that state. The dismiss and remove
     * code detaches whichever of the pair is set.
     */
    private View mCustomEmpty;
    private View mCustomReload;

    //reload call back
    private OnReLoadListener mOnReLoadListener;

    //record old child visible
    private ArrayList<Integer> mChildVisibleArrayList = new ArrayList<>();

    public MS903(Context context) {
        this(context, null);
    }

    public MS903(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MS903(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());

        // Each default view is inflated once without attaching, so it can be added and removed
        // repeatedly. The show methods attach it with MATCH_PARENT.
        mDefaultLoading = layoutInflater.inflate(R.layout.ms903_loading, this, false);

        mDefaultEmpty = layoutInflater.inflate(R.layout.ms903_empty, this, false);

        mDefaultReload = layoutInflater.inflate(R.layout.ms903_reload, this, false);


    }


    /**
     * show loading state with the default UI
     */
    public void showLoading() {

        beforeShow(STATE_LOADING);

        //Remove custom view
        mCustomLoading = null;

        mDefaultLoading.setVisibility(View.VISIBLE);

        addView(mDefaultLoading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * show loading state with the custom UI
     *
     * @param resId loading UI layout resource id
     */
    public void showLoading(@LayoutRes int resId) {
        showLoading(LayoutInflater.from(getContext()).inflate(resId, this, false));
    }

    /**
     * show loading state with the custom UI
     *
     * @param customLoading the UI view
     */
    public void showLoading(View customLoading) {

        // A non-null view replaces the default and any earlier custom loading view. Null drops the
        // earlier custom view, and this overload then adds no loading view at all.
        if (customLoading != null) {
            removeView(mDefaultLoading);
            removeView(mCustomLoading);
        } else {
            removeView(mCustomLoading);
        }

        mCustomLoading = customLoading;

        // Runs after the field is replaced, so removeViewByState checks the new view of the pair.
        // The default and the earlier custom view were already detached above when a custom one
        // is given.
        beforeShow(STATE_LOADING);

        if (mCustomLoading != null) {
            mCustomLoading.setVisibility(View.VISIBLE);
            addView(mCustomLoading, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * dismiss loading state
     */
    public void dismissLoading() {

        // Does nothing unless loading is the current state. Dismissing a state that is not showing
        // leaves the shown view and the hidden children as they are.
        if (mState == STATE_LOADING) {

            //reduction state data
            mState = STATE_NONE;

            if (mCustomLoading != null) {
                removeView(mCustomLoading);
            } else {
                removeView(mDefaultLoading);
            }

            // Restored only after the state view is detached, so the child count matches the
            // children that were there when visibility was saved.
            reducingChildVisibleState();
        }

    }

    /**
     * show empty data default image and text
     */
    public void showEmpty() {

        showEmpty(null, null);
    }

    /**
     * show empty data with image and tips text ,using default image and layout
     *
     * @param tipsImage empty data show image
     * @param tipsText  empty data tips text
     */
    public void showEmpty(Drawable tipsImage, String tipsText) {

        beforeShow(STATE_EMPTY);

        //Remove custom view
        mCustomEmpty = null;

        mDefaultEmpty.setVisibility(View.VISIBLE);

        // The empty layout is looked up by the same ids as the reload layout.
        ImageView imageView = ((ImageView) mDefaultEmpty.findViewById(R.id.reload_image));

        TextView textViewTips = (TextView) mDefaultEmpty.findViewById(R.id.reload_tips);

        // A null argument falls back to the packaged image or text. A call without values
        // therefore resets anything passed before.
        if (tipsImage != null) {
            imageView.setImageDrawable(tipsImage);
        } else {
            imageView.setImageResource(R.mipmap.ms903_empty);
        }

        if (tipsText != null) {
            textViewTips.setText(tipsText);
        } else {
            textViewTips.setText(R.string.ms903_empty_tips);
        }

        addView(mDefaultEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * show empty data,using custom view
     *
     * @param resId empty view layout resource id
     */
    public void showEmpty(@LayoutRes int resId) {
        showEmpty(LayoutInflater.from(getContext()).inflate(resId, this, false));
    }

    /**
     * show empty data,using custom view
     *
     * @param customEmpty the custom view
     */
    public void showEmpty(View customEmpty) {

        if (customEmpty != null) {
            removeView(mDefaultEmpty);
            removeView(mCustomEmpty);
        } else {
            removeView(mCustomEmpty);
        }

        mCustomEmpty = customEmpty;

        beforeShow(STATE_EMPTY);

        if (mCustomEmpty != null) {
            mCustomEmpty.setVisibility(View.VISIBLE);
            addView(mCustomEmpty, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * dismiss empty data state
     */
    public void dismissEmpty() {

        if (mState == STATE_EMPTY) {

            //reduction state data
            mState = STATE_NONE;

            if (mCustomEmpty != null) {
                removeView(mCustomEmpty);
            } else {
                removeView(mDefaultEmpty);
            }

            reducingChildVisibleState();
        }
    }

    /**
     * show error reload state, using the custom view if one was set, else the default image and layout
     */
    public void showReload() {

        // Unlike the other reload overloads, this one keeps mCustomReload, so a custom view passed
        // earlier is shown again.
        removeViewByState();

        mState = STATE_RELOAD;

        saveChildVisibleState();

        if (mCustomReload != null) {
            mCustomReload.setVisibility(View.VISIBLE);
            addView(mCustomReload, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else {
            mDefaultReload.setVisibility(View.VISIBLE);

            ((ImageView) mDefaultReload.findViewById(R.id.reload_image)).setImageResource(R.mipmap.ms903_reload);
            ((TextView) mDefaultReload.findViewById(R.id.reload_tips)).setText(R.string.ms903_reload_tips);
            ((TextView) mDefaultReload.findViewById(R.id.reload_action)).setText(R.string.ms903_reload_action);
            addView(mDefaultReload, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * show error reload data and OnClickListener ,using default image and layout
     *
     * @param tipsImage  error data show image
     * @param tipsText   error data tips text
     * @param actionText error data action text
     */
    public void showReload(Drawable tipsImage, String tipsText, String actionText) {

        beforeShow(STATE_RELOAD);

        //Remove custom view
        mCustomReload = null;

        mDefaultReload.setVisibility(View.VISIBLE);

        ImageView imageView = ((ImageView) mDefaultReload.findViewById(R.id.reload_image));

        TextView textViewTips = (TextView) mDefaultReload.findViewById(R.id.reload_tips);

        TextView textViewAction = (TextView) mDefaultReload.findViewById(R.id.reload_action);

        if (tipsImage != null) {
            imageView.setImageDrawable(tipsImage);
        } else {
            imageView.setImageResource(R.mipmap.ms903_reload);
        }

        if (tipsText != null) {
            textViewTips.setText(tipsText);
        } else {
            textViewTips.setText(R.string.ms903_reload_tips);
        }

        if (actionText != null) {
            textViewAction.setText(actionText);
        } else {
            textViewAction.setText(R.string.ms903_reload_action);
        }

        addView(mDefaultReload, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * show error reload data with reload OnClickListener,using custom view
     *
     * @param resId error reload view layout resource id
     */
    public void showReload(@LayoutRes int resId) {
        showReload(LayoutInflater.from(getContext()).inflate(resId, this, false));
    }

    /**
     * show error reload data with reload OnClickListener,using custom view
     *
     * @param customReload the custom view
     */
    public void showReload(View customReload) {

        if (customReload != null) {
            removeView(mDefaultReload);
            removeView(mCustomReload);

            // The click handler is bound only if a listener is already set. Set the listener
            // before passing a custom view.
            initOnReLoadListener(customReload);

        } else {
            initOnReLoadListener(mDefaultReload);

            removeView(mCustomReload);
        }

        mCustomReload = customReload;

        beforeShow(STATE_RELOAD);

        if (mCustomReload != null) {
            mCustomReload.setVisibility(View.VISIBLE);
            addView(mCustomReload, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

    }

    /**
     * dismiss reload state
     */
    public void dismissReload() {

        if (mState == STATE_RELOAD) {

            //reduction state data
            mState = STATE_NONE;

            if (mCustomReload != null) {
                removeView(mCustomReload);
            } else {
                removeView(mDefaultReload);
            }

            reducingChildVisibleState();
        }
    }

    /**
     * set default reload view, reload OnClickListener
     *
     * @param onReLoadListener The OnClickListener
     */
    public void setOnReLoadListener(OnReLoadListener onReLoadListener) {
        this.mOnReLoadListener = onReLoadListener;

        // Binds only the default reload view. A custom view gets the listener when it is passed to
        // showReload(View).
        initOnReLoadListener(mDefaultReload);
    }

    private void initOnReLoadListener(View viewContainer) {

        View button = viewContainer.findViewById(R.id.reload_action);

        // If the view has no reload_action child or no listener is set, nothing is bound. The
        // click passes on the pressed button, not the container.
        if (button != null && mOnReLoadListener != null) {

            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnReLoadListener.onReload(v);
                }
            });
        }
    }


    /**
     * Order matters: the current state view is detached before visibility is saved, so it never
     * enters the saved list. Only the caller's own children are hidden and later restored.
     */
    private void beforeShow(int state) {

        removeViewByState();

        mState = state;

        saveChildVisibleState();
    }

    /**
     * Looks at the current custom field to pick which view of the pair is attached.
     */
    private void removeViewByState() {

        if (mState == STATE_LOADING) {
            if (mCustomLoading != null) {
                removeView(mCustomLoading);
            } else {
                removeView(mDefaultLoading);
            }
        } else if (mState == STATE_EMPTY) {
            if (mCustomEmpty != null) {
                removeView(mCustomEmpty);
            } else {
                removeView(mDefaultEmpty);
            }
        } else if (mState == STATE_RELOAD) {
            if (mCustomReload != null) {
                removeView(mCustomReload);
            } else {
                removeView(mDefaultReload);
            }
        }
    }

    /**
     * Each child present now is hidden and its earlier visibility is saved in child order. The
     * list is read back by index in reducingChildVisibleState, which empties it.
     */
    private void saveChildVisibleState() {

        // A state shown over another finds the children already hidden, so the visibility saved
        // when the first state was shown is kept.
        if (!mChildVisibleArrayList.isEmpty()) {
            return;
        }

        int childViewCount = getChildCount();

        for (int i = 0; i < childViewCount; i++) {

            View childView = getChildAt(i);

            //save state
            mChildVisibleArrayList.add(childView.getVisibility());

            // INVISIBLE keeps each child's layout space, so the content does not reflow while a
            // state view covers it.
            childView.setVisibility(View.INVISIBLE);
        }
    }

    private void reducingChildVisibleState() {

        boolean isPre = false;

        int childViewCount = getChildCount();

        // Saved values are applied only when the child count equals the number of saved entries.
        // Otherwise every child is made VISIBLE, whatever it was before.
        if (childViewCount == mChildVisibleArrayList.size()) {
            isPre = true;
        }

        for (int i = 0; i < childViewCount; i++) {

            View childView = getChildAt(i);

            if (isPre) {
                childView.setVisibility(mChildVisibleArrayList.get(i));
            } else {
                childView.setVisibility(View.VISIBLE);
            }

        }

        mChildVisibleArrayList.clear();
    }

    public interface OnReLoadListener {
        void onReload(View v);
    }

}
