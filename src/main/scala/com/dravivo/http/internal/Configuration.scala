/*
 * Builds the HTTP proxy settings: four proxy keys start as null in a mutable config map, and proxy
 * looks up each key first in that map, then in JVM system properties of the same name.
 */
package com.dravivo.http.internal

import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue, Configuration => BaseConfiguration}
import com.dravivo.http.configuration.ProxyConfig
import com.dravivo.integration.util.PrivilegedUtil._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogNode

class Configuration(val logger: ILogNode) extends BaseConfiguration {

  import ConfigTypes._

  private val ProxyHostKey: ConfigParam = "http.proxyHost"
  private val ProxyPortKey: ConfigParam = "http.proxyPort"
  private val ProxyUserKey: ConfigParam = "http.proxyUser"
  private val ProxyPasswordKey: ConfigParam = "http.proxyPassword"

  override val config = collection.mutable.Map[ConfigParam, ConfigValue](
    ProxyHostKey -> ConfigValue(String, null),
    ProxyPortKey -> ConfigValue(String, null),
    ProxyUserKey -> ConfigValue(String, null),
    ProxyPasswordKey -> ConfigValue(String, null)
  )

  def proxy: ProxyConfig = {
    // The port is parsed with toInt, so "8080" gives Some(8080), while a non-numeric value throws
    // NumberFormatException from proxy.
    ProxyConfig(get(ProxyHostKey), get(ProxyPortKey).map(_.toInt), get(ProxyUserKey), get(ProxyPasswordKey))
  }

  // Explicit configuration wins; system properties are the fallback
  private def get(param: ConfigParam): Option[String] = {
    fromConfig(param) orElse fromSystem(param.name)
  }

  private def fromConfig(param: ConfigParam): Option[String] = {
    // Option turns the initial null into None, which lets get fall through to system properties.
    Option(config(param).value)
      .flatMap(x => x.toString.toOption)
  }

  private def fromSystem(key: String): Option[String] = {
    withPrivileged {
      // getProperty returns null for an absent property.
      System.getProperty(key).toOption
    }
  }
}
