/*
 * Lets the user pick a date and a whole start hour, then returns them to the caller as one
 * timestamp. startForResult passes the current value under ARG_TIME. onCreate shows it as a
 * yyyy-MM-dd date and an HH:00 hour, and uses the current time when no value is passed. Tapping
 * the date row opens a date picker and tapping the time row opens a list of hours from 09:00 to
 * 21:00. Save joins the two texts, parses them with DateManager and returns the timestamp as
 * RESULT_OK.
 */
package com.tellatra.fitness.coach.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.tellatra.fitness.coach.R;

import java.util.Locale;

import x.y.z.base.BaseActivity;
import x.y.z.manager.DateManager;
import x.y.z.manager.LogManager;

public class EditTimeActivity extends BaseActivity implements View.OnClickListener {

    private TextView txtDate;
    private TextView txtTime;

    /**
     * Seeds the date picker, and onDateSet overwrites it with the parsed picked date. The saved
     * result is rebuilt from the text views, not from this field.
     */
    private long timeStamp;

    private CoordinatorLayout coordinator;

    public static void startForResult(Activity activity, long timeStamp, int requestCode) {
        Intent intent = new Intent(activity, EditTimeActivity.class);
        intent.putExtra("ARG_TIME", timeStamp);
        activity.startActivityForResult(intent, requestCode);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_time);
        initToolbar();

        coordinator = (CoordinatorLayout) findViewById(R.id.coordinator);

        txtDate = (TextView) findViewById(R.id.txt_date);
        txtTime = (TextView) findViewById(R.id.txt_time);

        // Only the hour is shown, followed by ":00". For example, an hour of 14 displays as
        // "14:00".
        timeStamp = getIntent().getLongExtra("ARG_TIME", System.currentTimeMillis());
        txtDate.setText(DateManager.string(timeStamp, "yyyy-MM-dd"));
        txtTime.setText(String.format(Locale.getDefault(), "%02d:00", DateManager.hour(timeStamp)));

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.ll_date:
                int year = DateManager.year(timeStamp);
                int month = DateManager.month(timeStamp);
                int day = DateManager.day(timeStamp);
                // DatePickerDialog months run 0–11, so the month is passed minus one. onDateSet
                // adds one back for the text, e.g. monthOfYear 0 becomes "01". Picking changes
                // the text and timeStamp, so the picker opens again on the date shown.
                DatePickerDialog dlg = new DatePickerDialog(mActivity, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        txtDate.setText(String.format(Locale.getDefault(), "%04d-%02d-%02d",
                                year, monthOfYear + 1, dayOfMonth));
                        timeStamp = DateManager.timestamp(txtDate.getText().toString(), "yyyy-MM-dd");
                    }
                }, year, month - 1, day);
                dlg.show();
                break;
            case R.id.ll_time:

                // Holds thirteen entries, i + 9 for i from 0 to 12, giving 09:00 through 21:00.
                final String[] times = new String[13];

                for (int i = 0; i < times.length; i++) {
                    times[i] = String.format(Locale.getDefault(), "%02d:00", i + 9);
                }

                // The value stays -1, which leaves no item checked, when the shown hour (for
                // example 07:00) is not in the list.
                int select = -1;
                for (int i = 0; i < times.length; i++) {
                    if (txtTime.getText().toString().equals(times[i])) {
                        select = i;
                    }
                }

                // Picking an item changes only txtTime. timeStamp is left unchanged.
                new AlertDialog.Builder(mActivity).setTitle("目标")
                        .setSingleChoiceItems(times, select, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txtTime.setText(times[which]);
                        dialog.dismiss();
                    }
                }).create().show();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.modify_save, menu);
        // The shared modify_save menu also contains a refresh item, which is hidden here. Only
        // save is handled below.
        menu.findItem(R.id.action_refresh).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.action_save) {
            // The checks run in order, so a missing date is reported before a missing time.
            if (txtDate.getText().toString().length() == 0) {
                LogManager.shortSnackbar(coordinator, "请选择日期");
            } else if (txtTime.getText().toString().length() == 0) {
                LogManager.shortSnackbar(coordinator, "请选择开始时间");
            } else {

                // The date text and a time such as "18:00" are joined with a space to match the
                // "yyyy-MM-dd HH:mm" pattern. This local variable shadows the field.
                long timeStamp = DateManager.timestamp(String.format(Locale.getDefault(), "%s %s",
                        txtDate.getText().toString(), txtTime.getText().toString()),
                        "yyyy-MM-dd HH:mm");

                Intent data = new Intent();
                // The result goes back under the same ARG_TIME key the caller used to pass the
                // value in.
                data.putExtra("ARG_TIME", timeStamp);
                setResult(RESULT_OK, data);
                finish();
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
