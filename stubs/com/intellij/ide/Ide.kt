// Host stand-in: what the IDE platform answers a command line with, and where it sends one that no starter takes.
package com.intellij.ide

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred

data class CliResult(val exitCode: Int, val message: String?) {
  companion object {
    @JvmField
    val OK = CliResult(0, null)
  }
}

interface AppLifecycleListener {
  fun appFrameCreated(commandLineArgs: List<String>) {}
}

class CommandLineProcessorResult(val future: Deferred<CliResult>)

object CommandLineProcessor {
  // The host would open the files that the arguments name; the stand-in opens none
  fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CommandLineProcessorResult {
    println("Command line handed to the host: $args")
    return CommandLineProcessorResult(CompletableDeferred(CliResult.OK))
  }
}
