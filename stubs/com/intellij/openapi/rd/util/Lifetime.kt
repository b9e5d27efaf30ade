// Host stand-in: the lifetime of the IDE platform's application, which lasts as long as the process.
package com.intellij.openapi.rd.util

import com.intellij.openapi.application.Application
import com.jetbrains.rd.util.lifetime.Lifetime

val Application.lifetime: Lifetime get() = Lifetime.Eternal
