/*
 * A JUnit runner that passes every call to one inner runner, chosen at construction: a plain
 * BlockJUnit4ClassRunner when Debug.debugEnabled is set, otherwise InternalPunner.
 */
package com.github.beltatia.punner.core

import org.junit.runner.Description
import org.junit.runner.Runner
import org.junit.runner.manipulation.Filter
import org.junit.runner.manipulation.Filterable
import org.junit.runner.notification.RunNotifier
import org.junit.runners.BlockJUnit4ClassRunner
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class Punner(testClass: Class<*>) : Runner(), Filterable {
    private val runner: Runner = if (Debug.debugEnabled) {
        LOG.debug("Using BlockJUnit4ClassRunner for debugEnabled.")
        BlockJUnit4ClassRunner(testClass)
    } else {
        LOG.debug("Using InternalPunner.")
        InternalPunner(testClass)
    }

    override fun run(notifier: RunNotifier) {
        runner.run(notifier)
    }

    override fun getDescription(): Description {
        return runner.description
    }

    override fun filter(filter: Filter) {
        // Applies the filter to the delegate, so filtering acts on the inner runner's tests.
        filter.apply(runner)
    }

    companion object {
        private val LOG: Logger = LoggerFactory.getLogger(Punner::class.java)!!
    }
}
