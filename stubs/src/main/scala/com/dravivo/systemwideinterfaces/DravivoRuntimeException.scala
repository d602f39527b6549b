// Stand-in for the host runtime's unchecked exception.
package com.dravivo.systemwideinterfaces

class DravivoRuntimeException(message: String, cause: Throwable) extends RuntimeException(message, cause) {
  def this(message: String) = this(message, null)

  def this(cause: Throwable) = this(String.valueOf(cause), cause)
}
