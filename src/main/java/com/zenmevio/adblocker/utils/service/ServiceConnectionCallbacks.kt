/*
 * Lets ServiceConnector turn a binder into a typed handle and tell the client before that handle
 * goes away.
 */
package com.zenmevio.adblocker.utils.service

import android.os.IBinder

interface ServiceConnectionCallbacks<T> {
    /** Makes the client's handle from the bound service's binder. */
    fun convert(binder: IBinder): T

    /** Called with the handle just before the service is unbound. */
    fun onDisconnect(service: T)
}
