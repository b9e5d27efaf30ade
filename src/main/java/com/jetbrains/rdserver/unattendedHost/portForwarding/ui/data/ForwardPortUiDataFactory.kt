/*
 * Picks the row subclass of the port forwarding tab for a forwarded port from its configuration.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.util.lifetime.Lifetime

object ForwardPortUiDataFactory {
  // The kind of row follows the port's configuration, as PortForwardingTabStateUpdater looks it up
  fun createUiDataFromForwardedPort(lifetime: Lifetime, port: ForwardedPort): ForwardedPortUiData = when {
    // Per-client reversed is checked before exposed, and any other kind, such as DIRECT, falls
    // through to a direct row.
    port.configuration.isPerClientReversedForwardedPort() -> ForwardedReversePortUiData(port)
    port.configuration.isExposedPort() -> ForwardedExposedPortUiData(port)
    else -> ForwardedDirectPortUiData(port)
  }
}
