/*
 * Inflates the layout whose id a subclass puts in layoutResId, then calls the subclass's initView
 * to bind views. It also offers a short toast and the stored connection type.
 */
package com.evvirio.iot.nfctemp.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

public abstract class BaseFragment extends Fragment {
    /**
     * Must be set before onCreateView runs, because inflate uses this id as is.
     */
    protected int layoutResId;
    protected View rootView;

    protected abstract void initView();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the fragment framework, which adds the
        // returned root itself.
        rootView = inflater.inflate(layoutResId, container, false);
        initView();
        return rootView;
    }

    protected void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    protected int getConnectType() {
        // Returns -1 when nothing has been saved, whereas BaseNfcActivity falls back to
        // CurApplication.defaultConnectType.
        return getActivity().getSharedPreferences("connectType", Context.MODE_PRIVATE).getInt("connectType", -1);
    }
}
