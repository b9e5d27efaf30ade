// Host stand-in: the running application of the IDE platform, and its restarter.
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.application.edtExecutor
import com.intellij.openapi.components.ComponentManagerEx
import java.awt.GraphicsEnvironment
import java.util.concurrent.ConcurrentHashMap
import kotlin.system.exitProcess

val application: Application = object : Application, ComponentManagerEx {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  override val isHeadlessEnvironment: Boolean get() = GraphicsEnvironment.isHeadless()

  override fun invokeLater(runnable: Runnable) = edtExecutor.execute(runnable)

  override fun invokeAndWait(runnable: Runnable) {
    if (Thread.currentThread().name == "EDT") runnable.run() else edtExecutor.submit(runnable).get()
  }

  // This stub ignores all three flags and ends the process with code 0, unlike the platform, which
  // can ask to confirm or restart.
  override fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean) {
    println("Application exit")
    exitProcess(0)
  }

  override suspend fun <T : Any> getServiceAsync(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}

object Restarter {
  // The arguments that a restart would start the application with
  @Volatile
  private var mainAppArgs: List<String> = emptyList()

  fun setMainAppArgs(args: List<String>) {
    mainAppArgs = args
  }
}
