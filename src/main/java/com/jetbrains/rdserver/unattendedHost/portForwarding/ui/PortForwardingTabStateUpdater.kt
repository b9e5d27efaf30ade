/*
 * Keeps the port forwarding tab's UI state in step with port events reported for a client session.
 * Each listener callback first drops ports that ForwardedPortUtil classes as non-user TCP ports.
 * It then finds the matching row in one of the tab state's three port lists and adds, removes or
 * updates that row's observable properties. Log messages come from a fixed table in the companion,
 * which decryptString resolves and caches by slot.
 */
package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.portForwarding.ForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PerClientPortListener
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isExposedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.isPerClientReversedForwardedPort
import com.jetbrains.rd.platform.codeWithMe.portForwarding.socket.ServerSocketPortState
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.portForwarding.utils.ForwardedPortUtil
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardPortUiDataFactory
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData

import javax.swing.Icon

/**
 * Rows created by this listener receive the lifetime passed in here, and every change is applied
 * to the shared state object.
 */
class PortForwardingTabStateUpdater(
  private val lifetime: Lifetime,
  private val state: PortForwardingTabState,
) : PerClientPortListener {

  companion object {
    // Per-position masks used while unpacking the encoded string table
    private val SEGMENT_MASKS = intArrayOf(126, 62, 57, 52, 119, 123, 24)

    // Substitution table indexed by the first byte of an encoded string
    private val BYTE_KEYS = intArrayOf(
      34, 159, 127, 153, 177, 20, 137, 244, 196, 31, 26, 81, 80, 136, 252, 121,
      98, 243, 97, 33, 234, 156, 68, 151, 59, 86, 106, 24, 240, 231, 133, 201,
      29, 155, 125, 69, 109, 142, 96, 217, 113, 169, 82, 141, 13, 246, 62, 131,
      91, 6, 152, 206, 129, 165, 44, 90, 87, 11, 194, 181, 253, 251, 134, 146,
      179, 52, 12, 167, 10, 227, 60, 28, 226, 204, 85, 3, 95, 58, 99, 200,
      161, 224, 154, 211, 46, 48, 103, 104, 138, 36, 203, 198, 56, 7, 92, 42,
      193, 21, 54, 178, 110, 102, 236, 66, 219, 2, 249, 235, 77, 162, 22, 144,
      160, 183, 65, 50, 30, 254, 168, 149, 197, 76, 64, 37, 107, 233, 35, 164,
      173, 83, 70, 114, 205, 215, 166, 40, 124, 115, 213, 221, 112, 218, 55, 43,
      18, 67, 119, 101, 220, 4, 39, 212, 250, 191, 9, 140, 171, 17, 172, 170,
      185, 199, 202, 139, 84, 187, 214, 32, 241, 239, 245, 14, 128, 182, 229, 79,
      57, 116, 53, 150, 126, 242, 157, 108, 75, 238, 120, 232, 63, 145, 237, 135,
      123, 105, 223, 175, 74, 25, 228, 209, 38, 180, 78, 41, 19, 130, 117, 88,
      147, 207, 15, 45, 222, 118, 216, 94, 174, 190, 208, 132, 186, 143, 16, 255,
      189, 248, 210, 47, 23, 71, 27, 122, 0, 73, 51, 93, 163, 1, 111, 100,
      176, 225, 192, 184, 89, 148, 49, 8, 230, 72, 188, 61, 195, 5, 247, 158,
    )

    // Encoded log messages; decoded on first use by decryptString
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Holds one cached result per entry of encryptedStrings, filled lazily by decryptString; the
     * size of 13 matches the table built by unpackStrings.
     */
    private val decryptedStrings = arrayOfNulls<String>(13)

    private val logger: Logger = logger<PortForwardingTabStateUpdater.Companion>()

    /**
     * Each segment's length is read from the character just before it, and each segment is
     * unmasked with the current key. The loop runs a second pass with a new segment length and
     * key, and returns after that pass ends.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(13)
      var count = 0
      var data = ""
      var length = data.length
      var segmentLength = 8
      var key = 41
      var offset = -1
      var lastPart = false
      while (true) {
        offset++
        strings[count++] = unmask(data.substring(offset, offset + segmentLength), key)
        offset += segmentLength
        if (offset < length) {
          segmentLength = data[offset].code
          continue
        }
        if (lastPart) return strings
        data = ""
        length = data.length
        segmentLength = 13
        key = 34
        offset = -1
        lastPart = true
      }
    }

    /**
     * The do-while body runs at least once, so an empty segment would index past the array. The
     * masks repeat every 7 characters, so index 9 uses SEGMENT_MASKS[2].
     */
    private fun unmask(segment: String, key: Int): String {
      val chars = segment.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor SEGMENT_MASKS[index % 7])).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    /**
     * Even and odd characters each use their own rolling byte key. Each key starts from a byte of
     * key xor seed minus a shift looked up from the first character. After each step the key is
     * rotated right by 3 within a byte and xored with the decoded character. For example, a key of
     * 10 gives 1 or 320 = 321, which is then xored with the character and masked to a byte.
     */
    private fun decryptString(slotKey: Int, key: Int, seed: Int): String {
      // The slot keeps only the low 16 bits, and it must fall within 0..12 or the array lookups
      // fail.
      val slot = (slotKey xor seed xor 0xffffb52a.toInt()) and 0xffff
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val shift = BYTE_KEYS[chars[0].code and 0xff]
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      // Wraps a negative difference back into 0..255, for example 3 - 200 = -197 becomes 59.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * While the state is saving, additions are ignored. Otherwise a row is created only when no
   * matching row exists, so a repeated notification adds nothing.
   */
  override fun portAdded(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return

    if (!state.isSaving) {
      val existingPort = findForwardedPortUiDataForPort(port)
      if (existingPort == null) {
        val newPort = ForwardPortUiDataFactory.createUiDataFromForwardedPort(lifetime, port)
        state.addForwardedPort(newPort)
      }
    }
  }

  /**
   * An unknown port is only logged; no row is touched.
   */
  override fun portRemoved(session: ClientAppSession, port: ForwardedPort) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val existingPort = findForwardedPortUiDataForPort(port)
    if (existingPort == null) {
      logger.info(decryptString(1818921696, 1818934090, 31699334676428L.toInt()))
      return
    }
    state.removeForwardedPort(existingPort)
  }

  override fun nameChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldName: String?,
    newName: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // A null name is shown as an empty string, and ports without a row are ignored.
    findForwardedPortUiDataForPort(port)?.nameProperty?.set(newName ?: "")
  }

  override fun descriptionChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldDescription: String?,
    newDescription: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    findForwardedPortUiDataForPort(port)?.descriptionProperty?.set(newDescription ?: "")
  }

  override fun iconChanged(session: ClientAppSession, port: ForwardedPort, oldIcon: Icon?, newIcon: Icon?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // A null icon leaves the previous icon in place.
    if (newIcon != null) {
      findForwardedPortUiDataForPort(port)
        ?.statusProperty
        ?.icon?.set(newIcon)
    }
  }

  override fun tooltipChanged(
    session: ClientAppSession,
    port: ForwardedPort,
    oldTooltip: String?,
    newTooltip: String?,
  ) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // Unlike name and description, a null tooltip is passed through unchanged.
    findForwardedPortUiDataForPort(port)?.tooltipProperty?.set(newTooltip)
  }

  /**
   * Marks the row read-only and overwrites its tooltip with the reason, which may be null.
   */
  override fun becameReadOnly(session: ClientAppSession, port: ForwardedPort, reason: String?) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    val existingPort = findForwardedPortUiDataForPort(port)
    if (existingPort == null) {
      logger.info(decryptString(957517438, 957542075, 44503493589843L.toInt()))
      return
    }
    existingPort.isReadOnlyProperty.set(true)
    existingPort.tooltipProperty.set(reason)
  }

  override fun exposedUrlChanged(session: ClientAppSession, port: ForwardedPort, newUrl: String) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // The new URL is stored as the row's local port value.
    findForwardedPortUiDataForPort(port)?.localPortValueProperty?.set(newUrl)
  }

  override fun stateChanged(session: ClientAppSession, port: ForwardedPort, newState: ServerSocketPortState) {
    if (ForwardedPortUtil.isNonUserTcpPort(port)) return
    // The row itself derives its state-dependent fields from the new socket state.
    findForwardedPortUiDataForPort(port)?.updateStateDependentData(newState)
  }

  /**
   * The list is picked by configuration, and the reverse check comes first, so a configuration
   * that is both reverse and exposed searches the reverse list. A row matches if its forwarded
   * port has the same target number or its remote port text parses to it. For example, remote text
   * "8080" matches target 8080 even when forwardedPortProperty is null. Text that does not parse
   * never matches, and the first match wins.
   */
  private fun findForwardedPortUiDataForPort(port: ForwardedPort): ForwardedPortUiData? {
    val list = when {
      port.configuration.isPerClientReversedForwardedPort() -> state.reverseForwardPorts
      port.configuration.isExposedPort() -> state.exposedPorts
      else -> state.directForwardPorts
    }
    val existingPort = list.find {
      it.forwardedPortProperty.value?.targetPortNumber?.equals(port.targetPortNumber) == true ||
      it.remotePortValueProperty.value.toIntOrNull() == port.targetPortNumber
    }
    // Every lookup is logged, including misses, where the name and port are logged as null.
    logger.info("${decryptString(1609135318, 1609118336, 243204014582L.toInt())}${existingPort?.name}${decryptString(1609135319, -1609123894, 243204014582L.toInt())}${existingPort?.forwardedPortProperty?.value}")
    return existingPort
  }
}
