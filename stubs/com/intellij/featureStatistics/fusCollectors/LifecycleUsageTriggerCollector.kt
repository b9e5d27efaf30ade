// Host stand-in: the IDE platform's usage statistics of its lifecycle. It records nothing.
package com.intellij.featureStatistics.fusCollectors

object LifecycleUsageTriggerCollector {
  fun onIdeStart() {}
}
