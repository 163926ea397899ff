/*
 * Keeps session fields as strings in private SharedPreferences, each under its own property name.
 * It also derives the selected qualification and the accesses URL, and reads the device id and app
 * version.
 */
package com.example.controlacceso.util

import android.content.Context
import android.provider.Settings
import com.example.controlacceso.remote.response.HabilitacionControlResponse
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class SessionManager(context: Context) {
    private val preferences = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * The property name is the preference key. A key that was never set reads as an empty string,
     * never null.
     */
    private val stored = object : ReadWriteProperty<Any?, String> {
        override fun getValue(thisRef: Any?, property: KProperty<*>) = preferences.getString(property.name, "")!!
        override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) = preferences.edit().putString(property.name, value).apply()
    }

    var userToken by stored
    var userName by stored
    var connectionMode by stored
    var serverUrl by stored

    private var qualificationId by stored
    /**
     * Stored as the id's text. An empty or non-numeric value reads as null, and setting null
     * stores an empty string.
     */
    var controlQualification: HabilitacionControlResponse?
        get() = qualificationId.toIntOrNull()?.let(::HabilitacionControlResponse)
        set(value) { qualificationId = value?.id?.toString().orEmpty() }

    /**
     * Plain concatenation, so serverUrl needs its trailing slash; without one, "accesos" is glued
     * onto the last path segment.
     */
    fun makeUrlAccesos() = serverUrl + "accesos"

    /**
     * The result can be null.
     */
    fun getDeviceId(context: Context): String? = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    fun getVersion(context: Context) = context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
}
