/*
 * An InterstitialHelperBase for no ad provider. It reports itself disabled and never loaded, and
 * loadInterstitial and showInterstitial always return false without using the activity. clear does
 * nothing, and the ad type is AdResult.NONE.
 */
package com.mivorio.dev821064.app954568;

import android.app.Activity;

public final class NullInterstitialHelper3 extends InterstitialHelperBase {

    @Override
    protected final void clear()
    {
    }

    @Override
    protected final int getAdType()
    {
        return AdResult.NONE;
    }

    @Override
    protected final boolean isLoaded()
    {
        return false;
    }

    @Override
    protected final boolean isAdEnabled()
    {
        return false;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity)
    {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity)
    {
        return false;
    }
}
