package com.evvalor.OMI.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

public class BaseFragment extends Fragment {


    protected View page;

    /**
     * Maps a page index to its fragment: 0 list, 1 main, 2 orchestra; any other id gives null.
     */
    public static BaseFragment newInstance(int id)
    {
        BaseFragment fragment=null;

        if (id==0) {
            fragment = new ListFragment();
        }
        if (id==1) {
            fragment = new MainFragment();
        }
        if (id==2) {
            fragment = new OrchFragment();
        }

        return fragment;
    }

    /**
     * No-op hooks that subclasses override as needed.
     */
    public void onShow(int type, Object data)
    {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    public void enableEdit(boolean b)
    {

    }

    public void closeControls() {
    }

}
