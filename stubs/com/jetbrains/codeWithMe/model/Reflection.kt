// Replacement for the reflective call helpers, which are not fetched. They name a method by number from a table
// that the source does not hold; that table is hidden, so no lookup is written and both refuse.
package com.jetbrains.codeWithMe.model

import java.lang.reflect.Method

object ReflectionSupport {
  fun packArguments(vararg arguments: Any?): Array<Any?> = arrayOf(*arguments)

  fun findMethod(methodId: Long, key: Long): Method =
    throw IllegalStateException("Method $methodId stands in a hidden table that the source does not hold")
}

object ReflectionHelper {
  fun packArguments(vararg arguments: Any?): Array<Any?> = ReflectionSupport.packArguments(*arguments)

  fun resolveMethod(methodId: Long, key: Long): Method = ReflectionSupport.findMethod(methodId, key)
}
