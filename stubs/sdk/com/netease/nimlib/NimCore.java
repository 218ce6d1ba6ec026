package com.netease.nimlib;

import android.content.Context;

import com.netease.nimlib.sdk.SDKOptions;

/**
 * Stand-in for the NetEase IM SDK's core state (the SDK can't be had here): the context, the
 * options and the logged-in account, set by init() where the SDK would set them at start and login.
 */
public final class NimCore {

    private static Context context;
    private static String account;
    public static SDKOptions sdkOptions;

    public static void init(Context appContext, SDKOptions options, String loginAccount) {
        context = appContext;
        sdkOptions = options;
        account = loginAccount;
    }

    public static Context getContext() {
        return context;
    }

    public static SDKOptions getOptions() {
        return sdkOptions;
    }

    public static SDKOptions getSdkOptions() {
        return sdkOptions;
    }

    public static String getAccount() {
        return account;
    }
}
