/*
 * Wraps CompletableFuture as a future that its holder completes, with listeners run on a chosen
 * executor; FutureUtils.pipe forwards one such future into another.
 */
package com.fyber.fairbid.common.concurrency

import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.concurrent.Executor

/** A future completed by whoever holds it; listeners run on the executor they are added with. */
class SettableFuture<V> private constructor() {
    private val future = CompletableFuture<V>()

    fun interface Listener<V> {
        fun onComplete(result: V?, error: Throwable?)
    }

    val isDone: Boolean
        get() = future.isDone

    /**
     * Returns false and changes nothing when the future is already complete.
     */
    fun set(value: V): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)

    /**
     * Blocks until completion and throws ExecutionException if the future completed with an error.
     */
    fun get(): V = future.get()

    fun addListener(listener: Listener<V>, executor: Executor) {
        // Async completion wraps failures in CompletionException; unwrapping it gives the listener
        // the original error.
        future.whenCompleteAsync({ result, error ->
            listener.onComplete(result, (error as? CompletionException)?.cause ?: error)
        }, executor)
    }

    companion object {
        @JvmStatic
        fun <V> create(): SettableFuture<V> = SettableFuture()
    }
}

object FutureUtils {
    @Suppress("UNCHECKED_CAST")
    fun <V> pipe(from: SettableFuture<V>, to: SettableFuture<V>, executor: Executor) {
        // An error goes to setException; otherwise the value is set, null included.
        from.addListener({ result, error ->
            if (error != null) to.setException(error) else to.set(result as V)
        }, executor)
    }
}
