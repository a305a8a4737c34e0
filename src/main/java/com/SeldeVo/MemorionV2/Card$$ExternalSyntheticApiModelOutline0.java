/*
 * Static helpers named m, each making exactly one constructor call or method call. They build a
 * notification channel, a locale list, a typeface span, or a zip stream read with a given charset,
 * or they look up a system service by class on PlayTTSService. m$1, m$2 and m$3 have empty bodies
 * and do nothing.
 */
package com.SeldeVo.MemorionV2;

import android.app.NotificationChannel;
import android.graphics.Typeface;
import android.os.LocaleList;
import android.text.style.TypefaceSpan;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.zip.ZipInputStream;

public final /* synthetic */ class Card$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    public static /* synthetic */ LocaleList m(Locale[] localeArr) {
        return new LocaleList(localeArr);
    }

    public static /* synthetic */ TypefaceSpan m(Typeface typeface) {
        return new TypefaceSpan(typeface);
    }

    /**
     * The call returns Object, so the caller must cast the result to the service class it asked
     * for.
     */
    public static /* synthetic */ Object m(PlayTTSService playTTSService, Class cls) {
        return playTTSService.getSystemService(cls);
    }

    public static /* synthetic */ ZipInputStream m(InputStream inputStream, Charset charset) {
        return new ZipInputStream(inputStream, charset);
    }

    public static /* synthetic */ void m$1() {
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
