package com.dallador.zlepseme_cesko.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

/**
 * AlertDialog-based message dialog with up to three optional buttons. Subclasses react to clicks
 * by overriding the onClick hooks.
 */
public class WarningDialog extends DialogBase implements DialogInterface.OnClickListener
{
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
      this.show(aFragmentManager, "warningDialog");
   }
   
   @Override
   public Dialog onCreateDialog(Bundle aSavedInstanceState)
   {
      // Create builder
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext(), this.getTheme())
         .setTitle(this.getTitle())
         .setMessage(this.getMessage());
      // Check button(s); the dialog is cancelable only without any button
      boolean cancelable = true;
      // Positive
      String button = this.getPositiveButton();
      // A null text leaves this button out of the dialog.
      if (button != null)
      {
         builder.setPositiveButton(button, this);
         cancelable = false;
      }
      // Negative
      button = this.getNegativeButton();
      if (button != null)
      {
         builder.setNegativeButton(button, this);
         cancelable = false;
      }
      // Neutral
      button = this.getNeutralButton();
      if (button != null)
      {
         builder.setNeutralButton(button, this);
         cancelable = false;
      }
      
      // Create and return dialog
      AlertDialog result = builder.create();
      // Cancelable only when no button was set. For example, a dialog with just a title and a
      // message closes on back, while one with only a negative button does not.
      this.setCancelable(cancelable);
      return result;
   }
   
   @Override
   public void onClick(DialogInterface aDialog, int aButton)
   {
      // Routes the AlertDialog button constant to the matching hook.
      switch (aButton)
      {
         case AlertDialog.BUTTON_POSITIVE :
            this.onClickPositive(aDialog);
            break;
         case AlertDialog.BUTTON_NEGATIVE :
            this.onClickNegative(aDialog);
            break;
         case AlertDialog.BUTTON_NEUTRAL :
            this.onClickNeutral(aDialog);
            break;
         // Any other value is ignored.
         default :
            break;
      }
   }
   
   // Click callbacks
   ////////////////////////////////////////////////////////////////////////////
   protected void onClickNegative(DialogInterface aDialog)
   {
   }
   
   /**
    * Empty hooks for subclasses to override. AlertDialog buttons already dismiss the dialog after
    * the click, so the hooks need not dismiss it.
    */
   protected void onClickNeutral(DialogInterface aDialog)
   {
   }
   
   protected void onClickPositive(DialogInterface aDialog)
   {
   }
   
   
   // GETTERS / SETTERS
   ////////////////////////////////////////////////////////////////////////////
   public String getTitle()
   {
      return this.getText("title", null);
   }
   
   public WarningDialog setTitle(String aTitle)
   {
      this.put("title", aTitle);
      return this;
   }
   
   public WarningDialog setTitle(int aStringId)
   {
      this.put("title", aStringId);
      return this;
   }
   
   public String getMessage()
   {
      return this.getText("message", null);
   }
   
   public WarningDialog setMessage(String aMessage)
   {
      this.put("message", aMessage);
      return this;
   }
   
   public WarningDialog setMessage(int aStringId)
   {
      this.put("message", aStringId);
      return this;
   }
   
   /**
    * Returns the text for the positive button.
    * @return The text of the positive button as {@code String}.
    */
   public String getPositiveButton()
   {
      // Returns null when unset, and a null text means onCreateDialog adds no positive button.
      return this.getText("positiveButton", null);
   }
   
   /**
    * Modifies the text for text for the positive button.
    * @param aButtonTextToSet - the {@code String} representing to positive button's text
    * @return {@code this} for optional chaining.
    */
   public WarningDialog setPositiveButton(String aButtonTextToSet)
   {
      this.put("positiveButton", aButtonTextToSet);
      return this;
   }
   
   /**
    * Modifies the text for text for the positive button.
    * @param aButtonTextToSet - the string resource ID representing to positive button's text
    * @return {@code this} for optional chaining.
    */
   public WarningDialog setPositiveButton(int aButtonTextToSet)
   {
      this.put("positiveButton", aButtonTextToSet);
      return this;
   }
   
   /**
    * Returns the text for the negative button.
    * @return The text of the negative button as {@code String}.
    */
   public String getNegativeButton()
   {
      return this.getText("negativeButton", null);
   }
   
   /**
    * Modifies the text for text for the negative button.
    * @param aButtonTextToSet - the {@code String} representing to negative button's text
    * @return {@code this} for optional chaining.
    */
   public WarningDialog setNegativeButton(String aButtonTextToSet)
   {
      this.put("negativeButton", aButtonTextToSet);
      return this;
   }
   
   /**
    * Modifies the text for text for the negative button.
    * @param aButtonTextToSet - the string resource ID representing to negative button's text
    * @return {@code this} for optional chaining.
    */
   public WarningDialog setNegativeButton(int aButtonTextToSet)
   {
      this.put("negativeButton", aButtonTextToSet);
      return this;
   }
   
   /**
    * Returns the text for the neutral button.
    * @return The text of the neutral button as {@code String}.
    */
   public String getNeutralButton()
   {
      return this.getText("neutralButton", null);
   }
   
   /**
    * Modifies the text for text for the neutral button.
    * @param aButtonTextToSet - the {@code String} representing to neutral button's text
    * @return {@code this} for optional chaining.
    */
   public WarningDialog setNeutralButton(String aButtonTextToSet)
   {
      this.put("neutralButton", aButtonTextToSet);
      return this;
   }
   
   /**
    * Modifies the text for text for the neutral button.
    * @param aButtonTextToSet - the string resource ID representing to neutral button's text
    * @return {@code this} for optional chaining.
    */
   public WarningDialog setNeutralButton(int aButtonTextToSet)
   {
      this.put("neutralButton", aButtonTextToSet);
      return this;
   }
}
