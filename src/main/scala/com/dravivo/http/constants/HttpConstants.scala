/*
 * Shared names; ServicesLogNodeName names the log node used for services.
 */
package com.dravivo.http.constants

object HttpConstants {
  val ServicesLogNodeName = "Services"
}
