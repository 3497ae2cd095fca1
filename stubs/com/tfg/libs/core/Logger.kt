/* Stand-in for the core library's Logger: prints the caller's class name and the message. */
package com.tfg.libs.core

object Logger {
    fun log(caller: Any, message: String) = println("${caller.javaClass.simpleName}: $message")
}
