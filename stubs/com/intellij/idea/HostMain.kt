// Example of the host's part, which the IDE platform does when it loads this plug-in: it creates the starter that the
// first argument names (a class name; a bare name is taken from com.jetbrains.rdserver.unattendedHost) and hands it all
// the arguments, with that name first as the host hands a starter its command: premain(args), then start(args) in a coroutine.
// The process stays up while the started host runs, until application.exit(...) is called or the process is stopped.
package com.intellij.idea

import com.intellij.openapi.application.ModernApplicationStarter
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
  val name = args.firstOrNull() ?: error("Give a starter's class name, then its arguments")
  val className = if ('.' in name) name else "com.jetbrains.rdserver.unattendedHost.$name"
  println("Creating $className")
  val starter = Class.forName(className).getDeclaredConstructor().newInstance() as ModernApplicationStarter
  val starterArgs = args.toList()
  println("Calling premain($starterArgs)")
  starter.premain(starterArgs)
  runBlocking {
    launch {
      println("Calling start($starterArgs)")
      starter.start(starterArgs)
      println("Started; the host runs until it exits or is stopped")
    }.join()
    awaitCancellation()
  }
}
