/*
 * A lazy-holder singleton: the private constructor stops outside creation, and
 * InstanceHolder.INSTANCE is created when that nested class is first initialized.
 */
package com.mivorio.dev821064.app954568;

public final class SharedInstance
{
    private SharedInstance()
    {
    }

    static final class InstanceHolder
    {

        public static final SharedInstance INSTANCE = new SharedInstance();

    }
}
