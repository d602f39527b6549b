/*
 * Supplies the optional proxy and the services' client certificates.
 */
package com.dravivo.http

import java.util.Optional

trait IHttpConfiguration {
  def getProxyConfiguration(): Optional[IProxyConfiguration]
  def getServiceClientCertificates(): java.util.List[ICertificateInfo]
}
