// Host stand-in: the IDE platform's logger, written on java.util.logging.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

class Logger private constructor(private val delegate: java.util.logging.Logger) {
  fun trace(message: String) = delegate.finer(message)

  fun info(message: String) = delegate.info(message)

  fun warn(message: String) = delegate.warning(message)

  fun error(message: String, t: Throwable? = null) = delegate.log(Level.SEVERE, message, t)

  companion object {
    @JvmStatic
    fun getInstance(category: Class<*>): Logger = Logger(java.util.logging.Logger.getLogger(category.name))
  }
}

inline fun <reified T : Any> logger(): Logger = Logger.getInstance(T::class.java)

// Marks an exception that steers control flow and is not to be logged as a fault
interface ControlFlowException
