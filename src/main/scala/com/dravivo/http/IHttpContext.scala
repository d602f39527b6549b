/*
 * Context given to interceptors; the target host URI is optional.
 */
package com.dravivo.http

import java.util.Optional

trait IHttpContext {
  def getHttpTargetHostUri(): Optional[String]
}
