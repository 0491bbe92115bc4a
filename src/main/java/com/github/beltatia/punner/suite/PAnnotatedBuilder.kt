/*
 * When overrideDefault is set, runs a class with Punner if it has no explicit runner or would get
 * JUnit's block runner; classes that name another runner keep it.
 */
package com.github.beltatia.punner.suite

import com.github.beltatia.punner.core.Punner

import org.junit.internal.builders.AnnotatedBuilder
import org.junit.runner.Runner
import org.junit.runners.BlockJUnit4ClassRunner
import org.junit.runners.model.RunnerBuilder
import org.slf4j.LoggerFactory

class PAnnotatedBuilder(runnerBuilder: RunnerBuilder, private val overrideDefault: Boolean) : AnnotatedBuilder(runnerBuilder) {

    override fun runnerForClass(testClass: Class<*>): Runner? {
        val runner = super.runnerForClass(testClass)
        // A null runner here means no @RunWith. The is-check also catches @RunWith naming a
        // BlockJUnit4ClassRunner subclass.
        return if (overrideDefault && (runner == null || runner is BlockJUnit4ClassRunner)) {
            LOG.debug("Override default runner with Punner.")
            Punner(testClass)
        } else {
            runner
        }
    }

    companion object {
        private val LOG = LoggerFactory.getLogger(PAnnotatedBuilder::class.java)
    }
}
