/*
 * Shows a title and a message on a screen. startActivity places both strings in static fields and
 * launches the activity, and onCreate reads those fields into two text views, so the last call
 * made before the screen is created decides what it shows.
 */
package com.dallador.zlepseme_cesko;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

@Deprecated
public class DebugInfoActivity extends AppCompatActivity {

    public static String TITLE="TITLE";
    public static String MESSAGE="MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.debug_info_activity);
        super.onCreate(savedInstanceState);
        ((TextView)findViewById(R.id.title)).setText(TITLE);
        ((TextView)findViewById(R.id.message)).setText(MESSAGE);
    }

    public static void startActivity(Context context, String title, String message){
        TITLE = title;
        MESSAGE = message;
        context.startActivity(new Intent(context, DebugInfoActivity.class));
    }

}
