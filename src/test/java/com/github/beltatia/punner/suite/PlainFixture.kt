package com.github.beltatia.punner.suite

import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Ignore
import org.junit.Test

/** A plain JUnit class run by ExecutorTest and PunnerMojoTest; not named *Test. */
class PlainFixture {
    @Test
    fun passes() {
        // PunnerMojoTest looks for this text in this method's log file.
        println("printed by PlainFixture.passes")
    }

    @Test
    fun fails() {
        assertTrue(false)
    }

    @Test
    fun excluded() {
        // Throws only if the filter does not exclude it.
        throw IllegalStateException("filtered out")
    }

    @Ignore
    @Test
    fun ignored() {
    }
}

/** Its BeforeClass fails, so JUnit reports a failure for the class itself; run by ExecutorTest. */
class SetupFailsFixture {
    companion object {
        @BeforeClass
        @JvmStatic
        fun setup() {
            // Fails before neverRuns, so only the class-level error is reported.
            throw IllegalStateException("setup")
        }
    }

    @Test
    fun neverRuns() {
    }
}
