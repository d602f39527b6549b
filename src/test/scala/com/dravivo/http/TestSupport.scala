/*
 * Helpers shared by the test suites: a log manager that records messages, activation of the Http
 * service and of the configuration component, posting settings as configuration-updated events,
 * and a local JDK HTTP server with helpers to address and answer it. Components are started before
 * settings are posted to them, and withServer stops its server after the block even when the block
 * throws.
 */
package com.dravivo.http

import java.net.{InetSocketAddress, URI}
import java.nio.charset.StandardCharsets.UTF_8

import com.dravivo.configuration.ConfigurationEventHandler
import com.dravivo.http.internal.{InternalHttpConfigurationImpl, InternalHttpImpl}
import com.dravivo.logging.{ILogManager, ILogNode}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import org.osgi.service.event.Event

import scala.collection.mutable
import scala.jdk.CollectionConverters._

object TestSupport {

  /** Keeps every message of every level. */
  class RecordingLogManager extends ILogManager {
    /**
     * One buffer for all nodes of this manager; appends are synchronized on it so nodes used from
     * several threads don't interleave writes.
     */
    val messages: mutable.Buffer[String] = mutable.ArrayBuffer[String]()

    override def getLogNode(name: String): ILogNode = new ILogNode {
      private def record(message: String): Unit = messages.synchronized(messages += message)
      override def trace(message: String): Unit = record(message)
      override def debug(message: String): Unit = record(message)
      override def info(message: String): Unit = record(message)
      override def warn(message: String): Unit = record(message)
      // Both checks return true so guarded debug messages, such as request logs, are always built.
      override def isTraceEnabled(): Boolean = true
      override def isDebugEnabled(): Boolean = true
    }
  }

  /** Activates the Http service and binds its client builder, as the host does. */
  def activateHttp(logManager: ILogManager = new RecordingLogManager): InternalHttpImpl = {
    val http = new InternalHttpImpl
    http.setLogManager(logManager)
    // The registry ignores the setting names it is given.
    http.setConfigurationRegistry(_ => ())
    http.start()
    // Done last, after start; the tests then read the builder back through http.httpClientBuilder.
    new HttpClientBuilderImpl().setHttp(http)
    http
  }

  def activateHttpConfiguration(): InternalHttpConfigurationImpl = {
    val component = new InternalHttpConfigurationImpl
    component.setLogManager(new RecordingLogManager)
    component.setConfigurationRegistry(_ => ())
    component.start()
    component
  }

  def postSettings(handler: ConfigurationEventHandler, settings: (String, Any)*): Unit =
    // Repeated keys keep their last value; values needn't be strings, e.g. a Java map of usages.
    handler.handleEvent(new Event("com/dravivo/events/configuration/updated", settings.toMap.asJava))

  /** Serves every path on 127.0.0.1 with the handler, until the block ends. */
  def withServer[T](handler: HttpExchange => Unit)(block: HttpServer => T): T = {
    // Port 0 takes a free port; callers read it back through getAddress.getPort.
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/", exchange => handler(exchange))
    server.start()
    try block(server) finally server.stop(0)
  }

  /**
   * The host can be swapped, e.g. 'localhost', to reach the same server under another name.
   */
  def uri(server: HttpServer, path: String, host: String = "127.0.0.1"): URI =
    URI.create(s"http://$host:${server.getAddress.getPort}$path")

  def respond(exchange: HttpExchange, status: Int, body: String, headers: (String, String)*): Unit = {
    headers.foreach { case (name, value) => exchange.getResponseHeaders.add(name, value) }
    // HEAD responses send no body.
    val bytes = if (exchange.getRequestMethod == "HEAD") Array.emptyByteArray else body.getBytes(UTF_8)
    // -1 tells the JDK server there is no body; otherwise the exact byte length is declared.
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length)
    exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  def text(bytes: Array[Byte]): String = new String(bytes, UTF_8)
}
