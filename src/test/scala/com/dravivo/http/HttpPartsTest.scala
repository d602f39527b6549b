package com.dravivo.http

import java.io.ByteArrayInputStream

import com.dravivo.basis.component.InMemoryCore
import com.dravivo.http.TestSupport._
import com.dravivo.http.configuration.NoProxy
import com.dravivo.http.internal.InternalHttpImpl
import com.dravivo.integration.model.constants.SystemModuleConstants._
import com.dravivo.integration.model.services.ModelHttpMethod
import com.dravivo.m2ee.api.IMxRuntimeRequest
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.dravivo.systemwideinterfaces.core.IContext
import jakarta.mail.internet.MimeMultipart
import jakarta.mail.util.ByteArrayDataSource
import jakarta.servlet.http.HttpServletRequest
import org.apache.http.client.methods.HttpGet
import org.apache.http.impl.client.HttpClients
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.concurrent.duration._

class HttpPartsTest {

  private val logger = new RecordingLogManager().getLogNode("test")

  /**
   * GET with no headers and no body.
   */
  private def get(http: InternalHttpImpl, server: com.sun.net.httpserver.HttpServer, path: String): HttpResponseImpl =
    http.doExecuteHttpRequest(http.httpClientBuilder.build("127.0.0.1", logger = logger), uri(server, path),
      ModelHttpMethod.GET, HttpHeaders(Nil), None)

  /**
   * The root path answers 200 'body' with two Link headers; any other path is read as the status,
   * e.g. '/404' answers 404 with an empty body, and a non-numeric path throws
   * NumberFormatException in the handler.
   */
  private def statusServer[T](block: com.sun.net.httpserver.HttpServer => T): T = withServer { exchange =>
    exchange.getRequestURI.getPath.drop(1) match {
      case "" => respond(exchange, 200, "body", "Link" -> "<a>", "Link" -> "<b>")
      case status => respond(exchange, status.toInt, "")
    }
  }(block)

  @Test
  def consumesResponsesAndCreatesTheirRuntimeObjects(): Unit = statusServer { server =>
    val http = activateHttp()
    val consumed = ConsumedHttpResponse(get(http, server, "/"))
    assertEquals(Some("body"), consumed.stringContent)
    // Success follows the status: 200 and 204 count, 304 and 404 do not.
    assertEquals(Seq(true, true, false, false), Seq("/", "/204", "/304", "/404").map(path => ConsumedHttpResponse(get(http, server, path)).isSuccess))
    // Only 401 yields an UnauthorizedHttpResponse; 403 below gives None.
    assertEquals(Some(401), UnauthorizedHttpResponse(get(http, server, "/401")).map(_.value.statusCode))
    assertEquals(None, UnauthorizedHttpResponse(get(http, server, "/403")))

    val core = new InMemoryCore
    val created = ConsumedHttpResponse.asDravivoObject(core, new IContext {}, consumed, consumed.stringContent)
    // The response object must come first among the core's objects, followed by one object per
    // header.
    val response +: headers = core.objects.toSeq
    assertSame(created, response)
    assertEquals(HTTP_RESPONSE, response.objectType)
    assertEquals(Map(HTTP_MESSAGE_HTTP_VERSION -> "HTTP/1.1", HTTP_RESPONSE_STATUS_CODE -> 200,
      HTTP_RESPONSE_REASON_PHRASE -> "OK", HTTP_MESSAGE_CONTENT -> "body"), response.values.toMap)
    // Header objects keep the response's header order and repeated names, e.g. both Link values.
    assertEquals(consumed.headers.toSeq, headers.map(header => header.values(HTTP_HEADER_KEY) -> header.values(HTTP_HEADER_VALUE)))
    headers.foreach { header =>
      assertEquals(HTTP_HEADER, header.objectType)
      assertEquals(response.getId, header.values(HTTP_HEADERS_ASSOCIATION))
    }
  }

  @Test
  def rereadsTheBodyOfAReusableResponse(): Unit = statusServer { server =>
    val client = HttpClients.createDefault()
    // getStream returns the given stream rather than the entity, and reading it twice gives
    // 'again' both times.
    val markable = new ReusableHttpResponse(client.execute(new HttpGet(uri(server, "/"))), new ByteArrayInputStream("again".getBytes))
    assertEquals(Seq("again", "again"), Seq.fill(2)(text(markable.getStream.get.readAllBytes())))

    val inner = client.execute(new HttpGet(uri(server, "/")))
    val original = inner.getEntity.getContent
    // When the given stream is the entity's own content, getStream hands out a different stream
    // that still rereads 'body'.
    val copied = new ReusableHttpResponse(inner, original)
    val copy = copied.getStream.get
    assertNotSame(original, copy)
    assertEquals(Seq("body", "body"), Seq(text(copy.readAllBytes()), text(copied.getStream.get.readAllBytes())))
    client.close()
  }

