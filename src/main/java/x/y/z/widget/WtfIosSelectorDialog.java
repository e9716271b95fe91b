/*
 * Builds a bottom-anchored dialog with two number pickers and up to two text buttons, set up
 * through chained setters and then displayed with show(). The private constructor inflates the
 * layout, styles the window and caches the views. The setters store button labels and listeners in
 * fields and set the picker ranges. show() reads the stored labels to decide which buttons appear
 * and which rounded background each gets. A button click dismisses the dialog before calling its
 * listener, and the positive listener receives both picker values as they stand at the moment of
 * the click.
 */
package x.y.z.widget;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import x.y.z.R;

public class WtfIosSelectorDialog {

    private Dialog dialog;

    private OnNegativeListener onNegativeListener;

    private OnPositiveListener onPositiveListener;

    /**
     * Button labels kept for show(), where a null or empty label hides its button and two empty
     * labels hide the whole button row.
     */
    private String negative, positive;

    public interface OnNegativeListener {
        void onNegative(Dialog dialog, View view);
    }

    /**
     * Called after the dialog is dismissed, with the current values of the first and second
     * pickers in that order.
     */
    public interface OnPositiveListener {

        void onPositive(Dialog dialog, View view, int firstValue, int secondValue);
    }

    /**
     * The constructor is private, so this is the only way to get an instance; the Activity
     * supplies both the dialog context and the layout inflater.
     */
    public static WtfIosSelectorDialog newInstance(Activity activity) {

        return new WtfIosSelectorDialog(activity);
    }

    private WtfIosSelectorDialog(Activity activity) {

        dialog = new Dialog(activity);
        View view = activity.getLayoutInflater()
                .inflate(R.layout.layout_wtf_ios_number_picker_dialog, null);

        Window window = dialog.getWindow();
        // This must run before setContentView at the end of the constructor, because Android
        // rejects feature requests once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView()
                .setBackgroundResource(android.R.color.background_light);

        DisplayMetrics dm = activity.getResources()
                .getDisplayMetrics();
        window.getAttributes().width =
                (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                        dm));

        // The width ends up as MATCH_PARENT and the height wraps the content, so with bottom
        // gravity the dialog fills the window width at the bottom edge.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        window.setWindowAnimations(R.style.DialogWindowAnim);
        window.getDecorView()
                .setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);

        // The views are looked up on the inflated view before it is attached and cached in fields
        // that the setters and show() use later.
        clickLayout = view.findViewById(R.id.clickLayout);
        negativeTextView = (TextView) view.findViewById(R.id.tv_cancel);
        positiveTextView = (TextView) view.findViewById(R.id.tv_confirm);

        firstText = (TextView) view.findViewById(R.id.tv_first_txt);
        secondText = (TextView) view.findViewById(R.id.tv_second_txt);

        firstLiner = (LinearLayout) view.findViewById(R.id.ll_first);
        secondLiner = (LinearLayout) view.findViewById(R.id.ll_second);

        this.first = (NumberPicker) view.findViewById(R.id.np_first);
        this.second = (NumberPicker) view.findViewById(R.id.np_second);

        dialog.setContentView(view);
    }

    private View clickLayout;

    /**
     * Stores the label for show() and replaces any earlier click handler; with a null listener the
     * button still dismisses the dialog.
     */
    public WtfIosSelectorDialog setOnNegativeListener(String negative,
            final OnNegativeListener onNegativeListener) {
        this.negative = negative;
        negativeTextView.setText(negative);
        this.onNegativeListener = onNegativeListener;
        negativeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first means the listener receives an already-closed dialog and does
                // not have to close it.
                dialog.dismiss();
                if (WtfIosSelectorDialog.this.onNegativeListener != null) {
                    WtfIosSelectorDialog.this.onNegativeListener.onNegative(dialog, v);
                }
            }
        });
        return this;
    }

    public WtfIosSelectorDialog setOnPositiveListener(String positive,
            OnPositiveListener onPositiveListener) {
        this.positive = positive;
        positiveTextView.setText(positive);
        this.onPositiveListener = onPositiveListener;
        positiveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (WtfIosSelectorDialog.this.onPositiveListener != null) {
                    // The values are read at click time, so the listener gets what the user
                    // scrolled to rather than the values passed to the setters.
                    WtfIosSelectorDialog.this.onPositiveListener.onPositive(dialog, v, first
                            .getValue(), second.getValue());
                }
            }
        });
        return this;
    }

    private LinearLayout firstLiner, secondLiner;

    private NumberPicker first, second;

    private TextView firstText, secondText;


    private TextView negativeTextView, positiveTextView;

    /**
     * The range is set before the value so the value is applied against the new bounds; for
     * example (1, 12, 6, "month") shows 6 on a 1 to 12 picker. A null or empty label leaves the
     * current text, and the row is made visible either way.
     */
    public WtfIosSelectorDialog setNumberPickFirstValue(int minFirstValue, int maxFirstValue,
            int firstValue, String firstTxt) {
        first.setMinValue(minFirstValue);
        first.setMaxValue(maxFirstValue);
        first.setValue(firstValue);
        if (!TextUtils.isEmpty(firstTxt)) {
            firstText.setText(firstTxt);
        }
        firstLiner.setVisibility(View.VISIBLE);
        return this;
    }

    public WtfIosSelectorDialog setNumberPickSecondValue(int minSecondValue, int maxSecondValue,
            int secondValue, String secondTxt) {
        second.setMinValue(minSecondValue);
        second.setMaxValue(maxSecondValue);
        second.setValue(secondValue);
        if (!TextUtils.isEmpty(secondTxt)) {
            secondText.setText(secondTxt);
        }
        secondLiner.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Does nothing while the dialog is already showing. The button layout is decided here rather
     * than in the setters, so the label setters can be called in any order before show().
     */
    public void show() {
        if (!dialog.isShowing()) {
            if (TextUtils.isEmpty(negative) && TextUtils.isEmpty(positive)) {
                clickLayout.setVisibility(View.GONE);
            } else {
                if (!TextUtils.isEmpty(negative) && !TextUtils.isEmpty(positive)) {
                    clickLayout.setVisibility(View.VISIBLE);
                    negativeTextView.setVisibility(View.VISIBLE);
                    positiveTextView.setVisibility(View.VISIBLE);
                    negativeTextView
                            .setBackgroundResource(R.drawable
                                    .selector_corners8_left_bottom_solid_transparent);
                    positiveTextView
                            .setBackgroundResource(R.drawable
                                    .selector_corners8_right_bottom_solid_transparent);
                } else {
                    clickLayout.setVisibility(View.VISIBLE);
                    // Only one label is set on this path; for example, positive "OK" with a null
                    // negative hides the negative view and gives the positive view the single
                    // bottom-corner background.
                    if (TextUtils.isEmpty(negative)) {
                        negativeTextView.setVisibility(View.GONE);
                        positiveTextView
                                .setBackgroundResource(R.drawable
                                        .selector_corners8_bottom_solid_transparent);
                    } else if (TextUtils.isEmpty(positive)) {
                        positiveTextView.setVisibility(View.GONE);
                        negativeTextView
                                .setBackgroundResource(R.drawable
                                        .selector_corners8_bottom_solid_transparent);
                    }
                }
            }
            dialog.show();
        }
    }

}
