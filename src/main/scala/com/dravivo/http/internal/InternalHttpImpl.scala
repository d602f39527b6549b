/*
 * An OSGi component that runs HTTP requests and reports proxy and client-certificate settings, all
 * taken from one Configuration built at activation. Both referenced services must be injected
 * before start(), which builds that configuration from system properties and registers its keys
 * with the configuration registry. Configuration-updated events reach afterConfigurationUpdated,
 * which asks the configuration to refresh itself. Each request gets its own client, built with the
 * target host's SSL context and handed back inside the response.
 */
package com.dravivo.http.internal

import com.dravivo.configuration.{ConfigurationEventHandler, ConfigurationRegistry, ConfigParam}
import com.dravivo.http._
import com.dravivo.integration.HttpHeader
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.http.configuration.{Configuration, ConfigurationImpl, NoProxy, ProxyConfigurationImpl, ProxyWithCredentials, ProxyWithoutCredentials}
import com.dravivo.http.constants.HttpConstants._
import com.dravivo.integration.util.{PrivilegedUtil, StringUtil}
import com.dravivo.logging.ILogManager
import org.osgi.service.event._
import org.osgi.service.component.annotations._

import scala.collection.immutable.ListMap
import scala.util.matching.Regex

/**
  * Implements both Http and IHttpConfiguration; the two services share the data of this single instance.
  */
@Component(service=Array(classOf[InternalHttp], classOf[Http], classOf[IHttpConfiguration], classOf[EventHandler]),
    property=Array("event.topics:String=com/dravivo/events/configuration/updated"))
class InternalHttpImpl extends InternalHttp with Http with IHttpConfiguration with ConfigurationEventHandler {

  var logManager : ILogManager = _

  private var configurationRegistry : ConfigurationRegistry = _

  var configuration: Configuration = _

  // A ListMap keeps insertion order, so interceptors are kept in the order in which they were registered
  var httpRequestInterceptors = ListMap[Regex, IHttpRequestInterceptor]()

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
    val logger = logManager.getLogNode(ServicesLogNodeName)
    // Each key lookup reads the system property inside PrivilegedUtil.withPrivileged, turns it
    // into an option, and unwraps the privileged result with get.
    configuration = new ConfigurationImpl(logger, key => PrivilegedUtil.withPrivileged(() => StringUtil.RichString(System.getProperty(key)).toOption).get)
    configurationRegistry.registerConfigurationParams(configuration.keys)
  }

  override def getProxyConfiguration(): java.util.Optional[IProxyConfiguration] = {
    // Credentials are wrapped in Some only for the credentialed case; a missing proxy becomes an
    // empty Optional rather than null.
    configuration.proxyConfiguration match {
      case NoProxy =>
        java.util.Optional.empty()

      case ProxyWithoutCredentials(host, port) =>
        java.util.Optional.of(new ProxyConfigurationImpl(host, port))

      case ProxyWithCredentials(host, port, user, password) =>
        java.util.Optional.of(new ProxyConfigurationImpl(host, port, Some(user), Some(password)))
    }
  }

  import scala.jdk.CollectionConverters._
  /**
   * The type ascription widens the certificate values to List[ICertificateInfo], so the converted
   * Java list has the interface as its element type.
   */
  override def getServiceClientCertificates(): java.util.List[ICertificateInfo] = (configuration.serviceClientCertificates.values.toList: List[ICertificateInfo]).asJava

  override protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = {
    configuration.afterConfigurationUpdated()
  }

  override protected def getConfiguration: Configuration = configuration

  def registerHttpRequestInterceptor(host: String, httpRequestInterceptor: IHttpRequestInterceptor): Unit = {
    // '*' is a wildcard, everything else is matched literally
    def toRegex(string: String): Regex = {
      // Splitting with limit -1 keeps empty edge pieces, so a leading or trailing '*' survives:
      // "*.internal" splits to "" and ".internal", each piece is quoted, and the join yields a
      // pattern matching any text followed by the literal ".internal".
      string
        .split("\\*", -1)
        .map(text => Regex.quote(text))
        .mkString(".*").r
    }
    httpRequestInterceptors += (toRegex(host) -> httpRequestInterceptor)
    val logger = logManager.getLogNode(ServicesLogNodeName)
    logger.info(s"Adding http request interceptor for '$host'")
  }

  def executeHttpRequest(uri:java.net.URI, method:HttpMethod, headers:Array[HttpHeader], content:java.io.InputStream) : HttpResponse = {

    // Null headers become an empty HttpHeaders; otherwise each header becomes a name-value pair,
    // keeping the array order.
    val httpHeaders = Option(headers).fold(HttpHeaders(Nil))( hs => new HttpHeaders(hs.map(h => h.getName -> h.getValue).toVector) )

    // The match covers seven methods; any other value throws a MatchError before a client is
    // built.
    val modelMethod = method match {
      case HttpMethod.GET     => ModelHttpMethod.GET
      case HttpMethod.POST    => ModelHttpMethod.POST
      case HttpMethod.PUT     => ModelHttpMethod.PUT
      case HttpMethod.PATCH   => ModelHttpMethod.PATCH
      case HttpMethod.DELETE  => ModelHttpMethod.DELETE
      case HttpMethod.HEAD    => ModelHttpMethod.HEAD
      case HttpMethod.OPTIONS => ModelHttpMethod.OPTIONS
    }

    val logger = logManager.getLogNode(ServicesLogNodeName)
    val host = uri.getHost()

    // The SSL context is picked per host, so different hosts can use different certificates.
    val sslContext = configuration.sslContext(host)

    val httpClient = httpClientBuilder.build(host, sslContext = sslContext, logger = logger)

    // Null content becomes None; if execution throws, no response exists to carry the client, so
    // it is closed here before rethrowing.
    val response = try doExecuteHttpRequest(httpClient, uri, modelMethod, httpHeaders, Option(content)) catch {
      case e: Throwable =>
        httpClient.close()
        throw e
    }
    // Once a response is back the client is not closed here; it travels with the response so both
    // are released together.
    new ClientClosingHttpResponse(response, httpClient)
  }
}
