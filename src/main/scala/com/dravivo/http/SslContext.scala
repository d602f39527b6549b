package com.dravivo.http

import java.nio.file.{Files, Path}
import java.security.KeyStore

import com.dravivo.http.configuration.CertificateInfo
import com.dravivo.logging.ILogNode
import javax.net.ssl.{KeyManagerFactory, SSLContext, TrustManager}

import scala.util.Using

/**
 * A TLS context presenting the service's client certificate, if it has one.
 */
class SslContext(val context: SSLContext, val clientCertificateFilePath: Option[Path])

object SslContext {
  /**
   * The key managers hold the PKCS12 client certificate of the certificate info; null trust managers
   * mean the JVM default.
   */
  def apply(certificateInfo: CertificateInfo, trustManagers: Array[TrustManager], serviceIdentifier: String, logger: ILogNode): SslContext = {
    val keyManagers = certificateInfo.certificateFile.map { file =>
      if (logger.isDebugEnabled())
        logger.debug(s"Loading client certificate $file for $serviceIdentifier")
      val password = certificateInfo.password.getOrElse("").toCharArray
      val keyStore = KeyStore.getInstance("PKCS12")
      Using.resource(Files.newInputStream(file))(keyStore.load(_, password))
      val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm)
      factory.init(keyStore, password)
      factory.getKeyManagers
    }
    val context = SSLContext.getInstance("TLS")
    context.init(keyManagers.orNull, trustManagers, null)
    new SslContext(context, certificateInfo.certificateFile)
  }

  def apply(certificateInfo: CertificateInfo, serviceIdentifier: String, logger: ILogNode): SslContext =
    apply(certificateInfo, null, serviceIdentifier, logger)
}
