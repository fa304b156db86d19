/*
 * Static helpers that each take an object and make one call on it: forward autofill structure
 * requests or read the autofill id of a TextInputLayout, build a DelegateLastClassLoader, set the
 * keyboard navigation cluster flag on an AppBarLayout, or override an activity transition. noop
 * does nothing. No state is kept between calls.
 */
package com.iap.common.model;

import android.view.ViewStructure;
import android.view.autofill.AutofillId;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.vk.id.captcha.web.VKCaptchaWebViewActivity;

import dalvik.system.DelegateLastClassLoader;

public final class ApiModelHelper {

    public static void onProvideAutofillStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillStructure(viewStructure, flags);
    }

    public static void onProvideAutofillVirtualStructure(TextInputLayout textInputLayout, ViewStructure viewStructure, int flags) {
        textInputLayout.onProvideAutofillVirtualStructure(viewStructure, flags);
    }

    public static AutofillId getAutofillId(TextInputLayout textInputLayout) {
        return textInputLayout.getAutofillId();
    }

    /**
     * The given loader becomes the parent, which DelegateLastClassLoader consults only after
     * dexPath, apart from platform classes.
     */
    public static DelegateLastClassLoader createDelegateLastClassLoader(String dexPath, ClassLoader classLoader) {
        return new DelegateLastClassLoader(dexPath, classLoader);
    }

    public static void noop() {
    }

    public static void setKeyboardNavigationCluster(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static void overrideActivityTransition(VKCaptchaWebViewActivity activity, int overrideType, int enterAnim, int exitAnim) {
        activity.overrideActivityTransition(overrideType, enterAnim, exitAnim);
    }
}
