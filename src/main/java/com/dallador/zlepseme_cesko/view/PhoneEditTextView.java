/*
 * A horizontal phone-number input: a tappable prefix row (flag, dial code and a hidden country
 * spinner) next to an edit field that regroups digits into space-separated triplets as the user
 * types. PhonePrefix links each dial code to a flag, a country label and the spinner list, and
 * splits stored numbers into prefix and local part. Picking a country or editing the text updates
 * mPrefix and the field, then phoneChanged reports the prefix plus getFullPhone to the registered
 * PhoneListener. setPhone loads a stored number, and getFullPhone rebuilds it without spaces.
 */
package com.dallador.zlepseme_cesko.view;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dallador.zlepseme_cesko.AppTarget;
import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.classes.accountConfig.AccountConfigManager;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class PhoneEditTextView extends LinearLayout {
    /**
     * Each constant holds its dial code in prefix, except other, whose prefix is a localized label
     * rather than a code. Lookups compare prefix strings, not constants.
     */
    public enum PhonePrefix {
        cz("+420"),
        sk("+421"),
        en("+44"),
        de("+49"),
        ua("+380"),
        hu("+36"),
        es("+39"),
        pl("+48"),
        other(LocaleHelper.getString(R.string.prefix_country_other))
        ;

        public final String prefix;
        PhonePrefix(String s) {
            this.prefix = s;
        }

        /**
         * Returns null for other, which setPrefix uses to hide the flag image.
         */
        public Integer getFlag() {
            if (this.prefix.equals(cz.prefix)) return AppTarget.cz.getFlag();
            else if (this.prefix.equals(sk.prefix)) return AppTarget.sk.getFlag();
            else if (this.prefix.equals(de.prefix)) return AppTarget.de.getFlag();
            else if (this.prefix.equals(en.prefix)) return AppTarget.en.getFlag();
            else if (this.prefix.equals(ua.prefix)) return AppTarget.ua.getFlag();
            else if (this.prefix.equals(hu.prefix)) return AppTarget.hu.getFlag();
            else if (this.prefix.equals(es.prefix)) return AppTarget.es.getFlag();
            else if (this.prefix.equals(pl.prefix)) return AppTarget.pl.getFlag();
            else return null;
        }

        public int getCountry() {
            if (this.prefix.equals(cz.prefix)) return R.string.prefix_country_cs;
            else if (this.prefix.equals(sk.prefix)) return R.string.prefix_country_sk;
            else if (this.prefix.equals(de.prefix)) return R.string.prefix_country_de;
            else if (this.prefix.equals(en.prefix)) return R.string.prefix_country_en;
            else if (this.prefix.equals(ua.prefix)) return R.string.prefix_country_ua;
            else if (this.prefix.equals(hu.prefix)) return R.string.prefix_country_hu;
            else if (this.prefix.equals(es.prefix)) return R.string.prefix_country_es;
            else if (this.prefix.equals(pl.prefix)) return R.string.city_select_country_pl;
            else return R.string.prefix_country_other;
        }

        public String getCountryString() {
            return LocaleHelper.getString(getCountry());
        }

        /**
         * Checks the value's start against each code in declaration order and returns the first
         * match, or null when nothing matches or the value is null.
         */
        private static PhonePrefix _fromPhoneNumber(String value) {
            PhonePrefix out = null;
            if (value != null) {
                if (value.startsWith(cz.prefix)) out = cz;
                else if (value.startsWith(sk.prefix)) out = sk;
                else if (value.startsWith(de.prefix)) out = de;
                else if (value.startsWith(en.prefix)) out = en;
                else if (value.startsWith(ua.prefix)) out = ua;
                else if (value.startsWith(hu.prefix)) out = hu;
                else if (value.startsWith(es.prefix)) out = es;
                else if (value.startsWith(pl.prefix)) out = pl;
            }
            return out;
        }


        /**
         * Falls back to the app's default phone value only when the input is empty. For example,
         * "" with a default of "+420…" gives cz, while "12345" gives other.
         */
        public static PhonePrefix fromPhoneNumber(String value) {
            PhonePrefix out = null;
            out = _fromPhoneNumber(value);
            if (out != null) return out;
            else {
                out = _fromPhoneNumber(ApplicationMobileRadio.mPhoneDefaultValue);
                if (value.equals("") && out != null) return out;
                else return PhonePrefix.other;
            }
        }

        /**
         * Builds the spinner's labels in the current locale, so positions are only stable while
         * the locale is unchanged. setPrefix recomputes this list to find an index.
         */
        public static List<String> getCountryList() {
            String[] list = new String[]{
                cz.getCountryString(), sk.getCountryString(),
                de.getCountryString(), en.getCountryString(),
                ua.getCountryString(), hu.getCountryString(),
                es.getCountryString(), pl.getCountryString(),
                other.getCountryString()
            };
            List<String> out = Arrays.asList(list);
            out = new ArrayList<>(out);
            // Spain is left out of the offered countries
            out.remove(es.getCountryString());
            // Compares URL-encoded labels, so non-ASCII letters sort by their percent-escaped
            // bytes rather than alphabetically.
            Collections.sort(out, new Comparator<String>() {
                    @Override
                    public int compare(String s1, String s2) {
                        int out = 0;
                        try {
                            // When the left label is the other entry, the comparison returns 0
                            // instead of comparing.
                            if (s1.equals(other.getCountryString())) return 0;
                            out = URLEncoder.encode(s1, "UTF-8").compareToIgnoreCase(URLEncoder.encode(s2, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        return out;
                    }
                });
            return out;
        }

        /**
         * Matches a spinner label back to its constant. Unknown or null names give other, so the
         * result is never null.
         */
        public static PhonePrefix prefixForCountry(String name, Context c) {
            PhonePrefix out = null;
            if (name != null) {
                if (name.equals(cz.getCountryString())) out = PhonePrefix.cz;
                else if (name.equals(sk.getCountryString())) out = PhonePrefix.sk;
                else if (name.equals(de.getCountryString())) out = PhonePrefix.de;
                else if (name.equals(en.getCountryString())) out = PhonePrefix.en;
                else if (name.equals(ua.getCountryString())) out = PhonePrefix.ua;
                else if (name.equals(hu.getCountryString())) out = PhonePrefix.hu;
                else if (name.equals(es.getCountryString())) out = PhonePrefix.es;
                else if (name.equals(pl.getCountryString())) out = PhonePrefix.pl;
            }
            if (out == null) out = PhonePrefix.other;
            return out;
        }

        /**
         * Accepts lengths 5 to 15 inclusive and does not check the characters. For example,
         * "+420123456789" has length 13 and passes.
         */
        public static boolean validatePhone(String phone) {
            if (phone != null) {
                int length = phone.length();
                if (length > 4 && length < 16) return true;
                else return false;
            } else return false;
        }

        /**
         * True only for an exact dial code such as "+420". The other label is not counted, and
         * "+4201" is false.
         */
        public static boolean isOnlyPrefix(String text) {
            if (text != null) {
                return (text.equals(PhonePrefix.cz.prefix) ||
                        text.equals(PhonePrefix.sk.prefix) ||
                        text.equals(PhonePrefix.de.prefix) ||
                        text.equals(PhonePrefix.en.prefix) ||
                        text.equals(PhonePrefix.ua.prefix) ||
                        text.equals(PhonePrefix.hu.prefix) ||
                        text.equals(PhonePrefix.pl.prefix) ||
                        text.equals(PhonePrefix.es.prefix));
            }
            return false;
        }
    }

    private TextView label_tv;
    private TextView required_tv;
    private ImageView flag_iv;
    private TextView prefix_tv;
    private EditText phone_et;
    private Spinner prefix_spinner;
    private PhonePrefix mPrefix;
    private PhoneListener mListener;
    /**
     * Default watcher that re-inserts the triplet grouping after every edit and then notifies the
     * listener.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
        // Guards against re-entry, because clear and append below fire afterTextChanged again on
        // the same Editable.
        private boolean mChangeSelf = false;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // nothing
        }
        @Override
        public void afterTextChanged(Editable s) {
            // The nested call made by our own rewrite returns here, so phoneChanged runs once per
            // user edit.
            if (mChangeSelf) { return; }
            if (s != null) {
                mChangeSelf = true;
                String input = s.toString();
                input = input.replaceAll(" ", "");
                // Replacing the whole content moves the cursor to the end after every keystroke.
                s.clear();
                s.append(formatPhoneNumber(input));
                mChangeSelf = false;
            }
            phoneChanged();
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // nothing
        }
    };

    public PhoneEditTextView(Context context) {
        super(context);
        init(context);
    }

    public PhoneEditTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PhoneEditTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public PhoneEditTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Every constructor ends here, so all child views are bound before any setter can be called.
     */
    private void init(Context c) {
        setOrientation(HORIZONTAL);
        inflate(c, R.layout.item_phone_edittext, this);
        label_tv = (TextView) findViewById(R.id.label_tv);
        required_tv = (TextView) findViewById(R.id.required_tv);
        flag_iv = (ImageView) findViewById(R.id.flag_iv);
        prefix_tv = (TextView) findViewById(R.id.prefix_tv);
        phone_et = (EditText) findViewById(R.id.phone_et);
        prefix_spinner = (Spinner) findViewById(R.id.prefix_spinner);

        label_tv.setText(LocaleHelper.getString(R.string.account_phone));

        // set up spinner
        final List<String> values = PhonePrefix.getCountryList();

        // The adapter holds the same sorted list that onItemSelected indexes with position, so
        // both must stay in the same order.
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(c, android.R.layout.simple_spinner_item, values);
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        prefix_spinner.setAdapter(spinnerArrayAdapter);
        prefix_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            int count = 0;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // spinner submits onItemSelected instantly on bind
                if (count >= 1) {
                    // try to find value
                    PhonePrefix prefix = PhonePrefix.prefixForCountry(values.get(position), c);
                    // Selecting a country updates the shown prefix and flag but leaves the typed
                    // digits unchanged.
                    if (prefix != null) setPrefix(prefix);
                    phoneChanged();
                }
                count++;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The spinner itself is hidden behind the prefix row, and a tap on the row opens its
        // dropdown.
        findViewById(R.id.prefix_ll).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                prefix_spinner.performClick();
            }
        });

        // set text watcher
        phone_et.addTextChangedListener(mTextWatcher);

        // set arrow color
        int color = AccountConfigManager.sharedManager().getAdapterAccessoryColor();
        UtilRes.setBackgroundDrawableTint(findViewById(R.id.prefix_ll), color);
        UtilRes.setImageTint(((ImageView) findViewById(R.id.arrow_iv)), color);
    }

    /**
     * Removes the current watcher before adding the new one, so a watcher is never attached twice.
     * A replacement watcher does not get the triplet formatting.
     */
    public void setTextWatcher(TextWatcher listener) {
        if (mTextWatcher != null) phone_et.removeTextChangedListener(mTextWatcher);
        mTextWatcher = listener;
        phone_et.addTextChangedListener(mTextWatcher);
    }

    /**
     * Used to change the text without triggering formatting or listener callbacks.
     */
    private void disableTextWatcher(boolean isDisabled) {
        if (isDisabled) {
            if (mTextWatcher != null) phone_et.removeTextChangedListener(mTextWatcher);
        } else {
            // Re-adding goes through setTextWatcher, whose remove-then-add keeps a single
            // registration.
            if (mTextWatcher != null) setTextWatcher(mTextWatcher);
        }
    }

    public void setLabelVisible(boolean isVisible) {
        label_tv.setVisibility(isVisible ? VISIBLE : GONE);
        required_tv.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setRequired(boolean isRequired) {
        required_tv.setVisibility(isRequired ? VISIBLE : GONE);
    }

    public void setPhone(String text) {
        setPhone(text, false);
    }

    /**
     * For non-null input the prefix lookup never returns null, so the prefix is always split off.
     * For example, "+420123456789" puts "123456789" in the field and selects cz. With the watcher
     * active it then shows "123 456 789".
     */
    public void setPhone(String phone, boolean disableWatcher) {
        if (disableWatcher) disableTextWatcher(true);
        if (phone != null) {
            PhonePrefix prefix = PhonePrefix.fromPhoneNumber(phone);
            if (prefix != null) {
                // remove prefix
                String noPrefixNumber = phone.replace(prefix.prefix, "");
                // Text is set before the prefix, so if the watcher is active its phoneChanged call
                // still sees the previous mPrefix.
                phone_et.setText(noPrefixNumber);
                setPrefix(prefix);
                if (disableWatcher) disableTextWatcher(false);
                return;
            }
        }
        phone_et.setText(phone);
        if (disableWatcher) disableTextWatcher(false);
    }

    /**
     * Also moves the spinner to the matching label. setPrefix does not call phoneChanged itself.
     */
    public void setPrefix(PhonePrefix prefix) {
        mPrefix = prefix;
        // fill spinner
        if (prefix != null) {
            prefix_tv.setText(prefix.prefix);
            if (prefix.getFlag() != null) {
                flag_iv.setVisibility(VISIBLE);
                flag_iv.setImageResource(prefix.getFlag());
            } else
                flag_iv.setVisibility(GONE);
            prefix_spinner.setSelection(PhonePrefix.getCountryList().indexOf(prefix.getCountryString()));
        } else {
            // set default value - English
            prefix_tv.setText(PhonePrefix.en.prefix);
            // In this branch mPrefix stays null, so getFullPhone returns bare digits even though
            // +44 is shown.
            flag_iv.setImageResource(PhonePrefix.en.getFlag());
            prefix_spinner.setSelection(PhonePrefix.getCountryList().indexOf(PhonePrefix.en.getCountryString()));
        }
    }

    /**
     * Same lookup as setPhone, so an empty string takes the default number's prefix and unknown
     * input gives other.
     */
    public void setPrefix(String phone) {
        setPrefix(PhonePrefix.fromPhoneNumber(phone));
    }

    /**
     * Strips the grouping spaces and prepends the dial code. For example, cz with "123 456 789"
     * gives "+420123456789". With other or no prefix only the digits are returned.
     */
    public String getFullPhone() {
        String out = phone_et.getText().toString().replace(" ", "");
        if (mPrefix != null && mPrefix != PhonePrefix.other)  out = mPrefix.prefix + out;
        return out;
    }

    /**
     * Makes the field read-only and grey, and detaches the prefix row's click so the country can
     * no longer be changed. Nothing here re-enables it.
     */
    public void disable(Context c) {
        // disable input
        phone_et.setFocusable(false);
        phone_et.setEnabled(false);
        phone_et.setCursorVisible(false);
        phone_et.setKeyListener(null);
        phone_et.setTextColor(Color.parseColor("#888888"));
        phone_et.setTextColor(Color.parseColor("#999999"));
        findViewById(R.id.contentLL).setBackground(ContextCompat.getDrawable(c, R.drawable.edittext_gray));
        findViewById(R.id.prefix_ll).setOnClickListener(null);
    }

    private void phoneChanged() {
        if (mListener != null) {
            mListener.onChange(mPrefix, getFullPhone());
        }
    }

    /**
     * Splits the digits into groups of three, with at most four full groups and all remaining
     * digits in the last group. For example, "123456789" becomes "123 456 789", and
     * "1234567890123" becomes "123 456 789 012 3".
     */
    private String formatPhoneNumber(String input) {
        input = input.replaceAll(" ", "");
        if (input.length() <= 3) {
            return input;
        } else {
            String out = "";
            // set first triplet and remove it from input
            out += input.substring(0, 3);
            input = input.substring(3);
            // add separator
            out += " ";
            // check length
            if (input.length() <= 3) {
                return out + input;
            }
            // set second triplet
            out += input.substring(0, 3);
            input = input.substring(3);
            // add separator
            out += " ";
            // check length
            if (input.length() <= 3) {
                return out + input;
            }
            // set third triplet
            out += input.substring(0, 3);
            input = input.substring(3);
            // add separator
            out += " ";
            // check length
            if (input.length() <= 3) {
                return out + input;
            }
            // set fourth triplet
            out += input.substring(0, 3);
            input = input.substring(3);
            // append the rest
            return out + " " + input;
        }
    }

    /**
     * Exposes the inner field, so callers can attach watchers or listeners outside this class.
     */
    public EditText getEditText() {
        return phone_et;
    }

    public TextView getLabelTextView() { return label_tv; }

    public void setListener(PhoneListener listener) {
        mListener = listener;
    }

    /**
     * Receives the current prefix, possibly null or other, and the space-free number from
     * getFullPhone.
     */
    public interface PhoneListener {
        void onChange(PhonePrefix newPrefix, String fullNumber);
    }
}
