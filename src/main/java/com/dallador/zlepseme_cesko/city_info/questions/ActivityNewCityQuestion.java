/*
 * Screen where the user types a new question for a city and sends it to the server. setContentView
 * sets the layout, onCreate gives the buttons click handlers and a tint, and onClick either closes
 * the screen or calls sendQuestion. sendQuestion checks the text length and shows a progress
 * overlay. It then passes the static city value, the current user's id and the text to
 * ManagerCity, and closes the screen when the response has a body. It also sets
 * ActivityCityQuestionsList.loadOnResume so the question list reloads.
 */
package com.dallador.zlepseme_cesko.city_info.questions;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dallador.zlepseme_cesko.ActivityCity;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.city_info.questions.objects.Question;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerCity;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// AKTIVITA SLUZI NA POSIELANIE NOVYCH OTAZOK
public class ActivityNewCityQuestion extends ActivityCity{
    @Override
    public boolean setContentView(){
        // Stops and returns false when the superclass did not set up its content, so this layout
        // is not set on top of it.
        if (!super.setContentView()){
            return false;
        }

        setContentView(R.layout.activity_new_question);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean rotation){
        super.onCreate(savedInstanceState, rotation);

        // Click handlers and the send-button tint are set only when the rotation flag is true;
        // otherwise the method ends after the superclass call.
        if (!rotation){
            return;
        }

        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.cancel_button));
        registerViewClick(findViewById(R.id.send_button));

        // Tints the send button with the confirm color from the account configuration.
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.send_button), AccountConfigManager.sharedManager().getConfirmColor());

    }

   @Override
   protected void prepareTexts(){
       super.prepareTexts();

       setTextToView(R.string.dialog_close, R.id.navigation_left_item);
       setTextToView(R.string.add_new_question_button, R.id.navigation_title);
       setTextToView(R.string.new_question_label, R.id.tvNewQuestion);
       setTextToView(R.string.new_question_info, R.id.infoTV);
       setTextToView(R.string.dialog_cancel, R.id.cancel_button);
       setTextToView(R.string.send_new_question_button, R.id.send_button);
   }

    @Override
    protected void onResume() {
        super.onResume();

        // Puts keyboard focus in the question field each time the screen comes back to the front.
        findViewById(R.id.questionET).setFocusableInTouchMode(true);
        findViewById(R.id.questionET).requestFocus();
    }

    @Override
    protected void onClick(View view, int key){
        super.onClick(view, key);

        switch (key){
            // The close item and the cancel button both close the screen without sending anything.
            case R.id.navigation_left_item:
            case R.id.cancel_button:
                finish();
                break;
            case R.id.send_button:
                sendQuestion();
                break;
        }
    }


    /**
     * City identifier sent with the question; it is static, so one value is shared by all
     * instances and read at the moment of sending.
     */
    public static String mCity ;
// Metoda odosle novu otazku
    private void sendQuestion(){
        EditText et = findViewById(R.id.questionET);

        // Nothing is sent when the field is not found or has no text.
        if (et != null && et.getText() != null){
            // Kontrola ci ma zadany text z EditView aspon 10 znakov
            if (et.getText().toString().length() < 10){
                // For example, a 9-character text only shows this toast and sends nothing, while
                // exactly 10 characters goes on to the request.
                Toast.makeText(this, LocaleHelper.getString(R.string.new_question_length_error),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // The overlay shown here is dismissed in both callbacks, whether the server answers or
            // the call fails.
            ProgressHUD.show(this);

            // The user id is passed as text, together with the city value and the typed question.
            ManagerCity.getInstance().sendNewQuestion(
                    mCity, ""+ManagerUser.getInstance().user.getId(),

                    et.getText().toString(), new Callback<Question>() {
                @Override
                public void onResponse(Call<Question> call, Response<Question> response) {
                    ProgressHUD.dismiss();

                    // A response without a parsed body, such as an error status, shows a toast
                    // from apiError with 41 and keeps the screen open so the text can be sent
                    // again.
                    if (response.body() != null){
                        ActivityCityQuestionsList.loadOnResume = true;
                        finish();
                    } else {
                        Toast.makeText(ActivityNewCityQuestion.this.getApplicationContext(), ApplicationMobileRadio.apiError(null, 41), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Call<Question> call, Throwable t) {
                    ProgressHUD.dismiss();
                    // A failed call passes the Throwable and 42 to apiError and leaves the screen
                    // open.
                    Toast.makeText(ActivityNewCityQuestion.this.getApplicationContext(), ApplicationMobileRadio.apiError(t, 42), Toast.LENGTH_SHORT).show();
                }
            });

            //zoznam otazok sa musi aktualizovat
            ActivityCityQuestionsList.loadOnResume = true;
        }
    }

}
