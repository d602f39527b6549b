/*
 * End-to-end tests of executeHttpRequest against local servers from TestSupport: headers and body
 * sent, the response read back and logged, each method's body handling, closing the client after a
 * failed request, proxy authentication and host-pattern interceptors. Each server handler appends
 * what it saw to a buffer, which the test compares once its requests have been made.
 */
package com.dravivo.http

import java.io.ByteArrayInputStream
import java.net.{ConnectException, InetAddress, ServerSocket, URI}

import com.dravivo.http.TestSupport._
import com.dravivo.integration.HttpHeader
import org.apache.http.client.methods.HttpGet
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.mutable

class HttpServiceTest {

  @Test
  def sendsARequestWithHeadersAndBodyAndReadsTheResponse(): Unit = {
    val received = mutable.ArrayBuffer[String]()
    withServer { exchange =>
      // Records method, the X-Request header (null when absent) and the body text.
      received += s"${exchange.getRequestMethod} ${exchange.getRequestHeaders.getFirst("X-Request")} ${text(exchange.getRequestBody.readAllBytes())}"
      respond(exchange, 201, "created", "Link" -> "<a>", "Link" -> "<b>")
    } { server =>
      val logs = new RecordingLogManager
      val http = activateHttp(logs)
      val response = http.executeHttpRequest(uri(server, "/items"), HttpMethod.POST,
        Array(new HttpHeader("X-Request", "yes")), new ByteArrayInputStream("payload".getBytes))
      try {
        assertEquals(Seq("POST yes payload"), received.toSeq)
        assertEquals("HTTP/1.1", response.getHttpVersion())
        assertEquals(201, response.getStatusCode())
        // The reason phrase comes from the server: 201 gives 'Created'.
        assertEquals("Created", response.getReasonPhrase())
        assertEquals(Seq("<a>", "<b>"), response.getHeaders("Link").map(_.getValue).toSeq)
        assertEquals("<a>", response.getFirstHeader("Link").getValue)
        // Names arrive as the JDK server writes them, hence 'Content-length'.
        assertTrue(response.getAllHeaders().map(_.getName).contains("Content-length"))
        // Reads the body into a string that getContent can replay afterwards.
        val materialised = response.toStringHttpResponse
        assertEquals(Some("created"), materialised.contentAsString)
        assertEquals("created", text(materialised.getContent().readAllBytes()))
      } finally response.close()
      val requestLine = s"POST ${uri(server, "/items")} HTTP/1.1"
      // The log must hold both the request line sent and the status line received for it.
      assertTrue(logs.messages.exists(_.contains(requestLine)), logs.messages.mkString("\n"))
      assertTrue(logs.messages.exists(_.contains(s"201 Created for $requestLine")), logs.messages.mkString("\n"))

      // Every method reaches the server as itself, with a body where it takes one
      received.clear()
      val methods = Seq(HttpMethod.GET, HttpMethod.PUT, HttpMethod.PATCH, HttpMethod.DELETE, HttpMethod.HEAD, HttpMethod.OPTIONS)
      methods.foreach { method =>
        // Every method is given body 'b' and null headers; GET, DELETE, HEAD and OPTIONS still
        // arrive empty, so only PUT and PATCH carry it.
        http.executeHttpRequest(uri(server, "/"), method, null, new ByteArrayInputStream("b".getBytes)).close()
      }
      // Null content sends an empty body
      http.executeHttpRequest(uri(server, "/"), HttpMethod.POST, null, null).close()
      // 'null' appears in each entry because no X-Request header was sent.
      assertEquals(Seq("GET null ", "PUT null b", "PATCH null b", "DELETE null ", "HEAD null ", "OPTIONS null ", "POST null "), received.toSeq)
    }
  }

  @Test
  def closesTheClientWhenTheRequestFails(): Unit = {
    val http = activateHttp()
    val builder = http.httpClientBuilder
    val built = mutable.ArrayBuffer[LoggableHttpClient]()
    // Wraps the real builder to keep every client it builds.
    http.setHttpClientBuilder((host, timeout, proxy, ssl, logger) => built.addOne(builder.build(host, timeout, proxy, ssl, logger)).last)
    // Takes a free loopback port and closes its socket, so a connection to it is refused.
    val port = { val socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress); try socket.getLocalPort finally socket.close() }
    val refused = URI.create(s"http://127.0.0.1:$port/")
    // The ConnectException reaches the caller unchanged.
    assertThrows(classOf[ConnectException], () => http.executeHttpRequest(refused, HttpMethod.GET, null, null))
    // A closed client has shut its connection pool down
    assertThrows(classOf[IllegalStateException], () => built.head.execute(new HttpGet(refused)))
  }

  @Test
  def sendsThroughTheConfiguredProxyWithItsCredentials(): Unit = {
    val seen = mutable.ArrayBuffer[String]()
    withServer { exchange =>
      val authorization = exchange.getRequestHeaders.getFirst("Proxy-Authorization")
      seen += s"${exchange.getRequestURI} $authorization"
      // The first request, without credentials, gets 407 with a Basic challenge; the client then
      // retries with Proxy-Authorization.
      if (authorization == null) respond(exchange, 407, "", "Proxy-Authenticate" -> "Basic realm=\"proxy\"")
      else respond(exchange, 200, "via proxy")
    } { proxy =>
      val http = activateHttp()
      postSettings(http, "http.proxyHost" -> "127.0.0.1", "http.proxyPort" -> proxy.getAddress.getPort.toString,
        "http.proxyUser" -> "user", "http.proxyPassword" -> "secret")
      // The host needn't resolve: the request goes to the proxy, which sees the absolute URI.
      val response = http.executeHttpRequest(URI.create("http://service.test/resource"), HttpMethod.GET, null, null)
      try {
        assertEquals(200, response.getStatusCode())
        assertEquals("via proxy", text(response.getContent().readAllBytes()))
      } finally response.close()
      // "user:secret" in Base64
      assertEquals(Seq("http://service.test/resource null", "http://service.test/resource Basic dXNlcjpzZWNyZXQ="), seen.toSeq)
    }
  }

  @Test
  def runsInterceptorsForMatchingHostsOnly(): Unit = {
    val intercepted = mutable.ArrayBuffer[String]()
    withServer { exchange =>
      intercepted += s"${exchange.getRequestHeaders.getFirst("Host")} ${exchange.getRequestHeaders.getFirst("X-Target")}"
      respond(exchange, 204, "")
    } { server =>
      val http = activateHttp()
      http.registerHttpRequestInterceptor("127.0.*.1", (request, context) =>
        request.addHeader("X-Target", context.getHttpTargetHostUri().get))
      http.executeHttpRequest(uri(server, "/"), HttpMethod.GET, null, null).close()
      http.executeHttpRequest(uri(server, "/", host = "localhost"), HttpMethod.GET, null, null).close()
      val port = server.getAddress.getPort
      // The localhost request carries no X-Target, hence null.
      assertEquals(Seq(s"127.0.0.1:$port http://127.0.0.1:$port", s"localhost:$port null"), intercepted.toSeq)
    }
  }
}
