package com.dravivo.http.internal

import java.io.{ByteArrayInputStream, InputStream}
import java.net.URI

import com.dravivo.http.{HttpClientBuilder, _}
import com.dravivo.http.configuration.Configuration
import com.dravivo.http.constants.HttpConstants
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.integration.util.CastExtensions._
import com.dravivo.integration.util.StringUtil._
import com.dravivo.logging.ILogManager
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import org.apache.http.entity.BasicHttpEntity
import org.apache.http.HttpEntityEnclosingRequest

import scala.collection.immutable.ListMap
import scala.util.matching.Regex

/**
  * Internal use only.
  */
trait InternalHttp {
	def logManager: ILogManager

	def configuration: Configuration

	var httpClientBuilder: HttpClientBuilder = _

	def setHttpClientBuilder(httpClientBuilder: HttpClientBuilder): Unit = this.httpClientBuilder = httpClientBuilder

	/**
	  * Interceptors keyed by the URL pattern they apply to.
	  */
	def httpRequestInterceptors: ListMap[Regex, IHttpRequestInterceptor]

	def getApplicationRootUrl: String = configuration.getApplicationRootUrl match {
		case None | Some("") => throw new DravivoRuntimeException("Failed to determine the service handler URL, application root URL was not set.")
		case Some(applicationRootUrl) => applicationRootUrl
	}

	def getRootUrl(request: IMxRuntimeRequest): String = getHostURLFromRequest(request) match {
		case Some(url) => url
		case None =>
			logManager.getLogNode(HttpConstants.ServicesLogNodeName).warn("HTTP header 'Host' could not be determined, defaulting to application root URL.")
			getApplicationRootUrl
	}

	private def getHostURLFromRequest(request: IMxRuntimeRequest): Option[String] = {
		val hostUrl = request.getHeader("Host")
		if (hostUrl.isNullOrEmpty) {
			None
		} else {
			val isSecure = request.getHttpServletRequest.isSecure
			val hasProto = "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Proto"))
			val hasScheme = "https".equalsIgnoreCase(request.getHeader("X-Forwarded-Scheme"))
			val protocol = if (isSecure || hasProto || hasScheme) "https://" else "http://";
			Some(protocol + hostUrl)
		}
	}

	/**
	  * Executes the HTTP request using the given parameters. Will actually execute the request on the given HttpClient.
	  *
	  * @param httpClient the client that will execute the request
	  * @param uri        the URI to execute the request on
	  * @param method     the HTTP method to use
	  * @param headers    any headers that should be added to the request
	  * @param body       an optional body that should be sent with the request
	  * @return the HTTP response as a Response object
	  */
	def doExecuteHttpRequest(httpClient: LoggableHttpClient,
									   uri: URI,
									   method: ModelHttpMethod,
									   headers: HttpHeaders,
									   body: Option[InputStream]): HttpResponseImpl = {

		val request = ApacheHttpRequest(method, uri)

		// Add headers to request
		for ((key, value) <- headers) {
			request.addHeader(key, value)
		}

		// Add body to request (only for requests that can enclose an entity)
		request.as[HttpEntityEnclosingRequest] foreach { r =>
			val entity = new BasicHttpEntity()
			entity.setContent(body.getOrElse(new ByteArrayInputStream(Array.emptyByteArray)))
			r.setEntity(entity)
		}

		httpClient.execute(request)
	}

}
