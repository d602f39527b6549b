package com.dravivo.http

import com.dravivo.logging.ILogNode
import org.apache.http.client.methods.HttpUriRequest
import org.apache.http.impl.client.CloseableHttpClient

/**
 * Executes requests on the client, logging each request line and the status that came back.
 */
class LoggableHttpClient(logger: ILogNode, client: CloseableHttpClient) extends AutoCloseable {

  def execute(request: HttpUriRequest): HttpResponseImpl = {
    if (logger.isDebugEnabled())
      logger.debug(s"Sending ${request.getRequestLine}")
    val response = new HttpResponseImpl(client.execute(request))
    if (logger.isDebugEnabled())
      logger.debug(s"Received ${response.statusCode} ${response.reasonPhrase} for ${request.getRequestLine}")
    response
  }

  override def close(): Unit = client.close()
}
