/*
 * Models the proxy modes and derives one from four optional settings through a single match in the
 * companion.
 */
package com.dravivo.http.configuration

sealed trait InternalProxyConfiguration

case class ProxyWithoutCredentials(host: String, port: Int) extends InternalProxyConfiguration {
  override def toString = s"Proxy via $host:$port"
}

case class ProxyWithCredentials(host: String, port: Int, user: String, password: String) extends InternalProxyConfiguration {
  override def toString = s"Proxy via $user@$host:$port"
}

/**
 * Unlike the other cases, NoProxy also mixes in ProxyConfig.
 */
case object NoProxy extends InternalProxyConfiguration with ProxyConfig {
  override def toString(): String = "No proxy"
}

object InternalProxyConfiguration {
  def apply(proxyHost: Option[String], proxyPort: Option[Int], proxyUser: Option[String], proxyPassword: Option[String]): InternalProxyConfiguration = {
    (proxyHost, proxyPort, proxyUser, proxyPassword) match {
      // Credentials need host, port and user; for example host "p", port 8080, user "u" and no
      // password give ProxyWithCredentials("p", 8080, "u", "").
      case (Some(host), Some(port), Some(user), password) => ProxyWithCredentials(host, port, user, password.getOrElse(""))
      case (Some(host), Some(port), _, _) => ProxyWithoutCredentials(host, port)
      // A missing host or port gives NoProxy even when user or password are set.
      case _ => NoProxy
    }
  }
}
