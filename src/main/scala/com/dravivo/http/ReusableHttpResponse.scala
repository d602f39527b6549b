package com.dravivo.http

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, InputStream}

import org.apache.commons.io.IOUtils
import org.apache.http.client.methods.CloseableHttpResponse

import scala.util.Using

class ReusableHttpResponse(
    inner: CloseableHttpResponse,
    reusableStream: InputStream
) extends HttpResponseImpl(inner) {

  // Copied at most once: a stream without mark support is closed by its copy.
  private lazy val rewindable = ReusableStream(reusableStream)

  override def getStream: Option[InputStream] = {
    Some(ReusableStream(rewindable))
  }

  override def close(): Unit = {
    reusableStream.close()
    super.close()
  }
}

// Rewinds streams that support it; otherwise copies the content into an in-memory stream.
object ReusableStream {
  def apply(stream: InputStream): InputStream = {
    if (stream.markSupported()) {
      // Rewinds to the last mark, so each call returns the body from the same position.
      stream.reset()
      stream
    } else {
      // The source stream is closed once copied; the returned stream reads only the in-memory
      // copy.
      Using.resource(stream) { resource =>
        Using.resource(new ByteArrayInputOutputStream) { provider =>
          IOUtils.copy(resource, provider)
          provider.getInputStream
        }
      }
    }
  }
}

class ByteArrayInputOutputStream extends ByteArrayOutputStream {
  /**
   * Shares the internal buffer without copying. Closing a ByteArrayOutputStream has no effect, so
   * this stays readable after the provider is closed.
   */
  def getInputStream: InputStream = new ByteArrayInputStream(this.buf, 0, this.count)
}
