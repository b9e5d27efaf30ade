// Host stand-in: the state of the socket that serves a forwarded port.
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

enum class ServerSocketPortState { NOT_STARTED, LISTENING, FAILED }
