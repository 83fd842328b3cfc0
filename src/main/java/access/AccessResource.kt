/*
 * Nested holders mirror the reply's shape, details.access.status and
 * details.access.inherited.status, and either status may be null.
 */
package access

/**
 * A resource's access as the server reports it: its own status and the status it inherits (from
 * the package or course that holds it).
 */
data class AccessResource(val details: Details) {
    data class Details(val access: Access)
    data class Access(val status: AccessStatus?, val inherited: Inherited)
    data class Inherited(val status: AccessStatus?)
}
