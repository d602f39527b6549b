/*
 * Builds multipart/form-data bodies with Jakarta Mail: each part turns its headers and bytes into
 * a MIME body part, and FormData adds them in order to one multipart, reads back the boundary the
 * multipart generated and serializes the whole.
 */
package com.dravivo.http

import java.io.ByteArrayOutputStream

import jakarta.mail.BodyPart
import jakarta.mail.internet.{ContentType, MimeBodyPart, MimeMultipart}

import scala.util.Using
import akka.http.scaladsl.model.ContentTypes
import com.dravivo.integration.util.StringUtil._

case class FormData(parts: Iterable[FormDataPart]) {
  private val multipart = new MimeMultipart("form-data")
  parts.foreach(p => multipart.addBodyPart(p.bodyPart))

  /**
   * Parsed once from the multipart's own content type, so the header announces the same boundary
   * that writeTo emits.
   */
  private val boundary = new ContentType(multipart.getContentType).getParameter("boundary")

  def contentType: String = s"""multipart/form-data; boundary="$boundary""""

  /**
   * Each call serializes the multipart again into a fresh array.
   */
  def content: Array[Byte] =
    Using.resource(new ByteArrayOutputStream()) { stream =>
      multipart.writeTo(stream)
      stream.flush()
      stream.toByteArray
    }
}

sealed trait FormDataPart {
  val httpHeaders: HttpHeaders
  val contentBytes: Array[Byte]

  def bodyPart: BodyPart = new MimeBodyPart(httpHeaders.internetHeaders, contentBytes)
}

case class StringFormDataPart(key: String,
                              content: String,
                              customHeaders: HttpHeaders)
  extends FormDataPart {

  /**
   * Custom headers are applied after the default, so a supplied Content-Disposition replaces it.
   */
  val httpHeaders: HttpHeaders = HttpHeaders(
    HttpHeaders.`Content-Disposition` -> s"""form-data; name="$key""""
  )
    .overrideWith(customHeaders)

  val contentBytes: Array[Byte] = content.toByteArray
}

case class BinaryFormDataPart(key: String,
                              contentBytes: Array[Byte],
                              fileName: Option[String],
                              customHeaders: HttpHeaders)
  extends FormDataPart {
  /**
   * Empty without a file name, giving e.g. form-data; name="f".
   */
  private val fileNameSpec = fileName.fold("")(name => s"""; filename="$name"""")

  val httpHeaders: HttpHeaders = HttpHeaders(
    HttpHeaders.`Content-Disposition` -> s"""form-data; name="$key"$fileNameSpec""",
    HttpHeaders.`Content-Type` -> ContentTypes.`application/octet-stream`.toString()
  )
    .overrideWith(customHeaders)
}
