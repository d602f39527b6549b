package com.dravivo.http

import java.io.InputStream
import java.net.URI

import com.dravivo.integration.HttpHeader

/**
  * Sends HTTP requests on behalf of the runtime.
  */
trait Http {
  def executeHttpRequest(uri: URI, method: HttpMethod, headers: Array[HttpHeader], content: InputStream): HttpResponse

  /**
    * The interceptor runs for each request to a host matching the pattern, in which '*' is a wildcard.
    */
  def registerHttpRequestInterceptor(host: String, httpRequestInterceptor: IHttpRequestInterceptor): Unit
}
