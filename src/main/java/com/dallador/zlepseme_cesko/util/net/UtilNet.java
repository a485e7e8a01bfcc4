/*
 * Answers whether the device has a Wi-Fi or mobile connection, and turns a request failure into a
 * message for the user. Every handleRequestException overload narrows to the Resources and String
 * version, while the fixed messages are read through LocaleHelper in the app-wide target's
 * language, whatever resources were passed.
 */
package com.dallador.zlepseme_cesko.util.net;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dallador.zlepseme_cesko.ApplicationMobileRadio;
import com.dallador.zlepseme_cesko.R;
import com.dallador.zlepseme_cesko.util.exception.NoInternetException;
import com.dallador.zlepseme_cesko.util.exception.RequestException;
import com.dallador.zlepseme_cesko.util.locale.LocaleHelper;

public class UtilNet {
    public static boolean isWifiConnected(Context context) {
        // A null context counts as no Wi-Fi.
        return context != null && isWifiConnected((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    public static boolean isWifiConnected(ConnectivityManager connectionManager) {
        NetworkInfo wifiInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiInfo != null && wifiInfo.isConnected();
    }

    public static boolean isConnected(Context context) {
        return context != null && isConnected((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    /**
     * Connected only when the Wi-Fi or the mobile network reports a connected state; other network
     * types, such as Ethernet, count as disconnected.
     */
    public static boolean isConnected(ConnectivityManager connectionManager) {
        NetworkInfo mobileInfo = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        // Check for connection
        return isWifiConnected(connectionManager) || (mobileInfo != null && mobileInfo.isConnected());
    }

    public static String handleRequestException(Context context, Throwable e) {
        if(context != null) {
            return handleRequestException(context.getResources(), e);
        } else {
            return handleRequestException((Resources) null, e);
        }
    }

    public static String handleRequestException(Context context, Throwable e, int defaultErrorMsgId) {
        if(context != null) {
            return handleRequestException(context.getResources(), e, defaultErrorMsgId);
        } else {
            return handleRequestException((Resources) null, e, defaultErrorMsgId);
        }
    }

    public static String handleRequestException(Context context, Throwable e, String defaultErrorMsg) {
        if(context != null) {
            return handleRequestException(context.getResources(), e, defaultErrorMsg);
        } else {
            return handleRequestException((Resources) null, e, defaultErrorMsg);
        }
    }

    public static String handleRequestException(Resources resources, Throwable e) {
        // The default message is built before resources is checked, so apiError runs even when
        // resources is null.
        return handleRequestException(resources, e, ApplicationMobileRadio.apiError(e, 76));
    }

    public static String handleRequestException(Resources resources, Throwable e, int defaultErrorMsgId) {
        if(resources != null) {
            return handleRequestException(resources, e, resources.getString(defaultErrorMsgId));
        } else {
            // Without resources the id cannot be resolved, and the final overload returns null for
            // null resources anyway.
            return handleRequestException((Resources) null, e, (String) null);
        }
    }

    /**
     * Checks run in order: null resources gives null, a null e gives the internal-error text,
     * NoInternetException gives the no-connection text, and a RequestException with code 500 gives
     * the server-error text. Any other failure, including other RequestException codes, gets
     * defaultErrorMsg, which may itself be null.
     */
    public static String handleRequestException(Resources resources, Throwable e, String defaultErrorMsg) {
        if(resources == null) {
            return null;
        } else  if(e == null) {
            return LocaleHelper.getString(R.string.error_internal);
        } else if(e instanceof NoInternetException) {
            return LocaleHelper.getString(R.string.no_internet_connection);
        } else if(e instanceof RequestException && ((RequestException) e).getCode() == 500) {
            return LocaleHelper.getString(R.string.error_internal_server);
        } else {
            return defaultErrorMsg;
        }
    }
}
