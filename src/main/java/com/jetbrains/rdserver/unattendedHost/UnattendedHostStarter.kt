/*
 * Starts the IDE as a remote-development host with a frame-capable application: it parses its own
 * command line, brings up the unattended connection mode, logs and prints the resulting links, and
 * then either stays on the welcome flow or opens the project named on the command line. The
 * companion object holds the shared option set, the logger and a lazily filled table of text
 * constants, each restored on first request and cached by slot. Control goes through premain, then
 * start, which hands the default port and options to UnattendedStarterUtil before the base starter
 * runs. The openProjectIfNeeded override runs processExternalCommandLine and, on exit code 0,
 * passes the direct link to onConnectionInitialized; startup failures become a CliResult with code
 * 3.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.featureStatistics.fusCollectors.LifecycleUsageTriggerCollector
import com.intellij.ide.AppLifecycleListener
import com.intellij.ide.CliResult
import com.intellij.idea.IdeStarter
import com.intellij.openapi.application.Application
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.rd.util.lifetime
import com.intellij.openapi.ui.messages.MessagesService
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.platform.diagnostic.telemetry.impl.span
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.remoteDev.util.RemoteDevProtocolUtil
import com.intellij.remoteDev.util.SshLinkConnectionDetails
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionSupport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.ports.PortSpecs
import com.jetbrains.rdserver.lux.services.LuxHostService
import com.jetbrains.rdserver.links.LinkRegistry
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import com.jetbrains.rdserver.unattendedHost.status.UnattendedHostRecentTrackingHelper
import io.opentelemetry.api.trace.StatusCode
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.commons.cli.CommandLine
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Options
import org.apache.commons.cli.ParseException

/**
 * Subclasses may change defaultPort, legacyCommandName and onConnectionInitialized, while
 * isHeadless is fixed.
 */
open class UnattendedHostStarter : IdeStarter() {
  internal companion object {
    // Strings are kept encoded and decoded on first use
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Parallel to encodedStrings and sized the same; a slot stays null until decodeString fills
     * it, and later calls return that same interned instance.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(62)

    /**
     * Declared after encodedStrings and decodedStrings because companion properties initialize top
     * to bottom; moved above them, decodeString would read arrays that are still null.
     */
    @JvmField
    val cliPrefix: String = decodeString(-1452115286, 1452114032, 100353363009446L.toInt())
    @JvmField
    val canonicalCommandName: String = decodeString(-1452115285, -1452125640, 100353363009446L.toInt())

    @JvmStatic
    protected val logger: Logger = Logger.getInstance(UnattendedHostStarter::class.java)

    /**
     * Shared by start, processExternalCommandLine and the help output, so every parse uses the
     * same option set.
     */
    val cliOptions: Options = buildNoLobbyStarterCliOptions()
    /**
     * A relative path is resolved against the process working directory; null passes through
     * unchanged, so absent positional arguments stay null.
     */
    private fun ensureAbsolutePath(path: String?): String? = path?.let { Paths.get(it).toAbsolutePath().toString() }

    /**
     * Fills the 62 slots from two blobs in sequence; the second call starts at the count returned
     * by the first, so slot numbers run on across both blobs.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(62)
      var count = 0
      count = unpackBlob("", 4, 77, strings, count)
      unpackBlob("", '+'.code, 114, strings, count)
      return strings
    }

    // Each piece is followed by a char holding the length of the next piece
    private fun unpackBlob(blob: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      var count = start
      var position = 0
      var length = firstLength
      while (true) {
        // Each piece is unmasked with the blob's seed before storing, and count moves one slot per
        // piece.
        target[count++] = unmaskPiece(blob.substring(position, position + length), seed)
        position += length
        if (position >= blob.length) {
          return count
        }
        // The char after a piece gives the length of the next one; e.g. with firstLength 4, the
        // first piece is positions 0 to 3, and if the char at 4 had code 3 the next piece would be
        // positions 5 to 7.
        length = blob[position].code
        position++
      }
    }

    private fun unmaskPiece(piece: String, seed: Int): String {
      val chars = piece.toCharArray()
      for (i in chars.indices) {
        // Each char is XORed with seed XOR a position mask; XOR is its own inverse, so running the
        // same step twice gives back the input.
        chars[i] = (chars[i].code xor (seed xor pieceMask(i))).toChar()
      }
      // Interning makes equal restored strings share one instance.
      return String(chars).intern()
    }

    /**
     * The mask repeats every 7 chars, so positions 0, 7 and 14 use the same value.
     */
    private fun pieceMask(position: Int): Int = when (position % 7) {
      0 -> 66
      1 -> 18
      2 -> 33
      3 -> 56
      4 -> 114
      5 -> 95
      else -> 84
    }

    /**
     * Picks a slot from the low 16 bits of id XOR seed XOR 0xa530, which must land in 0..61 or the
     * array access throws; a cached slot returns at once.
     */
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      val index = (id xor seed xor 0xa530) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The shift comes from the still-encoded first char, read before the loop changes it.
      val shift = substitution(chars[0].code and 0xff)
      val mixed = key xor seed
      // The even-position key is the low byte of key XOR seed minus the shift, wrapped into
      // 0..255; e.g. a low byte of 16 with shift 40 gives -24, which becomes 232.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key uses the second byte of the same mixed value, with the same shift and
      // wrap.
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the char just restored, so
          // each char depends on the previous one of the same parity; e.g. a key of 1 rotates to
          // 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stored before returning so later calls for the same slot skip the loop.
      decodedStrings[index] = decoded
      return decoded
    }

