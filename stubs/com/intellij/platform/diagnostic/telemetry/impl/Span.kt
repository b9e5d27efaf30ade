// Host stand-in: runs an action inside a named telemetry span; with the no-op tracer only the action is left.
package com.intellij.platform.diagnostic.telemetry.impl

suspend fun <T> span(name: String, action: suspend () -> T): T = action()
