// Host stand-in: the IDE platform's error dialog. It prints what it is asked to show.
package com.intellij.openapi.ui

object Messages {
  @JvmStatic
  fun showErrorDialog(message: String, title: String) {
    System.err.println("$title: $message")
  }
}
