/*
 * Exposes HTTP proxy and client-certificate settings as a component service, building a
 * Configuration with the runtime's services logger on activation and translating its proxy variant
 * into optional proxy objects.
 */
package com.dravivo.http.internal

import java.util.Optional

import aQute.bnd.annotation.component.{Activate, Component, Reference}
import com.dravivo.basis.component.MxRuntime
import com.dravivo.http.configuration.{NoProxy, ProxyConfigurationImpl, ProxyWithCredentials, ProxyWithoutCredentials}
import com.dravivo.http.constants.HttpConstants
import com.dravivo.http.{ICertificateInfo, IHttpConfiguration, IProxyConfiguration}
import com.dravivo.m2ee.api.IMxRuntime

import scala.collection.JavaConverters._

@Component(provide = Array(classOf[IHttpConfiguration]))
class HttpConfigurationImpl extends IHttpConfiguration {

  /**
   * Both fields stay null until the runtime reference is injected and init runs, so the getters
   * depend on that order.
   */
  var runtime: MxRuntime = null
  var configuration: Configuration = null

  @Reference
  def setMxRuntime(runtime: IMxRuntime) {
    this.runtime = runtime.asInstanceOf[MxRuntime]
  }

  @Activate
  def init() = {
    val logger = runtime.getLogger(HttpConstants.ServicesLogNodeName)
    configuration = new Configuration(logger)
  }

  override def getProxyConfiguration(): Optional[IProxyConfiguration] = {
    // NoProxy yields an empty Optional; only the credentials case fills user and password.
    configuration.proxyConfig match {
      case NoProxy => Optional.empty()
      case c: ProxyWithoutCredentials => Optional.of(ProxyConfigurationImpl(c.host, c.port))
      case c: ProxyWithCredentials => Optional.of(new ProxyConfigurationImpl(c.host, c.port, Some(c.user), Some(c.password)))
    }
  }

  override def getServiceClientCertificates(): java.util.List[ICertificateInfo] =
    // Only the map's values are returned, as a Java view of a Scala List.
    configuration.serviceClientCertificates.values.toList.asJava

}
