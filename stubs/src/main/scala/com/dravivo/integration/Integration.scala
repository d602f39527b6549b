// Stand-in for the host runtime's integration API: an HTTP header and the Java view of an HTTP response.
package com.dravivo.integration

import java.io.InputStream

class HttpHeader(name: String, value: String) {
  def getName: String = name
  def getValue: String = value
}

trait IHttpResponse {
  def getHttpVersion(): String
  def getStatusCode(): Int
  def getReasonPhrase(): String
  def getAllHeaders(): Array[HttpHeader]
  def getHeaders(name: String): Array[HttpHeader]
  def getFirstHeader(name: String): HttpHeader
  def getContent(): InputStream
}
