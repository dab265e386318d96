/*
 * Hosts the orchestre properties editor: onCreateView builds an OrchProp over the inflated page,
 * onShow refills it from the shared orchestre and marks the active entry on a verse change, and
 * onActivityResult hands back a LAD id returned under RESULT_LAD.
 */
package com.evvalor.OMI.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvalor.OMI.App;
import com.evvalor.OMI.Editors.LadEditor;
import com.evvalor.OMI.Editors.OrchProp;
import com.evvalor.OMI.R;

public class OrchFragment extends BaseFragment {
    /**
     * Request code matched in onActivityResult; only results carrying this code reach
     * orchProp.setLad.
     */
    public static final int RESULT_LAD = 88;
    /**
     * Null until onCreateView runs, so onShow and onActivityResult check it before use.
     */
    private OrchProp orchProp;

    public static OrchFragment newInstance() {
        return new OrchFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        page = inflater.inflate(R.layout.fragment_orch, container, false);

        orchProp = new OrchProp(getActivity(), page);

        return page;
    }

    @Override
    public void onShow(int command, Object obj) {
        // Both the shared orchestre and the editor must exist; otherwise the call only logs an
        // error.
        if(App.getCommon().orch !=null && orchProp!=null) {
            orchProp.showOrch(App.getCommon().orch);
            // COMMAND_VERSE_CHANGED also marks the active entry.
            if(command==App.COMMAND_VERSE_CHANGED)
                orchProp.markActive();
        }else
            Log.e("+++","orch or orchProp is null");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result with no data is ignored; a missing LAD_ID extra gives 0.
        if(requestCode==RESULT_LAD && data!=null){
            // The id is passed unchanged to orchProp.setLad, including the default 0.
            int ladId = data.getIntExtra(LadEditor.LAD_ID,0);
            if(orchProp==null)
                Log.e("+++","caller orchProp view lost! strange");
            else{
                orchProp.setLad(ladId);
            }
        }
    }

}
