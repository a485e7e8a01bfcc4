/*
 * Collects the user's street in a dialog whose input opens a separate street picker instead of
 * taking typed text. load() first fetches the streets for the current user's city through
 * StreetCacheManager. ShowCallback then dismisses the default loading dialog, shows a new
 * DialogStreet only if that list is non-empty, and forwards the response to the caller's callback.
 * The picked Street is stored on ManagerUser as soon as the picker returns, cleared on cancel, and
 * sent by registerStreet on the positive button. Dismissing recycles the street cache.
 */
package com.dallador.zlepseme_cesko.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.login.ActivityLoginSelect;
import com.dallador.zlepseme_cesko.login.ActivityStreetSelect;
import com.dallador.zlepseme_cesko.login.StreetCacheManager;
import com.dallador.zlepseme_cesko.manager.ManagerBase;
import com.dallador.zlepseme_cesko.manager.ManagerLogin;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.Street;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Dialog for entering user's street.
 */
@Deprecated
public class DialogStreet extends DialogInput
{
    // CONSTRUCTORS
   ////////////////////////////////////////////////////////////////////////////
   public DialogStreet()
   {
      this.setTitle(LocaleHelper.getString(R.string.more_user_info_dialog_title));
      
      
      this.setImageRes(R.mipmap.dialog_image_street);
      this.setHelpTitle(LocaleHelper.getString(R.string.more_user_info_dialog_street_subtitle));
      this.setHelpMessage(LocaleHelper.getString(R.string.more_user_info_dialog_street_description));
      this.setInputIconLeftRes(R.mipmap.icon_login_sign);
      this.setInputIconRightRes(R.mipmap.icon_login_spinner_arrow);
      this.setButtonPositiveText(R.string.dialog_btn_app_confirm);
   }
   
   
   // PUBLIC METHODS
   ////////////////////////////////////////////////////////////////////////////
   /**
    * Loads street data and shows dialog.
    * @param aContext
    * @param aFragmentManager
    */
   public static void load(Context aContext, FragmentManager aFragmentManager, Callback<List<Street>> aCallback)
   {
      // Check parameter(s)
      if (aFragmentManager == null)
      {
         // Without a fragment manager nothing is loaded, and aCallback is never called.
         return;
      }
      
      // Load data
      StreetCacheManager
         .getInstance()
         .loadStreets(ManagerLogin.getInstance(), ManagerUser.getInstance().getCity(),
                      new ShowCallback(aContext, aFragmentManager, aCallback));
   }
   
   @Override
   protected void setupDialogView(ViewGroup aView, Bundle aSavedInstanceState)
   {
      // Call super
      super.setupDialogView(aView, aSavedInstanceState);
      
      // Modify input
      TextView input = this.getInputView();
      // The input may be absent from the layout, so it is modified only when found.
      if (input != null)
      {
         // Not focusable and TYPE_NULL means no keyboard or typing, so a tap reaches onInput and
         // the picker instead of editing the text.
         input.setFocusable(false);
         input.setInputType(InputType.TYPE_NULL);
      }
   }
   
   @Override
   protected void onInput()
   {
      // Request code 100 must match the check in onActivityResult, or the picked street is
      // ignored.
      startActivityForResult(new Intent(getContext(), ActivityStreetSelect.class), 100);
   }
   
   @Override
   protected void onCancel()
   {
      // Clearing the stored street means a later positive confirmation sees none and shows the
      // validation toast.
      super.onCancel();
      ManagerUser.getInstance().setStreet(null);
   }
   
