/*
 * Builds trust managers from one key store holding both the JVM's cacerts entries and extra X.509
 * CA files, so both sets are trusted.
 */
package com.dravivo.http

import java.nio.file.{Files, Paths}
import java.security.KeyStore
import java.security.cert.CertificateFactory

import javax.net.ssl.{TrustManager, TrustManagerFactory}

import scala.util.Using

object TrustManagers {
  /**
   * Trusts the JVM's own CA certificates (its cacerts, opened with the password) and each X.509
   * certificate file listed.
   */
  def apply(caCertificatePaths: List[String], javaKeyStorePassword: String): Array[TrustManager] = {
    val keyStore = KeyStore.getInstance(KeyStore.getDefaultType)
    // Resolved under java.home; a missing file or wrong password makes opening or loading throw.
    val cacerts = Paths.get(System.getProperty("java.home"), "lib", "security", "cacerts")
    Using.resource(Files.newInputStream(cacerts))(keyStore.load(_, javaKeyStorePassword.toCharArray))

    val certificateFactory = CertificateFactory.getInstance("X.509")
    caCertificatePaths.foreach { path =>
      Using.resource(Files.newInputStream(Paths.get(path))) { stream =>
        // Each certificate is stored with its path as alias, so a path listed twice replaces its
        // own entry; a file that doesn't parse makes generateCertificate throw and no trust
        // managers are returned.
        keyStore.setCertificateEntry(path, certificateFactory.generateCertificate(stream))
      }
    }

    val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
    // Initialising with this store makes it the only trust source of the returned managers.
    factory.init(keyStore)
    factory.getTrustManagers
  }
}
