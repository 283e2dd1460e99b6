/*
 * Hue-only form of a LUTEntry, pairing a hue with its offset.
 */
package calveno.sevenofnine.agency.calveno.radar

data class LUTEntryH(var H: Float, var offset: Float)
