package com.github.beltatia.punner.report

/**
 * ANSI escape codes for coloured console output.
 */
object Color {
    /**
     * Ends a coloured span; without it, later console output stays coloured.
     */
    const val ANSI_RESET = "\u001B[0m"
    const val ANSI_RED = "\u001B[31m"
    const val ANSI_GREEN = "\u001B[32m"
    const val ANSI_YELLOW = "\u001B[33m"
}