    /**
     * Maps each byte to a byte; 0 to 254 have explicit arms and 255 falls to else.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 113
      1 -> 63
      2 -> 160
      3 -> 247
      4 -> 73
      5 -> 48
      6 -> 214
      7 -> 196
      8 -> 176
      9 -> 248
      10 -> 64
      11 -> 54
      12 -> 249
      13 -> 23
      14 -> 122
      15 -> 91
      16 -> 40
      17 -> 8
      18 -> 2
      19 -> 123
      20 -> 154
      21 -> 219
      22 -> 114
      23 -> 208
      24 -> 218
      25 -> 75
      26 -> 133
      27 -> 172
      28 -> 105
      29 -> 128
      30 -> 119
      31 -> 71
      32 -> 167
      33 -> 77
      34 -> 25
      35 -> 173
      36 -> 86
      37 -> 31
      38 -> 213
      39 -> 29
      40 -> 144
      41 -> 137
      42 -> 203
      43 -> 126
      44 -> 121
      45 -> 225
      46 -> 182
      47 -> 120
      48 -> 134
      49 -> 231
      50 -> 108
      51 -> 186
      52 -> 185
      53 -> 14
      54 -> 235
      55 -> 130
      56 -> 19
      57 -> 57
      58 -> 115
      59 -> 81
      60 -> 61
      61 -> 155
      62 -> 168
      63 -> 49
      64 -> 51
      65 -> 43
      66 -> 244
      67 -> 188
      68 -> 206
      69 -> 140
      70 -> 15
      71 -> 5
      72 -> 47
      73 -> 162
      74 -> 243
      75 -> 193
      76 -> 236
      77 -> 4
      78 -> 211
      79 -> 153
      80 -> 223
      81 -> 147
      82 -> 50
      83 -> 242
      84 -> 190
      85 -> 6
      86 -> 60
      87 -> 100
      88 -> 245
      89 -> 41
      90 -> 252
      91 -> 197
      92 -> 131
      93 -> 45
      94 -> 10
      95 -> 150
      96 -> 142
      97 -> 229
      98 -> 157
      99 -> 189
      100 -> 125
      101 -> 200
      102 -> 132
      103 -> 237
      104 -> 69
      105 -> 9
      106 -> 97
      107 -> 234
      108 -> 85
      109 -> 74
      110 -> 201
      111 -> 178
      112 -> 103
      113 -> 136
      114 -> 210
      115 -> 92
      116 -> 204
      117 -> 221
      118 -> 3
      119 -> 251
      120 -> 22
      121 -> 46
      122 -> 82
      123 -> 70
      124 -> 195
      125 -> 83
      126 -> 199
      127 -> 17
      128 -> 151
      129 -> 1
      130 -> 246
      131 -> 88
      132 -> 107
      133 -> 209
      134 -> 38
      135 -> 30
      136 -> 98
      137 -> 152
      138 -> 76
      139 -> 56
      140 -> 228
      141 -> 58
      142 -> 192
      143 -> 226
      144 -> 26
      145 -> 79
      146 -> 141
      147 -> 156
      148 -> 158
      149 -> 161
      150 -> 93
      151 -> 16
      152 -> 224
      153 -> 198
      154 -> 165
      155 -> 194
      156 -> 179
      157 -> 184
      158 -> 241
      159 -> 104
      160 -> 106
      161 -> 27
      162 -> 95
      163 -> 169
      164 -> 52
      165 -> 80
      166 -> 174
      167 -> 78
      168 -> 21
      169 -> 39
      170 -> 37
      171 -> 227
      172 -> 35
      173 -> 240
      174 -> 175
      175 -> 124
      176 -> 116
      177 -> 170
      178 -> 212
      179 -> 32
      180 -> 217
      181 -> 12
      182 -> 42
      183 -> 87
      184 -> 13
      185 -> 205
      186 -> 148
      187 -> 183
      188 -> 96
      189 -> 102
      190 -> 215
      191 -> 84
      192 -> 90
      193 -> 0
      194 -> 250
      195 -> 99
      196 -> 171
      197 -> 101
      198 -> 7
      199 -> 216
      200 -> 18
      201 -> 232
      202 -> 127
      203 -> 255
      204 -> 254
      205 -> 117
      206 -> 53
      207 -> 135
      208 -> 11
      209 -> 109
      210 -> 149
      211 -> 207
      212 -> 202
      213 -> 94
      214 -> 24
      215 -> 138
      216 -> 67
      217 -> 238
      218 -> 36
      219 -> 164
      220 -> 239
      221 -> 110
      222 -> 177
      223 -> 139
      224 -> 230
      225 -> 220
      226 -> 145
      227 -> 233
      228 -> 191
      229 -> 187
      230 -> 222
      231 -> 66
      232 -> 111
      233 -> 33
      234 -> 68
      235 -> 146
      236 -> 163
      237 -> 112
      238 -> 62
      239 -> 89
      240 -> 28
      241 -> 59
      242 -> 253
      243 -> 55
      244 -> 118
      245 -> 143
      246 -> 166
      247 -> 180
      248 -> 34
      249 -> 20
      250 -> 65
      251 -> 72
      252 -> 129
      253 -> 44
      254 -> 181
      else -> 159
    }
  }

  // Override to add the outdated command names
  protected open val legacyCommandName: String? = null

  /**
   * Final and false, so no subclass can run this starter headless.
   */
  final override val isHeadless: Boolean
    get() = false

  /**
   * UnattendedStarterUtil.premain runs before the base premain, so its setup comes first.
   */
  override fun premain(args: List<String>) {
    UnattendedStarterUtil.premain()
    super.premain(args)
  }

  /**
   * A non-null legacyCommandName is logged as a warning, set between two fixed texts, before
   * startup goes on.
   */
  override suspend fun start(args: List<String>) {
    val seed = 67244888462362L.toInt()
    legacyCommandName?.let {
      logger.warn(decodeString(1414476075, -1414489881, seed) + it + decodeString(1414476072, -1414469192, seed))
    }

    // The subclass's defaultPort and the shared options reach UnattendedStarterUtil before the
    // base start runs.
    UnattendedStarterUtil.start(defaultPort, args, cliOptions)
    super.start(args)
  }

  protected override suspend fun openProjectIfNeeded(args: List<String>, app: Application, coroutineScope: CoroutineScope, publisher: AppLifecycleListener) {
    // The frame-created event is published inside a telemetry span.
    span(decodeString(1688519807, -1688521824, 107003126702411L.toInt())) {
      publisher.appFrameCreated(args)
    }
    // The usage trigger is launched on coroutineScope and not awaited, so it runs alongside
    // command processing.
    coroutineScope.launch { LifecycleUsageTriggerCollector.onIdeStart() }
    // Passes a null current directory, so relative paths resolve against the process working
    // directory.
    val result = processExternalCommandLine(args, null)

    // Read after processing because initUnattendedMode runs inside it; the !! below is reached
    // only on exit code 0.
    val tcpLink = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()

    if(result.exitCode == 0) {
      onConnectionInitialized(application.lifetime, tcpLink!!)
    }

    // The result message is logged and printed to standard output for success and failure alike.
    result.message?.let {
      logger.info(it)
      println(it)
    }

    if (result.exitCode != 0) {
      // Scheduled with invokeLater so the exit runs after the current call returns; the arguments
      // ask for a forced, confirmed exit without restart.
      application.invokeLater { application.exit(true, true, false) }
    }
  }

