/*
 * Shows the same bottom-anchored picker dialog as the two-picker selector, but with four number
 * pickers named first, first2, second and second2, each with its own label and row. The private
 * constructor inflates the layout, styles the window and caches the views. Chained setters set the
 * picker ranges and store the button labels and listeners. show() uses the stored labels to
 * arrange the buttons. A button click dismisses the dialog and then calls its listener, and the
 * positive listener gets all four picker values, read at click time.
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

public class WtfIosSelectorDoubleDialog {

    private Dialog dialog;

    private OnNegativeListener onNegativeListener;

    private OnPositiveListener onPositiveListener;

    /**
     * Labels kept for show(): a null or empty label hides its button, and when both are empty the
     * whole button row is hidden.
     */
    private String negative, positive;

    public interface OnNegativeListener {
        void onNegative(Dialog dialog, View view);
    }

    /**
     * The arguments arrive in the order first, second, first2, second2, which is not the order the
     * pickers are declared in. For example, pickers set to first 3, first2 7, second 4 and second2
     * 9 arrive as 3, 4, 7, 9.
     */
    public interface OnPositiveListener {

        void onPositive(Dialog dialog, View view, int firstValue, int secondValue, int firstValue2,
                int secondValue2);
    }

    /**
     * The constructor is private, so this is the only way to get an instance; the Activity
     * provides the dialog context and the inflater.
     */
    public static WtfIosSelectorDoubleDialog newInstance(Activity activity) {

        return new WtfIosSelectorDoubleDialog(activity);
    }

    private WtfIosSelectorDoubleDialog(Activity activity) {

        dialog = new Dialog(activity);
        View view = activity.getLayoutInflater()
                .inflate(R.layout.layout_wtf_ios_number_picker_double_dialog, null);

        Window window = dialog.getWindow();
        // The feature request has to come before setContentView at the end of the constructor,
        // because Android refuses it once content has been added.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.getDecorView()
                .setBackgroundResource(android.R.color.background_light);

        DisplayMetrics dm = activity.getResources()
                .getDisplayMetrics();
        window.getAttributes().width =
                (int) (dm.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32,
                        dm));

        // The width becomes MATCH_PARENT and the height wraps the content; together with the
        // bottom gravity set below, the dialog fills the window width at the bottom edge.
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);

        window.setWindowAnimations(R.style.DialogWindowAnim);
        window.getDecorView()
                .setPadding(0, 0, 0, 0);
        window.setGravity(Gravity.BOTTOM);

        // These lookups run once on the inflated view, and the cached references are what every
        // setter and show() work with.
        clickLayout = view.findViewById(R.id.clickLayout);
        negativeTextView = (TextView) view.findViewById(R.id.tv_cancel);
        positiveTextView = (TextView) view.findViewById(R.id.tv_confirm);

        firstText = (TextView) view.findViewById(R.id.tv_first_txt);
        firstText2 = (TextView) view.findViewById(R.id.tv_first_txt2);
        secondText = (TextView) view.findViewById(R.id.tv_second_txt);
        secondText2 = (TextView) view.findViewById(R.id.tv_second_txt2);

        firstLiner = (LinearLayout) view.findViewById(R.id.ll_first);
        firstLiner2 = (LinearLayout) view.findViewById(R.id.ll_first2);
        secondLiner = (LinearLayout) view.findViewById(R.id.ll_second);
        secondLiner2 = (LinearLayout) view.findViewById(R.id.ll_second2);

        this.first = (NumberPicker) view.findViewById(R.id.np_first);
        this.first2 = (NumberPicker) view.findViewById(R.id.np_first2);
        this.second = (NumberPicker) view.findViewById(R.id.np_second);
        this.second2 = (NumberPicker) view.findViewById(R.id.np_second2);

        dialog.setContentView(view);
    }

    private View clickLayout;

    /**
     * Saves the label for show() and installs a new click handler, replacing any earlier one; a
     * null listener still leaves the button able to dismiss the dialog.
     */
    public WtfIosSelectorDoubleDialog setOnNegativeListener(String negative,
            final OnNegativeListener onNegativeListener) {
        this.negative = negative;
        negativeTextView.setText(negative);
        this.onNegativeListener = onNegativeListener;
        negativeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is already dismissed when the listener runs, so the listener does not
                // need to close it.
                dialog.dismiss();
                if (WtfIosSelectorDoubleDialog.this.onNegativeListener != null) {
                    WtfIosSelectorDoubleDialog.this.onNegativeListener.onNegative(dialog, v);
                }
            }
        });
        return this;
    }

    /**
     * Saves the label for show(); the click handler reads the listener field when clicked, so the
     * latest listener set is the one called.
     */
    public WtfIosSelectorDoubleDialog setOnPositiveListener(String positive,
            OnPositiveListener onPositiveListener) {
        this.positive = positive;
        positiveTextView.setText(positive);
        this.onPositiveListener = onPositiveListener;
        positiveTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (WtfIosSelectorDoubleDialog.this.onPositiveListener != null) {
                    // All four values are read when the button is clicked, so the listener gets
                    // the user's final choices rather than the starting values passed to the
                    // setters.
                    WtfIosSelectorDoubleDialog.this.onPositiveListener
                            .onPositive(dialog, v, first.getValue(), second.getValue(),
                                    first2.getValue(), second2
                                            .getValue());
                }
            }
        });
        return this;
    }

    /**
     * Each setter makes its own row visible.
     */
    private LinearLayout firstLiner, firstLiner2, secondLiner, secondLiner2;

    private NumberPicker first, first2, second, second2;

    private TextView firstText, firstText2, secondText, secondText2;


    private TextView negativeTextView, positiveTextView;

    /**
     * The range is set before the value so the value is applied against the new bounds; for
     * example (0, 23, 8, "h") shows 8 on a 0 to 23 picker. A null or empty label keeps the current
     * text.
     */
    public WtfIosSelectorDoubleDialog setNumberPickFirstValue(int minFirstValue, int maxFirstValue,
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

    /**
     * Works like the first-picker setter but on first2, whose value is the third argument passed
     * to the positive listener.
     */
    public WtfIosSelectorDoubleDialog setNumberPickFirstValue2(int minFirstValue, int maxFirstValue,
            int firstValue, String firstTxt) {
        first2.setMinValue(minFirstValue);
        first2.setMaxValue(maxFirstValue);
        first2.setValue(firstValue);
        if (!TextUtils.isEmpty(firstTxt)) {
            firstText2.setText(firstTxt);
        }
        firstLiner2.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Configures the second picker, whose value is the second argument passed to the positive
     * listener; range comes before value, as in the other setters.
     */
    public WtfIosSelectorDoubleDialog setNumberPickSecondValue(int minSecondValue,
            int maxSecondValue,
            int sencodValue, String secondTxt) {
        second.setMinValue(minSecondValue);
        second.setMaxValue(maxSecondValue);
        second.setValue(sencodValue);
        if (!TextUtils.isEmpty(secondTxt)) {
            secondText.setText(secondTxt);
        }
        secondLiner.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Configures second2, whose value is the last argument passed to the positive listener; a null
     * or empty label keeps the current text.
     */
    public WtfIosSelectorDoubleDialog setNumberPickSecondValue2(int minSecondValue,
            int maxSecondValue,
            int sencodValue, String secondTxt) {
        second2.setMinValue(minSecondValue);
        second2.setMaxValue(maxSecondValue);
        second2.setValue(sencodValue);
        if (!TextUtils.isEmpty(secondTxt)) {
            secondText2.setText(secondTxt);
        }
        secondLiner2.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Does nothing while the dialog is already showing. Button visibility and backgrounds are
     * chosen here from the stored labels, so the label setters may be called in any order before
     * show().
     */
    public void show() {
        if (!dialog.isShowing()) {
            if (TextUtils.isEmpty(negative) && TextUtils.isEmpty(positive)) {
                clickLayout.setVisibility(View.GONE);
            } else {
                // With both labels set, both buttons are shown, the negative one with the left
                // bottom-corner background and the positive one with the right bottom-corner
                // background.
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
                    // Only one label is set on this path; for example, negative "Cancel" with no
                    // positive label hides the positive view and gives the negative view the
                    // single bottom-corner background.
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
