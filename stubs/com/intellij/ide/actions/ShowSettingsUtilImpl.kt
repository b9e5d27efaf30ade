// Host stand-in: the settings pages of the IDE platform. It registers none.
package com.intellij.ide.actions

import com.intellij.openapi.options.ConfigurableGroup
import com.intellij.openapi.project.Project

object ShowSettingsUtilImpl {
  fun getConfigurableGroups(project: Project?, withIdeSettings: Boolean): Array<ConfigurableGroup> = emptyArray()
}
