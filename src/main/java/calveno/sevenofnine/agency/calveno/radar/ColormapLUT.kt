/*
 * Maps a colour sampled from a radar bitmap to a number by nearest-hue lookup. On first use, the
 * init block turns a fixed list of RGB colours, each paired with an offset, into hue-only entries
 * kept in entriesH. getRainfall turns fractional image coordinates into a pixel and rejects points
 * outside the bitmap. It then passes the pixel's colour to getClosestHSV, which picks the entry
 * whose hue is circularly closest and returns that entry's offset. A result of -1 marks a sample
 * that could not be used.
 */
package calveno.sevenofnine.agency.calveno.radar

import android.graphics.Bitmap

object ColormapLUT {

    /**
     * Hue and offset pairs, built once in init in the same order as the RGB table; getClosestHSV
     * depends on this list being non-empty because it starts its search from the first element.
     */
    private val entriesH : MutableList<LUTEntryH> = mutableListOf()

    init {
        // Temporary RGB table listed in ascending offset order, from about 3.11 to 99.59; only
        // each colour's hue is kept below, so the saturation and brightness of these colours play
        // no part in matching.
        val entries : MutableList<LUTEntry> = mutableListOf()
        entries.add(LUTEntry(255,   0, 255,  3.1120331f  ))
        entries.add(LUTEntry(251,   0, 242,  6.846473f   ))
        entries.add(LUTEntry(237,   0, 203,  7.883817f   ))
        entries.add(LUTEntry(219,   0, 151,  9.3361f     ))
        entries.add(LUTEntry(201,   0, 98,  10.995851f   ))
        entries.add(LUTEntry(190,   0, 58,  12.4481325f  ))
        entries.add(LUTEntry(197,   2, 47,  13.485477f   ))
        entries.add(LUTEntry(206,   5, 37,  14.522821f   ))
        entries.add(LUTEntry(216,   7, 28,  15.560166f   ))
        entries.add(LUTEntry(226,  10, 16,  16.80498f    ))
        entries.add(LUTEntry(240,  16,  2,  18.464731f   ))
        entries.add(LUTEntry(245,  35,  0,  20.124481f   ))
        entries.add(LUTEntry(249,  58,  0,  21.991701f   ))
        entries.add(LUTEntry(253,  82,  0,  23.858921f   ))
        entries.add(LUTEntry(249, 101,  5,  25.311203f   ))
        entries.add(LUTEntry(255, 114,  0,  26.763485f   ))
        entries.add(LUTEntry(255, 129,  0,  28.630705f   ))
        entries.add(LUTEntry(255, 148,  0,  30.497925f   ))
        entries.add(LUTEntry(255, 160,  0,  32.365147f   ))
        entries.add(LUTEntry(255, 170,  0,  34.024895f   ))
        entries.add(LUTEntry(255, 176,  0,  35.06224f    ))
        entries.add(LUTEntry(255, 181,  0,  36.099586f   ))
        entries.add(LUTEntry(255, 188,  0,  37.3444f     ))
        entries.add(LUTEntry(255, 195,  0,  38.381744f   ))
        entries.add(LUTEntry(255, 205,  0,  39.834026f   ))
        entries.add(LUTEntry(255, 217,  0,  41.701244f   ))
        entries.add(LUTEntry(255, 228,  0,  43.360996f   ))
        entries.add(LUTEntry(255, 235,  6,  45.02075f    ))
        entries.add(LUTEntry(255, 242, 15,  46.680496f   ))
        entries.add(LUTEntry(255, 249, 22,  48.132782f   ))
        entries.add(LUTEntry(255, 254, 29,  49.377594f   ))
        entries.add(LUTEntry(228, 254, 29,  50.414936f   ))
        entries.add(LUTEntry(196, 255, 32,  51.452282f   ))
        entries.add(LUTEntry(162, 255, 32,  52.282158f   ))
        entries.add(LUTEntry(150, 254, 38,  52.904564f   ))
        entries.add(LUTEntry(115, 255, 34,  53.73444f    ))
        entries.add(LUTEntry(79,  255, 34,  54.771786f   ))
        entries.add(LUTEntry(43,  254, 35,  55.809128f   ))
        entries.add(LUTEntry(31,  252, 32,  57.053944f   ))
        entries.add(LUTEntry(22,  246, 26,  58.506226f   ))
        entries.add(LUTEntry(16,  242, 21,  59.543568f   ))
        entries.add(LUTEntry(9,   238, 17,  60.580914f   ))
        entries.add(LUTEntry(3,   234, 12,  61.618256f   ))
        entries.add(LUTEntry(0,   229, 12,  62.6556f     ))
        entries.add(LUTEntry(0,   222, 16,  63.900414f   ))
        entries.add(LUTEntry(0,   215, 21,  64.93776f    ))
        entries.add(LUTEntry(0,   209, 25,  65.975105f   ))
        entries.add(LUTEntry(0,   201, 31,  67.21992f    ))
        entries.add(LUTEntry(0,   191, 39,  68.672195f   ))
        entries.add(LUTEntry(0,   178, 44,  70.33195f    ))
        entries.add(LUTEntry(0,   171, 46,  71.57677f    ))
        entries.add(LUTEntry(0,   166, 48,  72.40664f    ))
        entries.add(LUTEntry(0,   160, 51,  73.23651f    ))
        entries.add(LUTEntry(0,   154, 53,  74.06639f    ))
        entries.add(LUTEntry(0,   151, 54,  74.6888f     ))
        entries.add(LUTEntry(0,   148, 59,  75.3112f     ))
        entries.add(LUTEntry(0,   146, 63,  76.141075f   ))
        entries.add(LUTEntry(0,   143, 68,  76.76349f    ))
        entries.add(LUTEntry(0,   141, 72,  77.385895f   ))
        entries.add(LUTEntry(0,   139, 76,  78.0083f     ))
        entries.add(LUTEntry(0,   138, 79,  78.42323f    ))
        entries.add(LUTEntry(0,   137, 82,  78.83817f    ))
        entries.add(LUTEntry(0,   136, 85,  79.25311f    ))
        entries.add(LUTEntry(0,   134, 88,  79.66805f    ))
        entries.add(LUTEntry(0,   133, 91,  80.082985f   ))
        entries.add(LUTEntry(0,   132, 93,  80.497925f   ))
        entries.add(LUTEntry(0,   130, 96,  80.912865f   ))
        entries.add(LUTEntry(0,   132,100,  81.327805f   ))
        entries.add(LUTEntry(0,   134,105,  81.74274f    ))
        entries.add(LUTEntry(0,   137,110,  82.15768f    ))
        entries.add(LUTEntry(0,   139,115,  82.57262f    ))
        entries.add(LUTEntry(0,   142,120,  82.98755f    ))
        entries.add(LUTEntry(0,   144,125,  83.40249f    ))
        entries.add(LUTEntry(0,   147,130,  83.81743f    ))
        entries.add(LUTEntry(0,   150,137,  84.23237f    ))
        entries.add(LUTEntry(0,   152,140,  84.6473f     ))
        entries.add(LUTEntry(0,   154,145,  85.06224f    ))
        entries.add(LUTEntry(0,   157,150,  85.47718f    ))
        entries.add(LUTEntry(0,   159,155,  85.89211f    ))
        entries.add(LUTEntry(0,   162,160,  86.30705f    ))
        entries.add(LUTEntry(0,   165,165,  86.72199f    ))
        entries.add(LUTEntry(0,   167,170,  87.13693f    ))
        entries.add(LUTEntry(0,   169,173,  87.551865f   ))
        entries.add(LUTEntry(0,   171,175,  87.966805f   ))
        entries.add(LUTEntry(0,   173,177,  88.381744f   ))
        entries.add(LUTEntry(0,   175,178,  88.796684f   ))
        entries.add(LUTEntry(0,   178,180,  89.21162f    ))
        entries.add(LUTEntry(0,   180,182,  89.62656f    ))
        entries.add(LUTEntry(0,   182,184,  90.0415f     ))
        entries.add(LUTEntry(0,   184,186,  90.45643f    ))
        entries.add(LUTEntry(0,   186,188,  90.87137f    ))
        entries.add(LUTEntry(0,   188,189,  91.28631f    ))
        entries.add(LUTEntry(0,   190,191,  91.70125f    ))
        entries.add(LUTEntry(0,   192,193,  92.11618f    ))
        entries.add(LUTEntry(0,   194,195,  92.53112f    ))
        entries.add(LUTEntry(0,   196,196,  92.94606f    ))
        entries.add(LUTEntry(0,   198,198,  93.36099f    ))
        entries.add(LUTEntry(0,   194,201,  93.77593f    ))
        entries.add(LUTEntry(0,   185,205,  94.19087f    ))
        entries.add(LUTEntry(0,   175,209,  94.60581f    ))
        entries.add(LUTEntry(0,   166,212,  95.020744f   ))
        entries.add(LUTEntry(0,   160,215,  95.435684f   ))
        entries.add(LUTEntry(0,   148,220,  95.850624f   ))
        entries.add(LUTEntry(0,   134,224,  96.265564f   ))
        entries.add(LUTEntry(0,   129,227,  96.6805f     ))
        entries.add(LUTEntry(0,   116,232,  97.095436f   ))
        entries.add(LUTEntry(0,   111,235,  97.510376f   ))
        entries.add(LUTEntry(0,   99,239,  97.92531f     ))
        entries.add(LUTEntry(0,   90,242,  98.34025f     ))
        entries.add(LUTEntry(0,   83,246,  98.75519f     ))
        entries.add(LUTEntry(0,   74,249,  99.17013f     ))
        entries.add(LUTEntry(0,   64,253,  99.58506f     ))

        // One scratch array is reused for every conversion; this works because the hue is copied
        // into a new LUTEntryH before the next call overwrites it.
        var hsv = floatArrayOf(0f, 0f, 0f)

        entries.forEach { entry : LUTEntry ->
            android.graphics.Color.RGBToHSV(entry.R, entry.G, entry.B, hsv)
            entriesH.add(LUTEntryH(hsv[0], entry.offset))
        }
    }

