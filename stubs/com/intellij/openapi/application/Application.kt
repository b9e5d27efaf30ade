// Host stand-in: the IDE platform's application, its starters, its paths and its event thread.
package com.intellij.openapi.application

import com.intellij.ide.CliResult
import java.nio.file.Path
import java.util.concurrent.Executors
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher

interface Application {
  val isHeadlessEnvironment: Boolean
  fun invokeLater(runnable: Runnable)
  fun invokeAndWait(runnable: Runnable)
  fun exit(force: Boolean, exitConfirmed: Boolean, restart: Boolean)
}

interface ApplicationStarter {
  val isHeadless: Boolean get() = true
  val requiredModality: Int get() = NOT_IN_EDT

  fun premain(args: List<String>) {}

  fun main(args: List<String>) {}

  fun canProcessExternalCommandLine(): Boolean = false

  suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult =
    throw UnsupportedOperationException("${javaClass.name} takes no external command line")

  companion object {
    const val NOT_IN_EDT: Int = 0
    const val ANY_MODALITY: Int = 1

    // The host finds starters by the command names that plug-ins register; the stand-in registers none
    fun findStarter(key: String): ApplicationStarter? = null
  }
}

abstract class ModernApplicationStarter : ApplicationStarter {
  abstract suspend fun start(args: List<String>)
}

object PathManager {
  /**
   * The home path here is the working folder, while the platform gives the IDE's installation
   * folder.
   */
  @JvmStatic
  fun getHomePath(): String = System.getProperty("user.dir")

  @JvmStatic
  fun getConfigDir(): Path = Path.of(System.getProperty("user.home"), ".config", "unattended-host")
}

// One daemon thread stands for the event dispatch thread
internal val edtExecutor = Executors.newSingleThreadExecutor { Thread(it, "EDT").apply { isDaemon = true } }

private val edtDispatcher = edtExecutor.asCoroutineDispatcher()

val Dispatchers.EDT: CoroutineDispatcher get() = edtDispatcher

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

/**
 * This stub gives an empty context, so a coroutine carries no modality, unlike the platform, whose
 * element carries the modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext
