/*
 * Prepares and launches the unattended remote-development host. premain decides whether this
 * session overrides the New UI setting and then switches unattended mode on. start applies the
 * initial settings, saves any New UI override on the EDT, reads the -l host and -p port options,
 * records restart arguments and starts unattended mode inside a telemetry span before it prints
 * the direct link. premain must run before start, because start reads the needsToStoreNewUiInStart
 * flag that premain sets. Every message, option name and reflective argument comes from a table
 * built in init and turned into text by decode, which caches each result by slot.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.diagnostic.telemetry.TelemetryManager
import com.intellij.remoteDev.tracing.RDCT
import com.intellij.ui.ExperimentalUI
import com.intellij.ui.IconManager
import com.intellij.ui.NewUiValue
import com.intellij.util.Restarter
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rdserver.ports.FixedPortSpec
import com.jetbrains.rdserver.ports.PortSpec
import com.jetbrains.rdserver.unattendedHost.connection.UnattendedModeManagerImpl
import io.opentelemetry.api.trace.Span
import io.opentelemetry.api.trace.StatusCode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.apache.commons.cli.DefaultParser
import org.apache.commons.cli.Option
import org.apache.commons.cli.Options
import java.lang.reflect.InvocationTargetException
import java.net.InetAddress
import java.nio.file.Files
import java.util.concurrent.CancellationException

/**
 * A singleton, so the string tables and the New UI flag are shared by every caller in the process.
 */
object UnattendedStarterUtil {
  // Per-entry offsets used by decode(), selected by the first character of an encoded entry
  private val substitutionTable = intArrayOf(
    43, 227, 61, 99, 199, 243, 163, 92, 185, 136,
    175, 35, 224, 90, 9, 133, 245, 55, 229, 147,
    195, 190, 21, 149, 76, 51, 87, 248, 25, 109,
    58, 253, 33, 30, 213, 191, 40, 241, 83, 151,
    169, 193, 172, 110, 47, 176, 247, 221, 74, 24,
    182, 119, 204, 104, 188, 134, 41, 137, 132, 244,
    26, 219, 107, 205, 95, 89, 80, 101, 114, 88,
    112, 150, 82, 23, 102, 189, 28, 46, 1, 68,
    32, 254, 48, 0, 13, 29, 174, 52, 139, 234,
    115, 152, 255, 27, 236, 78, 37, 177, 231, 192,
    158, 77, 117, 38, 50, 120, 148, 143, 242, 96,
    3, 86, 220, 116, 11, 91, 237, 181, 170, 135,
    250, 162, 179, 130, 22, 164, 125, 12, 197, 66,
    217, 215, 183, 157, 20, 187, 105, 202, 19, 56,
    230, 64, 59, 235, 173, 225, 18, 232, 49, 122,
    103, 251, 106, 93, 186, 5, 2, 14, 44, 70,
    118, 100, 73, 208, 4, 249, 75, 108, 142, 196,
    17, 42, 201, 167, 239, 212, 211, 160, 62, 218,
    233, 72, 126, 54, 171, 210, 252, 7, 97, 144,
    168, 128, 124, 228, 156, 200, 60, 6, 194, 123,
    155, 79, 141, 131, 178, 226, 127, 84, 65, 121,
    8, 166, 214, 85, 138, 216, 10, 71, 63, 198,
    153, 94, 209, 246, 129, 238, 31, 165, 57, 98,
    203, 39, 34, 36, 113, 207, 145, 16, 146, 222,
    140, 206, 159, 69, 223, 161, 180, 240, 53, 111,
    154, 81, 45, 184, 67, 15,
  )

  // Encoded string table; entries are decoded on first use by decode()
  private val encodedStrings: Array<String?>
  /**
   * Cache of decode results indexed by slot and filled lazily; its 32 entries match the size of
   * encodedStrings.
   */
  private val decodedStrings: Array<String?>

