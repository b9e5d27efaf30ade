// Replacement for the reactive library's properties and viewable list, which are not fetched.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

open class Property<T>(var value: T) {
  fun set(newValue: T) {
    value = newValue
  }
}

class OptProperty<T : Any>(var valueOrNull: T? = null)

/**
 * A mutable list that tells each adviser of every change: an element added at an index, removed from it, or replaced there.
 */
class ViewableList<T> : AbstractMutableList<T>() {
  data class Event<T>(val index: Int, val removed: T?, val added: T?)

  private val items = ArrayList<T>()
  private val advisers = CopyOnWriteArrayList<(Event<T>) -> Unit>()

  override val size: Int get() = items.size

  override fun get(index: Int): T = items[index]

  override fun add(index: Int, element: T) {
    items.add(index, element)
    fire(Event(index, null, element))
  }

  override fun removeAt(index: Int): T = items.removeAt(index).also { fire(Event(index, it, null)) }

  override fun set(index: Int, element: T): T = items.set(index, element).also { fire(Event(index, it, element)) }

  // The adviser first hears of the elements already there, as added; the eternal lifetime never stops it
  fun advise(lifetime: Lifetime, handler: (Event<T>) -> Unit) {
    items.forEachIndexed { index, element -> handler(Event(index, null, element)) }
    advisers.add(handler)
  }

  private fun fire(event: Event<T>) = advisers.forEach { it(event) }
}
