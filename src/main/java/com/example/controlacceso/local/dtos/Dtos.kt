/*
 * Carries the server's list of refused codes, the outcome of looking up a scanned code in local
 * rows, and device configuration.
 */
package com.example.controlacceso.local.dtos

import com.example.controlacceso.local.db.Access

data class AccessErrorDTO(val code: String)

/**
 * Unknown means no local row. AlreadyBurnt and Valid carry the stored row.
 */
sealed class AccessStatus {
    data object Unknown : AccessStatus()
    data class AlreadyBurnt(val access: Access) : AccessStatus()
    data class Valid(val access: Access) : AccessStatus()
}

data class DeviceDTO(val id: String)