  @Test
  def writesMultipartFormData(): Unit = {
    val bytes = Array[Byte](0, 1, 2, -1)
    val form = FormData(Seq(
      StringFormDataPart("name", "välue", HttpHeaders(Nil)),
      BinaryFormDataPart("file", bytes, Some("a.bin"), HttpHeaders(Nil)),
      BinaryFormDataPart("image", bytes, None, HttpHeaders(HttpHeaders.`Content-Type` -> "image/png"))))
    // Parses the written bytes back with jakarta.mail to check each part.
    val multipart = new MimeMultipart(new ByteArrayDataSource(form.content, form.contentType))
    val parts = (0 until multipart.getCount).map(multipart.getBodyPart)
    assertEquals(Seq("""form-data; name="name"""", """form-data; name="file"; filename="a.bin"""", """form-data; name="image""""),
      parts.map(_.getHeader("Content-Disposition").mkString))
    // A string part has no Content-Type; a binary part gets application/octet-stream unless its
    // headers set one.
    assertEquals(Seq(None, Some("application/octet-stream"), Some("image/png")), parts.map(part => Option(part.getHeader("Content-Type")).map(_.mkString)))
    assertEquals("välue", text(parts(0).getInputStream.readAllBytes()))
    assertArrayEquals(bytes, parts(1).getInputStream.readAllBytes())
  }

  @Test
  def percentEncodesAllButUnreservedCharacters(): Unit =
    // Letters, digits and '-._~' pass unchanged; space becomes %20 rather than '+', the accented
    // letter its two UTF-8 bytes, and '/', '?', '+' and '%' are escaped.
    assertEquals("aZ09-._~%20%C3%A9%2F%3F%2B%25", URLEncoder.encode("aZ09-._~ é/?+%"))

  @Test
  def cachesClientsByKeyAndClosesUnusedOnes(): Unit = statusServer { server =>
    val http = activateHttp()
    // Host, timeout 5, no proxy and no SSL context.
    val key: HttpClientKey = ("127.0.0.1", 5, None, None)
    val cache = new LoggableHttpClientCacheImpl(http.httpClientBuilder, None, logger)
    assertSame(cache.get(key), cache.get(key))
    // A key differing only in its proxy gets a different client.
    assertNotSame(cache.get(key), cache.get(("127.0.0.1", 5, Some(NoProxy), None)))

    // With a one-second expiry, the client used and then left for 1.2 seconds is replaced and
    // closed, so executing on it throws IllegalStateException.
    val expiring = new LoggableHttpClientCacheImpl(http.httpClientBuilder, Some(1.second), logger)
    val first = expiring.get(key)
    first.execute(new HttpGet(uri(server, "/"))).close()
    Thread.sleep(1200)
    assertNotSame(first, expiring.get(key))
    assertThrows(classOf[IllegalStateException], () => first.execute(new HttpGet(uri(server, "/"))))
  }

  @Test
  def findsTheRootUrlOfARequest(): Unit = {
    // Stub request: headers from the given pairs and a proxied servlet request that answers only
    // isSecure, returning null for every other call.
    def request(secure: Boolean, headers: (String, String)*): IMxRuntimeRequest = new IMxRuntimeRequest {
      override def getHeader(name: String): String = headers.toMap.getOrElse(name, null)
      override def getHttpServletRequest: HttpServletRequest =
        java.lang.reflect.Proxy.newProxyInstance(getClass.getClassLoader, Array(classOf[HttpServletRequest]),
          (_, method, _) => if (method.getName == "isSecure") Boolean.box(secure) else null).asInstanceOf[HttpServletRequest]
    }
    val http = activateHttp()
    // The scheme comes from isSecure or from X-Forwarded-Proto or X-Forwarded-Scheme, matched
    // case-insensitively ('HTTPS'); host and port come from the Host header.
    assertEquals("http://app.test:8080", http.getRootUrl(request(secure = false, "Host" -> "app.test:8080")))
    assertEquals("https://app.test", http.getRootUrl(request(secure = true, "Host" -> "app.test")))
    assertEquals("https://app.test", http.getRootUrl(request(secure = false, "Host" -> "app.test", "X-Forwarded-Proto" -> "HTTPS")))
    assertEquals("https://app.test", http.getRootUrl(request(secure = false, "Host" -> "app.test", "X-Forwarded-Scheme" -> "https")))
    // Without a Host header or configured root URL, getRootUrl throws.
    assertThrows(classOf[DravivoRuntimeException], () => http.getRootUrl(request(secure = false)))
    // A posted ApplicationRootUrl then answers even without a Host header.
    postSettings(http, "ApplicationRootUrl" -> "https://root.test")
    assertEquals("https://root.test", http.getRootUrl(request(secure = false)))
  }
}
