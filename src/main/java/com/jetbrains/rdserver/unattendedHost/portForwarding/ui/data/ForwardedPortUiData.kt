package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.reactive.Property
import javax.swing.Icon

/**
 * The status column of a port: its icon and the state of the socket that serves it.
 */
class ForwardedPortStatus {
  val icon: Property<Icon?> = Property(null)
  val state: Property<ServerSocketPortState?> = Property(null)
}

/**
 * A row of the port forwarding tab. Each kind of forwarding has its own subclass.
 */
abstract class ForwardedPortUiData(forwardedPort: ForwardedPort?) {
  val nameProperty: Property<String> = Property(forwardedPort?.name ?: "")
  val descriptionProperty: Property<String> = Property(forwardedPort?.description ?: "")
  val statusProperty: ForwardedPortStatus = ForwardedPortStatus()
  val tooltipProperty: Property<String?> = Property(null)
  val isReadOnlyProperty: Property<Boolean> = Property(false)
  val localPortValueProperty: Property<String> = Property("")
  val remotePortValueProperty: Property<String> = Property(forwardedPort?.targetPortNumber?.toString() ?: "")
  val forwardedPortProperty: Property<ForwardedPort?> = Property(forwardedPort)

  val name: String get() = nameProperty.value

  fun updateStateDependentData(state: ServerSocketPortState) {
    statusProperty.state.set(state)
  }
}

class ForwardedReversePortUiData(forwardedPort: ForwardedPort?) : ForwardedPortUiData(forwardedPort)

class ForwardedExposedPortUiData(forwardedPort: ForwardedPort?) : ForwardedPortUiData(forwardedPort)

class ForwardedDirectPortUiData(forwardedPort: ForwardedPort?) : ForwardedPortUiData(forwardedPort)
