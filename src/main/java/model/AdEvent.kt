package model

/**
 * What an ad reports to its listener (VALID, INVALID, OPEN...) and what is sent to the server as
 * an event (AD_TRY, AD_IMPR, AD_CLICK); the server receives the constant's name.
 */
enum class AdEvent {
    VALID,
    INVALID,
    AD_CLICK,
    AD_IMPR,
    /**
     * Sent at the start of every load, before an ad exists.
     */
    AD_TRY,
    AD_LOAD,
    AD_NO_FILL,
    OPEN,
    OPEN_FAIL,
    OPEN_INVALID,
    CLOSE,
}
