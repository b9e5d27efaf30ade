// Host stand-in: the links by which a client connects to this host over SSH. Each carries the connection details as its fragment.
package com.intellij.remoteDev.util

import java.net.URLEncoder

data class SshLinkConnectionDetails(val homePath: String, val projectPath: String, val host: String, val port: Int, val user: String) {
  fun toParams(): Map<String, String> =
    mapOf("homePath" to homePath, "projectPath" to projectPath, "host" to host, "port" to port.toString(), "user" to user)
}

object RemoteDevProtocolUtil {
  fun createHttpUrl(params: Map<String, String>): String = "http://localhost/ssh#" + fragment(params)

  fun createGatewayUrl(params: Map<String, String>): String = "ssh-link://connect#" + fragment(params)

  private fun fragment(params: Map<String, String>): String =
    params.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, Charsets.UTF_8)}" }
}
