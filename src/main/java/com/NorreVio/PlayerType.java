package com.NorreVio;

/**
 * How the player gets a remote track: STREAM plays it from its url.
 */
public enum PlayerType {
    STREAM
}
