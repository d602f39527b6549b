/*
 * Holds the HTTP client settings in a mutable map of typed config values and derives proxy,
 * connection-pool, cleanup and TLS settings from it on demand. String lookups read that map and
 * treat a null value as unset, and proxy settings also fall back to the injected system-property
 * lookup. After the map changes, afterConfigurationUpdated must be called: it builds trust
 * managers from the CA certificate paths, pairs client certificate files with their passwords, and
 * replaces sslContexts with one context per usage identifier. sslContext reads only that map, so
 * it returns None until the first update has run.
 */
package com.dravivo.http.configuration

import com.dravivo.configuration.ConfigTypes.{Int, String}
import com.dravivo.configuration.{ConfigParam, ConfigTypes, ConfigValue}
import com.dravivo.http.{SslContext, TrustManagers}
import com.dravivo.http.internal.MapUnrestrictedType
import com.dravivo.integration.util.CastExtensions.SafeCast
import com.dravivo.integration.util.IteratorUtil.{RichArray, RichIterable}
import com.dravivo.integration.util.StringUtil.RichString
import com.dravivo.logging.ILogNode
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

class ConfigurationImpl(val logger: ILogNode, val getSystemProperty: String => Option[String]) extends Configuration {

  /**
   * Fallback used whenever JavaKeyStorePassword has no value.
   */
  private val DefaultJavaKeyStorePassword = "changeit"

  private val ProxyHostKey = ConfigTypes.asParam("http.proxyHost")
  private val ProxyPortKey = ConfigTypes.asParam("http.proxyPort")
  private val ProxyUserKey = ConfigTypes.asParam("http.proxyUser")
  private val ProxyPasswordKey = ConfigTypes.asParam("http.proxyPassword")
  private val JavaKeyStorePasswordKey = ConfigTypes.asParam("JavaKeyStorePassword")
  private val CACertificatesKey = ConfigTypes.asParam("CACertificates")
  private val ClientCertificatesKey = ConfigTypes.asParam("ClientCertificates")
  private val ClientCertificatePasswordsKey = ConfigTypes.asParam("ClientCertificatePasswords")
  private val ClientCertificateUsagesKey = ConfigTypes.asParam("ClientCertificateUsages")
  private val NoClientCertificateUsagesKey = ConfigTypes.asParam("NoClientCertificateUsages")
  private val ApplicationRootUrlKey = ConfigTypes.asParam("ApplicationRootUrl")
  private val MaxConnPerRoute = ConfigTypes.asParam("http.client.MaxConnectionsPerRoute")
  private val MaxConnTotal = ConfigTypes.asParam("http.client.MaxConnectionsTotal")
  private val CleanupAfterSeconds = ConfigTypes.asParam("http.client.CleanupAfterSeconds")

  /**
   * Replaced as a whole by afterConfigurationUpdated and empty before that runs.
   */
  var sslContexts: Map[String, SslContext] = Map.empty

  def sslContext(identifier: String): Option[SslContext] = sslContexts.get(identifier)

  private def configValue(expectedType: ConfigTypes.ConfigType, value: Option[Any]) = new ConfigValue(expectedType, value.orNull)

  /**
   * Every key starts with a null value, which fromConfig reads as unset; ClientCertificateUsages
   * is the only entry typed as a map.
   */
  override val config = collection.mutable.Map[ConfigParam, ConfigValue](
    ProxyHostKey -> configValue(String, None),
    ProxyPortKey -> configValue(String, None),
    ProxyUserKey -> configValue(String, None),
    ProxyPasswordKey -> configValue(String, None),
    JavaKeyStorePasswordKey -> configValue(String, None),
    CACertificatesKey -> configValue(String, None),
    ClientCertificatesKey -> configValue(String, None),
    ClientCertificatePasswordsKey -> configValue(String, None),
    ClientCertificateUsagesKey -> configValue(MapUnrestrictedType, None),
    NoClientCertificateUsagesKey -> configValue(String, None),
    ApplicationRootUrlKey -> configValue(String, None),
    MaxConnPerRoute -> configValue(Int,None),
    MaxConnTotal -> configValue(Int,None),
    CleanupAfterSeconds -> configValue(Int,None)
  )

