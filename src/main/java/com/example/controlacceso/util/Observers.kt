/*
 * Wraps LiveData so a coroutine can post a result from any thread. Network failures arrive as a
 * failed Result instead of crashing the scope.
 */
package com.example.controlacceso.util

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Call
import retrofit2.await

class ApiCallObserver<T : Any> : MutableLiveData<Result<T>>() {
    fun build(scope: CoroutineScope, call: Call<T>) = build(scope) { call.await() }

    /**
     * runCatching catches every exception from call, and the outcome is posted once the call ends.
     */
    fun build(scope: CoroutineScope, call: suspend () -> T) = scope.launch { postValue(runCatching { call() }) }
}

class Observer<T> : MutableLiveData<T>() {
    /**
     * Posts the value straight away without launching anything in scope.
     */
    fun build(scope: CoroutineScope, value: T) = postValue(value)
}
