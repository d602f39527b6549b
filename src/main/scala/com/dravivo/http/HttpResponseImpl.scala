/*
 * Wraps an Apache CloseableHttpResponse, copying version, status, reason and headers once through
 * HttpResponse(inner) at construction; close closes the inner response.
 */
package com.dravivo.http

import java.io.InputStream

import org.apache.http.client.methods.CloseableHttpResponse

class HttpResponseImpl(inner: CloseableHttpResponse) extends AutoCloseable {
  private val response = HttpResponse(inner)

  val httpVersion: String = response.httpVersion
  val statusCode: Int = response.statusCode
  val reasonPhrase: String = response.reasonPhrase
  val headers: HttpHeaders = response.headers

  /** The entity's content; None without one. */
  def getStream: Option[InputStream] = response.content

  override def close(): Unit = inner.close()
}
