package com.jetbrains.rdserver.unattendedHost

import com.intellij.ide.CliResult
import java.net.Inet4Address
import java.net.NetworkInterface
import org.apache.commons.cli.HelpFormatter
import org.apache.commons.cli.Options

/**
 * A command line option's value, and the error to report about it when it was not given.
 */
data class OptionWithError(val value: String, val error: String? = null)

/**
 * The options of the unattended host starter, the common remote mode options: the address to listen on (-l) and the port (-p).
 */
internal fun buildNoLobbyStarterCliOptions(): Options = UnattendedStarterUtil.buildCommonRemoteModeCliOptions()

internal fun printHelpAndExitWithError(message: String, options: Options): CliResult {
  System.err.println(message)
  HelpFormatter().printHelp("<command> [options] [project path] [link file]", options)
  return CliResult(1, message)
}

internal fun prettyPrintLinks(tcpLink: String, sshLink: String?, gatewayLink: String?, errors: List<String>) {
  val rule = "=".repeat(80)
  println(rule)
  println("Join link: $tcpLink")
  sshLink?.let { println("SSH link: $it") }
  gatewayLink?.let { println("Client app link: $it") }
  errors.forEach { println("Note: $it") }
  println(rule)
}

/**
 * The first IPv4 address of a network interface that is up and not a loopback, for the SSH link.
 */
internal val sshHostAddress: String
  get() = NetworkInterface.networkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .firstOrNull { it is Inet4Address }?.hostAddress
          ?: error("No network address of this machine was found")

internal val userName: String
  get() = checkNotNull(System.getProperty("user.name")) { "The user name was not found" }
