/*
 * Converts dp to pixels by the display density, without rounding; at density 2, 16 dp gives 32.0.
 */
package x.y.z.manager;

import android.content.Context;
import android.util.TypedValue;

public class DimenManager {

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
