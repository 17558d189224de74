/*
 * Hosts the "mine" tab and swaps its child between MineFragment and MineUnloginFragment in the
 * R.id.child container. The choice is made from the login state when the activity is created, and
 * later through the static updateFragment, which needs that first setup to have stored the child
 * manager.
 */
package com.ixvofen.askteacher.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvofen.askteacher.CarMasterApplication;
import com.ixvofen.askteacher.R;
import com.ixvofen.askteacher.activity.MainActivity;

public class MineFragmentRoot extends Fragment {

    /**
     * Static child manager, set in onActivityCreated; updateFragment fails with a null manager if
     * called before that.
     */
    public static FragmentManager manager;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mine_root, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        manager = getChildFragmentManager();
        Fragment fragment = null;
        if (CarMasterApplication.getInstance().checkUserIsLogin()) {
            //已经登录
            fragment = MineFragment.newInstance();
        } else {
            //未登录
            fragment = MineUnloginFragment.newInstance();
        }
        // Commits allowing state loss, so the swap doesn't throw when the state was already saved,
        // at the cost of possibly losing it.
        getChildFragmentManager().beginTransaction().replace(R.id.child, fragment).commitAllowingStateLoss();
    }

    /**
     * 更改Fragment
     *
     * @param fragment
     */
    public static void updateFragment(Fragment fragment) {
        manager.beginTransaction().replace(R.id.child, fragment).commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // On result code 17 the main tab switches to "我的" and the signed-in page is shown.
            case 17:
                MainActivity.mTabManager.onTabChanged("我的");
                updateFragment(MineFragment.newInstance());
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