  /**
   * Lets the running instance take later command lines through processExternalCommandLine.
   */
  override fun canProcessExternalCommandLine(): Boolean = true


  /**
   * Used when no -p value is given and also passed to UnattendedStarterUtil.start.
   */
  open val defaultPort: PortSpec
    get() = PortSpecs.DEFAULT


  override suspend fun processExternalCommandLine(args: List<String>, currentDirectory: String?): CliResult {
    val key = 103983429965850L
    val seed = key.toInt()
    val parser = DefaultParser()
    val commandLine = try {
      parser.parse(cliOptions, args.toTypedArray())
    }
    catch (e: ParseException) {
      // A parse failure returns a help result instead of throwing.
      return printHelpAndExitWithError(decodeString(2023259436, 2023230439, seed), cliOptions)
    }
    if (commandLine.hasOption(decodeString(2023259437, -2023258257, seed))) {
      return printHelpAndExitWithError(decodeString(2023259426, -2023236572, seed), cliOptions)
    }

    logger.info(decodeString(2023259427, 2023257974, seed))

    val mode = UnattendedModeManagerImpl.getInstance()
    // A non-numeric -p throws NumberFormatException here, outside every try block, so it reaches
    // the caller rather than reportStartupException.
    val port = commandLine.getOptionValue('p')?.let { FixedPortSpec(it.toInt()) } ?: defaultPort
    // An absent -l leaves the host null for initUnattendedMode; a name may need a lookup to
    // resolve.
    val hostAddress = commandLine.getOptionValue('l')?.let { InetAddress.getByName(it) }

    val sshLinkHost = getSshLinkHost(commandLine)
    val sshLinkUser = getSshLinkUser(commandLine)
    // Messages from the host, user and port fallbacks are gathered here and later passed to
    // prettyPrintLinks with the links.
    val errors = mutableListOf<String>()
    sshLinkHost.error?.let { errors.add(it) }
    sshLinkUser.error?.let { errors.add(it) }
    // An absent port option logs and records a message and falls back to 22; a present but
    // non-numeric value throws here.
    val sshLinkPort: Int = if (commandLine.getOptionValue(decodeString(2023259424, 2023237831, seed))?.toInt() == null) {
      val errorMessage = decodeString(2023259425, -2023253448, seed)

      logger.trace(errorMessage)
      errors.add(errorMessage)
      22
    }
    else {
      commandLine.getOptionValue(decodeString(2023259430, 2023236639, seed))?.toInt()!!
    }
    // Stays open when the flag is set or there is at most one positional argument; e.g.
    // positionals [cmd, /proj] give false unless the flag is present.
    val keepAliveOpen = commandLine.hasOption(decodeString(2023259431, -2023259588, seed)) || commandLine.args.size <= 1
    if (commandLine.args.size > 3) {
      // More than three positional arguments throw IllegalStateException, outside the try blocks.
      error(decodeString(2023259428, -2023247915, seed))
    }

    // Index 0 is skipped; index 1 is the project path and index 2 the link file path.
    val sshLinkProjectPath = ensureAbsolutePath(commandLine.args.getOrNull(1))
    val linkFilePath = ensureAbsolutePath(commandLine.args.getOrNull(2))

    // The span covers mode setup and link output; cancellation is rethrown without marking it,
    // other throwables set ERROR, and finally always ends it.
    val span = TelemetryManager.getTracer(RDCT).spanBuilder(decodeString(2023259451, 2023244020, seed)).startSpan()
    try {
      span.makeCurrent().use {
        val details = try {
          mode.initUnattendedMode(
            host = hostAddress,
            port = port
          )
        }
        catch (t: Throwable) {
          // Returning from inside use still runs the finally, so the span ends with its status
          // unset.
          return reportStartupException(t)
        }

        val pid = ProcessHandle.current().pid()
        println(decodeString(2023259454, -2023240348, seed) + pid)
        logger.info(decodeString(2023259455, -2023228130, seed) + pid)

        // The port is the second half of the address pair.
        val tcpPort = details.address.second
        logger.info(decodeString(2023259452, -2023232780, seed) + tcpPort)

        val joinToken = details.joinToken
        logger.info(decodeString(2023259453, 2023243410, seed) + joinToken)

        val tcpLink = mode.remoteDevDirectLink()!!
        logger.info(decodeString(2023259442, 2023232267, seed) + tcpLink)

        val ideaDirectory = PathManager.getHomePath()
        logger.info(decodeString(2023259440, -2023242863, seed) + ideaDirectory)

        // Without a project path only the direct link is printed; with one, SSH details are turned
        // into HTTP and gateway URLs, registered, then printed.
        if (sshLinkProjectPath == null) {
          logger.info(decodeString(2023259444, 2023254536, seed))
          prettyPrintLinks(tcpLink, null, null, errors)
        }
        else {
          logger.info(decodeString(2023259441, 2023249106, seed) + sshLinkProjectPath)

          // Host and user are the command-line values or their fallbacks, and the port may be the
          // default 22.
          val sshConnectionDetails = SshLinkConnectionDetails(ideaDirectory, sshLinkProjectPath, sshLinkHost.value, sshLinkPort, sshLinkUser.value)

          val sshLinkUri = RemoteDevProtocolUtil.createHttpUrl(sshConnectionDetails.toParams())
          logger.info(decodeString(2023259446, -2023244880, seed) + sshLinkUri)

          val gatewayLinkUri = RemoteDevProtocolUtil.createGatewayUrl(sshConnectionDetails.toParams())
          logger.info(decodeString(2023259447, 2023254573, seed) + gatewayLinkUri)

          LinkRegistry.getInstance().registerLinks(sshLinkUri, gatewayLinkUri)
          prettyPrintLinks(tcpLink, sshLinkUri, gatewayLinkUri, errors)
        }
      }
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw e
    }
    finally {
      span.end()
    }

    try {
      // The flag getter is found and invoked through ReflectionSupport as a static call with a
      // null receiver.
      val flagArguments = ReflectionSupport.packArguments(decodeString(2023259445, 2023247730, seed))
      val flagGetter = ReflectionSupport.findMethod(-2666356647343074760L, key)
      val flagValue = try {
        flagGetter.invoke(null, *flagArguments) as String?
      }
      catch (e: InvocationTargetException) {
        // Unwrapping lets the outer catch report the real cause rather than the reflection
        // wrapper.
        throw e.targetException
      }
      // Only a true result shows the dialog; null or any other value skips it.
      val startProjectHeadless = UnattendedModeManagerImpl.toBooleanWithNumerics(flagValue) == true

      if (startProjectHeadless) {
        // invokeAndWait blocks this call until the dialog call on the UI thread returns.
        application.invokeAndWait {
          val dialogSeed = 127794133682980L.toInt()
          MessagesService.getInstance().showMessageDialog(
            project = null,
            message = decodeString(-1676743123, 1676742825, dialogSeed),
            title = decodeString(-1676743122, -1676755637, dialogSeed),
            options = arrayOf(decodeString(-1676743124, 1676768362, dialogSeed)),
            icon = null,
            doNotAskOption = null,
          )
        }
      }

      // In keep-alive mode or without a project path, the welcome frame is postponed and no
      // project is opened.
      if (keepAliveOpen || sshLinkProjectPath == null) {
        application.invokeLater { LuxHostService.getInstance().postponeWelcomeFrameShowing() }
        return CliResult.OK
      }

      // Status renewal starts before the project opens.
      UnattendedHostRecentTrackingHelper.startCommonStatusRenewal()
      val project = mode.openProject(sshLinkProjectPath)

      // The link file path, possibly null, is stored on the opened project under the shared key.
      project.putUserData(UnattendedModeManagerImpl.UNATTENDED_HOST_PROJECT_LINK_KEY, linkFilePath)
      logger.info(decodeString(2023259402, -2023255939, seed) + sshLinkProjectPath + decodeString(2023259403, 2023229269, seed) + project.basePath)
      return CliResult.OK
    }
    catch (t: Throwable) {
      return reportStartupException(t)
    }
  }

