/*
 * Lists the issue states the API sends, with each constant bound by its Gson annotation to the
 * same string it keeps as value. fromString maps text back to a constant. statusString,
 * statusColor and statusSpannableString turn a constant into a localized label, a parsed color and
 * a styled label for display, and the last one builds on the other two.
 */
package com.dallador.zlepseme_cesko.ApiManager.Objects.report.issue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

import com.google.gson.annotations.SerializedName;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public enum IssueStatus {
    /**
     * The annotation decides what Gson reads and writes, while the value field is what fromString
     * and the display methods compare; the two strings must stay equal for both paths to agree.
     */
    @SerializedName("new")          NEW("new"),
    @SerializedName("solved")       SOLVED("solved"),
    @SerializedName("canceled")     CANCELED("canceled"),
    @SerializedName("delegated")    DELEGATED("delegated"),
    @SerializedName("in_progress")  IN_PROGRESS("in_progress"),
    @SerializedName("announced")    ANNOUNCED("announced"),
    @SerializedName("process")      PROCESS("process"),
    @SerializedName("open")         OPEN("open"),
    @SerializedName("storno")       STORNO("storno"),
    @SerializedName("deleted")      DELETED("deleted");

    private final String value;

    IssueStatus(String value) {
        this.value = value;
    }

    public String getValue(){return this.value;}

    /**
     * Matches case-insensitively and returns null when nothing matches: "Solved" gives SOLVED,
     * while an unknown text or null gives null.
     */
    public static IssueStatus fromString(String text) {
        for (IssueStatus b : IssueStatus.values()) {
            if (b.value.equalsIgnoreCase(text)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Starts from the raw value and replaces it with the localized string of the matching
     * resource, so a constant missing from the chain would show its API string, such as
     * in_progress.
     */
    public String statusString() {
        String status;

        status = this.value;

        if (this.value.equals(IssueStatus.NEW.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_new);
        }else if (this.value.equals(ANNOUNCED.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_announced);
        }else if (this.value.equals(PROCESS.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_process);
        }else if (this.value.equals(OPEN.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_open);
        }else if (this.value.equals(SOLVED.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_solved);
        }else if (this.value.equals(STORNO.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_storno);
        }else if (this.value.equals(CANCELED.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_canceled);
        }else if (this.value.equals(DELETED.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_deleted);
        }else if (this.value.equals(IN_PROGRESS.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_in_progress);
        }else if (this.value.equals(DELEGATED.getValue())) {
            status = LocaleHelper.getString(R.string.report_maps_state_delegated);
        }

        return status;
    }

    /**
     * Each state reads a color string resource through LocaleHelper, which Color.parseColor then
     * parses; the literal green is used only when colorString is null, and a resource text that
     * parseColor can't read throws IllegalArgumentException.
     */
    public int statusColor() {
        String colorString = null;

        if (this.value.equals(NEW.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_new_color);
        }else if (this.value.equals(ANNOUNCED.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_announced_color);
        }else if (this.value.equals(PROCESS.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_process_color);
        }else if (this.value.equals(OPEN.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_open_color);
        }else if (this.value.equals(SOLVED.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_solved_color);
        }else if (this.value.equals(STORNO.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_storno_color);
        }else if (this.value.equals(CANCELED.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_canceled_color);
        }else if (this.value.equals(DELETED.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_deleted_color);
        }else if (this.value.equals(IN_PROGRESS.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_in_progress_color);
        }else if (this.value.equals(DELEGATED.getValue())) {
            colorString = LocaleHelper.getString(R.string.report_maps_state_delegated_color);
        }

        return colorString != null ? Color.parseColor(colorString) : Color.parseColor("#28ce82");
    }

    public Spannable statusSpannableString() {

        String statusString = statusString();

        Spannable spannableString = new SpannableString(statusString);
        // A string's indexOf of itself is always 0, so the spans run over the whole label: for a
        // label of 6 characters they cover 0 to 6.
        int colorChange = spannableString.toString().indexOf(statusString);
        int offsetTo = colorChange+statusString.length();
        // All three spans share one range, and the exclusive ends mean text inserted at either
        // edge takes none of the styling.
        spannableString.setSpan(new ForegroundColorSpan(statusColor()), colorChange, offsetTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The true flag makes 11 a size in density-independent pixels rather than raw pixels.
        spannableString.setSpan(new AbsoluteSizeSpan(11, true), colorChange, offsetTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new StyleSpan(Typeface.BOLD), colorChange, offsetTo, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }
}
