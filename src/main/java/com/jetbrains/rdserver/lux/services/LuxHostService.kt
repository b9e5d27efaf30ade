package com.jetbrains.rdserver.lux.services

/**
 * The host's side of the clients' UI: the welcome frame is not shown while a host waits for clients.
 */
class LuxHostService {
  @Volatile
  var isWelcomeFrameShowingPostponed: Boolean = false
    private set

  fun postponeWelcomeFrameShowing() {
    isWelcomeFrameShowingPostponed = true
  }

  companion object {
    private val instance = LuxHostService()

    fun getInstance(): LuxHostService = instance
  }
}
