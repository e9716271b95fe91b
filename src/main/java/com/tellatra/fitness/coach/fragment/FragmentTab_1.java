/*
 * Coach's student tab: a toolbar add action opens a QR scanner, and a scanned numeric code opens
 * the bind-student screen. A radio group switches between two child student lists that share one
 * container. onCreateView adds both list fragments under the tags new and all, with only the new
 * one shown, and onCheckedChanged later finds them by those tags to swap which one is hidden. The
 * scan result comes back through onActivityResult and is accepted only under REQ_CAPTURE.
 */
package com.tellatra.fitness.coach.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.activity.BindStudentActivity;
import com.lorrorix.zxing.activity.CaptureActivity;

import x.y.z.base.BaseFragment;
import x.y.z.manager.LogManager;

/**
 * @描述： 教练Tab_1页面
 **/
public class FragmentTab_1 extends BaseFragment implements RadioGroup.OnCheckedChangeListener {

    // find new
    private static final String TAG_NEW = "new";
    // find all
    private static final String TAG_ALL = "all";



    /**
     * Request code handed to the scanner together with this fragment; onActivityResult ignores any
     * result that carries a different code.
     */
    private static final int REQ_CAPTURE = 0;

    /**
     * Factory with an empty argument bundle; this class never reads any argument back.
     */
    public static FragmentTab_1 newInstance() {
        Bundle args = new Bundle();
        FragmentTab_1 fragment = new FragmentTab_1();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_tab_1, container, false);

        Toolbar mToolbar = (Toolbar) mRootView.findViewById(R.id.toolbar_tab1);
        mToolbar.inflateMenu(R.menu.tab_1);

        mToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The click is claimed only for the add item; any other item id returns false and
                // is left unhandled.
                boolean mark = false;
                if (item.getItemId()==R.id.action_add){
                    CaptureActivity.startForResult(FragmentTab_1.this,REQ_CAPTURE,"提示：将学员二维码放入框内，扫描并绑定学员");
                    mark = true;
                }
                return mark;
            }
        });

        RadioGroup radioGroup = (RadioGroup) mRootView.findViewById(R.id.student_rg);
        // onCheckedChanged expects both tagged children to already exist in the child manager.
        radioGroup.setOnCheckedChangeListener(this);

        // Both instances are built on every view creation, but they are only added when no child
        // tagged new exists yet.
        StudentListFragment newStudents = StudentListFragment.newInstance(StudentListFragment.TYPE_NEW);
        StudentListFragment allStudents = StudentListFragment.newInstance(StudentListFragment.TYPE_ALL);

        // The "new" list is visible first. commitAllowingStateLoss does not throw if state is
        // already saved, but the change may then be lost.
        // A recreated view finds them already restored in the child manager.
        if (getChildFragmentManager().findFragmentByTag(TAG_NEW) == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.student_rl_container,newStudents,TAG_NEW)
                    .add(R.id.student_rl_container,allStudents,TAG_ALL)
                    .hide(allStudents)
                    .show(newStudents)
                    .commitAllowingStateLoss();
        }

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing happens unless this is the scan request, the scanner finished with OK and an
        // intent came back; a cancelled scan is ignored.
        if (requestCode==REQ_CAPTURE && resultCode==Activity.RESULT_OK && data!=null){
            // A student's code is a decimal integer, passed on as an int; other text is refused.
            String result = data.getStringExtra("ARG_RESULT");
            try {
                // Integer.parseInt throws NumberFormatException on null as well, so a missing
                // ARG_RESULT extra takes the same branch as text like 12a or a number beyond int
                // range.
                BindStudentActivity.start(mActivity, Integer.parseInt(result));
            } catch (NumberFormatException e) {
                LogManager.tS(mActivity, "不是学员的二维码");
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Children are looked up by tag on every change rather than kept in fields, so this still
        // works after they are restored under a recreated view.
        StudentListFragment newStudents = (StudentListFragment) getChildFragmentManager().findFragmentByTag(TAG_NEW);
        StudentListFragment allStudents = (StudentListFragment) getChildFragmentManager().findFragmentByTag(TAG_ALL);

        // Only the two known buttons switch lists; any other checked id, including -1 when the
        // group is cleared, changes nothing.
        if (checkedId==R.id.student_rb_new){
            getChildFragmentManager().beginTransaction().hide(allStudents).show(newStudents).commitAllowingStateLoss();
        }else if (checkedId==R.id.student_rb_all){
            getChildFragmentManager().beginTransaction().hide(newStudents).show(allStudents).commitAllowingStateLoss();
        }
    }

}
