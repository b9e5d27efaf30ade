package com.jetbrains.rdserver.unattendedHost.portForwarding.ui

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableList
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedDirectPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedExposedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedPortUiData
import com.jetbrains.rdserver.unattendedHost.portForwarding.ui.data.ForwardedReversePortUiData

/**
 * State of the port forwarding tab
 */
data class PortForwardingTabState(
    /**
     * Indicates if the state is currently being saved
     */
    var isSaving: Boolean = false,

    /**
     * Indicates if there are any port forwarding rules already added
     */
    val hasPorts: Property<Boolean> = Property(false),

    /**
     * Currently selected port forwarding entry
     */
    val selectedPort: Property<ForwardedPortUiData?> = Property(null),

    /**
     * All forwarded reverse ports
     */
    val reverseForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * All forwarded direct ports
     */
    val directForwardPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * All exposed ports
     */
    val exposedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * All of the forwarded port rules
     */
    val allForwardedPorts: ViewableList<ForwardedPortUiData> = ViewableList(),

    /**
     * Indicates if the tab works with a remote host
     */
    val isRemote: Property<Boolean> = Property(false),

    /**
     * Indicates there are unsaved changes to the port forwarding settings
     */
    val hasUnsavedChanges: OptProperty<Boolean> = OptProperty(false),

    /**
     * Indicates if the current form section does not contain any errors
     */
    var hasNoInputErrors: Property<Boolean> = Property(true)
) {

    val allListsForForwardedPorts: List<ViewableList<ForwardedPortUiData>> =
        listOf(reverseForwardPorts, directForwardPorts, exposedPorts)

    init {
        // Keep allForwardedPorts in sync with every per-kind list
        for (portList in allListsForForwardedPorts) {
            portList.advise(Lifetime.Eternal) { updateAllForwardedPortsList() }
        }
    }

    private fun updateAllForwardedPortsList() {
        allForwardedPorts.clear()
        allForwardedPorts.addAll(reverseForwardPorts)
        allForwardedPorts.addAll(directForwardPorts)
        allForwardedPorts.addAll(exposedPorts)
    }

    // The index runs over the per-kind lists in order, as if they were one list
    fun removeForwardedPortAt(index: Int): ForwardedPortUiData? {
        var offset = index
        for (forwardedPorts in allListsForForwardedPorts) {
            if (offset < forwardedPorts.size)
                return forwardedPorts.removeAt(offset)

            offset -= forwardedPorts.size
        }

        return null
    }

    fun addForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).add(portData)
    }

    fun addForwardedPorts(portsData: List<ForwardedPortUiData>) {
        for (portData in portsData) {
            addForwardedPort(portData)
        }
    }

    fun removeForwardedPort(portData: ForwardedPortUiData) {
        findTargetForwardedPortsList(portData).remove(portData)
    }

    private fun findTargetForwardedPortsList(portUiData: ForwardedPortUiData): ViewableList<ForwardedPortUiData> {
        if (portUiData is ForwardedReversePortUiData) {
            return reverseForwardPorts
        } else if (portUiData is ForwardedExposedPortUiData) {
            return exposedPorts
        } else if (portUiData is ForwardedDirectPortUiData) {
            return directForwardPorts
        } else {
            error("Unknown forwarded port UI class: ${portUiData.javaClass.simpleName}")
        }
    }
}
