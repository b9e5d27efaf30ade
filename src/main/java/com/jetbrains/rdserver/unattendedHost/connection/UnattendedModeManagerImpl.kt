package com.jetbrains.rdserver.unattendedHost.connection

import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Key
import com.intellij.util.application
import com.jetbrains.rdserver.ports.PortSpec
import java.net.InetAddress
import java.net.ServerSocket
import java.util.UUID

/**
 * Runs the host in unattended mode: it listens for clients, which join with the token of its direct link.
 */
class UnattendedModeManagerImpl {
  /**
   * Where the host listens ([address] is the host and the port), and the token that a client joins with.
   */
  class UnattendedModeDetails(val address: Pair<String, Int>, val joinToken: String)

  @Volatile
  var isUnattendedMode: Boolean = false
    private set

  private var serverSocket: ServerSocket? = null
  private var details: UnattendedModeDetails? = null

  fun setUnattendedMode(value: Boolean) {
    isUnattendedMode = value
  }

  /**
   * Listens on [host] (every address when null) and [port]; a later call hands back the details of the first.
   */
  @Synchronized
  fun initUnattendedMode(host: InetAddress?, port: PortSpec): UnattendedModeDetails {
    details?.let { return it }
    val socket = ServerSocket(port.port, 50, host)
    serverSocket = socket
    val linkHost = (host ?: InetAddress.getLoopbackAddress()).hostAddress
    return UnattendedModeDetails(linkHost to socket.localPort, UUID.randomUUID().toString()).also { details = it }
  }

  fun remoteDevDirectLink(): String? =
    details?.let { "tcp://${it.address.first}:${it.address.second}?token=${it.joinToken}" }

  suspend fun openProject(path: String): Project =
    (application as ComponentManagerEx).getServiceAsync(ProjectManager::class.java).loadAndOpenProject(path)

  companion object {
    private val instance = UnattendedModeManagerImpl()

    val UNATTENDED_HOST_PROJECT_LINK_KEY: Key<String> = Key.create("UNATTENDED_HOST_PROJECT_LINK")

    // Set the system property unattended.host.trust.all.projects to true or 1 to trust every project that the host opens
    val shouldTrustAllProjects: Boolean
      get() = toBooleanWithNumerics(System.getProperty("unattended.host.trust.all.projects")) == true

    fun getInstance(): UnattendedModeManagerImpl = instance

    fun toBooleanWithNumerics(value: String?): Boolean? = when (value?.lowercase()) {
      "true", "1" -> true
      "false", "0" -> false
      else -> null
    }
  }
}
