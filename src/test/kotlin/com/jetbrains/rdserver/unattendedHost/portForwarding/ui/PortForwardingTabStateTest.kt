/*
 * Tests PortForwardingTabState with rows built by ForwardPortUiDataFactory, so each PortKind
 * yields its own row subclass: rows go to their kind's list and to a combined list ordered by
 * kind, can be removed by index into that list or by row, and a row of no known kind is refused.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortKind
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PortForwardingTabStateTest {
  /**
   * The target port also names the row, as "port 3000".
   */
  private fun uiData(kind: PortKind, port: Int) =
    ForwardPortUiDataFactory.createUiDataFromForwardedPort(Lifetime.Eternal, ForwardedPort(PortConfiguration(kind), port, "port $port"))

  @Test
  fun `ports land in the list of their kind and in all ports, and are removed by index and by port`() {
    val state = PortForwardingTabState()
    val exposed = uiData(PortKind.EXPOSED, 3000)
    val direct = uiData(PortKind.DIRECT, 8080)
    val reverse1 = uiData(PortKind.PER_CLIENT_REVERSED, 5005)
    val reverse2 = uiData(PortKind.PER_CLIENT_REVERSED, 5006)
    // The exposed row is added first, so the combined order below shows that rows are kept by
    // kind, not by insertion.
    state.addForwardedPorts(listOf(exposed, direct, reverse1, reverse2))

    assertEquals(listOf(reverse1, reverse2), state.reverseForwardPorts)
    assertEquals(listOf(direct), state.directForwardPorts)
    assertEquals(listOf(exposed), state.exposedPorts)
    assertEquals(listOf(reverse1, reverse2, direct, exposed), state.allForwardedPorts)

    // Index 2 is past the two reverse ports: the direct one
    assertSame(direct, state.removeForwardedPortAt(2))
    assertEquals(listOf(reverse1, reverse2, exposed), state.allForwardedPorts)
    // Three rows remain, at indices 0 to 2, so index 3 is expected to give null instead of
    // throwing.
    assertNull(state.removeForwardedPortAt(3))

    state.removeForwardedPort(reverse1)
    assertEquals(listOf(reverse2), state.reverseForwardPorts)
    assertEquals(listOf(reverse2, exposed), state.allForwardedPorts)
  }

  @Test
  fun `a port row of an unknown kind is refused`() {
    val state = PortForwardingTabState()
    // An anonymous subclass matches none of the three row types.
    val unknown = object : ForwardedPortUiData(null) {}
    assertThrows<IllegalStateException> { state.addForwardedPort(unknown) }
    assertEquals(emptyList<ForwardedPortUiData>(), state.allForwardedPorts)
  }
}
