/*
 * Runs a three-page signup flow (city, phone number, SMS code) in a pager that cannot be swiped,
 * then registers the user. Page fragments report progress through broadcastStepAction, which turns
 * an action name into a step index and sends it by LocalBroadcastManager. mLocalReceiverLogin,
 * registered in onCreate and unregistered in onDestroy, either moves the pager to that step or,
 * for step -1, calls registerUser. Registration shows a loading dialog and hands a
 * RegisterCallback to ManagerUser; success saves the user and opens the timeline detail in a fresh
 * task, while failure dismisses the dialog and shows an error toast. The position indicator shows
 * two dots until the third page is reached, and it is hidden while the keyboard takes up the
 * layout.
 */
package com.dallador.zlepseme_cesko;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.dallador.zlepseme_cesko.dialog.LoadingDialog;
import com.dallador.zlepseme_cesko.login.PageFragment;
import com.dallador.zlepseme_cesko.login.PageFragmentCity;
import com.dallador.zlepseme_cesko.login.PageFragmentPhone;
import com.dallador.zlepseme_cesko.login.PageFragmentPhoneCode;
import com.dallador.zlepseme_cesko.login.PagerAdapterLogin;
import com.dallador.zlepseme_cesko.manager.ManagerUser;
import com.dallador.zlepseme_cesko.manager.city.image.CityBackgroundImage;
import com.dallador.zlepseme_cesko.util.UtilRes;
import com.dallador.zlepseme_cesko.util.exception.ResponseException;
import com.dallador.zlepseme_cesko.util.listener.GlobalVisibleRectListener;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;
import com.dallador.zlepseme_cesko.util.net.UtilNet;
import com.dallador.zlepseme_cesko.view.PositionIndicator;
import com.dallador.zlepseme_cesko.view.SwipeToggleableViewPager;
import com.dallador.zlepseme_cesko.view.image.BroadcastImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Aktivita správy uživatelů, zajišťující výběr města, nastavení telefonního
 * čísla a registraci uživatele. Jednotlivé kroky jsou zobrazeny
 * prostřednictvím jednotlivých Fragmentů
 *
 */
@Deprecated
public class ActivityLogin extends ActivityBase {

    /** Jméno akce, sloužící k nastavení vybraného města */
    public static final String ACTION_SET_CITY = ActivityLogin.class.getName() + ".ACTION_SET_CITY";

    /** Jméno akce, sloužící k nastavení a potvrzení vybrané ulice/lokality/ */
    public static final String ACTION_SET_STREET = ActivityLogin.class.getName() + ".ACTION_SET_STREET";

    /** Jméno akce, sloužící k nastavení telefonního čísla uživatele */
    public static final String ACTION_SET_PHONE = ActivityLogin.class.getName() + ".ACTION_SET_PHONE";

    /** Akce pro nastavení ověřovacího kódu údaji odeslaného uživateli SMS zprávou */
    public static final String ACTION_SET_PHONE_CODE = ActivityLogin.class.getName() + ".ACTION_SET_PHONE_CODE";

    /** Akce pro registraci nového uživatele */
    public static final String ACTION_REGISTER = ActivityLogin.class.getName() + ".ACTION_REGISTER";

    /** Jméno extra, které je predáno akci a nese nastavovaná data */
    public static final String EXTRA_SET_DATA = ActivityLogin.class.getName() + ".EXTRA_SET_DATA";


    /** Jméno extra informace, obsahující číslo kroku, na který se má stránka nastavit */
    public static final String EXTRA_SET_STEP = ActivityLogin.class.getName() + ".EXTRA_SET_STEP";


    /** Jméno extra informace pro pozadí zvoleného města v login menu */
    public static final String EXTRA_CITY_BACKGROUND = ActivityLogin.class.getName() + ".EXTRA_SET_STEP";


