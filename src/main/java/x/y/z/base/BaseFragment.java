/*
 * Base fragment that keeps its host activity and returns a root view that a subclass prepares,
 * plus a slot for an HTTP Call.
 */
package x.y.z.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import okhttp3.Call;

public class BaseFragment extends Fragment {
    protected View mRootView;
    protected Activity mActivity;
    protected Call mCall;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set once the fragment is attached; null before onAttach.
        mActivity = getActivity();
    }

    /**
     * 子类先把布局赋给 mRootView, 再调用 super
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return mRootView;
    }
}
