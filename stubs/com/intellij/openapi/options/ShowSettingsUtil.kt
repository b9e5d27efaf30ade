// Host stand-in: the IDE platform's settings dialogs. It prints what it is asked to show.
package com.intellij.openapi.options

import com.intellij.openapi.project.Project

interface Configurable {
  fun disposeUIResources() {}
}

interface ConfigurableGroup

class ShowSettingsUtil {
  fun editConfigurable(project: Project?, configurable: Configurable): Boolean {
    println("Settings page: ${configurable.javaClass.simpleName}")
    return true
  }

  fun showSettingsDialog(project: Project?, vararg groups: ConfigurableGroup) {
    println("Settings dialog with ${groups.size} groups")
  }

  companion object {
    private val instance = ShowSettingsUtil()

    fun getInstance(): ShowSettingsUtil = instance
  }
}
