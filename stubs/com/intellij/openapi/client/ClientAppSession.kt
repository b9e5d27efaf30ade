// Host stand-in: a client's session with the IDE platform's application.
package com.intellij.openapi.client

interface ClientAppSession
