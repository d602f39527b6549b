/*
 * Tests how posted settings shape TLS, client certificates and proxies. Certificates are made with
 * the JDK keytool in a temporary directory and served by an HTTPS server that demands client
 * authentication. Settings are posted as configuration events, after which the tests check the TLS
 * connection, the certificate list paired from several settings, its error cases and the order in
 * which proxy sources are read.
 */
package com.dravivo.http

import java.io.FileInputStream
import java.net.{InetSocketAddress, URI}
import java.nio.file.{Files, Path, Paths}
import java.security.KeyStore
import java.security.cert.{CertificateFactory, X509Certificate}
import java.util.Optional

import com.dravivo.http.TestSupport._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException
import com.sun.net.httpserver.{HttpsConfigurator, HttpsExchange, HttpsParameters, HttpsServer}
import javax.net.ssl.{KeyManagerFactory, SSLContext, SSLException, TrustManagerFactory}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._
import scala.sys.process._

class HttpSettingsTest {

  /**
   * Runs keytool from java.home with its output discarded; a non-zero exit fails the test and
   * shows the command.
   */
  private def keytool(args: String*): Unit = {
    val command = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString +: args
    assertEquals(0, command.!(ProcessLogger(_ => ())), command.mkString(" "))
  }

  /** A PKCS12 store with a new key pair and its certificate, exported to a PEM file beside it. */
  private def makeCertificate(directory: Path, name: String, password: String, extensions: String*): (Path, Path) = {
    val store = directory.resolve(s"$name.p12")
    val certificate = directory.resolve(s"$name.crt")
    // EC key pair with subject CN=name, valid for two days; extra arguments such as a SAN are
    // appended.
    keytool(Seq("-genkeypair", "-alias", name, "-keyalg", "EC", "-dname", s"CN=$name", "-validity", "2",
      "-storetype", "PKCS12", "-keystore", store.toString, "-storepass", password) ++ extensions: _*)
    // -rfc writes the certificate as PEM text into the .crt file.
    keytool("-exportcert", "-rfc", "-alias", name, "-keystore", store.toString, "-storepass", password, "-file", certificate.toString)
    (store, certificate)
  }

