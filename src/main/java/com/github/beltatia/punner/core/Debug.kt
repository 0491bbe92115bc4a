package com.github.beltatia.punner.core

import java.lang.management.ManagementFactory

/**
 * True when the current JVM was started with a JDWP agent
 * (`-Xrunjdwp` or `-agentlib:jdwp`), unless the system property
 * `punner.debug` is set to `true`.
 */
internal object Debug {

    /**
     * Evaluated once when the object is first touched, so setting the property later has no effect
     * on this value.
     */
    val debugEnabled: Boolean = run {
        val jdwp = ManagementFactory.getRuntimeMXBean().inputArguments.any {
            it.startsWith("-Xrunjdwp") || it.startsWith("-agentlib:jdwp")
        }
        val forced = System.getProperty("punner.debug") == "true"
        jdwp && !forced
    }
}
