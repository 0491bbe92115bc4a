package com.github.beltatia.punner.core

import java.security.Permission

object TestingServerSecurityManager : SecurityManager() {

    override fun checkExit(status: Int) {
        // Throwing here turns a System.exit call into an exception.
        throw IllegalAccessException("Exit JVM not allowed.")
    }

    /**
     * A no-op override grants every permission except exit.
     */
    override fun checkPermission(perm: Permission?) {
        // Allow other activities by default
    }

    override fun checkPermission(perm: Permission?, context: Any?) {
        // Allow other activities by default
    }
}
