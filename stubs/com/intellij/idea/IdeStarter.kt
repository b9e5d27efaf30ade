// Host stand-in: the IDE platform's default starter. It hands its arguments to openProjectIfNeeded, which opens nothing here.
package com.intellij.idea

import com.intellij.ide.AppLifecycleListener
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.ModernApplicationStarter
import com.intellij.util.application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

open class IdeStarter : ModernApplicationStarter() {
  override suspend fun start(args: List<String>) {
    coroutineScope {
      openProjectIfNeeded(args, application, this, object : AppLifecycleListener {})
    }
  }

  protected open suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
  }
}
