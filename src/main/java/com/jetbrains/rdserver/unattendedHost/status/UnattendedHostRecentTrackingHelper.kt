package com.jetbrains.rdserver.unattendedHost.status

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.Logger
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Keeps the status of this host recent: a file in the config folder that holds its process id and the time it was last renewed.
 */
object UnattendedHostRecentTrackingHelper {
  private val logger = Logger.getInstance(UnattendedHostRecentTrackingHelper::class.java)
  private val renewal = Executors.newSingleThreadScheduledExecutor { Thread(it, "Unattended host status").apply { isDaemon = true } }
  private var started = false

  @Synchronized
  fun startCommonStatusRenewal() {
    if (started) return
    started = true
    renewal.scheduleAtFixedRate(::renewStatus, 0, 1, TimeUnit.MINUTES)
  }

  private fun renewStatus() {
    try {
      val statusFile = Files.createDirectories(PathManager.getConfigDir()).resolve("unattended-host.status")
      Files.writeString(statusFile, "${ProcessHandle.current().pid()} ${Instant.now()}\n")
    }
    catch (e: Exception) {
      logger.warn("Unattended host status not renewed: ${e.message}")
    }
  }
}
