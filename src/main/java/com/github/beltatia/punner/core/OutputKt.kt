package com.github.beltatia.punner.core

/**
 * System property read once when Output is first initialized; a blank value counts as unset.
 */
const val OUTPUT_PATH = "punner.output-path"
