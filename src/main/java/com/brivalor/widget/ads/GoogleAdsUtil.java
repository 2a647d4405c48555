package com.brivalor.widget.ads;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventExtras;
import com.brivalor.util.ApplicationUtil;
import com.brivalor.util.Assert;

import java.util.Locale;

/**
 * Abstract with only static members, so it is never instantiated.
 */
abstract class GoogleAdsUtil {

    static String[] TEST_DEVICES = {
            "0A6B4F7A1A3890B686C4DDDFE6922803",
            "2CD473EE57E23DA0CEF1BAAE8704590E",
            "6E7E45C0A2F2CA4C1691B331EE7E8716",
            "9B43B5C8C02C813646F0F899C8C37BDC",
            "EEC63853D72458F31E2718F2FF764B65",
            AdRequest.DEVICE_ID_EMULATOR,
            PublisherAdRequest.DEVICE_ID_EMULATOR};



    static CustomEventExtras createAdRequestExtras(Context context, Bundle station) {
        CustomEventExtras extras = new CustomEventExtras();

        // "language"
        Locale appLocale = ApplicationUtil.getAppLocale(context);
        // If the app sets no locale, the device default is used, so "language" is always present.
        if (appLocale == null)
            appLocale = Locale.getDefault();

        extras.setExtra("language", appLocale.getLanguage());

        // "station"
        if (station != null)
            extras.setExtra("station", station.getString("Id"));

        return extras;
    }


    /**
     * Maps AdRequest error codes to their constant names for logging. Unknown codes fail the
     * assertion and return null, so callers must accept a null result.
     */
    static String errorToStr(int error) {
        String strError;

        switch (error) {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                strError = "ERROR_CODE_INTERNAL_ERROR";
                break;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:
                strError = "ERROR_CODE_INVALID_REQUEST";
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:
                strError = "ERROR_CODE_NETWORK_ERROR";
                break;

            case AdRequest.ERROR_CODE_NO_FILL:
                strError = "ERROR_CODE_NO_FILL";
                break;

            default:
                strError = null;
                Assert.fail("Unknown ad error code: " + error);
                break;
        }

        return strError;
    }
}
