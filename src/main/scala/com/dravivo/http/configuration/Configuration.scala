/*
 * Extends the generic configuration map with HTTP settings: proxy mode, per-service client
 * certificates, SSL contexts by identifier, root URL and connection-pool limits, where None marks
 * an unset value.
 */
package com.dravivo.http.configuration

import com.dravivo.http.SslContext

import scala.collection.mutable

trait Configuration extends com.dravivo.configuration.Configuration {
  override val config: mutable.Map[com.dravivo.configuration.ConfigParam, com.dravivo.configuration.ConfigValue]
  def afterConfigurationUpdated(): Unit
  def proxyConfiguration: InternalProxyConfiguration
  def serviceClientCertificates: Map[String, CertificateInfo]
  def sslContext(identifier: String): Option[SslContext]
  def getApplicationRootUrl: Option[String]

  def getMaxConnTotal: Option[Int]

  def getMaxConnPerRoute: Option[Int]

  def getCleanupAfterSeconds: Option[Int]
}
