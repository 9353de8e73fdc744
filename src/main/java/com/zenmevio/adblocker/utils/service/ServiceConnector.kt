/*
 * Keeps a typed handle to a started and bound service: bind starts and binds, the system then
 * delivers the binder, and unbind tells the client, drops the handle and unbinds.
 */
package com.zenmevio.adblocker.utils.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

/** Starts and binds a service, and holds the client's handle while it is connected. */
class ServiceConnector<T>(private val context: Context, private val callbacks: ServiceConnectionCallbacks<T>) :
    ServiceConnection {
    private var service: T? = null
    private var bound = false

    fun bind(intent: Intent) {
        // Starting before binding keeps the service running after unbind.
        context.startService(intent)
        bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE)
    }

    fun unbind() {
        service?.let { callbacks.onDisconnect(it) }
        service = null
        // Skipped when bindService returned false, since unbindService rejects a connection that
        // was never registered.
        if (bound) context.unbindService(this)
        bound = false
    }

    fun current(): T? = service

    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
        service = callbacks.convert(binder)
    }

    override fun onServiceDisconnected(name: ComponentName) {
        service = null
    }
}
