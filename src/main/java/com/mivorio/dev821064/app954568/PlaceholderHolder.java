/*
 * Declares a final class with no fields or methods.
 */
package com.mivorio.dev821064.app954568;

public final class PlaceholderHolder
{
}
