/*
 * Stores moon phase events in Realm and answers date queries against them. initializeMoon must run
 * before the lookups, because it fills the empty table once from a bundled JSON resource that
 * readInitialMoon parses. getPhaseTime and getMoonPhaseIcon take a time in milliseconds and
 * convert it to seconds. Both then bracket it between the latest stored phase at or before that
 * time and the earliest one after it, using a Realm instance the caller owns.
 */
package calveno.sevenofnine.agency.calveno.model

import calveno.sevenofnine.agency.calveno.MeteoApp
import calveno.sevenofnine.agency.calveno.R
import calveno.sevenofnine.agency.calveno.Util

import io.realm.Realm
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

import kotlin.math.roundToInt

import org.joda.time.DateTime
import org.joda.time.LocalDate
import org.json.JSONArray

/**
 * Timestamps are in seconds, since the queries divide millisecond input by 1000; the default
 * values give Realm its no-argument constructor, and the primary key keeps each timestamp unique.
 */
open class Moon(@field:PrimaryKey var timestamp: Long = 0,
               var phase: String = "") : RealmObject()

/**
 * Expects a JSON array of objects with a long "t" and a string "p"; a missing or mistyped field
 * makes the JSONObject getter throw.
 */
fun readInitialMoon(): List<Moon> {

    val mc = MeteoApp.getInstance()
    val jsonArray = JSONArray(Util.readFileFromResources(mc, R.raw.phases))
    val moon = mutableListOf<Moon>()
    for (i in 0 until jsonArray.length()) {
        val item = jsonArray.getJSONObject(i)
        moon.add(Moon(item.getLong("t"), item.getString("p")))
    }
    return moon
}

fun initializeMoon() {

    val realmDB = Realm.getDefaultInstance()
    val moonResult = realmDB.where(Moon::class.java)
    // Seeding runs only on an empty table, so repeated calls insert nothing more.
    if (moonResult.count() == 0L) {
        val moon = readInitialMoon()
        realmDB.executeTransaction {
            realmDB.copyToRealm(moon)
        }
    }
    // This function closes the instance it opened, while the query functions leave closing to
    // their caller.
    realmDB.close()

}

fun getPhaseTime(realmDB: Realm, rawDate: Long): Moon {

    val timestamp = rawDate/ 1000
    // Returned when no phase lies at or before the time, or when an older phase has no successor;
    // this object is unmanaged and never saved.
    var closestMoon = Moon(timestamp, "z")
    val reqDate = LocalDate(rawDate)

    val moon = realmDB.where(Moon::class.java)
    moon.lessThanOrEqualTo("timestamp", timestamp)
    val lower = moon.max("timestamp")
    if (lower != null) {
        val phase = realmDB.where(Moon::class.java)
        phase.equalTo("timestamp", lower.toLong())
        phase.limit(1)?.findFirst()?.apply {
            val phaseDate = DateTime(this.timestamp * 1000)
            // A phase dated on the requested day or the day before, both taken in the default time
            // zone, is reported; an older one gives way to the next phase after the time.
            if (!isToday(reqDate, phaseDate) && !isYesterday(reqDate, phaseDate)) {
                val moon1 = realmDB.where(Moon::class.java)
                moon1.greaterThan("timestamp", timestamp)
                val upper = moon1.min("timestamp")
                if (upper != null) {
                    val phaseLater = realmDB.where(Moon::class.java)
                    phaseLater.equalTo("timestamp", upper.toLong())
                    phaseLater.findFirst()?.apply {
                        closestMoon = this
                    }
                }
            } else {
                closestMoon = this
            }
        }
    }
    return closestMoon
}

fun isToday(reqDate: LocalDate, phaseDate: DateTime) =
        (reqDate.compareTo(LocalDate(phaseDate)) == 0)

fun isTomorrow(reqDate: LocalDate, phaseDate: DateTime) =
        (reqDate.plusDays(1).compareTo(LocalDate(phaseDate)) == 0)

fun isYesterday(reqDate: LocalDate, phaseDate: DateTime) =
        (reqDate.minusDays(1).compareTo(LocalDate(phaseDate)) == 0)

fun getMoonPhaseIcon(realmDB: Realm, timestamp: Long): Int {

    // Icon 1 is the result whenever the time is not bracketed by two stored phases.
    var moonIcon: Int
    moonIcon = 1
    val timeOfDay = timestamp / 1000
    val moon = realmDB.where(Moon::class.java)
    moon.lessThanOrEqualTo("timestamp", timeOfDay)
    val lower = moon.max("timestamp")
    if (lower != null) {
        val phase = realmDB.where(Moon::class.java)
        phase.equalTo("timestamp", lower.toLong())
        val p = phase.limit(1)?.findFirst()

        val moon1 = realmDB.where(Moon::class.java)
        moon1.greaterThan("timestamp", timeOfDay)
        val upper = moon1.min("timestamp")
        if (upper != null) {
            val phaseLater = realmDB.where(Moon::class.java)
            phaseLater.equalTo("timestamp", upper.toLong())
            val p1 = phaseLater.findFirst()

            if (p1 != null && p != null) {
                // Because lower <= timeOfDay < upper, both intervals are non-negative and their
                // sum is positive, so the division below cannot be by zero.
                val intervalBegin = timeOfDay - p.timestamp
                val intervalEnd = p1.timestamp - timeOfDay

                val iconBegin: Double
                val iconEnd: Double
                when(p.phase) {
                    "m" -> {
                        iconBegin = 1.0
                        iconEnd = 3.0
                    }
                    "p" -> {
                        iconBegin = 3.0
                        iconEnd = 5.0
                    }
                    "u" -> {
                        iconBegin = 5.0
                        iconEnd = 7.0
                    }
                    else -> {
                        iconBegin = 7.0
                        iconEnd = 9.0
                    }
                }
                // interpolate between the icons of the surrounding phases by elapsed time
                val iconNumber = ((iconBegin*intervalEnd + iconEnd*intervalBegin)/(intervalBegin + intervalEnd)).roundToInt()

                // Maps the 1..9 scale onto icons 1..8: for phase "m" one day after it and three
                // days before the next, (1*3 + 3*1)/4 = 1.5 rounds to 2 and stays 2, while 9 wraps
                // to 1.
                when(iconNumber) {
                    9 -> moonIcon = 1
                    4 -> moonIcon = 8
                    6 -> moonIcon = 4
                    8 -> moonIcon = 6
                    else -> moonIcon = iconNumber
                }
            }
        }
    }
    return moonIcon

}
