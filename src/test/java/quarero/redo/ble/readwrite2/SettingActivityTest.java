/*
 * Checks that SettingActivity's save button stores the entered number, height and radio choices
 * and returns RESULT_OK. The stored values are read back through a SettingUtil built on the same
 * activity. A second activity built afterwards must show the saved text and checked radios.
 */
package quarero.redo.ble.readwrite2;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quarero.redo.ble.util.SettingUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    @Test
    public void savedSettingsAreKeptAndShownAgain() {
        SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etNumber)).setText("3");
        ((EditText) activity.findViewById(R.id.etHeight)).setText("165");
        ((RadioButton) activity.findViewById(R.id.radio1)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.radio5)).setChecked(true);
        activity.findViewById(R.id.btnSave).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());

        SettingUtil settingUtil = new SettingUtil(activity);
        assertEquals(3, settingUtil.getNumber());
        assertEquals(165, settingUtil.getHeight());
        // radio1 comes back as sex 0 and radio5 as level 2; a change to the radio order or to how
        // SettingActivity maps them changes these expected numbers.
        assertEquals(0, settingUtil.getSex());
        assertEquals(2, settingUtil.getLevel());

        SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertEquals("3", ((EditText) again.findViewById(R.id.etNumber)).getText().toString());
        assertTrue(((RadioButton) again.findViewById(R.id.radio1)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.radio5)).isChecked());
    }
}
