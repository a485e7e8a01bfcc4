/*
 * The screen's steps run in order. setContentView inflates the layout only when the base class
 * succeeds. onCreate then rebuilds the post from its Gson JSON, picks the title by post type and
 * wires the three buttons. onClick either closes the screen or calls sendMessage. sendMessage
 * reads the trimmed text and hands the post and text to ManagerTimeline.commentPost; the Retrofit
 * callback dismisses the progress HUD in every outcome. mPost is the state that onCreate and
 * sendMessage share.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.manager.ManagerTimeline;
import com.dallador.zlepseme_cesko.manager.timeline.TimelinePost;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.view.progressHUD.ProgressHUD;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Writes a message about one timeline post to its author, or to the police for police posts. The
 * post comes as JSON in EXTRA_POST; the message goes to the post's respond endpoint.
 */
public class ActivityTimelineMessage extends ActivityCity {

    /**
     * Prefixing the key with the class name keeps it apart from extras of other screens that share
     * the intent.
     */
    public static final String EXTRA_POST = ActivityTimelineMessage.class.getName() + ".EXTRA_POST";

    private TimelinePost mPost = null;

    /**
     * The post travels as a Gson JSON string, so onCreate must parse it back with Gson into the
     * same TimelinePost class; transient fields are not carried.
     */
    public static Intent createActivityIntent(TimelinePost post, Context context) {
        return new Intent(context, ActivityTimelineMessage.class)
                .putExtra(EXTRA_POST, new Gson().toJson(post));
    }

    @Override
    public boolean setContentView() {
        // A false result from the base class is passed straight on, and this screen's layout is
        // not set.
        if (!super.setContentView()) {
            return false;
        }

        setContentView(R.layout.activity_timeline_message);

        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState, boolean success) {
        super.onCreate(savedInstanceState, success);

        if (!success) {
            return;
        }

        // A missing intent and a missing extra both leave mPost null, which closes the screen
        // below.
        String postJson = getIntent() != null ? getIntent().getStringExtra(EXTRA_POST) : null;
        if (postJson != null) {
            mPost = new Gson().fromJson(postJson, TimelinePost.class);
        }

        // Without a post there is nothing to answer.
        if (mPost == null) {
            finish();
            return;
        }

        // Only a type matching the name police switches the title to the police variant; every
        // other type gets the author title.
        boolean police = TimelinePost.TimelinePostType.police.equalsName(mPost.getType());
        setTextToView(police ? R.string.timeline_message_title_police : R.string.timeline_message_title_author, R.id.navigation_title);

        TextView postTitle = findViewById(R.id.postTitleTV);
        if (postTitle != null) {
            postTitle.setText(mPost.getTitle());
        }

        registerViewClick(findViewById(R.id.navigation_left_item));
        registerViewClick(findViewById(R.id.cancel_button));
        registerViewClick(findViewById(R.id.send_button));

        // The send button is tinted with the confirm colour of the current account configuration.
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.send_button), AccountConfigManager.sharedManager().getConfirmColor());
    }

    @Override
    protected void prepareTexts() {
        super.prepareTexts();

        setTextToView(R.string.dialog_close, R.id.navigation_left_item);
        setTextToView(R.string.timeline_message_label, R.id.messageLabelTV);
        setTextToView(R.string.dialog_cancel, R.id.cancel_button);
        setTextToView(R.string.timeline_message_send, R.id.send_button);
    }

    @Override
    protected void onClick(View view, int id) {
        // The base class handles each click first; only these three ids are acted on here.
        super.onClick(view, id);

        // Closing and cancelling both finish without sending, so any typed text is dropped.
        if (id == R.id.navigation_left_item || id == R.id.cancel_button) {
            finish();
        } else if (id == R.id.send_button) {
            sendMessage();
        }
    }

    private void sendMessage() {
        EditText messageET = findViewById(R.id.messageET);
        // A layout without the field sends an empty string instead of failing; whitespace at both
        // ends is trimmed, e.g. "  Hi " is sent as "Hi".
        String message = messageET != null ? messageET.getText().toString().trim() : "";

        // The HUD goes up before the request, and both callback branches dismiss it first, so it
        // comes down however the call ends.
        ProgressHUD.show(this);

        ManagerTimeline.getInstance().commentPost(mPost, message, new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                ProgressHUD.dismiss();

                // Only a 2xx response counts as sent; on an error the screen stays open with the
                // text, so the user can send again.
                if (response.isSuccessful()) {
                    Toast.makeText(getApplicationContext(), LocaleHelper.getString(R.string.timeline_message_sent), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    // An HTTP error has no throwable, so apiError gets null together with the same
                    // second argument that onFailure passes.
                    Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(null, 120), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                ProgressHUD.dismiss();
                // A network or parsing failure passes its throwable to apiError, which builds the
                // text shown.
                Toast.makeText(getApplicationContext(), ApplicationMobileRadio.apiError(t, 120), Toast.LENGTH_SHORT).show();
            }
        });
    }
}
