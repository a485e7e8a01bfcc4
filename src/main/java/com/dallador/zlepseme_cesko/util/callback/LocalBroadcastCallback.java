/*
 * Turns a Retrofit call's completion into in-process broadcasts through LocalBroadcastManager. On
 * a response it sends the success extras, and on a failure the fail extras, under each configured
 * action. Extras and actions are set with chaining setters before the call completes. Callers
 * learn the outcome by registering local receivers for those actions.
 */
package com.dallador.zlepseme_cesko.util.callback;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import retrofit2.Call;
import retrofit2.Response;

public class LocalBroadcastCallback<T> implements retrofit2.Callback<T>
{
    private Context mContext = null;
    private Bundle mExtras = null;
    private Bundle mFailExtras = null;
    private String[] mActions = null;

    public LocalBroadcastCallback(Context context, String... actions)
    {
        // Only the application context is kept, so a pending request does not hold an Activity
        // alive. A null context turns every broadcast into a no-op.
        if (context != null)
            mContext = context.getApplicationContext();
        mActions = actions;
    }

    public void onResponse(Call<T> call, Response<T> response)
    {
        // Retrofit calls this for every HTTP response, including error status codes; only
        // transport failures reach onFailure.
        broadcast(getExtras(), getActions());
    }

    public void onFailure(Call<T> call, Throwable t)
    {
        broadcast(getFailExtras(), getActions());
    }

    protected LocalBroadcastManager broadcast(Bundle extras, String... actions)
    {
        if (mContext == null)
            return null;
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
        if (actions != null)
        {
            for (String action : actions)
            {
                if (action != null)
                    broadcastManager.sendBroadcastSync(new Intent(action).replaceExtras(extras));
            }
        }
        return broadcastManager;
    }

    public String[] getActions()
    {
        return mActions;
    }

    public Context getContext()
    {
        return mContext;
    }

    public Bundle getExtras()
    {
        return mExtras;
    }

    public Bundle getFailExtras()
    {
        return mFailExtras;
    }

    public LocalBroadcastCallback<T> setActions(String... actions)
    {
        mActions = actions;
        return this;
    }

    public LocalBroadcastCallback<T> setExtras(Bundle extras)
    {
        mExtras = extras;
        return this;
    }

    public LocalBroadcastCallback<T> setFailExtras(Bundle failExtras)
    {
        mFailExtras = failExtras;
        return this;
    }
}
