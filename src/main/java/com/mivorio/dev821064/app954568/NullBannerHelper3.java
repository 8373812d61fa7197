/*
 * A BannerHelperBase that shows no banner. It reports itself disabled, and addBanner and
 * initBanner always return false without using their arguments. Its ad type is 0.
 */
package com.mivorio.dev821064.app954568;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelper3 extends BannerHelperBase {

    @Override
    public final boolean addBanner(Activity activity, ViewGroup viewgroup, int i)
    {
        return false;
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return false;
    }

    @Override
    protected final boolean initBanner(Activity activity, View view)
    {
        return false;
    }

    @Override
    protected final int getAdType()
    {
        return 0;
    }
}
