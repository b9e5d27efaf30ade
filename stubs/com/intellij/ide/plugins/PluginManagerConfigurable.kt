// Host stand-in: the IDE platform's plugins settings page.
package com.intellij.ide.plugins

import com.intellij.openapi.options.Configurable

class PluginManagerConfigurable : Configurable
