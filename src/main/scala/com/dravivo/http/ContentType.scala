/*
 * Holds media-type strings as constants named by their own values, so callers write
 * ContentType.`application/json` instead of a bare literal.
 */
package com.dravivo.http

object ContentType {
  /**
   * Backquotes let names contain slashes and plus signs; no value carries a charset or other
   * parameter.
   */
  val `application/atom+xml` = "application/atom+xml"
  val `application/javascript` = "application/javascript"
  val `application/json` = "application/json"
  val `application/octet-stream` = "application/octet-stream"
  val `application/xml` = "application/xml"
  val `text/html` = "text/html"
  val `text/plain` = "text/plain"
  val `text/xml` = "text/xml"
  val `text/css` = "text/css"
}
