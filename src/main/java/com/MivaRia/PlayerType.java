/*
 * There is only one constant, so the sent ordinal is always 0.
 */
package com.MivaRia;

/**
 * How the player gets its audio. The ordinal is sent as the int extra
 * {@code com.MivaRia.extra.PLAYER_TYPE}.
 */
public enum PlayerType {
    STREAM
}
