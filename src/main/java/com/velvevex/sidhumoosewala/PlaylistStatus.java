/*
 * Lists the states a playlist manager's last action can be in, for loading, expanding and saving,
 * each with its in-progress, success and failure outcomes.
 */
package com.velvevex.sidhumoosewala;

/**
 * Status of a playlist manager's most recent action, kept by name in its STATUS preference.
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
