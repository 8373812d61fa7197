package com.mivorio.dev821064.app954568;

/**
 * The screen's handle on work tied to its cache-service connection. It carries no members; the
 * screen only keeps and drops it.
 */
public final class CacheSession {
}
