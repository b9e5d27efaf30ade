/*
 * Starts the manager on a real loopback socket, checks that its direct link and a second start
 * agree with the first details, and checks how flags are read.
 */
package com.jetbrains.rdserver.unattendedHost.connection

import com.jetbrains.rdserver.ports.PortSpecs
import java.net.InetAddress
import java.net.Socket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class UnattendedModeManagerImplTest {
  @Test
  fun `the host listens where its direct link points, and a second start keeps the first one's details`() {
    val manager = UnattendedModeManagerImpl()
    assertNull(manager.remoteDevDirectLink())

    val details = manager.initUnattendedMode(InetAddress.getLoopbackAddress(), PortSpecs.unattendedHost)
    val (host, port) = details.address
    // PortSpecs.unattendedHost asks for port 0, so a positive port shows that the system chose
    // one.
    assertTrue(port > 0)
    Socket(host, port).close()
    assertEquals("tcp://$host:$port?token=${details.joinToken}", manager.remoteDevDirectLink())

    // Once details exist, other host and port arguments are ignored.
    assertSame(details, manager.initUnattendedMode(null, PortSpecs.DEFAULT))
  }

  @Test
  fun `flags read true or 1 and false or 0, anything else as unset`() {
    // "FALSE" reads as false because the value is lowercased first.
    assertEquals(listOf(true, true, false, false, null, null),
                 listOf("true", "1", "FALSE", "0", "yes", null).map { UnattendedModeManagerImpl.toBooleanWithNumerics(it) })
  }
}
