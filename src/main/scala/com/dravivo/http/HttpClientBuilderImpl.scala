package com.dravivo.http

import com.dravivo.http.configuration.{ InternalProxyConfiguration, NoProxy, ProxyWithCredentials, ProxyWithoutCredentials }
import com.dravivo.http.internal.InternalHttp
import com.dravivo.logging.ILogNode
import org.apache.http.{ HttpHost, HttpRequest, HttpRequestInterceptor }
import org.apache.http.auth.{ AuthScope, UsernamePasswordCredentials }
import org.apache.http.client.config.RequestConfig
import org.apache.http.impl.client.{ BasicCredentialsProvider, ProxyAuthenticationStrategy, HttpClientBuilder => ApacheHttpClientBuilder }
import org.apache.http.protocol.{ HttpContext => ApacheHttpContext }
import org.osgi.service.component.annotations.{ Component, Reference }

import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext

@Component
class HttpClientBuilderImpl extends HttpClientBuilder {

  @Reference
  def setHttp(http: InternalHttp): Unit = {
    this.http = http
    // The field is assigned before this builder is handed to http, so a build call made through
    // http already finds it set.
    http.setHttpClientBuilder(this)
  }

  private var http: InternalHttp = _

  /**
   * Creates a new HTTP client.
   *
   * @param hostname            to be used when looking up SSL configuration
   * @param timeout             in seconds, non-positive means infinite. The default is 0 (infinite).
   * @param proxyConfiguration  in case of None the configured proxy configuration is used.
   * @param sslContext          the SSL configuration to use. When omitted, the configuration for the given host name
   *                            is looked up, and if none is found the Java default is used.
   * @param logger              will be used to log the creation of this client and the resulting client itself.
   * @return a new HTTP client.
   */
  override def build(hostname: String,
             timeout: Int = 0,
             proxyConfiguration: Option[InternalProxyConfiguration] = None,
             sslContext: Option[SslContext] = None,
             logger: ILogNode): LoggableHttpClient = {
    val builder = ApacheHttpClientBuilder
      .create()
      .disableCookieManagement() // cookies are not managed by this client
      .evictExpiredConnections()

    // Each limit is applied only when configured; otherwise Apache's pool defaults stay in effect.
    http.configuration.getMaxConnPerRoute.foreach { maxConnPerRoute =>
      if (logger.isTraceEnabled)
        logger.trace(s"Using max $maxConnPerRoute connections per route")

      builder.setMaxConnPerRoute(maxConnPerRoute)
    }

    http.configuration.getMaxConnTotal.foreach { maxConnTotal =>
      if (logger.isTraceEnabled)
        logger.trace(s"Using max $maxConnTotal connections in total")

      builder.setMaxConnTotal(maxConnTotal)
    }

    // An explicit configuration wins over the configured one, so passing Some(NoProxy) turns the
    // proxy off even when one is configured.
    val proxyConfig      = proxyConfiguration.getOrElse(http.configuration.proxyConfiguration)
    // The host name is used only for this lookup; an explicit context skips it.
    val sslContextConfig = sslContext.orElse(http.configuration.sslContext(hostname))

    createProxyHttpHost(proxyConfig, logger).foreach(builder.setProxy)
    createCredentialsProvider(proxyConfig, logger).foreach { credentialsProvider =>
      builder.setDefaultCredentialsProvider(credentialsProvider)
      // Set only when the proxy has credentials; a proxy without credentials gets no
      // authentication strategy.
      builder.setProxyAuthenticationStrategy(new ProxyAuthenticationStrategy())
    }

    // A timeout of zero or less sets neither a request config nor idle eviction, leaving Apache's
    // defaults.
    if (timeout > 0) {
      builder.setDefaultRequestConfig(createRequestConfig(timeout, logger))
      // Pooled connections idle for longer than the timeout are closed.
      builder.evictIdleConnections(timeout, TimeUnit.SECONDS)
    }

    sslContextConfig match {
      case None =>
        // With nothing given and nothing found for the host, the JVM default context is used.
        builder.setSSLContext(SSLContext.getDefault)
      case Some(sslContext) =>
        if (logger.isTraceEnabled)
          logger.trace(
            sslContext.clientCertificateFilePath.fold("Not using a client certificate") { p =>
              s"Using client certificate $p"
            }
          )
        builder.setSSLContext(sslContext.context)
    }

    // For each request, every registered interceptor whose pattern matches the host name runs.
    builder.addInterceptorLast(new HttpRequestInterceptor {
      override def process(request: HttpRequest, context: ApacheHttpContext): Unit =
        http.httpRequestInterceptors.foreach { case (pattern, interceptor) =>
          if (pattern.matches(hostname)) interceptor.process(request, new HttpContext(context))
        }
    })

    new LoggableHttpClient(logger, builder.build)
  }

  private def createProxyHttpHost(proxyConfiguration: InternalProxyConfiguration, logger: ILogNode): Option[HttpHost] =
    proxyConfiguration match {
      case ProxyWithCredentials(host, port, _, _) =>
        Some(new HttpHost(host, port))
      case ProxyWithoutCredentials(host, port) =>
        Some(new HttpHost(host, port))
      case NoProxy =>
        None
    }

  private def createCredentialsProvider(
    proxyConfiguration: InternalProxyConfiguration,
    logger: ILogNode
  ): Option[BasicCredentialsProvider] =
    proxyConfiguration match {
      case ProxyWithCredentials(host, port, user, password) =>
        if (logger.isDebugEnabled)
          logger.debug(s"Using proxy credentials '$user' for proxy '$host:$port'")

        // Scoped to the proxy host and port, so these credentials match only that proxy.
        val authScope           = new AuthScope(host, port);
        val credentials         = new UsernamePasswordCredentials(user, password)
        val credentialsProvider = new BasicCredentialsProvider()

        credentialsProvider.setCredentials(authScope, credentials)

        Some(credentialsProvider)
      case ProxyWithoutCredentials(host, port) =>
        if (logger.isDebugEnabled)
          logger.debug(s"Using proxy '$host:$port' without credentials")

        None
      case NoProxy =>
        None
    }

  /**
   * The same value bounds pool leasing, connecting and socket reads; for example, 30 seconds
   * becomes 30000 ms for each.
   */
  private def createRequestConfig(timeout: Int, logger: ILogNode): RequestConfig = {
    // Apache takes milliseconds in its config
    val timeoutInMs         = timeout * 1000
    val requestConfigBuilder = RequestConfig.custom

    if (logger.isDebugEnabled)
      logger.debug(s"Using a timeout of $timeout seconds")

    requestConfigBuilder.setConnectionRequestTimeout(timeoutInMs)
    requestConfigBuilder.setConnectTimeout(timeoutInMs)
    requestConfigBuilder.setSocketTimeout(timeoutInMs)

    requestConfigBuilder.build
  }
}
