package com.dravivo

import com.dravivo.http.configuration.InternalProxyConfiguration

package object http {
  /**
   * Host, timeout in seconds, proxy and SSL context of a client.
   */
  type HttpClientKey = (String, Int, Option[InternalProxyConfiguration], Option[SslContext])
}
