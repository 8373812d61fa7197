package com.mivorio.dev821064.app954568;

/**
 * The ad types a helper reports.
 */
public final class AdResult {
    public static final int NONE = 0;
    public static final int ADMOB = 1;
}
