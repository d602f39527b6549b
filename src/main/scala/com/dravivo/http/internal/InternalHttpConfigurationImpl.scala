/*
 * Publishes the HTTP client's settings as an OSGi component under three service interfaces, one of
 * them an event handler for the configuration-updated topic. The framework injects the log manager
 * and configuration registry, then calls start. Start builds the configuration from system
 * properties and registers its keys with the registry. The proxy and certificate getters turn that
 * configuration into Java Optional and List values, so they need start to have run first.
 */
package com.dravivo.http.internal

import java.util

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.configuration.{ConfigurationEventHandler, ConfigurationRegistry}
import com.dravivo.http.configuration.{Configuration, ConfigurationImpl, InternalProxyConfiguration, NoProxy, ProxyConfigurationImpl, ProxyWithCredentials, ProxyWithoutCredentials}
import com.dravivo.http.constants.HttpConstants
import com.dravivo.http.{ICertificateInfo, IHttpConfiguration, IProxyConfiguration}
import com.dravivo.integration.util.{PrivilegedUtil, StringUtil}
import com.dravivo.logging.ILogManager

import scala.collection.JavaConverters._

@Component(
  provide = Array(
    classOf[InternalHttpConfiguration],
    classOf[IHttpConfiguration],
    classOf[org.osgi.service.event.EventHandler]
  ),
  properties = Array("event.topics:String=com/dravivo/events/configuration/updated")
)
class InternalHttpConfigurationImpl
  extends InternalHttpConfiguration
  with IHttpConfiguration
  with ConfigurationEventHandler {

  private var logManager: ILogManager = _
  private var configurationRegistry: ConfigurationRegistry = _

  var configuration: Configuration = _

  @Reference
  def setLogManager(logManager: ILogManager): Unit = {
    this.logManager = logManager
  }

  @Reference
  def setConfigurationRegistry(configurationRegistry: ConfigurationRegistry): Unit = {
    this.configurationRegistry = configurationRegistry
  }

  @Activate
  def start(): Unit = {
    val logger = logManager.getLogNode(HttpConstants.ServicesLogNodeName)
    // Each key lookup reads a system property inside PrivilegedUtil.withPrivileged and converts it
    // to an Option with toOption.
    configuration = new ConfigurationImpl(logger, key => PrivilegedUtil.withPrivileged(() => StringUtil.RichString(System.getProperty(key)).toOption).get)
    configurationRegistry.registerConfigurationParams(configuration.keys)
  }

  override def getProxyConfiguration(): util.Optional[IProxyConfiguration] = {
    // Only the ProxyWithCredentials case passes user and password, wrapped in Some, and NoProxy
    // yields an empty Optional.
    configuration.proxyConfiguration match {
      case NoProxy => util.Optional.empty()
      case fields: ProxyWithoutCredentials =>
        util.Optional.of(new ProxyConfigurationImpl(
          fields.host,
          fields.port
        ))
      case fields: ProxyWithCredentials =>
        util.Optional.of(new ProxyConfigurationImpl(
          fields.host,
          fields.port,
          Some(fields.user),
          Some(fields.password)
        ))
    }
  }

  override def getServiceClientCertificates(): util.List[ICertificateInfo] = {
    (configuration.serviceClientCertificates.values.toList: List[ICertificateInfo]).asJava
  }

  override def getConfiguration: Configuration = configuration
}
