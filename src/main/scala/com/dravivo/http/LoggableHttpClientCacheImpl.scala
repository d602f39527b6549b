/*
 * Caches one LoggableHttpClient per HttpClientKey, a tuple of host, timeout, proxy configuration
 * and SSL context. A Guava LoadingCache builds a missing client through clientBuilder on the first
 * get, and get wraps that lookup in PrivilegedUtil.withPrivileged. When cleanupAfter is set, an
 * entry unused for that long is evicted and onRemove closes its client; showKey renders keys for
 * trace messages.
 */
package com.dravivo.http

import com.google.common.cache._
import com.dravivo.integration.util.PrivilegedUtil
import com.dravivo.logging.ILogNode

import java.util.concurrent.TimeUnit
import scala.concurrent.duration.FiniteDuration

class LoggableHttpClientCacheImpl(
    clientBuilder: HttpClientBuilder,
    cleanupAfter: Option[FiniteDuration],
    logger: ILogNode
) extends LoggableHttpClientCache {

  /**
   * One client per distinct host, timeout, proxy and SSL context combination, reused across calls.
   */
  private val cache: LoadingCache[HttpClientKey, LoggableHttpClient] = {
    val loader = new CacheLoader[HttpClientKey, LoggableHttpClient] {
      override def load(key: HttpClientKey): LoggableHttpClient = key match {
        case (host, timeout, proxyConfiguration, sslContext) =>
          if (logger.isTraceEnabled()) {
            logger.trace(s"Creating http client for ${showKey(key)}")
          }
          clientBuilder.build(host, timeout, proxyConfiguration, sslContext, logger)
      }
    }

    val builder = CacheBuilder
      .newBuilder()

    cleanupAfter match {
      // Without cleanupAfter, entries never expire and the cache never closes a client.
      case None => builder.build(loader)
      case Some(duration) =>
        // The duration is truncated to whole seconds, so 1500 milliseconds expires entries after 1
        // second of no access.
        builder
          .expireAfterAccess(duration.toSeconds, TimeUnit.SECONDS)
          .removalListener((notification: RemovalNotification[HttpClientKey, LoggableHttpClient]) =>
            onRemove(notification)
          )
          .build(loader)
    }
  }

  def get(key: HttpClientKey): LoggableHttpClient = PrivilegedUtil.withPrivileged(() => {
    cache.get(key)
  }).get

  private def showKey(key: HttpClientKey): String = key match {
    case (host, timeout, proxy, ssl) =>
      val showProxy   = proxy.fold("")(p => s" ($p)")
      val showTimeOut = s" with timeout = ${timeout}s"
      // Only whether an SSL configuration is present gets logged, never its contents.
      val showSsl     = ssl.fold("")(_ => s" (Using ssl configuration)")
      // For host "a", timeout 30, proxy p and no SSL context, this gives "a (p) with timeout =
      // 30s".
      s"$host$showProxy$showTimeOut$showSsl"
  }

  private def onRemove(notification: RemovalNotification[HttpClientKey, LoggableHttpClient]): Unit = {
    if (logger.isTraceEnabled()) {
      logger.trace(s"Closing http client for ${showKey(notification.getKey)}")
    }
    // Guava invokes this listener for each removed entry, and the removed client is no longer
    // handed out by get.
    notification.getValue.close()
  }

}
