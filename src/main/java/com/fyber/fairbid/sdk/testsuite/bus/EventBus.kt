/*
 * Dispatches Android messages on the main thread to the receivers registered for each message
 * code.
 */
package com.fyber.fairbid.sdk.testsuite.bus

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Hands each message, on the main thread, to the receivers registered for its `what`. */
object EventBus {
    private val receivers = ConcurrentHashMap<Int, CopyOnWriteArrayList<(Message) -> Unit>>()

    fun registerReceiver(what: Int, receiver: (Message) -> Unit) {
        // Receivers are appended, so one registered twice runs twice for each message.
        receivers.getOrPut(what) { CopyOnWriteArrayList() }.add(receiver)
    }

    fun hasReceivers(what: Int) = !receivers[what].isNullOrEmpty()

    /**
     * Created on first use. Returning true marks every message as handled, even one with no
     * receivers.
     */
    val eventBusMainThread: Handler by lazy {
        Handler(Looper.getMainLooper()) { message ->
            receivers[message.what]?.forEach { it(message) }
            true
        }
    }
}
