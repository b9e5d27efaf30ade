// Host stand-in: the IDE platform's exception for a canceled process.
package com.intellij.openapi.progress

import com.intellij.openapi.diagnostic.ControlFlowException

class ProcessCanceledException : RuntimeException(), ControlFlowException
