package com.jetbrains.rdserver.unattendedHost

/**
 * Messages of the unattended host. Its keys stand only in a hidden string table, so it holds no entries:
 * a key stands for itself, followed by its parameters.
 */
object CodeWithMeUnattendedHostBundle {
  fun message(key: String, vararg params: Any?): String =
    if (params.isEmpty()) key else params.joinToString(prefix = "$key: ")
}