    /**
     * Returns the offset for the pixel at fractional position u, v of the image, or -1 when the
     * point falls outside the bitmap or the pixel is black; for example, a 512 by 512 image with u
     * = 0.5 and v = 0.25 reads pixel (256, 133).
     */
    fun getRainfall(image: Bitmap, u: Double, v: Double) : Float {
        // toInt truncates toward zero, so a slightly negative product such as -0.5 becomes 0 and
        // still passes the bounds check below.
        val x = (u * image.width).toInt()
        val y = (v * image.height + 5).toInt()     // sampled 5 pixels lower

        // Because of the added 5, a v close to 1 can put y past the last row; this check then
        // returns -1 rather than reading outside the bitmap.
        if(x >= image.width || y >= image.height || x < 0 || y < 0)
            return -1f

        val color = image.getPixel(x, y)

        return getClosestHSV(color)
    }

    /**
     * Finds the entry with the smallest circular hue distance to the colour and returns its
     * offset; on equal distances the strict comparison keeps the earlier entry, which is the one
     * with the lower offset.
     */
    private fun getClosestHSV(color: Int) : Float
    {
        val red: Int = android.graphics.Color.red(color)
        val green: Int = android.graphics.Color.green(color)
        val blue: Int = android.graphics.Color.blue(color)

        // Only the red, green and blue channels are tested, so a fully transparent black pixel
        // also gives -1; grey or white pixels are not filtered here and are matched on whatever
        // hue the conversion reports.
        if(red == 0 && green == 0 && blue == 0)
            return -1f

        var hsv = floatArrayOf(0f, 0f, 0f)

        android.graphics.Color.RGBToHSV(red, green, blue, hsv)

        val h = hsv[0]

        // min starts at Float.MAX_VALUE, so the first entry always replaces it, since distances
        // never exceed 180 after the wrap step.
        var nearest: LUTEntryH = entriesH[0]
        var min = Float.MAX_VALUE


        entriesH.forEach {
            // With a table hue of 350 and a pixel hue of 10, the raw difference is 340, which the
            // wrap step turns into 20.
            var hDistance = Math.abs(it.H - h)

            // hue wraps around at 360 degrees
            if(hDistance > 180) hDistance = 360 - hDistance

            if(hDistance < min)
            {
                min = hDistance
                nearest = it
            }
        }

        // The offset is returned as it is, with no interpolation between neighbouring entries, so
        // results can only be values listed in the table.
        return nearest.offset
    }
}
