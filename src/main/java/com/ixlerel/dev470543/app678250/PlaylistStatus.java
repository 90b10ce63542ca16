/*
 * Lists the states of a playlist's load, expand and save steps, each with in-progress, done, error
 * and cancelled values, plus UNKNOWN, FRESH, STALE and NOT_FOUND. Since names are stored, renaming
 * a constant leaves old stored names unreadable.
 */
package com.ixlerel.dev470543.app678250;

/**
 * The playlist managers' status. Its name is stored in their preferences under STATUS and sent
 * in the STATUS extra of their broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
