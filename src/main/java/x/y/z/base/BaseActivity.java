/*
 * Base activity that gives subclasses a log tag, a main-thread Handler, a slot for an HTTP Call,
 * and toolbar setup whose Up arrow closes the activity.
 */
package x.y.z.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import okhttp3.Call;
import x.y.z.R;

public class BaseActivity extends AppCompatActivity {
    /**
     * The subclass's simple class name, because getClass runs on the actual instance.
     */
    protected final String TAG = getClass().getSimpleName();
    protected Activity mActivity = this;
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    protected Call mCall;
    protected ActionBar mActionBar;

    /**
     * 布局中 id 为 toolbar 的 Toolbar 作为 ActionBar, 标题为 activity 的 label, 带返回键
     */
    protected void initToolbar() {
        initToolbarNoBack();
        if (mActionBar != null) {
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void initToolbar(String title) {
        initToolbar();
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    protected void initToolbarNoBack() {
        // The content view must be set first. With no toolbar view, the theme's own action bar is
        // used, or null when there is none, hence the null checks.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
        mActionBar = getSupportActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up finishes this activity rather than navigating to a parent activity.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
