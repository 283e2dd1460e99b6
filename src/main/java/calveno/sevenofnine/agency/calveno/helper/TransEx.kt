/*
 * Translates fixed Croatian interface strings into the language chosen in Preferences, using an
 * in-memory table whose column 0 is Croatian, column 1 English and column 2 German. A lookup scans
 * the Croatian column without regard to case, and text with no matching row comes back unchanged,
 * so callers can pass any string through get.
 */
package calveno.sevenofnine.agency.calveno.helper

import calveno.sevenofnine.agency.calveno.Preferences

/**
 * Each row needs three entries in the order Croatian, English, German, because get indexes rows by
 * column number; the first row whose Croatian text matches wins, so an earlier duplicate hides a
 * later one.
 */
private val translations = listOf(
    listOf("Hrvatski gradovi i mjesta", "Croatian cities and places", "Kroatische Städte und Orte"),
    listOf("Europski gradovi", "European cities", "Europäische Städte"),
    listOf("Smjer i brzina vjetra", "Wind direction & speed", "Windrichtung und Geschwindigkeit"),
    listOf("Tlak zraka", "Air pressure", "Luftdruck"),
    listOf("Tendencija tlaka", "Pressure tendency", "Drucktendenz"),
    listOf("Relativna vlažnost", "Relative humidity", "Relative Luftfeuchtigkeit"),
    listOf("Temperatura mora", "Sea temperature", "Meerestemperatur"),
    listOf("Visina snijega", "Snow depth", "Schneehöhe"),
    listOf("Količina oborine", "Precipitation amount", "Niederschlagsmenge"),
    listOf("UV indeks", "UV index", "UV-Index"),
    listOf("Biometeorološka", "Biometeorological", "Biometeorologische"),
    listOf("prognoza", "forecast", "Vorhersage"),
    listOf("Zalazak sunca", "Sunset", "Sonnenuntergang"),
    listOf("Izlazak sunca", "Sunrise", "Sonnenaufgang"),
    listOf("Izračunato vrijeme", "Calculated time", "berechnete Zeit"),
    listOf("osjet ugode", "comfort index", "Behaglichkeitsempfinden"),
    listOf("Nizak", "Low", "niedrig"),
    listOf("Umjeren", "Moderate", "mäßig"),
    listOf("Visok", "High", "hoch"),
    listOf("vrlo visok", "Very high", "sehr hoch"),
    listOf("ekstreman", "Extreme", "extrem hoch"),
    listOf("Prognoza za 14 sati", "Forecast for 14:00", "Prognose für 14:00 Uhr"),
    listOf("Prognoza za 13 sati", "Forecast for 13:00", "Prognose für 13:00 Uhr"),
    listOf("tragovi", "traces", "in Spuren"),
    listOf("iznimno vruće", "very hot", "extrem heiß"),
    listOf("vrlo vruće", "Hot", "sehr heiß"),
    listOf("vruće", "Warm", "heiß"),
    listOf("toplo", "Slightly warm", "warm"),
    listOf("ugodno", "Comfortable", "angenehm"),
    listOf("svježe", "Slightly cool", "frisch"),
    listOf("hladno", "Cool", "kalt"),
    listOf("vrlo hladno", "Cold", "sehr kalt"),
    listOf("iznimno hladno", "Very cold", "extrem kalt"),
    listOf("mlađak", "new moon", "Neumond"),
    listOf("prva četvrt", "first quarter", "erstes Quartal"),
    listOf("zadnja četvrt", "last quarter", "letztes Quartal"),
    listOf("uštap", "full moon", "Vollmond"),
    listOf("jučer", "yesterday", "Gestern"),
    listOf("danas", "today", "Heute"),
    listOf("sutra", "tomorrow", "Morgen"),
    listOf("mjesečeva mijena", "Lunar cycle", "Mondphasen"),
    listOf("Ponedjeljak", "Monday", "Montag"),
    listOf("Utorak", "Tuesday", "Dienstag "),
    listOf("Srijeda", "Wednesday", "Mittwoch"),
    listOf("Četvrtak", "Thursday", "Donnerstag"),
    listOf("Petak", "Friday", "Freitag"),
    listOf("Subota", "Saturday", "Samstag"),
    listOf("Nedjelja", "Sunday", "Sonntag"),
    listOf("grad Zagreb", "City of Zagreb", "Stadt Zagreb"),
    listOf("sjeverna Dalmacija", "Northern Dalmatia", "Norddalmatien"),
    listOf("unutrašnjost Istre", "Istrian Interior", "Inland von Istrien"),
    listOf("sjeverni Jadran", "Northern Adriatic", "Nördliche Adria"),
    listOf("srednji Jadran", "Central Adriatic", "Mittlere Adria"),
    listOf("istočna Hrvatska", "Eastern Croatia", "Ostkroatien"),
    listOf("gorska Hrvatska", "Mountains", "Kroatische Gebirge"),
    listOf("središnja Hrvatska", "Central Croatia", "Zentral-Kroatien"),
    listOf("južni Jadran", "Southern Adriatic", "Südliche Adria"),
    listOf("unutrašnjost Dalmacije", "Dalmatian interior", "Inland von Dalmatien"),
    listOf("VJETAR", "Wind", "Wind"),
    listOf("SNIJEG/LED", "Snow/hail", "Schnee/Eis"),
    listOf("GRMLJAVINSKA OLUJA", "thunderstorm", "Gewitter"),
    listOf("MAGLA", "Fog", "Nebel"),
    listOf("IZNIMNO VISOKA TEMPERATURA", "High temperature", "hohe Temperatur"),
    listOf("IZNIMNO NISKA TEMPERATURA", "Low temperature", "niedrige Temperatur"),
    listOf("OBALNI DOGAĐAJ", "Coastal event", "Küstenereignis"),
    listOf("KIŠA", "Rain", "Regen"),
    listOf("UPOZORENJE", "WARNING", "WARNUNG"),
    listOf("UPOZORENJA", "WARNINGS", "WARNUNGEN"),
    listOf("", "", "")
)

/**
 * Returns the table itself rather than a copy, for callers that need every row instead of a single
 * lookup.
 */
fun getTranslations() = translations

/**
 * The language is read from Preferences on every call, so a changed setting applies to the next
 * lookup without reloading anything.
 */
fun get(txt: String): String {
    // Column 0 (Croatian) stays selected for any language code other than "en" or "de", so those
    // users see the source text.
    var languageColumn = 0
    when (Preferences.language()) {
        "en" -> languageColumn = 1
        "de" -> languageColumn = 2
    }
    // Both sides are lowercased so matching ignores case: with language "en", get("DANAS") matches
    // the row "danas" and returns "today", while get("xyz") finds no row and returns "xyz".
    val lowerTxt = txt.toLowerCase()
    for (row in translations) {
        if (row[0].toLowerCase() == lowerTxt)
            // The result keeps the table's casing, not the caller's.
            return row[languageColumn]
    }
    // Falls back to the caller's original text, not the lowercased copy.
    return txt
}
