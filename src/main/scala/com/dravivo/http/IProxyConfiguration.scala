/*
 * Proxy host and port, with optional user and password.
 */
package com.dravivo.http

import java.util.Optional

trait IProxyConfiguration {
  def getHost: String
  def getPort: Int
  def getUser: Optional[String]
  def getPassword: Optional[String]
}
