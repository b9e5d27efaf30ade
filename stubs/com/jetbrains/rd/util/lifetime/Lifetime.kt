// Replacement for the reactive library's Lifetime, which is not fetched: only the eternal lifetime is used here, and it never ends.
package com.jetbrains.rd.util.lifetime

open class Lifetime {
  companion object {
    val Eternal: Lifetime = Lifetime()
  }
}
