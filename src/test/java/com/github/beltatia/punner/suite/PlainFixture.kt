package com.github.beltatia.punner.suite

import org.junit.Assert.assertTrue
import org.junit.Ignore
import org.junit.Test

/** A plain JUnit class run by ExecutorTest and PunnerMojoTest; not named *Test. */
class PlainFixture {
    @Test
    fun passes() {
        println("printed by PlainFixture.passes")
    }

    @Test
    fun fails() {
        assertTrue(false)
    }

    @Test
    fun excluded() {
        throw IllegalStateException("filtered out")
    }

    @Ignore
    @Test
    fun ignored() {
    }
}