  /**
   * No-op by default; receives the application lifetime and direct link once processing succeeds.
   */
  protected open fun onConnectionInitialized(lifetime: Lifetime, tcpLink: String) { }

  /**
   * An explicit option wins with no message; otherwise sshHostAddress is read, and on success a
   * message embedding the value is returned as the error for the caller's list.
   */
  private fun getSshLinkHost(commandLine: CommandLine): OptionWithError {
    val seed = 99273096072206L.toInt()
    var value = commandLine.getOptionValue(decodeString(777988379, -777998126, seed))
    if (value != null) {
      return OptionWithError(value)
    }

    var error: String? = null
    try {
      value = sshHostAddress

      error = decodeString(777988376, 777987094, seed) + value + decodeString(777988377, -777998571, seed)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      // On failure the error stays null and only a log entry remains: a warning for
      // IllegalStateException and an error with stack trace for anything else.
      logger.warn(decodeString(777988374, -777987195, seed) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decodeString(777988375, -777989299, seed), e)
    }

    // Covers both a failed read and a null value by using a fixed default.
    if (value == null) {
      value = decodeString(777988372, -777999477, seed)
    }
    return OptionWithError(value, error)
  }

  /**
   * Mirrors getSshLinkHost, with userName as the fallback source.
   */
  private fun getSshLinkUser(commandLine: CommandLine): OptionWithError {
    val seed = 95487812811354L.toInt()
    var value = commandLine.getOptionValue(decodeString(-2099896511, -2099878814, seed))
    if (value != null) {
      return OptionWithError(value)
    }

    var error: String? = null
    try {
      value = userName
      error = decodeString(-2099896506, 2099879186, seed) + value + decodeString(-2099896505, 2099884214, seed)
      logger.trace(error)
    }
    catch (e: IllegalStateException) {
      logger.warn(decodeString(-2099896508, -2099891363, seed) + e.message)
    }
    catch (e: Throwable) {
      logger.error(decodeString(-2099896507, 2099894996, seed), e)
    }

    if (value == null) {
      value = decodeString(-2099896486, 2099891334, seed)
    }
    return OptionWithError(value, error)
  }

