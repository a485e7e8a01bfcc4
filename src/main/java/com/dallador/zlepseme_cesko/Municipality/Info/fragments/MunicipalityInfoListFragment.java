/*
 * Shows municipal info items in a vertical RecyclerView through MunicipalityInfoListAdapter.
 * prepareView can be called before the view exists. It stores the items and the mode, and
 * onCreateView applies them once the adapter has been created.
 */
package com.dallador.zlepseme_cesko.Municipality.Info.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Info.MunicipalityInfoResponseItem;

import java.util.List;

public class MunicipalityInfoListFragment extends Fragment {

    private MunicipalityInfoListAdapter mAdapter;

    private View view = null;
    private RecyclerView mRecyclerView = null;

    /**
     * Kept so that data delivered before the view was created, or before the pager rebuilt the
     * page, is shown when onCreateView runs.
     */
    private List<MunicipalityInfoResponseItem> data = null;
    private boolean attachments = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_municipality_info_list, container, false);
        if (view != null) {

            mRecyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mRecyclerView.setLayoutManager(layoutManager);
            mAdapter = new MunicipalityInfoListAdapter((ActivityBase) getActivity());
            mRecyclerView.setAdapter(mAdapter);
        }

        // Applies data that arrived before the view was built.
        if (data != null)
            prepareView(data, attachments);

        return view;
    }

    public void prepareView(List<MunicipalityInfoResponseItem> data, boolean attachments) {
        this.data = data;
        this.attachments = attachments;
        // Nothing reaches the adapter until onCreateView has created it. setData already notifies,
        // so the following notify refreshes the list a second time.
        if (data != null && mAdapter != null) {
            mAdapter.setData(data, attachments);
            mAdapter.notifyDataSetChanged();
        }
    }

}
