/*
 * Stores a GeoLocation as one "latitude,longitude" string; for example, 12.5 and -3.25 become
 * "12.5,-3.25". The descriptor declares a primitive string, so formats write a plain string value.
 */
package geo.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object GeoLocationSerializer : KSerializer<GeoLocation> {

    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor(
        SERIAL_NAME,
        PrimitiveKind.STRING
    )

    override fun deserialize(decoder: Decoder): GeoLocation {
        val string = decoder.decodeString()
        val latLng = string.split(',')
        // A missing second part or a non-numeric part falls to the catch and yields
        // GeoLocation(null, null); parts past the second are ignored.
        return try {
            GeoLocation(latLng[0].toDouble(), latLng[1].toDouble())
        } catch (exception : Exception) {
            GeoLocation(null, null)
        }
    }

    override fun serialize(encoder: Encoder, value: GeoLocation) {
        encoder.encodeString("${value.latitude},${value.longitude}")
    }

    private const val SERIAL_NAME = "GeoLocation"
}
