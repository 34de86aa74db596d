/*
 * Only four constants, with no fields or methods; their ordinals follow declaration order.
 */
package app.status;

/**
 * State of the "unused app restrictions" check run through PackageManagerCompat.
 */
public enum CheckStatus {
    CHECK_STATUS_NULL,
    CHECK_STATUS_USER_NOTICE_MESSAGE_SHOWING,
    CHECK_STATUS_SETTINGS_LOADED,
    CHECK_STATUS_COMPLETED
}
