package com.ixteno;

/**
 * Ad placement settings.
 */
final class AdSettings {
    /** Where on a screen an ad goes. */
    enum AdPosition {
        CONTENT
    }
}
