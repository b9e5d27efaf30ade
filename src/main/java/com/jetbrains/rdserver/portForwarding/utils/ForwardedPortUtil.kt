package com.jetbrains.rdserver.portForwarding.utils

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort

object ForwardedPortUtil {
  // A port that the platform forwards for itself, not one that a user asked for; the port forwarding tab leaves it out
  fun isNonUserTcpPort(port: ForwardedPort): Boolean = !port.isUserPort
}
