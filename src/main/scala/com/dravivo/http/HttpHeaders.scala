/*
 * Ordered header list that keeps repeated names, with a case-insensitive merge and conversion to
 * jakarta.mail InternetHeaders; the companion holds header-name constants and two builders.
 */
package com.dravivo.http

import jakarta.mail.internet.InternetHeaders

/**
 * Header pairs in their order, repeated names kept.
 */
class HttpHeaders(pairs: Seq[(String, String)]) extends Iterable[(String, String)] {
  val headers: List[(String, String)] = pairs.toList

  override def iterator: Iterator[(String, String)] = headers.iterator

  def filterKeys(predicate: String => Boolean): List[(String, String)] =
    headers.filter { case (name, _) => predicate(name) }

  /**
   * The other's headers, then this one's whose name the other lacks; names compare case-insensitively.
   */
  def overrideWith(other: HttpHeaders): HttpHeaders = {
    // Example: this holds (Accept, a), (X, 1) and other holds (x, 2); the result is (x, 2),
    // (Accept, a).
    val overridden = other.headers.map(_._1.toLowerCase).toSet
    new HttpHeaders(other.headers ++ headers.filterNot { case (name, _) => overridden(name.toLowerCase) })
  }

  def internetHeaders: InternetHeaders = {
    val result = new InternetHeaders()
    // addHeader appends, so repeated names survive the conversion in order.
    headers.foreach { case (name, value) => result.addHeader(name, value) }
    result
  }
}

object HttpHeaders {
  val `Content-Disposition` = "Content-Disposition"
  val `Content-Type` = "Content-Type"

  def apply(headers: Seq[(String, String)]): HttpHeaders = new HttpHeaders(headers)

  def apply(header: (String, String), more: (String, String)*): HttpHeaders = new HttpHeaders(header +: more)
}
