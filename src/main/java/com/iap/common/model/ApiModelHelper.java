package com.iap.common.model;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.vk.id.captcha.web.VKCaptchaWebViewActivity;

import dalvik.system.DelegateLastClassLoader;

/**
 * Static pass-throughs to methods that exist only on newer Android versions. Calling one on an
 * older device fails.
 */
public final class ApiModelHelper {

    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillStructure(viewStructure, i);
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int i) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, i);
    }

    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * The new loader searches its own dex path before the parent, apart from boot classes.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String str, ClassLoader classLoader) {
        return new DelegateLastClassLoader(str, classLoader);
    }

    /**
     * Intentionally does nothing.
     */
    public static void noop() {
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean z) {
        appBarLayout.setKeyboardNavigationCluster(z);
    }

    public static void overrideActivityTransition(VKCaptchaWebViewActivity vKCaptchaWebViewActivity, int i, int i2, int i3) {
        vKCaptchaWebViewActivity.overrideActivityTransition(i, i2, i3);
    }
}
