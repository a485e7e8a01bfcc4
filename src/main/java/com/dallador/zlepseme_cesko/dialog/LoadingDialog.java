package com.dallador.zlepseme_cesko.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallador.zlepseme_cesko.ActivityBase;

/**
 * Indeterminate, non-cancelable progress dialog. It is closed by the local broadcast sent from
 * dismissDefault.
 */
@Deprecated
public class LoadingDialog extends DialogBase
{
   // CONSTANTS
   ////////////////////////////////////////////////////////////////////////////
   /** Action - dismiss default loading dialog. */
   public static final String ACTION_DISMISS_LOADING = LoadingDialog.class.getName() + "ACTION_DISMISS_LOADING";
   
   
   // FIELDS
   ////////////////////////////////////////////////////////////////////////////
   /** Receiver for special action - e.g. dismiss default loading dialog. */
   private final BroadcastReceiver mDismissReceiver = new BroadcastReceiver()
   {
      @Override
      public void onReceive(Context aContext, Intent aIntent)
      {
         try
         {
            // The dismissal is caught because the broadcast can arrive when the fragment can no
            // longer be dismissed. In that case it is only logged.
            dismiss();
         }
         catch (Throwable e)
         {
            Log.w("LoadingDialog", "Failed to dismiss loading dialog: " + e);
         }
      }
   };
   
   
   // CONSTRUCTORS
   ////////////////////////////////////////////////////////////////////////////
   public LoadingDialog()
   {
      this.setCancelable(false);
      // Ties every instance to ACTION_DISMISS_LOADING, which dismissDefault broadcasts. The value
      // is "com.dallador.zlepseme_cesko.dialog.LoadingDialogACTION_DISMISS_LOADING".
      this.setDismissActions(ACTION_DISMISS_LOADING);
   }
   
   // PUBLIC METHODS
   ////////////////////////////////////////////////////////////////////////////
   /** See {@link DialogFragment#show(FragmentManager, String)
    * DialogFragment.show(FragmentManager, String)}.
    * This specific {@code show} method takes only the {@link FragmentManager}
    * as parameter and provides the proper default parameters for the rest.
    * @param aFragmentManager - the {@link FragmentManager} to show the dialog.
    */
   public void show(FragmentManager aFragmentManager)
   {
      try
      {
         // FragmentManager throws IllegalStateException when showing after the host state is
         // saved. It is caught here, so the dialog is simply not shown.
         this.show(aFragmentManager, "loadingDialog");
      }
      catch (IllegalStateException e)
      {
         e.printStackTrace();
      }
   }
   
   @Override
   public Dialog onCreateDialog(Bundle aSavedInstanceState)
   {
      ProgressDialog result = new ProgressDialog(this.getContext(), this.getTheme());
      result.setTitle(this.getTitle());
      result.setIndeterminate(true);
      // Mirrors the constructor setting, which is false unless a caller changes it.
      result.setCancelable(this.isCancelable());
      return result;
   }
   
   /**
    * Unregisters the dismiss receiver so a later broadcast does not reach a destroyed fragment.
    */
   @Override
   public void onDestroy()
   {
      // Unregister local receiver(s)
      ActivityBase.unregisterLocalReceiver(getContext(), this.mDismissReceiver);
      
      // Call super
      super.onDestroy();
   }
   
   // GETTERS / SETTERS
   ////////////////////////////////////////////////////////////////////////////
   public String getTitle()
   {
      return this.getText("title", null);
   }
   
   public LoadingDialog setTitle(String aTitle)
   {
      this.put("title", aTitle);
      return this;
   }
   
   public LoadingDialog setTitle(int aStringId)
   {
      this.put("title", aStringId);
      return this;
   }
   
   
   // STATIC METHODS
   ////////////////////////////////////////////////////////////////////////////
   /** Dismisses the default loading dialog, which is registered to listen for
    * {@link LoadingDialog#ACTION_DISMISS_LOADING}.
    * @param aContext - the current {@link Context}.
    */
   public static void dismissDefault(Context aContext)
   {
      // Check parameter(s)
      if (aContext == null)
      {
         // A null context is a no-op, and any loading dialog stays open. Otherwise the broadcast
         // reaches every receiver registered for the action, not one particular dialog.
         return;
      }
      
      // Send local broadcast
      LocalBroadcastManager
         .getInstance(aContext)
         .sendBroadcast(new Intent(ACTION_DISMISS_LOADING));
   }
}