  def proxyConfiguration =
    // The port is parsed with toInt, so a non-numeric port throws NumberFormatException here.
    InternalProxyConfiguration(
      get(ProxyHostKey),
      get(ProxyPortKey).map(_.toInt),
      get(ProxyUserKey),
      get(ProxyPasswordKey)
    )

  private def javaKeyStorePassword =
    fromConfig(JavaKeyStorePasswordKey).getOrElse(DefaultJavaKeyStorePassword)

  /**
   * Empty entries are dropped, so "a.pem,,b.pem" yields two paths and an unset value yields an
   * empty list.
   */
  private def caCertificatePaths =
    getCommaSeparated(CACertificatesKey).filter(_.length > 0).toList

  def serviceClientCertificates = {
    val clientCertificateFiles = getCommaSeparated(ClientCertificatesKey)
    val clientCertificatePasswords = getCommaSeparated(ClientCertificatePasswordsKey)
    // If both settings are unset, each splits to one empty entry, so the lengths still match.
    if (clientCertificatePasswords.length != clientCertificateFiles.length) {
      throw new DravivoRuntimeException("The number of client certificate passwords does not match the number of client certificates.")
    }
    val clientCertificates =
      // File i is paired with password i.
      clientCertificateFiles.zip(clientCertificatePasswords)

    // Any failure while building the certificate info is rethrown as a DravivoRuntimeException.
    try {
      // Yields one entry per usage identifier, and each CertificateInfo receives the full list of
      // file and password pairs.
      clientCertificateUsages.toBreakoutMap {
        case (identifier, path) =>
          identifier -> CertificateInfo(identifier, path, clientCertificates)
      }
    } catch {
      case e: Exception =>
        throw new DravivoRuntimeException(e)
    }
  }

  def afterConfigurationUpdated() {
    // Built once and shared by every SslContext created below.
    val trustManagers = TrustManagers(caCertificatePaths, javaKeyStorePassword)
    logger.info(s"Adding ${caCertificatePaths.length} authority certificate(s)")
    sslContexts = serviceClientCertificates.toBreakoutMap {
      case (name, info) =>
        name -> SslContext(info, trustManagers, name, logger)
    }
  }

  def getApplicationRootUrl = fromConfig(ApplicationRootUrlKey)

  // Unset defaults to 355 seconds; 0 disables cleanup
  def getCleanupAfterSeconds: scala.Option[scala.Int] =
    // Unset gives Some(355), "0" gives None and "30" gives Some(30); a non-numeric value throws.
    fromConfig(CleanupAfterSeconds).map(_.toInt) match {
      case None => Some(355)
      case Some(0) => None
      case Some(x) => Some(x)
    }

  private def clientCertificateUsages = {
    // Folded below as an Option, so an absent usage map leaves only the no-certificate entries.
    val usages = config(ClientCertificateUsagesKey).value.as[Map[String, String]]
    val noClientCertificates: Map[String, String] = fromConfig(NoClientCertificateUsagesKey) match {
      case None => Map()
      case Some("") => Map()
      // "a,b" becomes a -> "" and b -> "", which gives those identifiers an empty certificate
      // path.
      case Some(value) => value.split(",").toBreakoutMap { u => u -> "" }
    }
    // Because the merge uses ++, an identifier listed in both settings ends up with the empty
    // path.
    usages.fold(noClientCertificates) { v =>
      v ++ noClientCertificates
    }
  }

  /**
   * A value in the config map wins over a system property of the same name.
   */
  private def get(param: ConfigParam): Option[String] =
    fromConfig(param)
      .orElse(getSystemProperty(param.name))

  private def getCommaSeparated(key: ConfigParam) =
    // An unset value splits as "", which gives a one-element array holding an empty string.
    fromConfig(key).getOrElse("").split(",")
  /**
   * Wrapping in Option[Any] turns a null value into None before toString is called.
   */
  private def fromConfig(param: ConfigParam): Option[String] =
    Option[Any](config(param).value)
      .flatMap(_.toString.toOption)

  /**
   * Any stored value is converted through its string form, so a non-numeric value throws.
   */
  override def getMaxConnTotal: Option[scala.Int] = fromConfig(MaxConnTotal) map (_.toInt)

  override def getMaxConnPerRoute: Option[scala.Int] = fromConfig(MaxConnPerRoute) map (_.toInt)
}
