package geo.serialization

/** A point on the map; either coordinate may be unknown. */
data class GeoLocation(val latitude: Double?, val longitude: Double?)
