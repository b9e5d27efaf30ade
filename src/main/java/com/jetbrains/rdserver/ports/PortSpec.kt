package com.jetbrains.rdserver.ports

/**
 * Which port to listen on; 0 lets the system pick a free one.
 */
interface PortSpec {
  val port: Int
}

data class FixedPortSpec(override val port: Int) : PortSpec

object PortSpecs {
  val DEFAULT: PortSpec = FixedPortSpec(0)

  val unattendedHost: PortSpec = DEFAULT
}
