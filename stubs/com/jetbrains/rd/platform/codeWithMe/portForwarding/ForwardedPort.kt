// Host stand-in: the ports that the IDE platform forwards between the host and its clients, and the listener it tells of them.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import javax.swing.Icon

enum class PortKind { DIRECT, PER_CLIENT_REVERSED, EXPOSED }

class PortConfiguration(val kind: PortKind)

fun PortConfiguration.isExposedPort(): Boolean = kind == PortKind.EXPOSED

fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = kind == PortKind.PER_CLIENT_REVERSED

class ForwardedPort(
  val configuration: PortConfiguration,
  val targetPortNumber: Int?,
  val name: String? = null,
  val description: String? = null,
  val isUserPort: Boolean = true,
)

interface PerClientPortListener {
  fun portAdded(session: ClientAppSession, port: ForwardedPort)
  fun portRemoved(session: ClientAppSession, port: ForwardedPort)
  fun nameChanged(session: ClientAppSession, port: ForwardedPort, oldName: String?, newName: String?)
  fun descriptionChanged(session: ClientAppSession, port: ForwardedPort, oldDescription: String?, newDescription: String?)
  fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?)
  fun tooltipChanged(session: ClientAppSession, port: ForwardedPort, oldTooltip: String?, newTooltip: String?)
  fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?)
  fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String)
  fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState)
}
