/*
 * Adapts host, port and optional credentials to the IProxyConfiguration interface, exposing
 * credentials as Java Optionals built from the Scala options.
 */
package com.dravivo.http.configuration

import java.util.{Optional => JavaOptional}

import com.dravivo.http.IProxyConfiguration
import com.dravivo.integration.util.OptionUtil._

/**
 * User and password default to None, so a proxy without credentials needs only host and port.
 */
case class ProxyConfigurationImpl(host: String, port: Int, user: Option[String] = None, password: Option[String] = None) extends IProxyConfiguration {
	override val getHost: String = host
	override val getPort: Int = port
	override val getUser: JavaOptional[String] = user.asJava
	override val getPassword: JavaOptional[String] = password.asJava
}
