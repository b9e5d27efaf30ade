package com.jetbrains.rdserver.links

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps the links by which clients can join this host.
 */
class LinkRegistry {
  private val links = CopyOnWriteArrayList<String>()

  fun registerLinks(vararg newLinks: String) {
    links.addAllAbsent(newLinks.toList())
  }

  companion object {
    private val instance = LinkRegistry()

    fun getInstance(): LinkRegistry = instance
  }
}
