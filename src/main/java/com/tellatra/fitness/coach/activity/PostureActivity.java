/*
 * Shows four posture-assessment pages for one member id in a tabbed ViewPager and opens the
 * matching add screen from the toolbar's add item. The pager keeps all pages alive, and the add
 * item is hidden on the last, video, page; the menu is rebuilt whenever the page changes so that
 * visibility follows the current page. Only the photo page is refreshed from here: choosing add on
 * it sets refreshPhoto, and onRestart reloads the held photo fragment when the user comes back.
 */
package com.tellatra.fitness.coach.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import com.tellatra.fitness.coach.R;
import com.tellatra.fitness.coach.fragment.PostureActionFragment;
import com.tellatra.fitness.coach.fragment.PostureBackFragment;
import com.tellatra.fitness.coach.fragment.PosturePhotoFragment;
import com.tellatra.fitness.coach.fragment.PostureSideFragment;

import x.y.z.base.BaseActivity;

/**
 * name: 体态评估
 * desc: 照片、侧面、背面、视频四页；前三页可添加记录
 */
public class PostureActivity extends BaseActivity {

    private static final String ARG_ID = "id";
    private static final String[] TITLES = {"照片", "侧面", "背面", "视频"};

    private ViewPager viewPager;
    private PosturePhotoFragment photoFragment;
    /** 照片添加页不发通知，返回时由本页刷新照片页 */
    private boolean refreshPhoto;

    public static void start(Context context, int id) {
        Intent starter = new Intent(context, PostureActivity.class);
        starter.putExtra(ARG_ID, id);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_posture);
        initToolbar("体态评估");

        final int id = getIntent().getIntExtra(ARG_ID, 0);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        // A limit of TITLES.length - 1, which is 3, keeps all four fragments created, so
        // photoFragment stays the live page.
        viewPager.setOffscreenPageLimit(TITLES.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        // Kept so onRestart can refresh it. The pager does not call getItem for a
                        // fragment the manager already holds, so this field can stay null, which
                        // onRestart checks.
                        photoFragment = PosturePhotoFragment.newInstance(id);
                        return photoFragment;
                    case 1:
                        return PostureSideFragment.newInstance(id);
                    case 2:
                        return PostureBackFragment.newInstance(id);
                    // Position 3, the video page.
                    default:
                        return PostureActionFragment.newInstance(id);
                }
            }

            @Override
            public int getCount() {
                return TITLES.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return TITLES[position];
            }
        });
        // The video page has no add screen, so the menu is rebuilt on every page change.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidateOptionsMenu();
            }
        });
        ((TabLayout) findViewById(R.id.tab_layout)).setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add, menu);
        // Indexes 0 to 2 have add screens; index 3 hides the item.
        menu.findItem(R.id.action_add).setVisible(viewPager.getCurrentItem() < 3);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.action_add) {
            return super.onOptionsItemSelected(item);
        }
        // The same member id onCreate read, defaulting to 0 when the extra is missing.
        int id = getIntent().getIntExtra(ARG_ID, 0);
        switch (viewPager.getCurrentItem()) {
            case 0:
                // Only the photo page is marked; the side and back add screens are opened without
                // a refresh on return.
                refreshPhoto = true;
                PosturePhotoAddActivity.start(mActivity, id);
                break;
            case 1:
                PostureSideAddActivity.start(mActivity, id);
                break;
            case 2:
                PostureBackAddActivity.start(mActivity, id);
                break;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (refreshPhoto && photoFragment != null) {
            photoFragment.onRefresh();
        }
        // Cleared on every restart, so returning from any other screen does not refresh the
        // photos.
        refreshPhoto = false;
    }
}
