// Stand-in for the host runtime's logging API (ILogNode, ILogManager), which the host hands to the module,
// with a console log manager for the example.
package com.dravivo.logging

trait ILogNode {
  def trace(message: String): Unit
  def debug(message: String): Unit
  def info(message: String): Unit
  def warn(message: String): Unit
  def isTraceEnabled(): Boolean
  def isDebugEnabled(): Boolean
}

trait ILogManager {
  def getLogNode(name: String): ILogNode
}

object ConsoleLogManager {
  val Trace = 0
  val Debug = 1
  val Info = 2
  val Warn = 3
}

/**
 * Prints each message of at least the given level to standard error, with its level and log node.
 */
class ConsoleLogManager(minimumLevel: Int) extends ILogManager {
  import ConsoleLogManager._

  override def getLogNode(name: String): ILogNode = new ILogNode {
    private def log(level: Int, label: String, message: String): Unit =
      if (level >= minimumLevel) System.err.println(s"$label [$name] $message")

    override def trace(message: String): Unit = log(Trace, "TRACE", message)
    override def debug(message: String): Unit = log(Debug, "DEBUG", message)
    override def info(message: String): Unit = log(Info, "INFO", message)
    override def warn(message: String): Unit = log(Warn, "WARN", message)
    override def isTraceEnabled(): Boolean = Trace >= minimumLevel
    override def isDebugEnabled(): Boolean = Debug >= minimumLevel
  }
}
