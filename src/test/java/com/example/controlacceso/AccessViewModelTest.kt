/*
 * Runs AccessViewModel against a Python stub server through the real application factory, under
 * Robolectric. LiveData results are polled while the main looper is idled. It checks the token
 * chain, the server calls, code checks and counts on downloaded rows, and whether synchronize
 * writes a log row only when data moved.
 */
package com.example.controlacceso

import android.database.DatabaseUtils.queryNumEntries
import android.os.Looper.getMainLooper
import androidx.lifecycle.*
import com.example.controlacceso.local.db.*
import com.example.controlacceso.local.dtos.AccessStatus.*
import com.example.controlacceso.remote.response.*
import com.example.controlacceso.util.SessionManager
import com.example.controlacceso.viewmodel.AccessViewModel
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessViewModelTest {
    private val app = RuntimeEnvironment.getApplication() as AccessApplication
    /**
     * Port 0 lets the stub pick a free port. The first line it prints is that port.
     */
    private val stub = ProcessBuilder("python3", "stubs/server.py", "0").start()
    private val url = "http://127.0.0.1:${stub.inputStream.bufferedReader().readLine()}/"

    @After
    fun stopStub() = stub.destroy()

    /**
     * Polls up to 300 times, 10 ms apart (about 3 seconds), idling the main looper so posted
     * values get delivered.
     */
    private fun <T> await(value: () -> T?): T {
        repeat(300) { shadowOf(getMainLooper()).idle(); value()?.let { return it }; Thread.sleep(10) }
        error("timed out")
    }

    /**
     * A fresh ViewModelStore gives a new ViewModel each time. The lazy factory still shares the
     * same database and session.
     */
    private fun vm() = ViewModelProvider(ViewModelStore(), app.viewModelFactory)[AccessViewModel::class.java]

    private fun <T> job(job: AccessViewModel.() -> LiveData<T>) = vm().job().let { await { it.value } }

    /**
     * where is a selection clause; "1" counts every row.
     */
    private fun logs(where: String) = queryNumEntries(AccessDatabase(app).readableDatabase, "log_general", where)

    /**
     * Application auth must finish before its token feeds user auth. A wrong password ends in a
     * failed Result, so this returns null.
     */
    private fun token(pass: String = "ana-pass") = job {
        authenticateApplication("controlacceso", "app-secret", url + "auth/app")
        authenticateUser(await { authenticateApkObserver.value }.getOrThrow(), "ana", pass, url + "auth/user")
        authenticateUserObserver
    }.getOrNull()

    private fun download() = job { getAllAccess(token()!!, 1, "1", "", url + "accesos", false); allAccessObserver }.getOrThrow()

    @Test
    fun serverJobs_needTheTokensTheServerIssues() {
        assertNull(token("x"))
        val token = token()!!
        assertEquals(1, job { getHabilitacionControl(token, "1", "", "ana", url + "habilitaciones"); habilitacionObserver }.getOrThrow()[0].id)
        vm().registerDevice("pda-7", "push-7", token, "1", url + "dispositivos")
        await { job { getConfigurations(token, "pda-7", url + "configuracion"); getConfigurationObserver }.getOrNull() }
        // Only the first byte of the body is checked.
        assertEquals('P'.code, job { downloadApk("pda-7", token, url + "apk", app); downloadObserver }.getOrThrow().byteStream().read())
    }

    @Test
    fun accesses_areDownloadedCheckedBurntAndCounted() {
        val (valid, access) = download()
        val burnt = access.copy(burnt = true, device = "pda-1").also(vm()::markAsBurn)
        fun check(code: String) = job { checkCode(ReadingMode.SCANNER, code); accessObservable }
        assertEquals(listOf(Valid(valid), AlreadyBurnt(burnt), Unknown), listOf(check(valid.code), check(burnt.code), check("?")))
        // One of the two downloaded rows is burnt, so progress is 50. The test expects that row to
        // count once for qualification 1, show 10 and "pda-1".
        assertEquals(listOf(50, 1), listOf(job { progress(); accessProgressObserver }, job { queryBurntEntries(1, 10, "pda-1"); pdaEntries }))
    }

    @Test
    fun synchronize_sendsTheBurnt_andLogsOnlyWhenSomethingMoved() {
        download().forEach { vm().markAsBurn(it.copy(burnt = true)) }
        SessionManager(app).apply { userToken = token()!!; serverUrl = url; controlQualification = HabilitacionControlResponse(1) }
        vm().synchronize(app)
        await { logs("log = 'Accesos enviados: 2, recibidos: 0' AND habilitation_id = '1'").takeIf { it > 0 } }
        vm().synchronize(app) // nothing left to send or receive
        // The second synchronize gets time to run before the count, so the test would catch a
        // second log row.
        repeat(50) { shadowOf(getMainLooper()).idle(); Thread.sleep(10) }
        assertEquals(1, logs("1"))
    }
}
