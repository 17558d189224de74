/*
 * Fragment with no state or logic: onCreateView inflates the fragment_loading_context layout
 * without attaching it, because the fragment manager does that.
 */
package com.ixvofen.askteacher.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvofen.askteacher.R;

/**
 * 加载中：居中的进度条，内容加载完成前占住页面
 */
public class LoadingContextFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading_context, container, false);
    }
}
