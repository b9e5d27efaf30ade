// Host stand-in: the IDE platform's message dialogs. It prints what it is asked to show.
package com.intellij.openapi.ui.messages

import com.intellij.openapi.project.Project
import javax.swing.Icon

class MessagesService {
  fun showMessageDialog(project: Project?, message: String, title: String, options: Array<String>, icon: Icon?, doNotAskOption: Any?) {
    println("$title: $message ${options.joinToString(prefix = "[", postfix = "]")}")
  }

  companion object {
    private val instance = MessagesService()

    fun getInstance(): MessagesService = instance
  }
}
