/*
 * Models proxy settings as a plain proxy, a proxy with credentials or NoProxy, with
 * ProxyConfig.apply choosing one from optional values.
 */
package com.dravivo.http.configuration

trait ProxyConfig

case class Proxy(host: String, port: Int) extends ProxyConfig

case class ProxyWithCredential(host: String, port: Int, user: String, password: String) extends ProxyConfig

object ProxyConfig {
  def apply(
    proxyHost: Option[String],
    proxyPort: Option[Int],
    proxyUser: Option[String],
    proxyPassword: Option[String]
  ): ProxyConfig = (proxyHost, proxyPort, proxyUser, proxyPassword) match {
    // For example, (Some("h"), Some(8080), Some("u"), None) lacks a password and falls to
    // Proxy("h", 8080), while a missing host or port gives NoProxy.
    case (Some(host), Some(port), Some(user), Some(password)) =>
      ProxyWithCredential(host = host, port = port, user = user, password = password)
    case (Some(host), Some(port), _, _) =>
      Proxy(host = host, port = port)
    case _ =>
      NoProxy
  }

}
