/*
 * Exercises the phrase screens reached from the three-row phrase-type list: the list itself, the
 * common-phrase screen, and the posture-phrase screen, which filters its default phrases by
 * category and body part. Each phrase test signs in, taps a row of the type list through
 * chooseType, and starts the next screen from the intent that tap produced. manage then takes the
 * user's own phrases through create, pin, modify and delete. It uses write to fill the text dialog
 * and act for the dialog that a phrase row opens, waiting on the list after each step because the
 * changes come back from the stub server.
 */
package com.tellatra.fitness.coach.jobs;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tellatra.fitness.coach.JobTest;
import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.ChooseTypeActivity;
import com.tellatra.fitness.coach.activity.CommonPhraseActivity;
import com.tellatra.fitness.coach.activity.PostureCommonPhraseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Common phrases and posture phrases, from the phrase-type list of the "me" tab. */
@RunWith(RobolectricTestRunner.class)
public class PhrasesJobTest extends JobTest {

    private static String name(ListView list, int row) {
        // Reads KEY_NAME from the row's map. It returns null while the list is still shorter than
        // row, so awaits can poll before the data has arrived.
        return list.getAdapter().getCount() > row ? (String) ((Map<?, ?>) list.getAdapter().getItem(row)).get("KEY_NAME") : null;
    }

    /** The phrase screen opened by tapping the given row of the type list. */
    private static Intent chooseType(int row, Class<?> expected) throws Exception {
        ChooseTypeActivity choose = start(ChooseTypeActivity.class);
        final ListView types = (ListView) choose.findViewById(R.id.listView);
        // The three phrase types come from the server. Row 0 leads to the common phrases and row 1
        // to the posture phrases.
        await("types", () -> types.getAdapter().getCount() == 3);
        // The tap only records the started intent, so the intent is returned for the caller to
        // start.
        types.performItemClick(null, row, row);
        Intent next = shadowOf(choose).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Types the text into the input dialog shown last and submits it. */
    private static void write(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = (EditText) dialog.findViewById(R.id.dialog_words_txt);
        // Masking off the flags and variations checks that the field takes plain text rather than
        // numbers.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
        field.setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, before the caller's next wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps one of my phrases and then the given button of its action dialog. */
    private static void act(ListView mine, int row, int button) {
        mine.performItemClick(null, row, row);
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** Creates two phrases (from the placeholder and the menu), pins the second, modifies it and deletes it. */
    private static void manage(Activity screen, final String first, final String second) throws Exception {
        final ListView mine = (ListView) screen.findViewById(R.id.lv_mod_words);
        // With no phrases of the user's own, the list holds a single placeholder row. Tapping that
        // row opens the same input dialog as the menu does.
        await("no phrase of mine", () -> "暂无常用语".equals(name(mine, 0)));
        mine.performItemClick(null, 0, 0);
        write(first);
        await("first created", () -> first.equals(name(mine, 0)));
        shadowOf(screen).clickMenuItem(R.id.action_write);
        write(second);
        await("second created", () -> second.equals(name(mine, 1)));
        // Pinning the second phrase moves it to row 0, ahead of the first.
        act(mine, 1, R.id.tv_top);
        await("second pinned", () -> second.equals(name(mine, 0)));
        act(mine, 0, R.id.tv_modify);
        write(second + "（改）");
        await("second modified", () -> (second + "（改）").equals(name(mine, 0)));
        act(mine, 0, R.id.tv_delete);
        // After the delete only the first phrase remains, and the placeholder does not come back.
        await("second deleted", () -> mine.getAdapter().getCount() == 1 && first.equals(name(mine, 0)));
    }

    @Test
    public void typesRefusedBeforeSignInHideTheSpinner() throws Exception {
        final ChooseTypeActivity choose = start(ChooseTypeActivity.class);
        // Without signIn the server refuses the type list, and the loading spinner must still end
        // up hidden.
        await("the server's refusal", () -> "请先登录".equals(snackbar(choose)));
        assertEquals(View.GONE, choose.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void commonPhrasesCreateModifyPinDelete() throws Exception {
        signIn();
        CommonPhraseActivity words = start(CommonPhraseActivity.class, chooseType(0, CommonPhraseActivity.class));
        final ListView defaults = (ListView) words.findViewById(R.id.lv_default_words);
        // Two default phrases are listed separately from the user's own phrases.
        await("default phrases", () -> defaults.getAdapter().getCount() == 2);
        manage(words, "组间休息60秒", "注意膝盖不要内扣");
    }

    @Test
    public void posturePhrasesFollowTheCategoryAndPartPicked() throws Exception {
        signIn();
        PostureCommonPhraseActivity posture = start(PostureCommonPhraseActivity.class,
                chooseType(1, PostureCommonPhraseActivity.class));
        final ListView defaults = (ListView) posture.findViewById(R.id.lv_default_words);
        // With no category picked, all ten posture phrases show.
        await("all posture phrases", () -> defaults.getAdapter().getCount() == 10);
        posture.findViewById(R.id.ll_nav_all).performClick();
        final ListView categories = (ListView) posture.findViewById(R.id.lv_all);
        await("categories", () -> categories.getAdapter().getCount() == 3);
        // Category 1 narrows the defaults to 4 and fills the part list with 5 parts. Part 1 then
        // narrows the defaults to a single phrase.
        categories.performItemClick(null, 1, 1);
        final ListView parts = (ListView) posture.findViewById(R.id.lv_part);
        await("back phrases and parts", () -> defaults.getAdapter().getCount() == 4 && parts.getAdapter().getCount() == 5);
        parts.performItemClick(null, 1, 1);
        await("neck phrases", () -> defaults.getAdapter().getCount() == 1);
        assertEquals("减少低头时间，每天做颈部拉伸", name(defaults, 0));

        shadowOf(posture).clickMenuItem(R.id.action_write);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        // The create dialog's title names both the picked category and the picked part.
        assertEquals("新建背面体态-颈部常用语",
                ((TextView) create.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The dialog is closed without saving, so manage starts from the empty placeholder.
        create.dismiss();
        manage(posture, "睡觉选低一点的枕头", "每小时起身活动颈部");

        posture.findViewById(R.id.ll_nav_part).performClick();
        parts.performItemClick(null, 2, 2);
        final ListView mine = (ListView) posture.findViewById(R.id.lv_mod_words);
        // Part 2 brings other default phrases and shows the placeholder again, so the phrases just
        // created are kept with the neck part only.
        await("shoulder phrases", () -> "拉伸胸大肌，强化中下斜方肌".equals(name(defaults, 0)) && "暂无常用语".equals(name(mine, 0)));
    }
}
