/*
 * Shows a two-page swipeable welcome pager with a dot indicator and join and login buttons. On
 * creation it checks the camera, phone and storage permissions on Android M and later and requests
 * any that are missing, first showing a Snackbar rationale when the system asks for one for
 * CALL_PHONE. Either button opens MainActivity when the stored user id is non-empty and not "0";
 * otherwise join opens registration and login opens the login screen, and the welcome activity
 * then finishes.
 */
package com.tellatra.fitness.coach.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellatra.fitness.coach.R;

import me.relex.circleindicator.CircleIndicator;

import x.y.z.User;
import x.y.z.base.BaseActivity;
import x.y.z.base.BaseFragment;

public class WelcomeActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Bundle key through which the adapter passes each page's image resource id to its
     * WelcomeFragment.
     */
    private static final String ARG_IMAGE_RES_ID = "ARG_IMAGE_RES_ID";
    /**
     * Request code passed to every requestPermissions call in this class.
     */
    private static final int REQ_CODE = 12450;

    private ViewGroup viewGroup;
    /**
     * All four permissions are checked and requested together.
     */
    private String[] mPermission = {Manifest.permission.CAMERA, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        viewGroup = (ViewGroup) findViewById(R.id.frame);
        ViewPager viewPager = (ViewPager) findViewById(R.id.pager_view);
        CircleIndicator indicator = (CircleIndicator) findViewById(R.id.circle_indicator);
        findViewById(R.id.tv_join).setOnClickListener(this);
        findViewById(R.id.tv_login).setOnClickListener(this);

        ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        if (viewPager != null) {
            viewPager.setAdapter(viewPagerAdapter);
            if (indicator != null) {
                indicator.setViewPager(viewPager);
            }
        }
        showTips();
    }

    @Override
    public void onClick(View v) {
        // A user id that is non-empty and not "0" counts as signed in; the third check repeats the
        // isEmpty test.
        User user = new User(mActivity);
        switch (v.getId()){
            case R.id.tv_join:
                if (!TextUtils.isEmpty(user.userId) && !"0".equals(user.userId) && !"".equals(user.userId)) {
                    startActivity(new Intent(mActivity, MainActivity.class));
                }else {
                    startActivity(new Intent(mActivity, RegisterActivity.class));
                }
                // Finishing keeps the welcome screen out of the back stack.
                finish();
                break;
            case R.id.tv_login:
                if (!TextUtils.isEmpty(user.userId) && !"0".equals(user.userId) && !"".equals(user.userId)) {
                    startActivity(new Intent(mActivity, MainActivity.class));
                }else {
                    startActivity(new Intent(mActivity, LoginActivity.class));
                }
                finish();
                break;
        }
    }


    private void showTips() {
        // The boolean returned by permissionRequest is not used here.
        permissionRequest();
    }

    /**
     * Returns false when any permission is missing on M or later, and true below M, where no check
     * is made. The grants are combined with AND, so one denial is enough to trigger a request for
     * all four.
     */
    private boolean permissionRequest() {
        boolean status = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean granted = true;
            for (String permission : mPermission) {
                granted &= mActivity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            }
            if (!granted) {
                status = false;
                // Only CALL_PHONE is checked for a rationale; the Snackbar stays until OK is
                // pressed, which then requests all four permissions.
                if (shouldShowRequestPermissionRationale(Manifest.permission.CALL_PHONE)) {
                    Snackbar.make(viewGroup, R.string.permission_rationale,
                            Snackbar.LENGTH_INDEFINITE).setAction(android.R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.M)
                                public void onClick(View v) {
                                    requestPermissions(mPermission, REQ_CODE);
                                }
                            }).show();
                } else {
                    requestPermissions(mPermission, REQ_CODE);
                }
            }
        }
        return status;
    }

    class ViewPagerAdapter extends FragmentPagerAdapter {

        public ViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            WelcomeFragment fragment = new WelcomeFragment();
            Bundle arg = new Bundle();
            arg.putInt(ARG_IMAGE_RES_ID, getResources().getIdentifier(
                    "page" + position, "mipmap", getPackageName()));
            fragment.setArguments(arg);
            return fragment;
        }

        @Override
        public int getCount() {
            // Fixed at two pages, matching page0 and page1.
            return 2;
        }
    }

    /**
     * Static so the fragment manager can re-create it without the activity; the image id comes
     * only from its arguments and FIT_XY stretches the image to fill the page.
     */
    public static class WelcomeFragment extends BaseFragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ImageView imageView = new ImageView(inflater.getContext());
            imageView.setImageResource(getArguments().getInt(ARG_IMAGE_RES_ID));
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            return imageView;
        }
    }
}
