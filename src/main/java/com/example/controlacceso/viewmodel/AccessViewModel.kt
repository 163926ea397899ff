/*
 * Exposes access-control operations to the UI by running each repository call in a coroutine tied
 * to this ViewModel's lifetime and publishing results through observer objects and LiveData fields
 * that the UI reads. Most request methods await a repository call and pass both the coroutine
 * scope and the result to an observer's build method. checkCode posts its result to a LiveData
 * field instead, and markAsBurn publishes nothing. Synchronization is a chain: synchronize gathers
 * unsynced accesses and session values, then syncUpAccess sends them, marks them locally,
 * refetches the list and writes a log entry.
 */
package com.example.controlacceso.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.controlacceso.R
import com.example.controlacceso.local.db.Access
import com.example.controlacceso.local.dtos.AccessErrorDTO
import com.example.controlacceso.local.dtos.AccessStatus
import com.example.controlacceso.local.dtos.DeviceDTO
import com.example.controlacceso.remote.response.HabilitacionControlResponse
import com.example.controlacceso.remote.response.OperacionControlAcceso
import com.example.controlacceso.remote.response.ReadingMode
import com.example.controlacceso.remote.response.RegistrationDeviceResponse
import com.example.controlacceso.repository.AccessRepository
import com.example.controlacceso.repository.LogsRepository
import com.example.controlacceso.util.ApiCallObserver
import com.example.controlacceso.util.Observer
import com.example.controlacceso.util.SessionManager
import kotlinx.coroutines.launch
import okhttp3.ResponseBody

