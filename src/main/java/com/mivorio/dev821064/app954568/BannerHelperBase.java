package com.mivorio.dev821064.app954568;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the banner helpers, which put a banner into a screen's ad layout.
 */
public abstract class BannerHelperBase {

    public abstract boolean addBanner(Activity activity, ViewGroup viewgroup, int i);

    protected abstract boolean isAdEnabled();

    protected abstract boolean initBanner(Activity activity, View view);

    protected abstract int getAdType();
}
