/*
 * Snapshots an HTTP response into an immutable value by reading its whole body into bytes. It can
 * then turn that value into a local HTTP_RESPONSE object with one HTTP_HEADER object per header,
 * each linked back through the response's id.
 */
package com.dravivo.http

import com.dravivo.basis.component.InternalCore
import com.dravivo.integration.model.constants.SystemModuleConstants.{
  HTTP_HEADER,
  HTTP_HEADERS_ASSOCIATION,
  HTTP_HEADER_KEY,
  HTTP_HEADER_VALUE,
  HTTP_MESSAGE_CONTENT,
  HTTP_MESSAGE_HTTP_VERSION,
  HTTP_RESPONSE,
  HTTP_RESPONSE_REASON_PHRASE,
  HTTP_RESPONSE_STATUS_CODE,
}
import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

case class ConsumedHttpResponse(
    httpVersion: String,
    statusCode: Int,
    reasonPhrase: String,
    headers: HttpHeaders,
    content: Option[Array[Byte]]
) {
  /**
   * Only 2xx codes count as success, so 204 gives true while 301 and 404 give false.
   */
  def isSuccess: Boolean = {
    statusCode >= 200 && statusCode < 300
  }

  /**
   * Decodes the bytes with the platform default charset, and gives None when there was no body
   * stream.
   */
  def stringContent: Option[String] = content.map(bytes => new String(bytes))
}

object ConsumedHttpResponse {
  /**
   * Reads getStream to its end with readAllBytes, so any body is held in memory.
   */
  def apply(httpResponse: HttpResponseImpl): ConsumedHttpResponse = {
    ConsumedHttpResponse(
      httpVersion = httpResponse.httpVersion,
      statusCode = httpResponse.statusCode,
      reasonPhrase = httpResponse.reasonPhrase,
      headers = httpResponse.headers,
      content = httpResponse.getStream.map(_.readAllBytes()),
    )
  }

  def asDravivoObject(
      core: InternalCore,
      context: IContext,
      response: ConsumedHttpResponse,
      content: Option[String]
  ): IDravivoObject = {
    val dravivoHttpResponse: IDravivoObject = core.instantiateLocal(context, HTTP_RESPONSE, true)
    dravivoHttpResponse.setValue(context, HTTP_MESSAGE_HTTP_VERSION, response.httpVersion)
    dravivoHttpResponse.setValue(context, HTTP_RESPONSE_STATUS_CODE, response.statusCode)
    dravivoHttpResponse.setValue(context, HTTP_RESPONSE_REASON_PHRASE, response.reasonPhrase)
    // The text comes from the caller rather than from response.content, and the content field is
    // set only when it is given.
    content.foreach(dravivoHttpResponse.setValue(context, HTTP_MESSAGE_CONTENT, _))
    response.headers.foreach { case (key, value) =>
      val newHeader: IDravivoObject = core.instantiateLocal(context, HTTP_HEADER, false)
      newHeader.setValue(context, HTTP_HEADER_KEY, key)
      newHeader.setValue(context, HTTP_HEADER_VALUE, value)
      // Each header points back through the response's id, which exists because the response was
      // instantiated first.
      newHeader.setValue(context, HTTP_HEADERS_ASSOCIATION, dravivoHttpResponse.getId)
    }

    dravivoHttpResponse
  }
}
