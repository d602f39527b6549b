// Stand-in for the host runtime's names of the System module's HTTP entities and their members.
package com.dravivo.integration.model.constants

object SystemModuleConstants {
  val HTTP_RESPONSE = "System.HttpResponse"
  val HTTP_HEADER = "System.HttpHeader"
  val HTTP_HEADERS_ASSOCIATION = "System.HttpHeaders"
  val HTTP_HEADER_KEY = "Key"
  val HTTP_HEADER_VALUE = "Value"
  val HTTP_MESSAGE_CONTENT = "Content"
  val HTTP_MESSAGE_HTTP_VERSION = "HttpVersion"
  val HTTP_RESPONSE_REASON_PHRASE = "ReasonPhrase"
  val HTTP_RESPONSE_STATUS_CODE = "StatusCode"
}