  init {
    // Holds at most 32 entries; count is the next free slot, so entries keep the order in which
    // chunks are read.
    val strings = arrayOfNulls<String>(32)
    var count = 0
    var blob = ""
    var length = blob.length
    var chunkLength = 25
    // Position starts at -1 because the loop increments it before reading, and that increment also
    // steps over the length char stored in front of every later chunk.
    var position = -1
    var key = 119
    var secondBlob = false
    while (true) {
      position++
      val chars = blob.substring(position, position + chunkLength).toCharArray()
      var index = 0
      do {
        // Each char is XORed with the key combined with a mask that cycles through seven values by
        // index; with key 119 and index 8, the mask is the one for index 1 (21), so the char is
        // XORed with 119 xor 21 = 98.
        val mask = when (index % 7) {
          0 -> 74
          1 -> 21
          2 -> 126
          3 -> 102
          4 -> 26
          5 -> 46
          else -> 27
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      while (index < chars.size)
      // Interned so that equal entries share one instance.
      strings[count++] = String(chars).intern()
      position += chunkLength
      if (position < length) {
        // the next chunk's length is stored in front of it
        chunkLength = blob[position].code
      }
      else if (!secondBlob) {
        // Once the first blob is used up, the loop restarts on a second blob with its own
        // first-chunk length (4) and key (99); after both are consumed, the loop ends.
        blob = ""
        length = blob.length
        chunkLength = 4
        position = -1
        key = 99
        secondBlob = true
      }
      else {
        break
      }
    }
    encodedStrings = strings
    decodedStrings = arrayOfNulls(32)
  }

  private val logger = Logger.getInstance(UnattendedStarterUtil::class.java)

  /**
   * Set by premain when this session's New UI choice differs from the current one; start reads it
   * to save that choice.
   */
  internal var needsToStoreNewUiInStart = false

  /**
   * Resolves whether the New UI is used in this session and turns on unattended mode.
   */
  internal fun premain() {
    // Each method passes the low 32 bits of its own seed to decode, which combines them with each
    // index to pick a table slot.
    val seed = 67849337842818L
    val newUiArgs = ReflectionHelper.packArguments(decode(1739466811, -1739462162, seed.toInt()))
    val newUiMethod = ReflectionHelper.resolveMethod(3343731298615469728L, seed)
    val newUiValue = try {
      newUiMethod.invoke(null, *newUiArgs) as String?
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the invoked method rather than the reflection
      // wrapper, so callers see the real cause.
      throw e.targetException
    }
    // A null result means no usable configured value, and only in that case is the config file
    // checked.
    val newUiConfigLoaded = UnattendedModeManagerImpl.toBooleanWithNumerics(newUiValue)
    if (newUiConfigLoaded != null) {
      logger.info(decode(1739466810, -1739485872, seed.toInt()) + newUiConfigLoaded + decode(1739466809, 1739483703, seed.toInt()))
    }
    val shouldEnableNewUi = newUiConfigLoaded ?: run {
      val newUiFileConfig = PathManager.getConfigDir().resolve(decode(1739466808, 1739463283, seed.toInt()))
      // Use the New UI when no value is configured and the config file is missing
      if (!Files.exists(newUiFileConfig)) {
        logger.info(decode(1739466814, -1739472305, seed.toInt()))
        true
      }
      else {
        // The file exists, so null leaves the stored UI choice untouched.
        null
      }
    }
    // Overrides only when a value was resolved and it differs from the current UI; a resolved true
    // while the New UI is already on changes nothing and leaves the flag false.
    if (shouldEnableNewUi != null && shouldEnableNewUi != ExperimentalUI.isNewUI()) {
      NewUiValue.overrideNewUiForOneRemDevSession(shouldEnableNewUi)
      needsToStoreNewUiInStart = true
    }

    // Unattended mode is switched on in every case, after the New UI decision.
    UnattendedModeManagerImpl.getInstance().setUnattendedMode(true)
  }

  // Applies the initial settings through reflective calls
  private fun setupInitialConfiguration() {
    val seed = 11616259591746L
    logger.info(decode(-1626944771, 1626950075, seed.toInt()))

    // The first of up to three calls, each to the same reflectively resolved method with two
    // string arguments; this one runs only when all projects are to be trusted.
    if (UnattendedModeManagerImpl.shouldTrustAllProjects) {
      val trustSettingArgs = ReflectionHelper.packArguments(decode(-1626944772, -1626940811, seed.toInt()),
                                                            decode(-1626944781, -1626934045, seed.toInt()))
      val trustSettingMethod = ReflectionHelper.resolveMethod(-3817122203334098275L, seed)
      try {
        trustSettingMethod.invoke(null, *trustSettingArgs)
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
    }

    // The remaining two calls always run, in this order, after the optional one.
    val firstSettingArgs = ReflectionHelper.packArguments(decode(-1626944782, -1626937998, seed.toInt()),
                                                          decode(-1626944783, -1626958562, seed.toInt()))
    val firstSettingMethod = ReflectionHelper.resolveMethod(-3817122203334098275L, seed)
    try {
      firstSettingMethod.invoke(null, *firstSettingArgs)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    val secondSettingArgs = ReflectionHelper.packArguments(decode(-1626944784, -1626931399, seed.toInt()),
                                                           decode(-1626944777, 1626940831, seed.toInt()))
    val secondSettingMethod = ReflectionHelper.resolveMethod(-3817122203334098275L, seed)
    try {
      secondSettingMethod.invoke(null, *secondSettingArgs)
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
  }

  /**
   * Returns the command line arguments left over after removing the common remote mode options.
   */
  internal fun stripRemoteDevArguments(
    args: List<String>,
  ): Array<String> {
    val parser = DefaultParser()
    // stopAtNonOption is true, so the first token that is not a known option, and everything after
    // it, stays in args instead of raising a parse error, while -l and -p with their values are
    // removed.
    val foundOptions = parser.parse(buildCommonRemoteModeCliOptions(), args.toTypedArray(), true)
    return foundOptions.args
  }

  /**
   * Starts the unattended host.
   * Takes [defaultPort] as fallback parameter (in case no port is provided via CLI options).
   */
  internal suspend fun start(
    defaultPort: PortSpec,
    args: List<String>,
    overrideOptionSet: Options? = null,
  ) {
    val seed = 137621305905842L
    if (application.isHeadlessEnvironment) {
      IconManager.activate(null)
    }

    //region << Early initializations before any project is opened  >>
    setupInitialConfiguration()
    CustomInstallPathHelper.checkPath()

    if (needsToStoreNewUiInStart) {
      // Runs on the EDT with any modality so the write still happens while a modal dialog is open;
      // it writes the session's current value, which premain may have overridden.
      withContext(Dispatchers.EDT + ModalityState.any().asContextElement()) {
        // keep the UI choice of this session
        ExperimentalUI.setNewUI(ExperimentalUI.isNewUI())
      }
    }
    //endregion

    val cmd = DefaultParser().parse(
      overrideOptionSet ?: buildCommonRemoteModeCliOptions(),
      args.toTypedArray(),
      overrideOptionSet == null,
    )

    // The -p value must parse as an Int, or toInt throws NumberFormatException; without -p the
    // caller's defaultPort is used.
    val unattendedModePort = cmd.getOptionValue('p')?.let { FixedPortSpec(it.toInt()) } ?: defaultPort
    // When -l is absent, a null host is passed on to initUnattendedMode.
    val overriddenHost = cmd.getOptionValue('l')?.let { InetAddress.getByName(it) }

    // arguments for a restart keep the host and port that were given
    val cmdLine = mutableListOf(decode(1963808283, -1963806635, seed.toInt()))
    // Only the options that were given are forwarded, each as a flag followed by its value, so a
    // restart reuses the same host and port.
    cmd.getOptionValue('l')?.let { cmdLine.addAll(listOf(decode(1963808282, -1963807059, seed.toInt()), it)) }
    cmd.getOptionValue('p')?.let { cmdLine.addAll(listOf(decode(1963808281, -1963814609, seed.toInt()), it)) }

    Restarter.setMainAppArgs(cmdLine)

    //region << Opentelemetry instrumentation  >>
    val tracer = TelemetryManager.getTracer(RDCT)
    val span: Span = tracer.spanBuilder(decode(1963808280, -1963802253, seed.toInt())).startSpan()
    try {
      // makeCurrent makes the span the parent of spans created inside, and use closes that scope
      // even when the block throws.
      span.makeCurrent().use {
        UnattendedModeManagerImpl.getInstance().initUnattendedMode(overriddenHost, unattendedModePort)

        // The !! throws NullPointerException when no direct link is available, and the catch below
        // then marks the span as an error.
        val urlInfoLine = UnattendedModeManagerImpl.getInstance().remoteDevDirectLink()!!

        val unattendedLine = decode(1963808285, -1963816292, seed.toInt()) + urlInfoLine
        // The link goes both to standard output and to the log.
        println(unattendedLine)
        logger.info(decode(1963808284, -1963812926, seed.toInt()) + urlInfoLine)
      }
    }
    catch (ce: CancellationException) {
      // Cancellation is rethrown without marking the span as failed.
      throw ce
    }
    catch (t: Throwable) {
      span.setStatus(StatusCode.ERROR)
      throw t
    }
    finally {
      // Ends the span on every path: success, cancellation or error.
      span.end()
    }
    //endregion
  }

  /**
   * Builds the command line options shared by the remote mode entry points.
   */
  internal fun buildCommonRemoteModeCliOptions(): Options {
    val seed = 41940779093917L
    // Both options take one argument: -l for the host and -p for the port that start reads.
    return Options()
      .addOption(
        Option.builder("l")
          .longOpt(decode(423447357, 423432576, seed.toInt()))
          .desc(decode(423447358, 423458663, seed.toInt()))
          .hasArg()
          .argName(decode(423447359, 423428455, seed.toInt()))
          .build()
      )
      .addOption(
        Option.builder("p")
          .longOpt(decode(423447352, -423437492, seed.toInt()))
          .desc(decode(423447353, -423429532, seed.toInt()))
          .hasArg()
          .argName(decode(423447354, -423448466, seed.toInt()))
          .build()
      )
  }

  // Decodes an entry of the string table and caches the result
  private fun decode(index: Int, keyMix: Int, seed: Int): String {
    // The slot is index xor seed xor 0x4b9, masked to 16 bits; callers in one method share a seed
    // and differ only in index, so each index selects its own slot.
    val slot = (index xor seed xor 0x4b9) and 0xffff
    if (decodedStrings[slot] == null) {
      val chars = encodedStrings[slot]!!.toCharArray()
      // The low byte of the first encoded char picks an offset from substitutionTable.
      val offset = substitutionTable[chars[0].code and 0xff]
      val mixed = keyMix xor seed
      // Both starting keys are (keyMix xor seed) minus the offset, wrapped into 0..255; if the low
      // byte of mixed is 10 and the offset is 50, evenKey is 10 - 50 + 256 = 216, and oddKey uses
      // bits 8 to 15 the same way.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions keep separate running keys; after each char the key is rotated
      // right by three bits within a byte and XORed with the char just produced, so each result
      // depends on every earlier char of the same parity (key 8 rotates to 1).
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
      // Later calls for the same slot return the cached string without running the loop again.
      decodedStrings[slot] = String(chars).intern()
    }
    return decodedStrings[slot]!!
  }
}
