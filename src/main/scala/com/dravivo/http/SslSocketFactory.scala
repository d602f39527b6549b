/*
 * Builds a javax.net.ssl socket factory from certificate settings by creating an SslContext for
 * the service and taking its context's socket factory.
 */
package com.dravivo.http

import javax.net.ssl.SSLSocketFactory

import com.dravivo.http.configuration.CertificateInfo
import com.dravivo.logging.ILogNode

object SslSocketFactory {
  def apply(certificateInfo: CertificateInfo, serviceIdentifier: String, logger: ILogNode): SSLSocketFactory =
    SslContext(certificateInfo, serviceIdentifier, logger)
      .context
      .getSocketFactory
}
