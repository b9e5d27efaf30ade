package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.nio.file.Path

/**
 * Checks the path that the host is installed at before it starts.
 */
object CustomInstallPathHelper {
  private val logger = Logger.getInstance(CustomInstallPathHelper::class.java)

  fun checkPath() {
    val homePath = Path.of(PathManager.getHomePath())
    if (!Files.isDirectory(homePath)) {
      logger.warn("The install path $homePath is not a folder")
    }
  }
}