    /**
     * Lokální posluchač, který přijímá průběžné nastavování dat ve fragmentech
     * a podle předaného kroku přesouvá stranu, či spouští registraci uživatele
     */
    private final BroadcastReceiver mLocalReceiverLogin =
            new BroadcastReceiver() {
        // Intents without EXTRA_SET_STEP are ignored, so only broadcasts built by
        // broadcastStepAction change the flow.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.hasExtra(EXTRA_SET_STEP)) {
                // Because hasExtra was checked first, the default 0 only applies if the extra is
                // present but not an int.
                int stepId = intent.getIntExtra(EXTRA_SET_STEP, 0);

                // Steps 0 to 2 are page indices; for example, ACTION_SET_PHONE_CODE carries 2 and
                // animates the pager to the SMS code page. Only ACTION_REGISTER produces a
                // negative value (-1), which starts registration instead.
                if(stepId >= 0) {
                    // Nastavení strany na vybranou stranu
                    ViewPager pager = getPager();
                    if(pager != null) {
                        pager.setCurrentItem(stepId, true);
                    }

                } else {
                    registerUser();
                }
            }
        }
    };

    /**
     * The view fields are filled in onCreate and set back to null in onDestroy, except
     * mPagerAdapter, which keeps its reference.
     */
    private BroadcastImageView  mBackgroundImage = null;
    private SwipeToggleableViewPager mPager = null;

    private PositionIndicator   mPositionIndicator = null;
    private PagerAdapterLogin mPagerAdapter = null;


    /**
     * Up to page 1 the indicator is held at two dots. From page 2 on it shows the adapter's full
     * count, which is three with the pages built in getPageInfoArray. For example, on page 1 it
     * shows two dots with the second selected; on page 2 it shows three dots with the third
     * selected.
     */
    private final ViewPager.OnPageChangeListener mPageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            if(position >= 2) {
                updatePositionIndicator(mPositionIndicator);

            } else if(mPositionIndicator != null) {
                mPositionIndicator.setCount(2);
                mPositionIndicator.setSelected(position);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);

        // Načtení obrázku pozadí
        mBackgroundImage    = findViewById(R.id.cityBackground);

        // Nastavení podkladu
        if(ManagerUser.getInstance().getCity() != null) {
            // When a city is already stored, its background is loaded through CityBackgroundImage;
            // otherwise the default login image is shown.
            CityBackgroundImage.update(this, null);
        } else if(mBackgroundImage != null) {
            mBackgroundImage.setImageResource(R.mipmap.image_login_background);
        }


        // Prihlaseni posluchace akci
        registerLocalReciever(this, mLocalReceiverLogin,
                ACTION_SET_CITY,
                ACTION_SET_STREET,
                ACTION_SET_PHONE,
                ACTION_SET_PHONE_CODE,
                ACTION_REGISTER);

        // The indicator is set up with a selector drawable and divider spacing before the pager is
        // linked to it.
        mPositionIndicator  = findViewById(R.id.positionIndicator);
        if(mPositionIndicator != null) {
            mPositionIndicator.setDrawable(UtilRes.getDrawable(getResources(), R.drawable.login_page_ind_selector, getTheme()));
            mPositionIndicator.setDividerSize(getResources().getDimensionPixelSize(R.dimen.login_page_indicator_divider));
        }


        mPager          = findViewById(R.id.pager);

        if(mPager != null) {
            // The order of factories from getPageInfoArray fixes the page indices 0, 1 and 2 that
            // broadcastStepAction sends.
            mPagerAdapter = new PagerAdapterLogin(getSupportFragmentManager());
            mPagerAdapter.setDataArray(getPageInfoArray());

            mPager.setAdapter(mPagerAdapter);
            // With swiping off, the page only changes through broadcasts and onBackPressed.
            mPager.setSwipeEnabled(false);

            // Starts with two dots, matching what mPageListener keeps for pages 0 and 1.
            mPositionIndicator.setCount(2);
            mPositionIndicator.setSelected(mPager.getCurrentItem());

            // Připojení indikátoru a posluchače změny stránky k pohledu
            mPager.addOnPageChangeListener(mPositionIndicator.getPagerListener());
            // mPageListener is added after the indicator's own listener. On each page change, its
            // count and selection settings therefore come after the indicator's.
            mPager.addOnPageChangeListener(mPageListener);
        }


        // Watches the container's visible rectangle so the indicator can be hidden while the
        // keyboard is open.
        new KeyboardUpdater(findViewById(R.id.container));
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no step broadcast reaches the activity while its views
        // are being released.
        unregisterLocalReceiver(this, mLocalReceiverLogin);

        if(mBackgroundImage != null) {
            // The background view is cleared before the reference is dropped.
            mBackgroundImage.clear();
            mBackgroundImage = null;
        }

        mPager              = null;
        mPositionIndicator  = null;
        super.onDestroy();
    }

    /**
     * Relies on mPagerAdapter and mPager set in onCreate. It is called from mPageListener only for
     * pages 2 and up.
     */
    public void updatePositionIndicator(PositionIndicator indicator) {
        if(indicator != null) {
            indicator.setCount(mPagerAdapter.getCount());
            indicator.setSelected(mPager.getCurrentItem());
        }
    }

    public void registerUser() {
        // The dialog is removed through LoadingDialog.dismissDefault on failure. On success it is
        // left open while the new task replaces this activity.
        LoadingDialog loadingDialog = new LoadingDialog();
        loadingDialog.setTitle(LocaleHelper.getString(R.string.login_finish_loading))
                .show(getSupportFragmentManager(), "streetLoadingDialog");

        // Resets the data held statically by PageFragment before the registration request is sent.
        PageFragment.clearData();
        // The callback gets the application context, not the activity. Because RegisterCallback is
        // a static nested class, a late response holds no reference to this activity.
        ManagerUser.getInstance().registerUser(new RegisterCallback(getApplication()));
    }

    /**
     * Handles the registration result independently of the activity's lifecycle, using only the
     * context it was given.
     */
    private static class RegisterCallback implements Callback<List<JSONObject>> {

        private Context mContext;

        public RegisterCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onResponse(Call<List<JSONObject>> call, Response<List<JSONObject>> response) {
            Log.d("ManagerUser", "Registration success");

            Context context;
            // Without a context neither the toast nor the next activity can be started, so the
            // method logs and stops.
            if((context = mContext) == null) {
                Log.e(getClass().getSimpleName(), "CRITICAL ERROR: No context present, cannot start detail!");
                return;
            }

            // Informuje uživatele o úspěšném ukončení a uživatele uloží

            Toast.makeText(context, LocaleHelper.getString(R.string.progress_done), Toast.LENGTH_SHORT).show();

            // Uložení uživatele a zrušení příznaku zobrazení uvítání
            ManagerUser.getInstance().preferenceSave(context);
            // Resets the welcome flag in ActivityCity. CLEAR_TASK with NEW_TASK on the next intent
            // removes the existing task, including this login screen, so back does not return to
            // it.
            ActivityCity.WELCOME_IS_SHOW = false;


            // Spustí aktivitu na detailu timelinu
            context.startActivity(new Intent(context, ActivityTimelineDetail.class)
                    .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        @Override
        public void onFailure(Call<List<JSONObject>> call, Throwable t) {
            Log.w("ManagerUser", "Registration failure: " + t);


            Context context;
            if((context = mContext) == null) {
                Log.e(getClass().getSimpleName(), "CRITICAL ERROR: No context present, cannot display failure!");
                return;
            }

            // Closes the loading dialog shown by registerUser.
            LoadingDialog.dismissDefault(context);

            // The default message comes from ApplicationMobileRadio.apiError; the argument 7 is
            // passed as given.
            String errMsg = ApplicationMobileRadio.apiError(t, 7);
            // The message is replaced only for a ResponseException carrying HTTP 400 from a
            // request whose path contains user/setPhone/, meaning the server rejected the phone
            // number.
            if(t != null && t instanceof ResponseException) {
                Response response = ((ResponseException)t).getResponse();

                // Neplatné telefonní číslo
                if(response != null && response.code() == 400 &&
                        call.request().url().encodedPath().contains("user/setPhone/")) {
                    errMsg = LocaleHelper.getString(R.string.error_request_invalid_phone);
                }
            }

            context = mContext;
            // UtilNet.handleRequestException has the final say on the text, with errMsg as the
            // fallback it receives.
            Toast.makeText(context, UtilNet.handleRequestException(context, t, errMsg), Toast.LENGTH_LONG).show();
        }
    }


    // ======================================================================================== Page Info

    protected List<PageFragment.Factory> getPageInfoArray() {
        // Pages are added in step order: city (0), phone (1), SMS code (2). One Data object is
        // used per page, and a new instance is created for the phone page.
        List<PageFragment.Factory> pageArray = new ArrayList<>();

        PageFragment.Data page = new PageFragment.Data();


        // Stránka pro výběr města
        setUpPageFragment(page,
                R.mipmap.frame_login_city,
                R.mipmap.icon_login_location,
                LocaleHelper.getString(R.string.info_view_city_title),
                LocaleHelper.getString(R.string.info_view_city_subtitle),
                0,
                LocaleHelper.getString(R.string.text_field_placebolder_enter_city),
                LocaleHelper.getString(R.string.button_title_continue));

        // The city field cannot take focus and shows a spinner arrow, so the city is picked
        // through PageFragmentCity rather than typed.
        page.setInputDrawableRight(R.mipmap.icon_login_spinner_arrow);
        page.setInputFocusable(false);

        pageArray.add(new PageFragmentCity.Factory(page));


        // --- Stránka pro nastavení telefonu ---
        page = new PageFragment.Data();

        // The phone page uses a phone keypad, is prefilled with the +420 prefix, and has a skip
        // button to finish without a number.
        setUpPageFragment(page,
                R.mipmap.frame_login_phone,
                R.mipmap.icon_login_device,
                LocaleHelper.getString(R.string.info_view_phone_title),
                LocaleHelper.getString(R.string.info_view_phone_subtitle),
                InputType.TYPE_CLASS_PHONE,
                LocaleHelper.getString(R.string.text_field_placebolder_enter_phone),
                LocaleHelper.getString(R.string.button_title_finish_login));

        // Výchozí předvolba země
        page.setInput("+420");

        // Lokalizace buttonu pro přeskočení
        page.setBtnSkipText(LocaleHelper.getString(R.string.button_title_finish_without_number));

        pageArray.add(new PageFragmentPhone.Factory(page));



        // --- stránka s nastavením SMS kódu pro ověření zařízení ---
        pageArray.add(getPhoneCodePageFactory());

        return pageArray;
    }

    /**
     * Kept as a separate protected method so the SMS code page can be supplied differently by a
     * subclass.
     */
    protected PageFragmentPhoneCode.Factory getPhoneCodePageFactory() {
        PageFragment.Data page = new PageFragment.Data();

        setUpPageFragment(page,
                R.mipmap.frame_login_phone,
                R.mipmap.icon_login_device,
                LocaleHelper.getString(R.string.info_view_phone_code_title),
                LocaleHelper.getString(R.string.info_view_phone_code_subtitle),
                InputType.TYPE_CLASS_PHONE,
                LocaleHelper.getString(R.string.text_field_placebolder_enter_phone_code),
                LocaleHelper.getString(R.string.button_title_finish_login));

        return new PageFragmentPhoneCode.Factory(page);
    }


    /**
     * Copies the shared page settings into data. Callers then set page-specific extras such as
     * drawables, focusability, prefilled input or skip text.
     */
    protected void setUpPageFragment(
            PageFragment.Data data,
            int stepImage, int imageRes,
            String title, String subtitle,
            int inputType, String inputPlaceholder,
            String btnText) {

        data.setDescriptionImage(stepImage);
        data.setInputDrawableLeft(imageRes);

        data.setDescription(title);
        data.setDescription2(subtitle);

        data.setInputType(inputType);
        data.setInputHint(inputPlaceholder);
        data.setBtnText(btnText);
    }

    // == Sdílený posílání akcí ==

    public static void broadcastStepAction(Context context, String action) {
        // Null context or action sends nothing.
        if(context != null && action != null) {
            // Podle předané akce zjistí, na který krok se má přesouvat
            Intent intent = new Intent(action);

            // Any action not matched below keeps step 0 and so returns to the city page.
            int step = 0;
            if(ACTION_SET_CITY.equals(action)) {
                step = 0;

            } else if(ACTION_SET_STREET.equals(action)) {
                // The street and phone actions both map to page 1.
                step = 1;

            } else if(ACTION_SET_PHONE.equals(action)) {
                step = 1;

            } else if(ACTION_SET_PHONE_CODE.equals(action)) {
                step = 2;

            } else if(ACTION_REGISTER.equals(action)) {
                // -1 tells mLocalReceiverLogin to register rather than change page.
                step = -1;
            }
            intent.putExtra(EXTRA_SET_STEP, step);

            // The broadcast stays within the app and is handled by mLocalReceiverLogin while the
            // activity is registered.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }


    // ======================================================================================== Class

    @Override
    public void onBackPressed() {
        // Back moves one page back while past the first page; for example, page 2 goes to 1. Only
        // on page 0, or with no pager, does the default back behaviour run.
        if(mPager != null) {
            int currentItem = mPager.getCurrentItem();
            if (currentItem > 0) {
                // Přesune se na předchozí stránku

                mPager.setCurrentItem(currentItem - 1, true);

                return;
            }
        }

        super.onBackPressed();
    }

    public ImageView getBackgroundImage() {
        return mBackgroundImage;
    }

    public ViewPager getPager() {
        return mPager;
    }

    public PositionIndicator getPositionIndicator() {
        return mPositionIndicator;
    }


    /**
     * Program pro zjišťování pohledu klávesnice, pomocí detekce velikosti
     * layoutu, pokud klávesnice ubírá prostor a pozice indikátoru je blízko,
     * indikátor se skryje, je-li vše v pořádku, indikátor se zobrazí
     */
    private class KeyboardUpdater extends GlobalVisibleRectListener {

        private final int mKeyboardMinHeight;

        public KeyboardUpdater(View subject) {
            super(subject);

            // The threshold is 100 dp converted to pixels.
            mKeyboardMinHeight = UtilRes.dpToPxInt(100.0F, null);
        }

        @Override
        protected void onRectUpdate(View subject, Rect visibleRect, Rect differenceRect) {
            if(mPositionIndicator != null) {
                // Only a change beyond the threshold in either direction alters visibility. With a
                // 300 px threshold, a bottom difference of -600 hides the indicator, +600 shows
                // it, and -50 leaves it unchanged.
                if(differenceRect.bottom <= -mKeyboardMinHeight) {
                    // Skrývá (klávesnice je zobrazena)
                    mPositionIndicator.setVisibility(View.GONE);
                } else if(differenceRect.bottom >= mKeyboardMinHeight) {
                    // Zobrazuje (klávesnice je skryta)
                    mPositionIndicator.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
