// Host stand-in: the IDE platform's telemetry. It hands out the OpenTelemetry API's no-op tracer.
package com.intellij.platform.diagnostic.telemetry

import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.TracerProvider

object TelemetryManager {
  fun getTracer(scope: Any): Tracer = TracerProvider.noop().get(scope.javaClass.simpleName)
}
