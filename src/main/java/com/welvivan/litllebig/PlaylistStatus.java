/*
 * States of a playlist manager's load, expand and save steps, each with its in-progress, done,
 * error and cancelled outcomes.
 */
package com.welvivan.litllebig;

/**
 * Status of a playlist manager, kept in its preferences under the constant's name.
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
