/*
 * Checks the retry helpers eventually and always, and the probability/otherwise pair, by counting
 * how often each body is called.
 */
package com.github.beltatia.punner.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    @Test
    fun eventuallyRetriesUntilTheBodyPassesAndRethrowsTheLastError() {
        var calls = 0
        // The body throws on calls one and two and returns on call three, so eventually returns
        // "done" after exactly three calls.
        assertEquals("done", eventually(2000, 10) {
            calls++
            if (calls < 3) throw AssertionError("not yet")
            "done"
        })
        assertEquals(3, calls)

        calls = 0
        val error = try {
            // A body that never passes keeps running until the 200 limit runs out, and then the
            // error from the last call is rethrown, so its message names the final count.
            eventually(200, 20) { calls++; throw AssertionError("call $calls") }
        } catch (e: AssertionError) {
            e
        }
        assertTrue(calls > 1)
        assertEquals("call $calls", error.message)
    }

    @Test
    fun alwaysRunsTheBodyUntilTheTimeoutAndStopsAtAThrow() {
        var calls = 0
        val start = System.currentTimeMillis()
        // always keeps calling the body until at least 200 ms have passed, which the elapsed-time
        // check below confirms.
        always(200, 20) { calls++ }
        assertTrue(System.currentTimeMillis() - start >= 200)
        assertTrue(calls > 1)

        calls = 0
        val error = try {
            // The throw on call three ends always at once and propagates, long before the 10000
            // limit.
            always(10000, 10) { calls++; if (calls == 3) throw IllegalStateException("stop") }
            null
        } catch (e: IllegalStateException) {
            e
        }
        assertEquals("stop", error?.message)
        assertEquals(3, calls)
    }

    @Test
    fun probabilityOneRunsTheBodyAndZeroRunsOtherwise() {
        val ran = mutableListOf<String>()
        probability(1) { ran.add("body 1") } otherwise { ran.add("otherwise 1") }
        probability(0) { ran.add("body 0") } otherwise { ran.add("otherwise 0") }
        assertEquals(listOf("body 1", "otherwise 0"), ran)
    }
}
