// Host stand-in: the IDE platform's choice between the new and the classic UI, and its icons.
package com.intellij.ui

object ExperimentalUI {
  @Volatile
  private var newUI = false

  @JvmStatic
  fun isNewUI(): Boolean = newUI

  @JvmStatic
  fun setNewUI(value: Boolean) {
    newUI = value
  }
}

object NewUiValue {
  fun overrideNewUiForOneRemDevSession(value: Boolean) = ExperimentalUI.setNewUI(value)
}

object IconManager {
  fun activate(loader: Any?) {}
}
