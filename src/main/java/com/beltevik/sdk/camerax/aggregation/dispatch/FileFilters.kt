package com.beltevik.sdk.camerax.aggregation.dispatch

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * The coroutine contexts camera events run on: one event thread shared by the plugins and one for
 * the capture sync dispatcher, so events keep their order.
 */
object FileFilters {
    /** Name prefix of the threads [createExecutor] starts. */
    const val executorConfig = "CameraEvents"

    private val counter = AtomicInteger()

    fun createExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "$name-${counter.incrementAndGet()}").apply { isDaemon = true }
    }

    private val events: CoroutineDispatcher by lazy { createExecutor(executorConfig).asCoroutineDispatcher() }
    private val eventHandler: CoroutineDispatcher by lazy { createExecutor("EventHandler").asCoroutineDispatcher() }

    fun eventContext(): CoroutineDispatcher = events

    fun eventHandlerContext(): CoroutineDispatcher = eventHandler
}
