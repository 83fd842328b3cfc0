/*
 * There are two states only; a missing status is carried as null, not as a third value.
 */
package access

/** Whether a resource may be used (ALLOWED) or access to it may be asked for (CAN_REQUEST). */
enum class AccessStatus {
    ALLOWED,
    CAN_REQUEST
}
