/*
 * Builds the ViewModel factory once per process, on first use. Every AccessViewModel it creates
 * shares one AccessDatabase, one AccessService and one SessionManager.
 */
package com.example.controlacceso

import android.app.Application
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.example.controlacceso.local.db.AccessDatabase
import com.example.controlacceso.repository.*
import com.example.controlacceso.util.SessionManager
import com.example.controlacceso.viewmodel.AccessViewModel
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AccessApplication : Application() {
    val viewModelFactory by lazy {
        val database = AccessDatabase(this)
        // The base URL only satisfies the builder. Every AccessService method takes an @Url
        // argument, and an absolute URL there replaces the base.
        val service = Retrofit.Builder().baseUrl("http://localhost/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(AccessService::class.java)
        val sessionManager = SessionManager(this)
        viewModelFactory { initializer { AccessViewModel(AccessRepository(service, database), LogsRepository(database), sessionManager) } }
    }
}
