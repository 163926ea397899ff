/*
 * Plain response types and enums used with the remote control-access API.
 */
package com.example.controlacceso.remote.response

data class HabilitacionControlResponse(val id: Int)

enum class OperacionControlAcceso { ACCESO_SINC_IDA }

enum class ReadingMode { CAMERA, SCANNER }

class RegistrationDeviceResponse
