// 替身：RxPermissions（RxJava3）：已全部授权时立即发 true；否则经一个无界面 Fragment 向系统申请缺少的权限，结果回来后发一个 Boolean（是否全部授权）
package com.tbruyelle.rxpermissions3;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissions";

    private final FragmentActivity mActivity;
    private final Fragment mFragment;
    private PermissionFragment mPermissionFragment;

    public RxPermissions(FragmentActivity activity) {
        mActivity = activity;
        mFragment = null;
    }

    public RxPermissions(Fragment fragment) {
        mActivity = null;
        mFragment = fragment;
    }

    // 订阅时才检查和申请
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            FragmentActivity activity = mActivity != null ? mActivity : mFragment.requireActivity();
            List<String> missing = new ArrayList<>();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
            // With no permissions passed, this emits true; the library throws
            // IllegalArgumentException when no permission is given.
            if (missing.isEmpty()) {
                emitter.onNext(true);
                emitter.onComplete();
            } else {
                permissionFragment(activity).ask(missing.toArray(new String[0]), emitter);
            }
        });
    }

    // 无界面 Fragment 异步加入，因此生命周期回调（如 onResume）里也能调用
    private PermissionFragment permissionFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        if (mPermissionFragment == null) {
            mPermissionFragment = (PermissionFragment) fm.findFragmentByTag(TAG);
        }
        if (mPermissionFragment == null) {
            mPermissionFragment = new PermissionFragment();
            // The library adds its fragment with commitNow; here the commit is asynchronous, so
            // requests made before the fragment's onCreate wait in mWaiting.
            fm.beginTransaction().add(mPermissionFragment, TAG).commitAllowingStateLoss();
        }
        return mPermissionFragment;
    }

    public static class PermissionFragment extends Fragment {

        private final SparseArray<ObservableEmitter<Boolean>> mEmitters = new SparseArray<>();
        private final SparseArray<String[]> mWaiting = new SparseArray<>();
        private int mNextCode = 1;

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            int code = mNextCode++;
            mEmitters.put(code, emitter);
            if (getHost() != null) {
                requestPermissions(permissions, code);
            } else {
                mWaiting.put(code, permissions);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            for (int i = 0; i < mWaiting.size(); i++) {
                requestPermissions(mWaiting.valueAt(i), mWaiting.keyAt(i));
            }
            mWaiting.clear();
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            ObservableEmitter<Boolean> emitter = mEmitters.get(requestCode);
            if (emitter == null) return;
            mEmitters.remove(requestCode);
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) granted = false;
            }
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
