package com.dravivo.http

import java.nio.charset.{Charset, StandardCharsets}
import java.util

/**
 * Reimplementation of java URLEncoder.
 * Multiple functions are coupled into a single object and it only supports UTF-8
 */
object URLEncoder {

  private val RADIX: Int = 16

  // RFC 3986 unreserved characters; everything else is percent-encoded
  private val unreserved: util.BitSet = {
    val result = new util.BitSet(256)
    (('a' to 'z').toList ++ ('A' to 'Z').toList ++ ('0' to '9').toList ++ List('-', '.', '_', '~')).foreach(result.set(_))
    result
  }

  /**
   * Encodes the string to be URL safe
   *
   * @param content To encode
   * @return Encoded string
   */
  def encode(content: String): String = {
    urlEncode(content, StandardCharsets.UTF_8, unreserved)
  }

  /**
   * @param content   To encode
   * @param charset   What charset to use
   * @param safeChars Characters that are safe
   * @return Encoded string
   */
  private def urlEncode(content: String, charset: Charset, safeChars: util.BitSet): String = {
    val buf: StringBuilder = new StringBuilder
    val bb = charset.encode(content)
    while (bb.hasRemaining) {
      // Mask the signed byte to 0..255; without it, bytes of non-ASCII characters are negative and
      // BitSet.get throws.
      val b = bb.get() & 0xFF
      if (safeChars.get(b)) {
        buf.append(b.asInstanceOf[Char])
      } else {
        buf.append("%")
        // Every byte outside the unreserved set is encoded, so a space becomes %20, never '+'. For
        // example, 'é' is UTF-8 C3 A9 and becomes "%C3%A9".
        buf.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, RADIX)))
        buf.append(Character.toUpperCase(Character.forDigit(b & 0xF, RADIX)))
      }
    }
    buf.toString
  }
}
