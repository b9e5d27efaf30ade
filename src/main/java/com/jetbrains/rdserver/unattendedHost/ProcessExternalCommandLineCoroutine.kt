/*
 * Handles a command-line request to open a named IDE dialog and reports the outcome as a
 * CliResult. invokeSuspend compares the requested name against strings decoded at run time: some
 * matches pass a decoded action id to the starter, one opens the plugin configurable, one opens
 * the full settings dialog, and anything else shows an error and returns a failing result. Every
 * literal comes from decodeString, which reads from encryptedStrings (filled once by unpackStrings
 * when the companion initializes) and caches each decoded value in decryptedStrings.
 */
package com.jetbrains.rdserver.unattendedHost

import com.intellij.CommonBundle
import com.intellij.ide.CliResult
import com.intellij.ide.actions.ShowSettingsUtilImpl
import com.intellij.ide.plugins.PluginManagerConfigurable
import com.intellij.openapi.components.ComponentManagerEx
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.util.application

/**
 * Holds the dialog name taken from the command line and the starter that runs actions; a null name
 * falls through to the error branch.
 */
internal class ProcessExternalCommandLineCoroutine(
  private val requestedDialog: String?,
  private val starter: ShowDialogStarter
) {
  /**
   * Returns CliResult.OK after any matched branch, or CliResult(1, message) when the name is not
   * recognized.
   */
  suspend fun invokeSuspend(): CliResult {
    // Only the low 32 bits of the constant survive toInt, and every decodeString call mixes that
    // value into both of its keys.
    val seed = STRING_SEED.toInt()
    when (requestedDialog) {
      decodeString(1985841570 + 19800, 1985841570 + 21856, seed) ->
        starter.invokeAction(decodeString(1985841570 + 19791, 1985841570 + 5676, seed))
      decodeString(1985841570 + 19799, 1985841570 + 18451, seed) -> {
        // The cast exposes getServiceAsync, which lets the ProjectManager service be fetched
        // without blocking inside this suspend function.
        val app = application as ComponentManagerEx
        val project = app.getServiceAsync(ProjectManager::class.java).defaultProject
        val pluginsConfigurable = PluginManagerConfigurable()
        try {
          // The plugin page is edited against the default project, so it does not depend on any
          // open project.
          ShowSettingsUtil.getInstance().editConfigurable(project, pluginsConfigurable)
        }
        finally {
          // Runs even if the dialog throws, so the configurable's UI resources are released on
          // every exit path.
          pluginsConfigurable.disposeUIResources()
        }
      }
      decodeString(1985841570 + 19798, 1985841570 + 22980, seed) -> {
        val app = application as ComponentManagerEx
        val project = app.getServiceAsync(ProjectManager::class.java).defaultProject
        // Passes every configurable group for the default project as varargs to show the complete
        // settings tree.
        ShowSettingsUtil.getInstance().showSettingsDialog(project, *ShowSettingsUtilImpl.getConfigurableGroups(project, true))
      }
      decodeString(1985841570 + 19801, -1985841570 - 10176, seed) ->
        starter.invokeAction(decodeString(1985841570 + 19792, 1985841570 + 6600, seed))
      decodeString(1985841570 + 19802, -1985841570 - 24773, seed) ->
        starter.invokeAction(decodeString(1985841570 + 19793, -1985841570 - 15964, seed))
      else -> {
        // The message is built from a bundle key and the requested name; a null name is replaced
        // by a decoded fallback before formatting.
        val message = CodeWithMeUnattendedHostBundle.message(
          decodeString(1985841570 + 19794, -1985841570 - 4807, seed),
          requestedDialog ?: decodeString(1985841570 + 19795, 1985841570 + 19808, seed)
        )
        Messages.showErrorDialog(message, CommonBundle.message(decodeString(1985841570 + 19796, -1985841570 - 25181, seed)))
        // Exit code 1 marks the failure, and the same message shown in the dialog is returned to
        // the caller.
        return CliResult(1, message)
      }
    }
    return CliResult.OK
  }

  companion object {
    /**
     * Base value for the seed that decodeString XORs into both of its key arguments.
     */
    private const val STRING_SEED = 35538868526253L

    /**
     * Cache parallel to encryptedStrings: slot k stays null until string k is first decoded, then
     * holds the interned result.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(17)

  // Helper function for decoding strings
    private fun decodeString(key1: Int, key2: Int, seed: Int): String {
        // Reduces the first key to a 16-bit slot index; it must land in 0..16 because both arrays
        // hold 17 entries.
        val key = (key1 xor seed xor 0xffff8a55.toInt()) and 0xFFFF

        if (decryptedStrings[key] == null) {
            val encryptedChars = encryptedStrings[key]!!.toCharArray()
            // The low byte of the first stored char selects the table value that offsets both
            // starting XOR keys.
            val tableIndex = encryptedChars[0].code and 0xFF
            val table = getDecryptionTable(tableIndex)

            // Initialize XOR keys from the low and high byte of the mixed key
            val mixed = key2 xor seed
            var evenKey = (mixed and 0xFF) - table
            // Wraps the subtraction back into 0..255; with a low byte of 10 and a table value of
            // 30, 10 − 30 = −20 becomes 236.
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xFFFF) ushr 8) - table
            if (oddKey < 0) {
                oddKey += 256
            }

            // Decrypt
            for (i in encryptedChars.indices) {
                if (i % 2 == 0) {
                    encryptedChars[i] = (encryptedChars[i].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3 and folds in the decoded char, so each
                    // output depends on every earlier same-parity char; for a key of 1 the
                    // rotation gives 32 before the XOR.
                    evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor encryptedChars[i].code
                    // The left shift can carry bits past bit 7, so the mask keeps the key within
                    // one byte.
                    evenKey = evenKey and 0xFF
                } else {
                    encryptedChars[i] = (encryptedChars[i].code xor oddKey).toChar()
                    oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor encryptedChars[i].code
                    oddKey = oddKey and 0xFF
                }
            }

            // Interning makes repeated lookups of the same slot return one shared instance.
            decryptedStrings[key] = String(encryptedChars).intern()
        }

        return decryptedStrings[key]!!
    }

    /**
     * Maps a byte index to a fixed byte value; indices 0..254 have explicit entries and 255 falls
     * to the else branch.
     */
    private fun getDecryptionTable(index: Int): Int {
        return when(index) {
            0 -> 146
            1 -> 55
            2 -> 219
            3 -> 185
            4 -> 213
            5 -> 139
            6 -> 57
            7 -> 148
            8 -> 32
            9 -> 194
            10 -> 214
            11 -> 85
            12 -> 181
            13 -> 76
            14 -> 69
            15 -> 98
            16 -> 216
            17 -> 107
            18 -> 128
            19 -> 252
            20 -> 93
            21 -> 238
            22 -> 19
            23 -> 63
            24 -> 120
            25 -> 168
            26 -> 122
            27 -> 99
            28 -> 129
            29 -> 7
            30 -> 137
            31 -> 24
            32 -> 177
            33 -> 245
            34 -> 8
            35 -> 250
            36 -> 176
            37 -> 227
            38 -> 119
            39 -> 89
            40 -> 30
            41 -> 33
            42 -> 73
            43 -> 161
            44 -> 15
            45 -> 91
            46 -> 164
            47 -> 141
            48 -> 174
            49 -> 167
            50 -> 108
            51 -> 232
            52 -> 2
            53 -> 42
            54 -> 248
            55 -> 80
            56 -> 249
            57 -> 46
            58 -> 133
            59 -> 135
            60 -> 31
            61 -> 79
            62 -> 186
            63 -> 179
            64 -> 158
            65 -> 27
            66 -> 156
            67 -> 78
            68 -> 114
            69 -> 211
            70 -> 210
            71 -> 56
            72 -> 90
            73 -> 204
            74 -> 4
            75 -> 110
            76 -> 178
            77 -> 125
            78 -> 115
            79 -> 14
            80 -> 200
            81 -> 101
            82 -> 121
            83 -> 237
            84 -> 180
            85 -> 16
            86 -> 201
            87 -> 244
            88 -> 71
            89 -> 193
            90 -> 92
            91 -> 50
            92 -> 153
            93 -> 212
            94 -> 72
            95 -> 18
            96 -> 36
            97 -> 124
            98 -> 241
            99 -> 222
            100 -> 203
            101 -> 192
            102 -> 45
            103 -> 47
            104 -> 37
            105 -> 195
            106 -> 106
            107 -> 117
            108 -> 225
            109 -> 205
            110 -> 11
            111 -> 136
            112 -> 58
            113 -> 1
            114 -> 130
            115 -> 38
            116 -> 10
            117 -> 242
            118 -> 23
            119 -> 202
            120 -> 166
            121 -> 150
            122 -> 152
            123 -> 48
            124 -> 83
            125 -> 154
            126 -> 151
            127 -> 131
            128 -> 169
            129 -> 217
            130 -> 188
            131 -> 243
            132 -> 26
            133 -> 82
            134 -> 97
            135 -> 187
            136 -> 70
            137 -> 218
            138 -> 111
            139 -> 140
            140 -> 231
            141 -> 157
            142 -> 255
            143 -> 138
            144 -> 9
            145 -> 61
            146 -> 60
            147 -> 95
            148 -> 149
            149 -> 86
            150 -> 234
            151 -> 96
            152 -> 224
            153 -> 40
            154 -> 175
            155 -> 49
            156 -> 226
            157 -> 64
            158 -> 67
            159 -> 145
            160 -> 77
            161 -> 246
            162 -> 163
            163 -> 75
            164 -> 34
            165 -> 221
            166 -> 208
            167 -> 253
            168 -> 233
            169 -> 147
            170 -> 191
            171 -> 159
            172 -> 171
            173 -> 134
            174 -> 81
            175 -> 102
            176 -> 123
            177 -> 236
            178 -> 25
            179 -> 254
            180 -> 84
            181 -> 29
            182 -> 118
            183 -> 65
            184 -> 39
            185 -> 43
            186 -> 127
            187 -> 132
            188 -> 109
            189 -> 196
            190 -> 3
            191 -> 230
            192 -> 41
            193 -> 52
            194 -> 190
            195 -> 142
            196 -> 62
            197 -> 220
            198 -> 172
            199 -> 20
            200 -> 144
            201 -> 162
            202 -> 103
            203 -> 44
            204 -> 59
            205 -> 160
            206 -> 206
            207 -> 22
            208 -> 240
            209 -> 35
            210 -> 228
            211 -> 229
            212 -> 183
            213 -> 143
            214 -> 53
            215 -> 100
            216 -> 184
            217 -> 104
            218 -> 116
            219 -> 239
            220 -> 94
            221 -> 126
            222 -> 5
            223 -> 105
            224 -> 68
            225 -> 215
            226 -> 209
            227 -> 87
            228 -> 51
            229 -> 247
            230 -> 199
            231 -> 207
            232 -> 21
            233 -> 112
            234 -> 182
            235 -> 66
            236 -> 197
            237 -> 12
            238 -> 28
            239 -> 198
            240 -> 189
            241 -> 165
            242 -> 235
            243 -> 173
            244 -> 17
            245 -> 54
            246 -> 0
            247 -> 223
            248 -> 74
            249 -> 13
            250 -> 155
            251 -> 6
            252 -> 251
            253 -> 113
            254 -> 88
            else -> 170
        }
    }

    /**
     * Seven per-position masks reused cyclically by unpackStrings; declared before the init block
     * so it is already set when that block runs.
     */
    private val CHUNK_KEYS = intArrayOf(36, 25, 93, 60, 66, 59, 60)

    // Encrypted strings
    private val encryptedStrings: Array<String?>

    /**
     * Companion properties initialize in source order, so this block fills encryptedStrings before
     * any decodeString call can read it.
     */
    init {
        val strings = arrayOfNulls<String>(17)
        // Each call returns the next free slot, letting the second call append after the strings
        // the first one produced.
        var count = unpackStrings("", 8, 75, strings, 0)
        count = unpackStrings("", 2, 56, strings, count)
        encryptedStrings = strings
    }

    // Each chunk after the first is preceded by a char holding its length
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var position = 0
        while (true) {
            val chars = data.substring(position, position + length).toCharArray()
            for (i in chars.indices) {
                // Each char is XORed with the call key combined with the position's chunk mask;
                // for key 75 at position 0 that is 75 xor 36 = 111.
                chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
            }
            target[count++] = String(chars).intern()
            position += length
            // Stops once the read position reaches the end of data, so no length char is expected
            // after the last chunk.
            if (position >= data.length) {
                return count
            }
            // The char after a chunk gives the next chunk's length and is skipped before that
            // chunk is read.
            length = data[position].code
            position++
        }
    }
  }
}
