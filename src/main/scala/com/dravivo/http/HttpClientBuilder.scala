/*
 * Contract for creating a LoggableHttpClient for one host, with optional timeout, proxy and SSL
 * context.
 */
package com.dravivo.http

import com.dravivo.http.configuration.InternalProxyConfiguration
import com.dravivo.logging.ILogNode

trait HttpClientBuilder {
  /**
   * The logger has no default, so callers pass it by name, e.g. build(host, logger = node).
   */
  def build(hostname: String,
            timeout: Int = 0,
            proxyConfiguration: Option[InternalProxyConfiguration] = None,
            sslContext: Option[SslContext] = None,
            logger: ILogNode): LoggableHttpClient
}
