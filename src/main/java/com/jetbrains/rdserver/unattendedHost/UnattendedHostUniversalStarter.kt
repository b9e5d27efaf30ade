/*
 * Starts an IDE as an unattended remote-development host: it runs shared host setup, then hands
 * control to another application starter chosen from the arguments. The first argument is dropped
 * and remote-dev arguments are stripped, and the first remaining element picks the delegate. Both
 * premain and start rebuild this cleaned list from the raw arguments. External command lines are
 * cleaned the same way before being processed.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.ide.CommandLineProcessor
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.ApplicationStarter
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.openapi.application.asContextElement
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.ports.PortSpecs
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class UnattendedHostUniversalStarter : ModernApplicationStarter() {
  // Hook for subclasses, called before the delegate starter is started
  open suspend fun beforeDelegatingInStart(args: List<String>) {
  }

  private fun getCleanedArguments(args: List<String>): List<String> =
    UnattendedStarterUtil.stripRemoteDevArguments(args.drop(1)).toList()

  /**
   * Cleaned ["inspect", "x"] looks up a starter for "inspect" and still passes "inspect" along to
   * it; an empty list or an unknown command falls back to IdeStarter.
   */
  private fun getDelegateStarter(args: List<String>): ApplicationStarter =
    args.getOrNull(0)?.let { ApplicationStarter.findStarter(it) } ?: IdeStarter()

  open val defaultPort: PortSpec = PortSpecs.unattendedHost

  override val isHeadless: Boolean = false

  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    val cleanedArguments = getCleanedArguments(args)
    getDelegateStarter(cleanedArguments).premain(cleanedArguments)
  }

  override suspend fun start(args: List<String>) {
    // Host setup sees the raw arguments minus the first, before remote-dev arguments are stripped.
    UnattendedStarterUtil.start(defaultPort, args.drop(1))
    // Our HostStarter may accept and remove some arguments, so clean them out
    val parsedArgs = getCleanedArguments(args)
    beforeDelegatingInStart(parsedArgs)
    val delegateStarter = getDelegateStarter(parsedArgs)
    if (delegateStarter is ModernApplicationStarter) {
      delegateStarter.start(parsedArgs)
    } else {
      // A NOT_IN_EDT starter runs main in the caller's context, an ANY_MODALITY starter runs on
      // the EDT under any modality, and every other starter runs on the EDT with the default
      // modality.
      withContext(when (delegateStarter.requiredModality) {
        ApplicationStarter.NOT_IN_EDT -> EmptyCoroutineContext
        ApplicationStarter.ANY_MODALITY -> Dispatchers.EDT + ModalityState.any().asContextElement()
        else -> Dispatchers.EDT
      }) { delegateStarter.main(parsedArgs) }
    }
  }

  /**
   * Returning true sends every external command line here.
   */
  override fun canProcessExternalCommandLine(): Boolean {
    return true
  }

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Our HostStarter may accept and remove some arguments, so clean them out
    val parsedArgs = getCleanedArguments(args)
    return CommandLineProcessor.processExternalCommandLine(parsedArgs, currentDirectory).future.await()
  }
}
