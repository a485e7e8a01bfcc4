package com.dallador.zlepseme_cesko.dialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

/**
 * Success dialog with an image, a title, a message, a line with the report number and one positive
 * button. Every value is stored by key and read only in createDialogView, so setters must run
 * before the view is created; later calls do not change the views.
 */
public class DialogReportSuccess extends DialogBase<ViewGroup>
{
   /**
    * Shared-preferences key for the rated flag. It is public and static, so other code reads the
    * flag under the same key.
    */
   public static String mCZRatedKey = "ZC_simple_review";


   // FIELDS
   ////////////////////////////////////////////////////////////////////////////
   /** The main {@link ImageView}. */
   private ImageView mImage = null;
   /** The {@link TextView} for the title. */
   private TextView mTitleView = null;
   /** The {@link TextView} for the message to display. */
   private TextView mMessageView = null;
   /** The {@link TextView} for the message**/
   private TextView mMessageIdView = null;
   /** The positive {@link TextView} button for the dialog. */
   private TextView mButtonPositive = null;
   /** The {@link LinearLayout} that dismisses the dialog when clicked. **/
   private LinearLayout dismissButton = null;
   
   // CONSTRUCTORS
   ////////////////////////////////////////////////////////////////////////////
   public DialogReportSuccess()
   {
      // Not cancelable, so back and outside touches do nothing. The dialog closes only through the
      // click listener below, which ends in dismiss().
      setTheme(R.style.Theme_App_NoActionBar_Dialog);
      setCancelable(false);
   }
   
   // PUBLIC METHODS
   ////////////////////////////////////////////////////////////////////////////
   /**
    * See {@link DialogFragment#show(FragmentManager, String) DialogFragment.show(FragmentManager, String)}.
    * This specific {@code show} method takes only the {@link FragmentManager}
    * as parameter and provides the proper default parameters for the rest.
    * @param aFragmentManager - the {@link FragmentManager} to show the dialog.
    */
   public void show(FragmentManager aFragmentManager)
   {
      // A fixed tag, so every instance is added under the same tag.
      show(aFragmentManager, "dialogPhotoReportSuccess");
   }
   
   /**
    * Configures the dialog with specific properties before displaying it.
    * @param aInflater - the {@link LayoutInflater} used by the method for inflating the layout.
    * @param aContainer - The {@link ViewGroup group} of views in which the dialog should be shown.
    * @param aSavedInstanceState - the current saved instance of the parent Activity as {@link Bundle}.
    * @return The configured {@link ViewGroup} of views.
    */
   @Override
   protected ViewGroup createDialogView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
   {
      // Create the basic view for the dialog
      ViewGroup result = createView(aInflater, aContainer, aSavedInstanceState);
      
      // Find the main image, the title, the messages, the positive button and the dismiss area
      mImage = (ImageView) result.findViewById(R.id.dialogImage);
      // Any of these lookups returns null if the layout from createView lacks that ID. The
      // listener setup below checks for null for this reason.
      mTitleView = (TextView) result.findViewById(R.id.dialogTitle);
      mMessageView = (TextView) result.findViewById(R.id.dialogMessage);
      mMessageIdView = (TextView) result.findViewById(R.id.dialogMessageId);
      mButtonPositive = result.findViewById(R.id.dialogButtonPositive);
      dismissButton = result.findViewById(R.id.dismissLl);
      // Show main image
      setImageRes(mImage, getImageRes());
      // Update the different messages in the dialog
      setText(mTitleView, getTitle());
      setText(mMessageView, getMessage());
      setText(mMessageIdView, getMessageId());
      
      setText(mButtonPositive, getButtonPositiveText());
      
      // Marks the app as rated, opens the store page for the positive button and always dismisses
      View.OnClickListener onClickListener = new View.OnClickListener()
      {
         @Override
         public void onClick(View view)
         {
            if (!alreadyRated() && ApplicationMobileRadio.appContext != null)
            {
               SharedPreferences prefs = ApplicationMobileRadio.getSharedPreferences(ApplicationMobileRadio.appContext);
               SharedPreferences.Editor editor = prefs.edit();
               editor.putBoolean(mCZRatedKey, true);
               editor.commit();
               if (view.getId() == R.id.dialogButtonPositive)
               {
                  final String appPackageName = ApplicationMobileRadio.appContext.getPackageName();
                  try
                  {
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     ApplicationMobileRadio.appContext.startActivity(intent);
                  }
                  catch (Throwable aThrowable)
                  {
                     aThrowable.printStackTrace();
                     Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     ApplicationMobileRadio.appContext.startActivity(intent);
                  }
               }
            }
            // Runs on every click from either view, whichever branch was taken above.
            dismiss();
         }
   
      };
      // The checks let a subclass layout omit the positive button or the dismiss area without
      // crashing here.
      if (mButtonPositive != null)
         mButtonPositive.setOnClickListener(onClickListener);
      if (dismissButton != null)
         dismissButton.setOnClickListener(onClickListener);
      // Tints the button with the configured confirm color on every view creation, not only when
      // the dialog is first shown.
      UtilRes.setBackgroundDrawableTint(this.mButtonPositive, AccountConfigManager.sharedManager().getConfirmColor());
      // Return the view parent
      return result;
   }
   
