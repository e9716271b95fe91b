/*
 * Hosts the three main tabs in a ViewPager linked to a TabLayout, and the adapter below creates
 * each page's fragment from its position. The activity registers with the EventManager bus on
 * create, unregisters on destroy, and finishes when an Update event names this class. Back sends
 * the task to the background instead of finishing, and an update check runs on every creation.
 */
package com.tellatra.fitness.coach.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.FragmentTab_0;
import com.tellatra.fitness.coach.fragment.FragmentTab_1;
import com.tellatra.fitness.coach.fragment.FragmentTab_2;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

import x.y.z.base.BaseActivity;
import x.y.z.base.BaseFragment;
import x.y.z.manager.EventManager;
import x.y.z.manager.UpdateManager;

public class MainActivity extends BaseActivity {

    /**
     * The size of this list sets the adapter's page count; any entry beyond the three cases in
     * getItem would give a null fragment.
     */
    private ArrayList<String> mArrayList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Registered here and unregistered in onDestroy, so eventUpdate receives events for as
        // long as this activity exists.
        EventManager.get().register(this);
        TabLayout mTabLayout = (TabLayout) findViewById(R.id.tab_layout);
        ViewPager mViewPager = (ViewPager) findViewById(R.id.view_pager);
        mArrayList.clear();
        mArrayList.add("智能教练");
        mArrayList.add("学员");
        mArrayList.add("我的");
        TabViewPagerAdapter mViewPagerAdapter = new TabViewPagerAdapter(mArrayList, getSupportFragmentManager());
        if (mViewPager != null) {
            mViewPager.setAdapter(mViewPagerAdapter);
            // A limit of 2 with three pages keeps every fragment attached, so switching tabs does
            // not recreate them.
            mViewPager.setOffscreenPageLimit(2);
            mViewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(mTabLayout));
            mViewPager.setPageMarginDrawable(R.drawable.selector_divider);
        }
        if (mTabLayout != null) {
            // setupWithViewPager rebuilds the tabs from the adapter's page titles, so the custom
            // views and texts set below must come after it.
            mTabLayout.setupWithViewPager(mViewPager);
            mTabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(mViewPager));
            // Tab 1 is selected first and tab 0 last, so the pager ends on position 0; the texts
            // set here replace the adapter titles shown on the tabs.
            mTabLayout.getTabAt(1).setCustomView(R.layout.tab).setIcon(R.drawable.tab_1).setText("学员").select();
            mTabLayout.getTabAt(2).setCustomView(R.layout.tab).setIcon(R.drawable.tab_2).setText("我的");
            mTabLayout.getTabAt(0).setCustomView(R.layout.tab).setIcon(R.drawable.tab_0).setText("课程").select();
        }
        // Runs an update check in mode 0 each time the activity is created.
        UpdateManager.newInstance(mActivity).mode(0).check();
    }

    public class TabViewPagerAdapter extends FragmentPagerAdapter {

        private ArrayList<String> mArrayList;

        public TabViewPagerAdapter(ArrayList<String> mArrayList, FragmentManager fm) {
            super(fm);
            this.mArrayList = mArrayList;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position outside 0 to 2 leaves the fragment null.
            BaseFragment fragment = null;
            switch (position) {
                case 0:
                    fragment = FragmentTab_0.newInstance();
                    break;
                case 1:
                    fragment = FragmentTab_1.newInstance();
                    break;
                case 2:
                    fragment = FragmentTab_2.newInstance();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // A null title list gives zero pages.
            return mArrayList == null ? 0 : mArrayList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mArrayList.get(position);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back keeps this activity alive by moving the whole task to the background and reports
        // the key as handled; other keys get the default handling.
        boolean isOK = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            moveTaskToBack(true);
        } else {
            isOK = super.onKeyDown(keyCode, event);
        }
        return isOK;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventManager.get().unregister(this);
    }

    @Subscribe
    public void eventUpdate(EventManager.Update update) {
        // Only events whose _toClass equals this class finish the screen; events aimed at other
        // classes are ignored.
        if (update._toClass.equals(this.getClass())) {
            finish();
        }
    }

}
