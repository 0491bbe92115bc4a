/*
 * Checks how PunnerMojo turns include and exclude strings into patterns, how RegexFilter combines
 * those patterns, and how a parallel level string becomes a number.
 */
package com.github.beltatia.punner.maven

import com.github.beltatia.punner.suite.RegexFilter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.Description

class RulesTest {
    @Test
    fun patternsTurnWildcardsAndRegexIntoMatchers() {
        // A dot is escaped, * becomes .*, ? becomes a single dot, and the result is anchored with
        // ^ and $.
        assertEquals("^a\\.B.*Test.$", PunnerMojo.wildcardToRegex("a.B*Test?"))
        assertTrue(PunnerMojo.getPattern("*Test").matcher("a.FooTest").matches())
        assertFalse(PunnerMojo.getPattern("*Test").matcher("a.FooTests").matches())
        assertFalse(PunnerMojo.getPattern("a.b").matcher("axb").matches())
        // A leading ~ takes the rest as a raw regex, so its dot matches any character, and a blank
        // pattern matches every name.
        assertTrue(PunnerMojo.getPattern("~a.b").matcher("axb").matches())
        assertTrue(PunnerMojo.getPattern("  ").matcher("any.Thing").matches())
    }

    @Test
    fun filterNeedsAnIncludeAndNoExclude() {
        val filter = RegexFilter(listOf(PunnerMojo.getPattern("a.*")), listOf(PunnerMojo.getPattern("*.slow")))
        // A name runs only if it matches an include and no exclude, and with both lists empty
        // every name runs.
        assertTrue(filter.shouldRun("a.Foo.fast"))
        assertFalse(filter.shouldRun("a.Foo.slow"))
        assertFalse(filter.shouldRun("b.Foo.fast"))
        assertTrue(RegexFilter(emptyList(), emptyList()).shouldRun("b.Foo.fast"))
        val suite = Description.createSuiteDescription("a.Foo")
        suite.addChild(Description.createTestDescription("a.Foo", "fast"))
        // A suite runs when one of its children matches an include, and it is skipped when its
        // class name matches an exclude.
        assertTrue(RegexFilter(listOf(PunnerMojo.getPattern("a.Foo.fast")), emptyList()).shouldRun(suite))
        assertFalse(RegexFilter(emptyList(), listOf(PunnerMojo.getPattern("a.Foo"))).shouldRun(suite))
    }

    @Test
    fun parallelIsPerCoreOrAPlainNumber() {
        val cores = Runtime.getRuntime().availableProcessors()
        // A trailing c multiplies by the core count, so "2c" on 8 cores gives 16; any other text
        // must be a plain integer.
        assertEquals(2 * cores, PunnerMojo.getParallel("2c"))
        assertEquals(3, PunnerMojo.getParallel("3"))
        try {
            PunnerMojo.getParallel("two")
            fail()
        } catch (expected: NumberFormatException) {
        }
    }
}
