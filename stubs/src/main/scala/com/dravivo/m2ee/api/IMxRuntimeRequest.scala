// Stand-in for the host runtime's view of an incoming request.
package com.dravivo.m2ee.api

import jakarta.servlet.http.HttpServletRequest

trait IMxRuntimeRequest {
  def getHeader(name: String): String
  def getHttpServletRequest: HttpServletRequest
}
