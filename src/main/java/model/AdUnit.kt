/*
 * Pairs an ad unit's id with its full-screen format.
 */
package model

data class AdUnit(val unitId: String, val format: NullMarker)
