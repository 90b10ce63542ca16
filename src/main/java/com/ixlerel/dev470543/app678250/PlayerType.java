/*
 * Has a single constant, so any switch on it has only STREAM to handle.
 */
package com.ixlerel.dev470543.app678250;

/** The kind of player a screen is. The player screens stream. */
public enum PlayerType {
    STREAM
}
