/*
 * Decides which JUnit tests and suites run by matching names against include and exclude regex
 * patterns. The Description overload builds the name and delegates to the String overload, and for
 * suites it recurses into their children.
 */
package com.github.beltatia.punner.suite

import org.junit.runner.Description
import org.junit.runner.manipulation.Filter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.regex.Pattern

class RegexFilter(val includes: Collection<Pattern>, val excludes: Collection<Pattern>) : Filter() {

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(RegexFilter::class.java)!!
    }

    override fun shouldRun(description: Description): Boolean {
        LOG.debug("Checking {}", description)
        // A test is matched as "Class.method", a suite by class name, or by its tests when its name
        // is not excluded; patterns must match the whole string.
        val name = if (description.isTest) "${description.className}.${description.methodName}" else description.className
        // A suite whose own name fails the includes still runs if any descendant passes. For
        // example, with includes `a.B.t1`, suite `a.B` fails, is not excluded, and child `a.B.t1`
        // matches, so the result is true.
        return shouldRun(name) || (!description.isTest && excludes.none { it.matcher(name).matches() } && description.children.any { shouldRun(it) })
    }

    /**
     * An empty include list admits every name. Excludes are checked last, so a name matching both
     * an include and an exclude is rejected.
     */
    internal fun shouldRun(name: String): Boolean {
        if (!includes.isEmpty()) {
            if (!includes.stream().anyMatch { p -> p.matcher(name).matches() }) {
                LOG.debug("{} -> {}", name, false)
                return false
            }
        }

        return if (excludes.stream().anyMatch { p -> p.matcher(name).matches() }) {
            LOG.debug("{} -> {}", name, false)
            false
        } else {
            LOG.debug("{} -> {}", name, true)
            true
        }
    }

    override fun describe(): String {
        return "include " + includes + ", exclude " + excludes
    }
}
