/*
 * Wraps an Apache HTTP client response as an IHttpResponse, keeping the status line, the headers
 * and an optional body stream. The companion's apply copies these fields from the Apache response.
 * toStringHttpResponse reads the body once into a string and swaps in a fresh stream, so the body
 * can be both shown and read later. The header getters build new HttpHeader objects from the
 * stored name/value pairs on each call, and close releases the body stream.
 */
package com.dravivo.http

import com.dravivo.integration.util.InputStreamUtil.InputStreamExtensions
import com.dravivo.integration.{HttpHeader, IHttpResponse}
import org.apache.commons.io.IOUtils

import java.io.InputStream

class HttpResponse(
  val httpVersion: String,
  val statusCode: Int,
  val reasonPhrase: String,
  val headers: HttpHeaders,
  val content: Option[InputStream],
  val contentAsString: Option[String] = None
) extends IHttpResponse
  with AutoCloseable {

  /** Closes the content stream, if there is one. */
  override def close(): Unit = {
    content.foreach(IOUtils.closeQuietly(_))
    content.foreach(inputStream => inputStream.close())
  }

  /**
   * True only for 2xx codes, 200 through 299; for example 204 gives true and 304 gives false.
   */
  def isSuccess: Boolean = statusCode >= 200 && statusCode < 300

  def copy(
    httpVersion: String = httpVersion,
    statusCode: Int = statusCode,
    reasonPhrase: String = reasonPhrase,
    headers: HttpHeaders = headers,
    content: Option[InputStream] = content,
    contentAsString: Option[String] = contentAsString
  ): HttpResponse =
    new HttpResponse(httpVersion, statusCode, reasonPhrase, headers, content, contentAsString)

  /**
    * Makes sure a string representation of the http response is possible by reading
    * the content into a string and replacing the consumed stream with a new one.
    */
  def toStringHttpResponse: HttpResponse = {
    // The body is already buffered, so the same instance is returned and the stream is not read
    // again.
    if (contentAsString.nonEmpty) {
      this
    } else {
      // With no body, this is returned unchanged and contentAsString stays None.
      content.fold(this) { originalContent =>
        // This consumes the original stream, so the copy must carry newInputStream; callers should
        // use the returned instance from then on.
        val (text, newInputStream) = originalContent.mkStringWithStream()

        copy(content = Some(newInputStream), contentAsString = Some(text))
      }
    }
  }

  private def toHttpHeaders(headers: List[(String, String)]): Array[HttpHeader] =
    headers.map {
      case (name, value) =>
        new HttpHeader(name, value)
    }.toArray

  override def getHttpVersion(): String = httpVersion

  override def getStatusCode(): Int = statusCode

  override def getReasonPhrase(): String = reasonPhrase

  override def getAllHeaders(): Array[HttpHeader] = toHttpHeaders(headers.headers)

  override def getHeaders(name: String): Array[HttpHeader] = toHttpHeaders(headers.filterKeys(_ == name))

  /**
   * The match is exact and case-sensitive, and the result is null when no header has that name.
   */
  override def getFirstHeader(name: String): HttpHeader =
    headers.headers.collectFirst {
      case (key, value) if key == name =>
        new HttpHeader(key, value)
    }.orNull

  override def getContent(): InputStream = content.orNull
}

object HttpResponse {

  def apply(response: org.apache.http.HttpResponse): HttpResponse = {
    val statusLine = response.getStatusLine
    val httpHeaders = response.getAllHeaders
      .map(header => header.getName -> header.getValue)
      .toList
    // A response without an entity gives None here rather than a null stream.
    val content = Option(response.getEntity).map(_.getContent)

    // contentAsString is left at None; toStringHttpResponse fills it in.
    new HttpResponse(
      httpVersion = statusLine.getProtocolVersion.toString,
      statusCode = statusLine.getStatusCode,
      reasonPhrase = statusLine.getReasonPhrase,
      headers = HttpHeaders(httpHeaders),
      content = content
    )
  }
}
