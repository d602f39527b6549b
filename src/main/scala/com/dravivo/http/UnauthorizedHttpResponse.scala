/*
 * Wraps an HTTP response in its own type only when its status code is 401, returning None for any
 * other code.
 */
package com.dravivo.http

object UnauthorizedHttpResponse {
  def apply(httpResponseImpl: HttpResponseImpl): Option[UnauthorizedHttpResponse] =
    Option.when(unauthorizedStatusCode(httpResponseImpl.statusCode))(
      new UnauthorizedHttpResponse(httpResponseImpl) {}
    )

  def unauthorizedStatusCode: Int => Boolean = _ == 401
}

/**
 * Being sealed and abstract, it can only be built by the companion's anonymous subclass, so every
 * instance has passed the 401 check.
 */
sealed abstract case class UnauthorizedHttpResponse(value: HttpResponseImpl)
