/*
 * Command-line example that wires up the Http service by hand and sends one request. It checks the
 * arguments, then creates InternalHttpImpl with a console log manager and a registry that only
 * logs the setting names, starts it and binds a new HttpClientBuilderImpl to it. Only after that
 * are the key=value settings posted to the service as a configuration-updated event. The request
 * goes through executeHttpRequest, and the status line, headers and body are printed before the
 * response is closed in a finally block.
 */
package com.dravivo.http.example

import java.net.URI

import com.dravivo.configuration.{ConfigParam, ConfigurationRegistry}
import com.dravivo.http.constants.HttpConstants
import com.dravivo.http.internal.InternalHttpImpl
import com.dravivo.http.{HttpClientBuilderImpl, HttpMethod}
import com.dravivo.logging.ConsoleLogManager
import org.osgi.service.event.Event

import scala.jdk.CollectionConverters._

/**
  * Does the host's part and no more: activates the Http service and its client builder, posts the
  * settings given as key=value, sends one request and prints the response.
  *
  * Arguments: METHOD URL [key=value ...]; the body of POST, PUT and PATCH is read from standard input.
  */
object Main {
  /**
   * Methods accepted on the command line, matched by the case objects' names, so 'get' selects
   * GET.
   */
  private val Methods = Seq(HttpMethod.GET, HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.OPTIONS)

  def main(args: Array[String]): Unit = {
    // None when there are no arguments or the first names no listed method, e.g. 'TRACE'.
    val method = args.headOption.flatMap(name => Methods.find(_.toString == name.toUpperCase))
    // Both a method and a URL are required; otherwise usage is printed and nothing is started.
    if (args.length < 2 || method.isEmpty) {
      System.err.println(s"Arguments: METHOD URL [key=value ...], where METHOD is one of ${Methods.mkString(", ")}")
      return
    }

    val logManager = new ConsoleLogManager(ConsoleLogManager.Debug)
    val http = new InternalHttpImpl
    http.setLogManager(logManager)
    http.setConfigurationRegistry(new ConfigurationRegistry {
      override def registerConfigurationParams(params: Set[ConfigParam]): Unit =
        logManager.getLogNode(HttpConstants.ServicesLogNodeName).debug(s"Settings: ${params.map(_.name).toList.sorted.mkString(", ")}")
    })
    http.start()
    new HttpClientBuilderImpl().setHttp(http)

    // Split limit 2 keeps later '=' in the value, so 'a=b=c' gives a -> 'b=c'; arguments without
    // '=' are dropped, and a repeated key keeps its last value.
    val settings = args.drop(2).map(_.split("=", 2)).collect { case Array(key, value) => key -> value }.toMap
    http.handleEvent(new Event("com/dravivo/events/configuration/updated", settings.asJava))

    // Only POST, PUT and PATCH read standard input as the body; the rest send null content.
    val body = if (Seq(HttpMethod.POST, HttpMethod.PUT, HttpMethod.PATCH).contains(method.get)) System.in else null
    // No headers are sent; an invalid URL makes URI.create throw IllegalArgumentException.
    val response = http.executeHttpRequest(URI.create(args(1)), method.get, Array.empty, body)
    try {
      println(s"${response.getHttpVersion()} ${response.getStatusCode()} ${response.getReasonPhrase()}")
      response.getAllHeaders().foreach(header => println(s"${header.getName}: ${header.getValue}"))
      println()
      // Content may be null, in which case nothing is copied.
      Option(response.getContent()).foreach(_.transferTo(System.out))
      System.out.flush()
    } finally {
      response.close()
    }
  }
}