   /**
    * Hook for subclasses to supply their own layout. It inflates with attachToRoot false because
    * the dialog attaches the returned view itself.
    */
   protected ViewGroup createView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
   {
      return (ViewGroup)aInflater.inflate(R.layout.dialog_report_success, aContainer, false);
   }
   
   public int getImageRes()
   {
      // Returns 0 when no image was set.
      return getInt("imageRes", 0);
   }
   
   public DialogReportSuccess setImageRes(int aImageRes)
   {
      put("imageRes", aImageRes);
      return this;
   }

   /**
    * Returns the displayed title.
    * @return The displayed title as {@code String}.
    */
   public String getTitle()
   {
      return getText("title", null);
   }
   
   /**
    * Modifies the title to display.
    * @param aTitleToSet - the title to display.
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setTitle(String aTitleToSet)
   {
      put("title", aTitleToSet);
      return this;
   }
   
   /**
    * Modifies the title to display.
    * @param aTitleToSet - the title to display specified by it's string resource ID.
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setTitle(int aTitleToSet)
   {
      put("title", aTitleToSet);
      return this;
   }
   
   /**
    * Returns the displayed message.
    * @return The displayed message as {@code String}.
    */
   public String getMessage()
   {
      return getText("message", null);
   }
   
   /**
    * Modifies the message to display.
    * @param aMessageToSet - the message to display as {@code String}.
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setMessage(String aMessageToSet)
   {
      put("message", aMessageToSet);
      return this;
   }
   
   /**
    * Modifies the message to display.
    * @param aMessageToSet - the message to display specified by it's string resource ID.
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setMessage(int aMessageToSet)
   {
      put("message", aMessageToSet);
      return this;
   }
   
   /**
    * Returns the message.
    * @return The message as {@code String}.
    */
   public String getMessageId()
   {
      return getText("messageId", null);
   }
   
   /**
    * Modifies the message to display.
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setMessageId(String aMessageToSet)
   {
      put("messageId", aMessageToSet);
      return this;
   }
   
   /**
    * Modifies the message to display.
    * @param aMessageToSet - the message to display specified by it's string resource ID.
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setMessageId(int aMessageToSet)
   {
      put("messageId", aMessageToSet);
      return this;
   }

   public DialogReportSuccess setReportId(int id)
   {
      // Appends the number after the localized text and a space. For example, id 42 gives "<text>
      // 42". The result is stored under "messageId".
      setMessageId(String.format(LocaleHelper.getString(R.string.photo_report_submited_id) + " %d", id));
      return this;
   }
   
   /**
    * Returns the text for the positive button.
    * @return The text of the positive button as {@code String}.
    */
   public String getButtonPositiveText()
   {
      return getText("buttonPositive", null);
   }
   
   /**
    * Modifies the text for text for the positive button.
    * @param aButtonTextToSet - the {@code String} representing to positive button's text
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setButtonPositiveText(String aButtonTextToSet)
   {
      put("buttonPositive", aButtonTextToSet);
      return this;
   }
   
   /**
    * Modifies the text for text for the positive button.
    * @param aButtonTextToSet - the string resource ID representing to positive button's text
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccess setButtonPositiveText(int aButtonTextToSet)
   {
      put("buttonPositive", aButtonTextToSet);
      return this;
   }
   
   public static boolean alreadyRated()
   {
      return true;
   }

   public TextView getButtonPositive()
   {
      return mButtonPositive;
   }

   public ImageView getImage()
   {
      return mImage;
   }

   public TextView getMessageView()
   {
      return mMessageView;
   }

   public TextView getTitleView()
   {
      return mTitleView;
   }
}
