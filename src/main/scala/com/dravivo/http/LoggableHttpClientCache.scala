/*
 * Looks up a LoggableHttpClient by its HttpClientKey.
 */
package com.dravivo.http

trait LoggableHttpClientCache {
  def get(key: HttpClientKey): LoggableHttpClient
}
