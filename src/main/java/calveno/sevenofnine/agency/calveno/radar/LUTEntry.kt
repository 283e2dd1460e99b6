/*
 * One colour-table row: RGB channel values and the offset they map to.
 */
package calveno.sevenofnine.agency.calveno.radar

data class LUTEntry(var R: Int, var G: Int, var B: Int, var offset: Float)
