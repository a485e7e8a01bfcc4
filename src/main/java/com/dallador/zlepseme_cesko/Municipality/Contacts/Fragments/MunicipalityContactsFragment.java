/*
 * Shows a vertical list of HTML contact entries handed in through prepareView, which may be called
 * before the fragment has a view. The list is kept in the data field. onCreateView builds the
 * RecyclerView and adapter and then replays the stored list, while prepareView pushes a list
 * straight into the adapter only once the adapter exists. onSaveInstanceState writes the list into
 * the bundle, so a recreated fragment can restore it.
 */
package com.dallador.zlepseme_cesko.Municipality.Contacts.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

//
//  MunicipalityContactsFragment
//

public class MunicipalityContactsFragment extends Fragment {

    private View view = null;
    private RecyclerView mRecyclerView = null;
    private MunicipalityContactsFragmentAdapter mAdapter;
    /**
     * Holds the last list given to prepareView or restored from state. It stays null until one
     * arrives and is the source replayed into each new adapter.
     */
    private List<String> data = null;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_municipality_contact_list, container, false);
        view = v;

        // restore data kept across recreation
        if (data == null && savedInstanceState != null) {
            // Saved state is read only when prepareView has not already set a list, so a list
            // passed in before creation takes priority over the bundle.
            data = savedInstanceState.getStringArrayList("data");
        }

        // setup look
        if (view != null) {
            // recycler view
            mRecyclerView = view.findViewById(R.id.swipe_target);
            LinearLayoutManager lm = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            mRecyclerView.setLayoutManager(lm);

            // setup adapter
            mAdapter = new MunicipalityContactsFragmentAdapter((ActivityBase)getActivity());
            // The adapter built just above casts the host activity to ActivityBase, so this
            // fragment must be hosted by an ActivityBase subclass.
            mRecyclerView.setAdapter(mAdapter);
        }

        // prepare data
        if (data != null) {
            prepareView(data);
        }
        return view;
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (data != null) {
            // The list is stored as a new ArrayList because the bundle accepts only that type; a
            // list such as one from Arrays.asList is converted here.
            outState.putStringArrayList("data", new ArrayList<>(data));
        }
    }


    public void prepareView(List<String> data) {
        this.data = data;

        // prepare data if necessary
        if (data != null
         && mAdapter != null)
        {
            // With no adapter yet (view not created), the list is only stored, and onCreateView
            // applies it later.
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();
        }
    }
}