   @Override
   public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent)
   {
      // Call super
      super.onActivityResult(aRequestCode, aResultCode, aIntent);
      
      // Check result(s)
      if (aRequestCode == 100)
      {
         // A street is taken only when the picker returns RESULT_CANCELED together with a non-null
         // intent; any other result code leaves the stored street unchanged.
         if (aResultCode == Activity.RESULT_CANCELED)
         {
            if (aIntent != null)
            {
               // Update user's street
               ManagerUser mum = ManagerUser.getInstance();
               // The picker returns its Street under ActivityLoginSelect.EXTRA_RESULT; it goes to
               // ManagerUser first and the input text is then set from its name.
               Street street = (Street)aIntent.getSerializableExtra(ActivityLoginSelect.EXTRA_RESULT);
               mum.setStreet(street);
               
               // Update input
               this.setText(this.getInputView(), street.getName());
            }
         }
      }
   }
   
   /**
    * Recycling here runs on every dismissal path, whether positive or cancelled.
    */
   @Override
   public void dismiss()
   {
      // Clear data
      StreetCacheManager.recycle();
      
      // Call super
      super.dismiss();
   }
   
   @Override
   protected void onDismissPositive()
   {
      // Get user
      ManagerUser user = ManagerUser.getInstance();
      
      // Check user's street name
      if (user.getStreet() != null)
      {
         // The loading dialog is later closed by broadcast rather than by keeping this reference.
         LoadingDialog loading = new LoadingDialog().setTitle(LocaleHelper.getString(R.string.updating_user_data));
         loading.show(this.getFragmentManager());
         // The same user instance that holds the street sends it, so the street must be set by the
         // picker before this runs.
         user.registerStreet(new InputCallback<JSONObject>(getContext())
         {
            // The loading dialog is dismissed before the inherited InputCallback handling runs, on
            // success and on failure alike.
            @Override
            public void onResponse(Call<JSONObject> aCall, Response<JSONObject> aResponse)
            {
               // Dismiss loading
               LoadingDialog.dismissDefault(getContext());
               
               // Handle response
               super.onResponse(aCall, aResponse);
            }
            
            @Override
            public void onFailure(Call<JSONObject> aCall, Throwable aThrowable)
            {
               // Dismiss loading
               LoadingDialog.dismissDefault(getContext());
               
               // Handle failure
               super.onFailure(aCall, aThrowable);
            }
         });
      }
      // Inform user about missing street name one more time
      else
      {
         // The dialog only toasts here, while the user is still asked for a street.
         Toast.makeText(this.getActivity(), LocaleHelper.getString(R.string.street_validation_error), Toast.LENGTH_LONG).show();
      }
   }
   
   
   // INNER CLASSES
   ////////////////////////////////////////////////////////////////////////////
   /** Interceptor for street load response.
    */
   protected static class ShowCallback extends ManagerBase.CallbackWrapper<List<Street>>
   {
      /**
       * Used only to send the dismiss broadcast for the default loading dialog.
       */
      Context mContext = null;
      /** The fragment manager to use for dialog presentation. */
      FragmentManager mFragmentManager = null;
      
      public ShowCallback(Context aContext, FragmentManager aFragmentManager)
      {
         // A null wrapped callback means the response is only used to show the dialog and is not
         // forwarded to a caller.
         this(aContext, aFragmentManager, null);
      }
      
      public ShowCallback(Context aContext,
                          FragmentManager aFragmentManager,
                          Callback<List<Street>> aCallback)
      {
         // Call super
         super(aCallback);
         
         // Store reference(s)
         this.mContext = aContext;
         // Kept so the dialog can be shown from the network callback, after load() has returned.
         this.mFragmentManager = aFragmentManager;
      }
      
      @Override
      public void onResponse(Call<List<Street>> aCall, Response<List<Street>> aResponse)
      {
         // Show dialog if needed
         if (this.mFragmentManager != null)
         {
            // Showing a fragment from an async callback can throw, for example after the host has
            // gone; the error is logged so forwarding below still runs.
            try
            {
               // Dismiss loading dialog
               LoadingDialog.dismissDefault(this.mContext);
               
               // Check response
               List<Street> streets = aResponse.body();
               // Both null and empty bodies skip the dialog, because there would be no street to
               // pick.
               if ((streets != null) && !streets.isEmpty())
               {
                  // Show dialog
                  DialogStreet dialog = new DialogStreet();
                  // A new instance is shown here, built with the defaults set in the constructor.
                  dialog.show(this.mFragmentManager);
               }
               else
               {
                  Log.d("DialogStreet", "Empty street list received, cancelling dialog");
               }
            }
            catch (Throwable e)
            {
               Log.w("DialogStreet", "Failed to display street input dialog: " + e);
            }
         }
         else
         {
            // The response is still forwarded below, so the caller sees the data even when no
            // dialog can be shown.
            Log.w("DialogStreet", "Can't display street input dialog because no dialog containing fragment manager was provided");
         }
         
         // Forward data
         super.onResponse(aCall, aResponse);
      }
      
      @Override
      public void onFailure(Call<List<Street>> aCall, Throwable aThrowable)
      {
         // Dismiss loading
         try
         {
            // A failed dismiss is only logged, so super.onFailure always reaches the wrapped
            // callback.
            LoadingDialog.dismissDefault(this.mContext);
         }
         catch (Throwable e)
         {
            Log.w("DialogStreet", "Failed to dismiss loading dialog: " + e);
         }
         
         // Forward data
         super.onFailure(aCall, aThrowable);
      }
   }
}