class AccessViewModel(
    private val accessRepository: AccessRepository,
    private val logRepository: LogsRepository,
    private val sessionManager: SessionManager
) : ViewModel() {

    /**
     * Each observer property is lazy, so its instance is created the first time either the UI or a
     * request method reads it, and both then share that same instance.
     */
    val authenticateApkObserver by lazy {
        ApiCallObserver<String>()
    }

    val authenticateUserObserver by lazy {
        ApiCallObserver<String>()
    }

    val habilitacionObserver by lazy {
        ApiCallObserver<List<HabilitacionControlResponse>>()
    }

    val allAccessObserver by lazy {
        ApiCallObserver<List<Access>>()
    }

    val syncAccessObserver by lazy {
        MutableLiveData<List<AccessErrorDTO>>()
    }

    val getConfigurationObserver by lazy {
        ApiCallObserver<DeviceDTO>()
    }

    private val registerObserver by lazy {
        ApiCallObserver<RegistrationDeviceResponse>()
    }

    val accessObservable by lazy {
        MutableLiveData<AccessStatus>()
    }

    val downloadObserver by lazy {
        ApiCallObserver<ResponseBody>()
    }

    val accessProgressObserver by lazy {
        Observer<Int>()
    }

    val pdaEntries by lazy {
        Observer<Int>()
    }

    fun authenticateApplication(user: String, pass: String, url: String) {
        viewModelScope.launch {
            authenticateApkObserver.build(this, accessRepository.authenticateApplication(user, pass, url))
        }
    }

    fun authenticateUser(appToken: String, user: String, pass: String, url: String) {
        viewModelScope.launch {
            authenticateUserObserver.build(this, accessRepository.authenticateUser(appToken, user, pass, url))
        }
    }

    fun getHabilitacionControl(
        userToken: String,
        version: String,
        deviceID: String,
        user: String,
        url: String
    ) {
        viewModelScope.launch {
            val call = accessRepository.getHabilitacionControl(
                userToken,
                version,
                deviceID,
                user,
                url
            )

            habilitacionObserver.build(this, call)
        }
    }

    fun getAllAccess(
        userToken: String,
        habilitacionID: Long,
        version: String,
        deviceID: String,
        url: String,
        all: Boolean
    ) {
        // The repository receives deviceID before version, which is a different order from this
        // method's own parameters.
        viewModelScope.launch {
            allAccessObserver.build(
                this, accessRepository.getAllAccessAsync(
                    userToken, habilitacionID, deviceID, version, url, all
                )
            )
        }
    }

    /**
     * Sends pending accesses (if any), refreshes the access list and logs the
     * result when something was sent or received.
     */
    fun syncUpAccess(
        context: Context,
        userToken: String,
        user: String,
        version: String,
        qualificationId: Long,
        deviceID: String,
        access: List<Access>,
        url: String
    ) {
        viewModelScope.launch {
            // With an empty list, the network send and the local marking are both skipped, but the
            // refetch and the possible log entry below still run.
            if (access.isNotEmpty()) {
                val response = accessRepository.syncAccess(
                    userToken,
                    user,
                    qualificationId,
                    deviceID,
                    access,
                    version,
                    url,
                )
                // This step runs only after syncAccess returns, because it needs the server
                // response to decide how the local records are marked.
                accessRepository.markSyncAccesses(access, response)
            }

            // The refetch ignores the url parameter and builds its own address from the session.
            // It requests a partial list (all = false), and the result may be null.
            val unsynced = getNotForcedAccess(
                userToken,
                qualificationId,
                deviceID,
                version,
                sessionManager.makeUrlAccesos(),
                false
            )

            // A log entry is written only if something was sent or the refetch returned entries.
            // For example, an empty access list together with a null or empty refetch writes
            // nothing. Sending 3 accesses with 5 refetched writes a message built from 3 and 5.
            if (access.isNotEmpty() || !unsynced.isNullOrEmpty()) {
                logRepository.saveLogGeneral(
                    log = context.getString(
                        R.string.send_access_message,
                        access.size,
                        unsynced?.size
                    ),
                    isError = false,
                    categoryLog = OperacionControlAcceso.ACCESO_SINC_IDA.name,
                    habilitationId = sessionManager.controlQualification?.id
                        ?.toString().orEmpty(),
                    user = sessionManager.userName,
                    idDevice = sessionManager.getDeviceId(context).orEmpty(),
                    modoLecturaTag = sessionManager.connectionMode,
                    error = ""
                )
            }
        }
    }

    /**
     * This thin suspend wrapper returns the repository's nullable list unchanged, so callers must
     * handle null.
     */
    private suspend fun getNotForcedAccess(
        userToken: String,
        habilitacionID: Long,
        deviceID: String,
        version: String,
        url: String,
        all: Boolean
    ): List<Access>? {
        return accessRepository.getAllAccess(
            userToken,
            habilitacionID,
            deviceID,
            version,
            url,
            all
        )
    }

    fun getConfigurations(userToken: String, deviceID: String, url: String) {
        viewModelScope.launch {
            getConfigurationObserver.build(
                this,
                accessRepository.getConfigurationAsync(userToken, deviceID, url)
            )
        }
    }

    fun registerDevice(
        idDispositivo: String,
        registrationId: String,
        ca_header: String,
        version: String,
        url: String
    ) {
        viewModelScope.launch {
            val call = accessRepository.registerDevice(
                idDispositivo,
                registrationId,
                ca_header,
                version,
                url
            )

            registerObserver.build(this, call)
        }
    }

    fun checkCode(mode: ReadingMode, code: String) {
        viewModelScope.launch {
            // The check result is delivered through postValue, so observers receive it on the main
            // thread after the coroutine resumes.
            accessObservable.postValue(accessRepository.checkCode(mode, code))
        }
    }

    fun markAsBurn(access: Access) {
        viewModelScope.launch {
            // The change is only saved. No observer is notified, and any failure is not reported
            // to the UI.
            accessRepository.updateAccess(access)
        }
    }

    fun synchronize(ctx: Context) {
        viewModelScope.launch {
            // The unsynced accesses are read before syncUpAccess is called. syncUpAccess starts
            // its own coroutine, so this coroutine finishes without waiting for the upload.
            val access = accessRepository.unsyncedAccesses()
            // Every argument except the access list comes from the session. A missing control
            // qualification becomes 0L, and a missing device ID becomes an empty string.
            syncUpAccess(
                ctx,
                sessionManager.userToken,
                sessionManager.userName,
                sessionManager.getVersion(ctx),
                sessionManager.controlQualification?.id?.toLong() ?: 0L,
                sessionManager.getDeviceId(ctx).orEmpty(),
                access,
                sessionManager.makeUrlAccesos()
            )
        }
    }

    fun downloadApk(idDispositivo: String, accessToken: String, url: String, context: Context) {
        viewModelScope.launch {
            // The repository receives the Context so it can work with the download. The resulting
            // body is handed to downloadObserver for the UI to consume.
            downloadObserver.build(
                this,
                accessRepository.downloadApk(idDispositivo, accessToken, url, context)
            )
        }
    }

    fun progress() {
        viewModelScope.launch {
            // Progress is read once per call. To see updates, the caller must call progress again.
            accessProgressObserver.build(this, accessRepository.getProgress())
        }
    }

    /**
     * Null arguments are replaced before the query: a null qualification or show becomes 0, and a
     * null device becomes an empty string. So queryBurntEntries(null, 5, null) queries with 0, 5
     * and "".
     */
    fun queryBurntEntries(qualification: Int?, show: Int?, device: String?) {
        viewModelScope.launch {
            pdaEntries.build(
                this,
                accessRepository.burntEntriesQuantity(
                    qualification ?: 0,
                    show ?: 0,
                    device ?: ""
                )
            )
        }
    }
}
