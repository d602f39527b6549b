package com.dravivo.http

/**
 * Carries the client that sent the request, so that closing the response releases both.
 */
class ClientClosingHttpResponse(response: HttpResponseImpl, client: LoggableHttpClient)
  extends HttpResponse(response.httpVersion, response.statusCode, response.reasonPhrase, response.headers, response.getStream) {

  override def close(): Unit = {
    response.close()
    client.close()
  }
}
