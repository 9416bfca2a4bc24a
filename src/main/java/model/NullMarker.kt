package model

/**
 * The format of a full-screen ad unit, and NULL where a value is missing.
 */
enum class NullMarker {
    /**
     * No format; only INTERSTITIAL and REWARDED name one.
     */
    NULL,
    INTERSTITIAL,
    REWARDED,
}
