/*
 * Fixture classes run under the Punner runner, with one method for each outcome PunnerTest checks:
 * pass, assertion failure, timeout, expected exception present or missing, ignore, assumption
 * failure, process exit, a hard kill and an @After that throws.
 */
package com.github.beltatia.punner.core

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assume
import org.junit.Ignore
import org.junit.Test
import org.junit.runner.RunWith

/** Run by PunnerTest through JUnitCore; not named *Test, so Surefire leaves it alone. */
@RunWith(Punner::class)
class PunnerFixture {
    @Test
    fun passes() {
        // Prints the process id so PunnerTest can check that it differs from its own.
        println("pid=" + ProcessHandle.current().pid())
    }

    @Test
    fun fails() {
        assertEquals(1, 2)
    }

    @Test(timeout = 300)
    fun timesOut() {
        Thread.sleep(10000)
    }

    @Test(expected = IllegalStateException::class)
    fun throwsExpected() {
        throw IllegalStateException()
    }

    @Test(expected = IllegalStateException::class)
    fun missesExpected() {
    }

    @Ignore
    @Test
    fun ignored() {
    }

    @Test
    fun exits() {
        System.exit(1)
    }

    @Test
    fun assumes() {
        Assume.assumeTrue(false)
    }

    @Test
    fun crashes() {
        // Kills its own process with signal 9, and the sleep keeps the method from returning
        // before the signal lands.
        ProcessBuilder("kill", "-9", ProcessHandle.current().pid().toString()).start().waitFor()
        Thread.sleep(10000)
    }
}

@RunWith(Punner::class)
class AfterFailsFixture {
    @After
    fun after() {
        throw IllegalStateException("after")
    }

    @Test
    fun failsInAfter() {
    }
}
