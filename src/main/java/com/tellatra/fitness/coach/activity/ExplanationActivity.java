/*
 * Edits a course explanation text and hands it back to the calling screen. startForResult passes
 * the current text under ARG_EXPLANATION. onCreate reuses the feedback layout with its own hint,
 * fills the field and opens the keyboard. Save returns the edited text as RESULT_OK under the same
 * key.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;

import com.tellatra.fitness.coach.R;

import x.y.z.base.BaseActivity;
import x.y.z.manager.IMEManager;

public class ExplanationActivity extends BaseActivity {

    private ViewGroup viewGroup;
    private EditText etExplanation;

    public static void startForResult(Activity activity, String explanation, int requestCode) {
        Intent intent = new Intent(activity, ExplanationActivity.class);
        intent.putExtra("ARG_EXPLANATION", explanation);
        activity.startActivityForResult(intent, requestCode);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        initToolbar();
        etExplanation = (EditText) findViewById(R.id.ed_feedback);
        viewGroup = (ViewGroup) findViewById(R.id.coordinator);
        etExplanation.setHint("请输入课程说明");
        etExplanation.setText(getIntent().getStringExtra("ARG_EXPLANATION"));
        IMEManager.openIME(etExplanation);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {
            // Texts of zero or one character are refused with a snackbar, so at least two are
            // needed. For example, "ok" passes and "a" does not.
            if (etExplanation.getText().toString().length() <= 1) {
                Snackbar.make(viewGroup, "随便说点什么也好呀", Snackbar.LENGTH_SHORT).show();
            } else {
                Intent data = new Intent();
                data.putExtra("ARG_EXPLANATION", etExplanation.getText().toString());
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
