/*
 * Lets the coach edit the groups of each action in a course list that arrives as an intent extra,
 * and sends the edited list back by local broadcast on save. The list lives in mList, which the
 * adapter shows. A tap on an action's add button or on one of its groups opens showGroupDialog,
 * which adds a new group or changes the tapped one in place and then refreshes the adapter. The
 * add menu opens CourseSortActivity with the current list, and while this screen is open a
 * receiver on ACTION_UPDATE replaces mList with whatever list arrives. Save unregisters that
 * receiver before broadcasting, then posts a finish event naming this screen and
 * CourseSortActivity.
 */
package com.tellatra.fitness.coach.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.adapter.CourseAdapter;
import com.tellatra.fitness.coach.entry.Action;
import com.tellatra.fitness.coach.entry.Course;
import com.tellatra.fitness.coach.entry.Group;

import java.util.ArrayList;

import x.y.z.base.BaseActivity;
import x.y.z.manager.EventManager;

/**
 * name: 课程设计，编辑动作
 * desc: 为每个动作添加、修改、删除组；可再按类别添加动作
 */
public class EditCourseActivity extends BaseActivity {

    /**
     * The list the adapter displays; it is refilled in place with clear and addAll rather than
     * replaced, so the adapter keeps holding the same object.
     */
    private ArrayList<Course> mList = new ArrayList<>();
    private CourseAdapter mAdapter;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Passes the list as a Serializable extra under CourseDetailsAddActivity's key, the same key
     * onCreate reads back.
     */
    public static void start(Context context, ArrayList<Course> courseList) {
        Intent intent = new Intent(context, EditCourseActivity.class);
        intent.putExtra(CourseDetailsAddActivity.ARG_DATA, courseList);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_toolbar_ms903_recycler_view);
        initToolbar("编辑课程");

        // The extra is cast and added without a null check, so the screen must be started with
        // that extra present; its items are copied into mList instead of keeping the extra's list
        // object.
        mList.addAll((ArrayList<Course>) getIntent().getSerializableExtra(CourseDetailsAddActivity.ARG_DATA));
        // Both callbacks receive positions into mList and look up the Course, then the Action, by
        // index. An add tap passes no group, while a group tap passes the existing Group to edit.
        mAdapter = new CourseAdapter(mActivity, mList, new CourseAdapter.OnItemAddListener() {
            @Override
            public void onItemAddListener(int coursePosition, int actionPosition, int viewHolderPosition) {
                showGroupDialog(mList.get(coursePosition).getActionList().get(actionPosition), null);
            }
        }, new CourseAdapter.OnItemClickListener() {
            @Override
            public void onItemClickListener(int coursePosition, int actionPosition, int groupPosition) {
                Action action = mList.get(coursePosition).getActionList().get(actionPosition);
                showGroupDialog(action, action.getGroupList().get(groupPosition));
            }
        });
        ((RecyclerView) findViewById(R.id.recycler_view)).setAdapter(mAdapter);

        // Actions added through the category list come back as the whole class.
        localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
        // The receiver stays registered until a save or onDestroy.
        localBroadcastManager.registerReceiver(mReceiver, new IntentFilter(CourseDetailsAddActivity.ACTION_UPDATE));
    }

    /**
     * Adds a group to the action when group is null, else changes that group.
     */
    private void showGroupDialog(final Action action, final Group group) {
        View view = getLayoutInflater().inflate(R.layout.dialog_group, null);
        final EditText etValue = (EditText) view.findViewById(R.id.et_value);
        final EditText etTimeValue = (EditText) view.findViewById(R.id.et_time_value);
        // A new group starts from the action's default value and an empty time; an existing group
        // shows its current values.
        etValue.setText(group == null ? action.getDefaultValue() : group.getValue());
        etTimeValue.setText(group == null ? "" : group.getTimeValue());
        new AlertDialog.Builder(mActivity, R.style.AlertDialogTheme)
                .setTitle(action.getActionName())
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An edit changes the same Group object that the action's list already
                        // holds, so only a new group has to be added below.
                        Group item = group == null ? new Group() : group;
                        item.setValue(etValue.getText().toString());
                        item.setTimeValue(etTimeValue.getText().toString());
                        // The unit type is copied from the action on every save, for new and
                        // edited groups alike.
                        item.setUnitType(action.getUnitType());
                        // The label is cached, so it is cleared to be built again.
                        item.setGroup("");
                        if (group == null) {
                            action.getGroupList().add(item);
                        }
                        // A full refresh, because the adapter is given no position for the changed
                        // group.
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        getMenuInflater().inflate(R.menu.modify_save, menu);
        // The refresh item, inflated with the save menu, is hidden on this screen.
        menu.findItem(R.id.action_refresh).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // The category screen gets the current list; the updated list comes back through
            // mReceiver.
            CourseSortActivity.start(mActivity, mList);
        } else if (item.getItemId() == R.id.action_save) {
            // Stops listening first, so this screen does not receive its own list.
            localBroadcastManager.unregisterReceiver(mReceiver);
            localBroadcastManager.sendBroadcast(new Intent(CourseDetailsAddActivity.ACTION_UPDATE)
                    .putExtra(CourseDetailsAddActivity.ARG_DATA, mList));
            // Sent after the broadcast, so the list is already on its way before both screens are
            // asked to close.
            EventManager.get().post(EventManager.newFinish(EditCourseActivity.class, CourseSortActivity.class));
            finish();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Covers leaving without saving; after a save the receiver has already been unregistered.
        localBroadcastManager.unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Copied first: the sent list may be this screen's own list object.
            ArrayList<Course> list = new ArrayList<>((ArrayList<Course>) intent.getSerializableExtra(CourseDetailsAddActivity.ARG_DATA));
            // Cleared only after the copy above is made, so clearing cannot empty the incoming
            // list.
            mList.clear();
            mList.addAll(list);
            mAdapter.notifyDataSetChanged();
        }
    };
}
