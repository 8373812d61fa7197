package com.mivorio.dev821064.app954568;

/**
 * How the player gets its audio. Its ordinal is the PLAYER_TYPE extra (0, STREAM) the screen sends.
 */
public enum PlayerType {
    STREAM
}
