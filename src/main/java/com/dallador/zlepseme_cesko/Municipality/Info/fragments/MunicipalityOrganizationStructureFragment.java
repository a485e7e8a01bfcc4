/*
 * Shows organisation units in an OrganizationUnitAdapter, reusing the info-list layout and its
 * header bar. The adapter reports navigation changes through a listener. The fragment uses them to
 * show the header, with a back button and title, only below the root level, and the back button
 * calls the adapter's goBack. As with the info list, prepareView stores the data and onCreateView
 * passes it on.
 */
package com.dallador.zlepseme_cesko.Municipality.Info.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.municipality_info.OrganizationStructure.MunicipalityOrganizationUnit;
import com.dallador.zlepseme_cesko.util.UtilRes;

import java.util.List;

public class MunicipalityOrganizationStructureFragment extends Fragment {

    private OrganizationUnitAdapter mAdapter;

    private View view = null;
    private RecyclerView mRecyclerView = null;
    private RelativeLayout navigation = null;
    private ImageView navigationBack = null;
    private TextView navigationTv = null;

    /**
     * The last list passed to prepareView. onCreateView passes it to the adapter again.
     */
    private List<MunicipalityOrganizationUnit> data = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_municipality_info_list, container, false);
        if (view != null) {

            mRecyclerView = (RecyclerView) view.findViewById(R.id.swipe_target);
            navigation = (RelativeLayout) view.findViewById(R.id.navigation_rl);
            navigationBack = (ImageView) view.findViewById(R.id.navigation_back);
            navigationTv = (TextView) view.findViewById(R.id.navigation_tv);
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
            mRecyclerView.setLayoutManager(layoutManager);
            // The adapter tells the fragment whether the current level is below the root and what
            // the title is. The header is shown only in the first case.
            mAdapter = new OrganizationUnitAdapter((ActivityBase) getActivity(), new OrganizationUnitAdapter.OrganizationUnitAdapterListener() {
                @Override
                public void onStructureChanged(boolean deeperThanRoot, String mainNavigationTitle) {
                    navigation.setVisibility(deeperThanRoot ? View.VISIBLE : View.GONE);
                    navigationTv.setText(mainNavigationTitle);
                }
            });
            mRecyclerView.setAdapter(mAdapter);
        }

        // Runs on every view creation, even when no data has arrived yet and data is still null.
        prepareView(data);

        if (navigationBack != null) {
            navigationBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                   if (mAdapter != null)
                       mAdapter.goBack();
                }
            });
        }
        UtilRes.setImageTint(navigationBack, AccountConfigManager.sharedManager().getAdapterAccessoryColor());
        return view;
    }

    /**
     * Stores the list. When the adapter exists, it also makes the list the adapter's root level
     * and refreshes it.
     */
    public void prepareView(List<MunicipalityOrganizationUnit> data) {
        this.data = data;
        if (mAdapter != null) {
            mAdapter.setRootData(data);
            mAdapter.notifyDataSetChanged();
        }
    }
}
