/*
 * Opens the dialog that the command line names: start and a forwarded command line both reach
 * processExternalCommandLine, which passes the name and this starter to
 * ProcessExternalCommandLineCoroutine, while invokeAction runs a registered action by its id.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.application.ModernApplicationStarter

/**
 * Opens the dialog that the command line asks for: the first argument after the command names it.
 */
class ShowDialogStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    processExternalCommandLine(args, null)
  }

  override fun canProcessExternalCommandLine(): Boolean = true

  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    // Index 0 is the command itself, so with no further argument the name is null.
    val requestedDialog = args.getOrNull(1)
    return ProcessExternalCommandLineCoroutine(requestedDialog, this).invokeSuspend()
  }

  fun invokeAction(actionId: String) {
    val action = ActionManager.getInstance().getAction(actionId) ?: error("No action is registered as $actionId")
    action.actionPerformed()
  }
}
