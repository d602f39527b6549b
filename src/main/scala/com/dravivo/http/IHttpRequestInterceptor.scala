package com.dravivo.http

import org.apache.http.HttpRequest

trait IHttpRequestInterceptor {
  /**
   * Runs before the request is sent; it may change the request.
   */
  def process(request: HttpRequest, context: IHttpContext): Unit
}
