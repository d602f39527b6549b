// Stand-in for the host runtime's integration utilities: string, privilege, cast, collection, option and
// stream helpers.
package com.dravivo.integration.util

import java.io.{ByteArrayInputStream, InputStream}
import java.nio.charset.StandardCharsets
import java.security.{AccessController, PrivilegedAction}

import scala.jdk.javaapi.OptionConverters
import scala.reflect.ClassTag
import scala.util.Try

object StringUtil {
  implicit class RichString(val value: String) extends AnyVal {
    def isNullOrEmpty: Boolean = value == null || value.isEmpty

    /** None for null or empty. */
    def toOption: Option[String] = if (isNullOrEmpty) None else Some(value)

    def toByteArray: Array[Byte] = value.getBytes(StandardCharsets.UTF_8)
  }
}

object PrivilegedUtil {
  def withPrivileged[T](action: => T): T =
    AccessController.doPrivileged(new PrivilegedAction[T] {
      override def run(): T = action
    })

  /** The action's failure is kept in the Try. */
  def withPrivileged[T](action: () => T): Try[T] = Try(withPrivileged(action()))
}

object CastExtensions {
  implicit class SafeCast(val value: Any) extends AnyVal {
    /** Some when the value is a T, None otherwise (null included). */
    def as[T](implicit classTag: ClassTag[T]): Option[T] = classTag.unapply(value)
  }
}

object IteratorUtil {
  implicit class RichIterable[A](val items: Iterable[A]) extends AnyVal {
    def toBreakoutMap[K, V](f: A => (K, V)): Map[K, V] = items.iterator.map(f).toMap
  }

  implicit class RichArray[A](val items: Array[A]) extends AnyVal {
    def toBreakoutMap[K, V](f: A => (K, V)): Map[K, V] = items.iterator.map(f).toMap
  }
}

object OptionUtil {
  implicit class RichOption[A](val option: Option[A]) extends AnyVal {
    def asJava: java.util.Optional[A] = OptionConverters.toJava(option)
  }
}

object InputStreamUtil {
  implicit class InputStreamExtensions(val stream: InputStream) extends AnyVal {
    /** Reads the stream to its end, giving its text (UTF-8) and a new stream over the same bytes. */
    def mkStringWithStream(): (String, InputStream) = {
      val bytes = stream.readAllBytes()
      (new String(bytes, StandardCharsets.UTF_8), new ByteArrayInputStream(bytes))
    }
  }
}
