/*
 * Screen listing the municipality's calendar events in a vertical RecyclerView backed by
 * CalendarAdapter. onCreate wires the list and the back item, then calls loadItems. loadItems
 * shows a progress HUD and asks the info manager singleton for the event list through a Retrofit
 * callback; on success it replaces the adapter's events and refreshes the list, and on failure it
 * shows a toast. The static logoUrl is read by the adapter for every card.
 */
package com.dallador.zlepseme_cesko.Municipality;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.manager.municipality_info.MnichovoHradisteInfoManager;
import com.dallador.zlepseme_cesko.manager.municipality_info.Objects.Calendar.MunicipalityCalendarResponse;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import javax.annotation.Nullable;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MunicipalityCalendarActivity extends ActivityBase {

    private CalendarAdapter mAdapter;
    private RecyclerView mRecyclerView = null;
    /**
     * Static and shared by every card; the adapter loads it only when it is non-null.
     */
    public static String logoUrl;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_municipality_calendar);

        mRecyclerView = (RecyclerView) findViewById(R.id.swipe_target);

        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);

        mAdapter = new CalendarAdapter(this);
        mRecyclerView.setAdapter(mAdapter);

        // registerViewClick routes taps on this item to onClick(v, res_id), where the back item
        // closes the screen.
        registerViewClick(findViewById(R.id.navigation_left_item));

        loadItems();
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
        setTextToView(R.string.event_calendar_title, R.id.navigation_title);
    }

    @Override
    protected void onClick(View v, int res_id) {
        super.onClick(v, res_id);
        if (res_id == R.id.navigation_left_item) {
            finish();
        }
    }

    public void loadItems() {
        ProgressHUD.show(this);
        // The request is asynchronous; the HUD stays up until one of the two callbacks dismisses
        // it.
        MnichovoHradisteInfoManager.getInstance().getCalendarList(new Callback<MunicipalityCalendarResponse>() {
            @Override
            public void onResponse(Call<MunicipalityCalendarResponse> call, Response<MunicipalityCalendarResponse> response) {
                // A missing body or event list keeps whatever the adapter already shows, but the
                // HUD is still dismissed.
                if (mAdapter != null && response.body() != null && response.body().event != null) {
                    // Clearing before addAll replaces the list, so calling loadItems again does
                    // not duplicate events.
                    mAdapter.events.clear();
                    mAdapter.events.addAll(response.body().event);
                    mAdapter.notifyDataSetChanged();
                }
                ProgressHUD.dismiss();
            }

            @Override
            public void onFailure(Call<MunicipalityCalendarResponse> call, Throwable t) {
                ProgressHUD.dismiss();
                t.printStackTrace();
                // On failure the current list stays in place and the user only gets a short toast
                // with the message from ApplicationMobileRadio.apiError.
                Toast.makeText(MunicipalityCalendarActivity.this, ApplicationMobileRadio.apiError(null, 62), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
