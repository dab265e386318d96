/*
 * Base class for the app's pager fragments, with a factory that picks the subclass from a page
 * constant. It also defines empty hooks (onShow, onActivityResult, enableEdit, closeControls) that
 * subclasses may override.
 */
package com.evvalor.OMI.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvalor.OMI.Main;

public class BaseFragment extends Fragment {


    /**
     * Holds a root view for subclasses; this class never assigns it.
     */
    protected View page;

    /**
     * Maps a pager position (Main.PAGE_*) to its fragment; any other id gives null.
     */
    public static BaseFragment newInstance(int id)
    {
        BaseFragment fragment=null;

        // The checks are separate ifs, so if two page constants shared a value, the later branch
        // would win.
        if (id==Main.PAGE_LIST) {
            fragment = new ListFragment();
        }
        if (id==Main.PAGE_MAIN) {
            fragment = new MainFragment();
        }
        if (id==Main.PAGE_PROP) {
            fragment = new OrchFragment();
        }

        return fragment;
    }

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
