/*
 * Wraps an Apache HttpCore context to expose the request's target host.
 */
package com.dravivo.http

import org.apache.http.HttpHost

import java.util.Optional
import scala.jdk.OptionConverters._

class HttpContext(context: org.apache.http.protocol.HttpContext)
    extends IHttpContext {

  override def getHttpTargetHostUri(): Optional[String] = {
    // Gives an empty Optional when the attribute is missing or is not an HttpHost.
    Option(context.getAttribute("http.target_host"))
      .collect { case httpHost: HttpHost =>
        httpHost.toURI
      }
      .toJava
  }

}
