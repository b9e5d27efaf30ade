// Host stand-in: the telemetry scope of remote development.
package com.intellij.remoteDev.tracing

object RDCT