  /** Serves on 127.0.0.1 over TLS, demanding a client certificate that `clientCertificate` signs. */
  private def httpsServer(store: Path, password: String, clientCertificate: Path): HttpsServer = {
    val keyStore = KeyStore.getInstance("PKCS12")
    keyStore.load(new FileInputStream(store.toFile), password.toCharArray)
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
    keyManagers.init(keyStore, password.toCharArray)
    val trusted = KeyStore.getInstance("PKCS12")
    // load(null, null) makes an empty store; with only the client certificate added, the server
    // trusts that certificate alone.
    trusted.load(null, null)
    trusted.setCertificateEntry("client", CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(clientCertificate.toFile)))
    val trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    trustManagers.init(trusted)
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.getKeyManagers, trustManagers.getTrustManagers, null)

    val server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.setHttpsConfigurator(new HttpsConfigurator(context) {
      override def configure(params: HttpsParameters): Unit = {
        // setNeedClientAuth(true) makes the handshake fail unless the client presents a
        // certificate.
        val parameters = context.getDefaultSSLParameters
        parameters.setNeedClientAuth(true)
        params.setSSLParameters(parameters)
      }
    })
    server.createContext("/", exchange => {
      // Answers with the subject of the client's first certificate, e.g. 'CN=client'.
      val peer = exchange.asInstanceOf[HttpsExchange].getSSLSession.getPeerCertificates()(0).asInstanceOf[X509Certificate]
      respond(exchange, 200, peer.getSubjectX500Principal.getName)
    })
    server.start()
    server
  }

  @Test
  def trustsTheConfiguredAuthorityAndPresentsTheHostsClientCertificate(): Unit = {
    val directory = Files.createTempDirectory("certificates")
    val (serverStore, serverCertificate) = makeCertificate(directory, "server", "server-secret", "-ext", "SAN=ip:127.0.0.1")
    val (clientStore, clientCertificate) = makeCertificate(directory, "client", "client-secret")
    val server = httpsServer(serverStore, "server-secret", clientCertificate)
    try {
      val http = activateHttp()
      val target = URI.create(s"https://127.0.0.1:${server.getAddress.getPort}/")
      // Before any settings, the self-signed server certificate isn't trusted, so the handshake
      // throws SSLException.
      assertThrows(classOf[SSLException], () => http.executeHttpRequest(target, HttpMethod.GET, null, null))

      postSettings(http,
        "CACertificates" -> serverCertificate.toString,
        "ClientCertificates" -> clientStore.toString,
        "ClientCertificatePasswords" -> "client-secret",
        "ClientCertificateUsages" -> Map("127.0.0.1" -> clientStore.toString).asJava)
      val response = http.executeHttpRequest(target, HttpMethod.GET, null, null)
      try {
        assertEquals(200, response.getStatusCode())
        assertEquals("CN=client", text(response.getContent().readAllBytes()))
      } finally response.close()
    } finally server.stop(0)
  }

  @Test
  def pairsClientCertificatesWithPasswordsAndUsages(): Unit = {
    val component = activateHttpConfiguration()
    postSettings(component,
      "ClientCertificates" -> "/a.p12,/b.p12",
      "ClientCertificatePasswords" -> "pa,pb",
      "ClientCertificateUsages" -> Map("one" -> "/b.p12", "two" -> "/a.p12").asJava,
      "NoClientCertificateUsages" -> "three")
    // Identifier mapped to (certificate file, password).
    val infos = component.getServiceClientCertificates().asScala.map(i => i.getIdentifier -> (Option(i.getCertificateFile).map(_.toString), i.getPassword)).toMap
    // Passwords pair with certificates by position: /a.p12 with pa, /b.p12 with pb; a usage value
    // names the file to use, and NoClientCertificateUsages gives an entry with no file and a null
    // password.
    assertEquals(Map("one" -> (Some("/b.p12"), "pb"), "two" -> (Some("/a.p12"), "pa"), "three" -> (None, null)), infos)

    // One password too few or too many for the two certificates fails with DravivoRuntimeException
    // when the list is read.
    postSettings(component, "ClientCertificatePasswords" -> "pa")
    assertThrows(classOf[DravivoRuntimeException], () => component.getServiceClientCertificates())
    postSettings(component, "ClientCertificatePasswords" -> "pa,pb,pc")
    assertThrows(classOf[DravivoRuntimeException], () => component.getServiceClientCertificates())

    // A usage naming a file absent from ClientCertificates fails, and the message names that file.
    postSettings(component, "ClientCertificatePasswords" -> "pa,pb", "ClientCertificateUsages" -> Map("one" -> "/c.p12").asJava)
    val error = assertThrows(classOf[DravivoRuntimeException], () => component.getServiceClientCertificates())
    assertTrue(error.getMessage.contains("/c.p12"), error.getMessage)
  }

  @Test
  def readsTheProxyFromSettingsBeforeSystemProperties(): Unit = {
    // Renders 'user:password@host:port', with '-' for a missing user or password and 'none'
    // without a proxy.
    def show(proxy: Optional[IProxyConfiguration]): String =
      proxy.map[String](p => s"${p.getUser.orElse("-")}:${p.getPassword.orElse("-")}@${p.getHost}:${p.getPort}").orElse("none")

    // Both the Http service and the configuration component must follow the same order.
    for (component <- Seq(activateHttp(), activateHttpConfiguration())) {
      assertEquals("none", show(component.getProxyConfiguration()))
      // Without posted settings, the proxy comes from system properties.
      System.setProperty("http.proxyHost", "system.test")
      System.setProperty("http.proxyPort", "3128")
      try {
        assertEquals("-:-@system.test:3128", show(component.getProxyConfiguration()))
        // Posted settings take precedence over system properties.
        postSettings(component, "http.proxyHost" -> "settings.test", "http.proxyPort" -> "8080")
        assertEquals("-:-@settings.test:8080", show(component.getProxyConfiguration()))
        // The host and port posted earlier remain after a later post of only user and password.
        postSettings(component, "http.proxyUser" -> "user", "http.proxyPassword" -> "secret")
        assertEquals("user:secret@settings.test:8080", show(component.getProxyConfiguration()))
      } finally {
        // Cleared so later tests see no system proxy.
        System.clearProperty("http.proxyHost")
        System.clearProperty("http.proxyPort")
      }
    }
  }
}
