/*
 * Shows a menu of four cards, each with a localized label and an icon, that open a web page in the
 * device browser when tapped. onCreate sets the title and calls prepareCard for each card id with
 * its text, drawable and address. prepareCard fills the card's inner text_view and image_view and
 * attaches the click listener. The left navigation item acts as a back button that finishes the
 * activity.
 */
package com.dallador.zlepseme_cesko.Municipality;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.dallador.zlepseme_cesko.ActivityBase;
import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

//
//  MunicipalityLifeSituationsActivity
//


public class MunicipalityLifeSituationsActivity extends ActivityCity {
    // definitions
    public static final String MUNICIPALITY_MNICH_HRAD_LIFE_SITUATION = "life_situation";

    // lifecycle
    @Override
    public boolean setContentView() {
        // The layout is applied only after the base setup succeeds; otherwise false is returned
        // and nothing else happens here.
        if (!super.setContentView()) return false;
        setContentView(R.layout.activity_municipality_life_situations);
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean activityResult) {
        super.onCreate(savedInstanceState, activityResult);
        // Stops before any view is touched when the base reports activityResult false.
        if (!activityResult) return;

        // register for some events
        registerViewClick(findViewById(R.id.navigation_left_item));

        // texts
        TextView title = findViewById(R.id.navigation_title);
        title.setText(LocaleHelper.getString(R.string.life_situation_title));

        // The cards are set up independently, so one missing from the layout is skipped without
        // affecting the others.
        prepareCard(R.id.life_situalitions_item, R.string.life_situation_life_situation_and_fees, R.drawable.ic_001_wallet, "https://obcan.mnhradiste.cz/obcan");
        prepareCard(R.id.parking_item, R.string.life_situation_parking, R.drawable.ic_002_parking, "https://www.mnhradiste.cz/zivot-ve-meste/verejna-parkoviste");
        prepareCard(R.id.shared_bikes_item, R.string.life_situation_share_bicycle, R.drawable.ic_003_bicycle, "https://www.mnhradiste.cz/zivot-ve-meste/sdilena-kola");
        prepareCard(R.id.trash_item, R.string.life_situation_waste, R.drawable.ic_arrow, "https://www.mnhradiste.cz/zivot-ve-meste/odpadove-hospodarstvi");
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();
        setTextToView(R.string.navigation_back, R.id.navigation_left_item);
    }

    @Override
    protected void onClick(View view, int tag) {
        super.onClick(view, tag);
        // Every click goes to the base handler; only the left navigation item also closes the
        // screen.
        if (tag == R.id.navigation_left_item) this.finish();
    }

    private void prepareCard(int refId, int textId, int iconId, String url) {
        CardView cardView = findViewById(refId);
        // A card id absent from the layout is ignored. A card that is present must contain both
        // text_view and image_view, or the calls below fail.
        if (cardView != null) {
            TextView text = cardView.findViewById(R.id.text_view);
            text.setText(LocaleHelper.getString(textId));
            ImageView image = cardView.findViewById(R.id.image_view);
            image.setImageResource(iconId);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The url parameter is captured per call, so each card opens its own address.
                    ActivityBase.openDeviceBrowserFor(MunicipalityLifeSituationsActivity.this, url, true);
                }
            });
        }
    }
}
