package com.dallador.zlepseme_cesko.dialog;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dallador.zlepseme_cesko.R;

/**
 * Variant of the success dialog whose layout adds an underlined negative button. That button only
 * dismisses the dialog.
 */
public class DialogReportSuccessUnregistered extends DialogReportSuccess
{
   // FIELDS
   ////////////////////////////////////////////////////////////////////////////
   /** The {@link TextView} button for cancelation. */
   private TextView mButtonNegative = null;
   
   
   // PUBLIC METHODS
   ////////////////////////////////////////////////////////////////////////////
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
      // Calls super first so the base views, texts, listeners and tint are set before the negative
      // button is added.
      ViewGroup result = super.createDialogView(aInflater, aContainer, aSavedInstanceState);

      // Find the negative button
      mButtonNegative = (TextView) result.findViewById(R.id.dialogButtonNegative);
      if (mButtonNegative != null)
      {
         // ORs the flag in, keeping the flags the view already has and adding the underline.
         mButtonNegative.setPaintFlags(mButtonNegative.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
         // The negative button has its own listener, so it bypasses the base listener and its
         // preference write.
         mButtonNegative.setOnClickListener(new DismissClickListener());
      }

      // Update the different messages in the dialog
      setText(mButtonNegative, getButtonNegativeText());
      return result;
   }
   
   @Override
   protected ViewGroup createView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
   {
      // This layout must also contain the base IDs (dialogImage, dialogTitle and so on) that the
      // base createDialogView looks up.
      return (ViewGroup)aInflater.inflate(R.layout.dialog_report_success_unregistered, aContainer, false);
   }
   
   /**
    * These overrides only narrow the return type so chained calls keep the subclass type.
    * setMessageId and setReportId are not overridden, so chaining after them returns the base
    * type, where setButtonNegativeText is not available.
    */
   @Override
   public DialogReportSuccessUnregistered setButtonPositiveText(int aButtonTextToSet)
   {
      super.setButtonPositiveText(aButtonTextToSet);
      return this;
   }
   
   @Override
   public DialogReportSuccessUnregistered setButtonPositiveText(String aButtonTextToSet)
   {
      super.setButtonPositiveText(aButtonTextToSet);
      return this;
   }
   
   @Override
   public DialogReportSuccessUnregistered setMessage(int aMessageToSet)
   {
      super.setMessage(aMessageToSet);
      return this;
   }
   
   @Override
   public DialogReportSuccessUnregistered setMessage(String aMessageToSet)
   {
      super.setMessage(aMessageToSet);
      return this;
   }
   
   @Override
   public DialogReportSuccessUnregistered setTitle(int aTitleToSet)
   {
      super.setTitle(aTitleToSet);
      return this;
   }
   
   @Override
   public DialogReportSuccessUnregistered setTitle(String aTitleToSet)
   {
      super.setTitle(aTitleToSet);
      return this;
   }
   
   @Override
   public DialogReportSuccessUnregistered setImageRes(int aImageRes)
   {
      super.setImageRes(aImageRes);
      return this;
   }
   
   /**
    * Modifies the text for text for the negative button.
    * @param aButtonTextToSet - the {@code String} representing to negative button's text
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccessUnregistered setButtonNegativeText(String aButtonTextToSet)
   {
      // Stored under "buttonNegative" and read in createDialogView, so set it before the dialog is
      // shown.
      put("buttonNegative", aButtonTextToSet);
      return this;
   }
   
   /**
    * Returns the text for text for the negative button.
    * @return String
    */
   public String getButtonNegativeText()
   {
      return getText("buttonNegative", null);
   }
   
   /**
    * Modifies the text for text for the negative button.
    * @param aButtonTextToSet - the string resource ID representing to negative button's text
    * @return {@code this} for optional chaining.
    */
   public DialogReportSuccessUnregistered setButtonNegativeText(int aButtonTextToSet)
   {
      put("buttonNegative", aButtonTextToSet);
      return this;
   }
}
