/*
 * Timing and chance helpers for tests. probability runs a block at random, eventually retries
 * until it succeeds or time runs out, and always repeats a block for a period. setTimeout and
 * timer run blocks later on other threads.
 */
package com.github.beltatia.punner.core

import java.util.Random
import java.util.Timer
import java.util.TimerTask

private val R = Random(System.currentTimeMillis())
fun probability(p: Number, body: () -> Any?): Otherwise {
    // With p at 1 or above, the body always runs, because nextDouble is below 1.
    if (R.nextDouble() <= p.toDouble()) {
        body()
        return Otherwise(true)
    } else {
        return Otherwise(false)
    }
}

/**
 * Example: timeout 250 and interval 100 with a body that keeps throwing gives attempts near 0, 100
 * and 200 ms, then the last error is rethrown at about 300 ms.
 */
fun <T> eventually(timeout: Long, interval: Long = 100, body: () -> T): T {
    var to = timeout
    while (true) {
        val deadline = to + System.currentTimeMillis()
        try {
            return body()
        } catch (lastError: Throwable) {
            Thread.sleep(interval)
            to = deadline - System.currentTimeMillis()
            if (to > 0)
                continue
            else
                throw lastError
        }
    }
}

/**
 * The body runs at least once, and its exceptions propagate at once. With timeout 250 and interval
 * 100 it runs three times.
 */
fun always(timeout: Long, interval: Long = 100, body: () -> Any?) {
    var to = timeout
    while (true) {
        val deadline = to + System.currentTimeMillis()
        body()
        Thread.sleep(interval)
        to = deadline - System.currentTimeMillis()
        if (to <= 0)
            break
    }
}

fun setTimeout(timeout: Long, body: () -> Any?): Thread {
    val thread = Thread({
        Thread.sleep(timeout)
        body()
    })
    thread.start()
    return thread
}

fun timer(delay: Long, period: Long, body: () -> Any?): Timer {
    // Timer() uses a non-daemon thread, so the caller must cancel the returned timer.
    val timer = Timer();
    timer.schedule(object : TimerTask() {
        override fun run() {
            body()
        }
    }, delay, period)
    return timer
}
