/*
 * Runs the @Test methods of one class as JUnit children, handing each run to a pooled runner
 * instead of invoking it directly. Descriptions are built once at construction. runChild reports
 * @Ignore methods as ignored; otherwise it passes the class, method name, a per-test notifier, the
 * @Test timeout and expected type, and an Output log file to the pool, which is closed after the
 * whole class has run.
 */
package com.github.beltatia.punner.core

import java.util.concurrent.ConcurrentHashMap
import org.junit.Ignore
import org.junit.Test
import org.junit.internal.runners.model.EachTestNotifier
import org.junit.runner.Description
import org.junit.runner.notification.RunNotifier
import org.junit.runners.ParentRunner
import org.junit.runners.model.FrameworkMethod
import org.slf4j.LoggerFactory

class InternalPunner(private val testClass: Class<*>)
    : ParentRunner<FrameworkMethod>(testClass) {

    /**
     * Filled in init for every child, so describeChild is a plain lookup that returns null for an
     * unknown method.
     */
    private val methodDescriptions = ConcurrentHashMap<FrameworkMethod, Description>()

    private val pool: PooledRunner by lazy { pooledRunner }

    companion object {
        private val LOG = LoggerFactory.getLogger(InternalPunner::class.java)!!
    }

    init {
        LOG.debug("Create Internal Punner: $testClass")
        for (method in children) {
            methodDescriptions[method] =
                Description.createTestDescription(getTestClass().javaClass, method.name, *method.annotations)
        }
    }

    override fun run(notifier: RunNotifier) {
        super.run(notifier)
        // Closing only after super.run means the pool serves every child before it shuts.
        pool.close()
    }

    override fun runChild(child: FrameworkMethod, notifier: RunNotifier) {
        LOG.debug("Run child: {}", child)
        val description = describeChild(child)
        if (isIgnored(child)) {
            notifier.fireTestIgnored(description)
        } else {
            val methodNotifier = EachTestNotifier(notifier, description)
            // This is non-null here because getChildren yields only methods annotated with Test.
            val annotation = child.method.getAnnotation(Test::class.java)
            val outputFile = Output.logFile(testClass.name, child.name)
            LOG.debug("Output file for {}.{}: {}", testClass, child.name, outputFile)
            pool.run(testClass, child.name, methodNotifier, annotation.timeout, annotation.expected.java, outputFile)
        }
    }

    override fun getChildren(): List<FrameworkMethod> {
        return getTestClass().getAnnotatedMethods(Test::class.java)
    }

    override fun describeChild(child: FrameworkMethod): Description? = methodDescriptions[child]

    override fun isIgnored(child: FrameworkMethod): Boolean = child.getAnnotation(Ignore::class.java) != null

}
