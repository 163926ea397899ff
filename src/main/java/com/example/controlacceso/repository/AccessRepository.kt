/*
 * Joins the remote AccessService with the local access table. It downloads rows into SQLite, sends
 * burnt rows that are not yet synced, and marks the accepted ones as synced. It also answers code
 * checks and counts from local data. Every network path goes through Retrofit's await, and the
 * public wrappers turn any failure into null. LogsRepository appends rows to log_general in the
 * same database.
 */
package com.example.controlacceso.repository

import android.content.Context
import android.database.DatabaseUtils
import com.example.controlacceso.local.db.Access
import com.example.controlacceso.local.db.AccessDatabase
import com.example.controlacceso.local.dtos.*
import com.example.controlacceso.remote.response.*
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.await
import retrofit2.http.*

interface AccessService {
    // Each endpoint's full address comes from the caller through @Url. Credentials and tokens
    // travel as headers.
    @POST fun authenticateApplication(@Header("user") user: String, @Header("pass") pass: String, @Url url: String): Call<String>

    @POST fun authenticateUser(@Header("Authorization") appToken: String, @Header("user") user: String, @Header("pass") pass: String, @Url url: String): Call<String>

    @GET fun getHabilitacionControl(
        @Header("Authorization") userToken: String, @Header("version") version: String, @Header("device") deviceID: String,
        @Header("user") user: String, @Url url: String
    ): Call<List<HabilitacionControlResponse>>

    @GET fun accesses(
        @Header("Authorization") userToken: String, @Header("version") version: String, @Header("device") deviceID: String,
        @Url url: String, @Query("habilitacion") id: Long, @Query("all") all: Boolean
    ): Call<List<Access>>

    @POST fun sync(
        @Header("Authorization") userToken: String, @Header("version") version: String, @Header("device") deviceID: String,
        @Url url: String, @Query("habilitacion") id: Long, @Body access: List<Access>
    ): Call<List<AccessErrorDTO>>

    @GET fun getConfigurationAsync(@Header("Authorization") userToken: String, @Header("device") deviceID: String, @Url url: String): Call<DeviceDTO>

    @POST fun registerDevice(
        @Header("device") idDispositivo: String, @Header("registrationId") registrationId: String,
        @Header("Authorization") ca_header: String, @Header("version") version: String, @Url url: String
    ): Call<RegistrationDeviceResponse>

    @GET fun apk(@Header("device") idDispositivo: String, @Header("Authorization") accessToken: String, @Url url: String): Call<ResponseBody>
}

/**
 * Delegation exposes every AccessService call directly on the repository, next to the local
 * helpers.
 */
class AccessRepository(service: AccessService, private val database: AccessDatabase) : AccessService by service {

    /**
     * Returns a suspend lambda without running it; the caller must invoke it. Codes burnt here but
     * not yet sent are collected first, so a download never overwrites them. Each other row is
     * stored with synced equal to burnt, so a server row that is not burnt never shows up in
     * unsyncedAccesses.
     */
    fun getAllAccessAsync(userToken: String, habilitacionID: Long, deviceID: String, version: String, url: String, all: Boolean) = suspend {
        val toSend = unsyncedAccesses().map { it.code }
        accesses(userToken, version, deviceID, url, habilitacionID, all).await().onEach { if (it.code !in toSend) updateAccess(it.copy(synced = it.burnt)) }
    }

    /**
     * Any failure yields null, including a non-2xx reply, which await raises as an exception.
     */
    suspend fun getAllAccess(userToken: String, habilitacionID: Long, deviceID: String, version: String, url: String, all: Boolean) =
        runCatching { getAllAccessAsync(userToken, habilitacionID, deviceID, version, url, all)() }.getOrNull()

    /**
     * Returns the server's list of refused codes, or null if the call fails.
     */
    suspend fun syncAccess(
        userToken: String, user: String, qualificationId: Long, deviceID: String, access: List<Access>, version: String, url: String
    ) = runCatching { sync(userToken, version, deviceID, url, qualificationId, access).await() }.getOrNull()

    /**
     * A null response leaves every row unsynced, so all of them are sent again. For example,
     * sending A and B with the reply [B] marks only A as synced.
     */
    fun markSyncAccesses(access: List<Access>, response: List<AccessErrorDTO>?) {
        val refused = response?.map { it.code } ?: return
        access.filter { it.code !in refused }.forEach { updateAccess(it.copy(synced = true)) }
    }

    fun downloadApk(idDispositivo: String, accessToken: String, url: String, context: Context) = apk(idDispositivo, accessToken, url)

    /**
     * code is the primary key, so the query returns at most one row.
     */
    fun checkCode(mode: ReadingMode, code: String): AccessStatus {
        val access = query("code = ?", code).firstOrNull() ?: return AccessStatus.Unknown
        return if (access.burnt) AccessStatus.AlreadyBurnt(access) else AccessStatus.Valid(access)
    }

    /**
     * INSERT OR REPLACE on the primary key makes this an upsert. Values must follow the table's
     * column order.
     */
    fun updateAccess(access: Access) = with(access) {
        database.writableDatabase.execSQL("INSERT OR REPLACE INTO access VALUES (?, ?, ?, ?, ?, ?)", arrayOf<Any?>(code, qualification, show, burnt, device, synced))
    }

    fun unsyncedAccesses() = query("burnt = 1 AND synced = 0")

    /**
     * Integer division floors the result: 1 burnt row out of 3 gives 33. An empty table gives
     * NULL, which COALESCE turns into 0.
     */
    fun getProgress() = count("SELECT COALESCE(100 * SUM(burnt) / COUNT(*), 0) FROM access")

    /**
     * Arguments are bound as strings. The INTEGER affinity of qualification and show converts them
     * before comparison.
     */
    fun burntEntriesQuantity(qualification: Int, show: Int, device: String) = count(
        "SELECT COUNT(*) FROM access WHERE burnt = 1 AND qualification = ? AND show = ? AND device = ?", "$qualification", "$show", device
    )

    /**
     * Reads the first column of the first result row.
     */
    private fun count(sql: String, vararg args: String) = DatabaseUtils.longForQuery(database.readableDatabase, sql, args).toInt()

    /**
     * The where fragment is inserted into the SQL text; values go only through args. Column
     * indexes depend on the CREATE TABLE order.
     */
    private fun query(where: String, vararg args: String) =
        database.readableDatabase.rawQuery("SELECT * FROM access WHERE $where", args).use { c ->
            buildList { while (c.moveToNext()) add(Access(c.getString(0), c.getInt(1), c.getInt(2), c.getInt(3) == 1, c.getString(4), c.getInt(5) == 1)) }
        }
}

class LogsRepository(private val database: AccessDatabase) {
    /**
     * All eight values are required and appended as a new row. isError is stored as 1 or 0.
     */
    fun saveLogGeneral(
        log: String, isError: Boolean, categoryLog: String, habilitationId: String, user: String, idDevice: String,
        modoLecturaTag: String, error: String
    ) = database.writableDatabase.execSQL(
        "INSERT INTO log_general VALUES (?, ?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>(log, isError, categoryLog, habilitationId, user, idDevice, modoLecturaTag, error)
    )
}