  private fun logStartupException(t: Throwable) {
    val seed = 39295167914686L.toInt()
    // ProcessCanceledException is matched before ControlFlowException, which it also implements,
    // so it keeps its own message; only the else branch logs the throwable itself.
    when (t) {
      is ProcessCanceledException -> {
        logger.error(decodeString(-512112705, 512107260, seed))
      }
      is ControlFlowException -> {
        logger.error(decodeString(-512112708, 512101558, seed))
      }
      else -> {
        logger.error(decodeString(-512112707, 512129711, seed), t)
      }
    }
  }

  /**
   * Writes the message and stack trace to standard error between two fixed lines, logs the
   * exception, and returns code 3 with the full text, which openProjectIfNeeded prints before
   * scheduling exit.
   */
  private fun reportStartupException(e: Throwable): CliResult {
    val seed = 137420944097206L.toInt()
    val message = e.message
    val stacktrace = e.stackTraceToString()
    val messageFull = decodeString(829495986, 829496351, seed) + message + decodeString(829495987, 829510451, seed) + stacktrace
    System.err.println(decodeString(829495984, 829504744, seed))
    System.err.println(messageFull)
    System.err.println(decodeString(829495985, -829516650, seed))
    logStartupException(e)
    return CliResult(3, messageFull)
  }
}
