/*
 * Builds certificate settings from a configured path and a list of (path, password) pairs, then
 * exposes them through the ICertificateInfo getters. The companion apply resolves the password
 * before construction, so a path with no matching pair fails while building instead of later.
 */
package com.dravivo.http.configuration

import java.io.File
import java.nio.file.{Path, Paths}

import com.dravivo.http.ICertificateInfo
import com.dravivo.integration.util.StringUtil._
import com.dravivo.systemwideinterfaces.DravivoRuntimeException

object CertificateInfo {
  /**
   * Matching compares the raw path string, not the Path, so "a/b" and "./a/b" differ; among
   * duplicate paths the first pair wins.
   */
  def apply(identifier: String, certificatePath: String, clientCertificates: Array[(String, String)]): CertificateInfo = {
    // When isNullOrEmpty holds, file and password both stay None and no lookup or error happens.
    val certificateFile = if (certificatePath.isNullOrEmpty) None else Some(Paths.get(certificatePath))
    // The password is looked up by the certificate's file location
    val certificatePassword = certificateFile.map(file => clientCertificates
      .collectFirst { case (path, password) if path == certificatePath => password }
      .getOrElse(throw noClientCertificate(identifier, file)))
    new CertificateInfo(identifier = identifier, certificateFile = certificateFile, password = certificatePassword)
  }

  private def noClientCertificate(identifier: String, path: Path): DravivoRuntimeException =
    new DravivoRuntimeException(s"There is no client certificate configured with file location $path, needed for $identifier")
}

case class CertificateInfo(identifier: String, certificateFile: Option[Path], password: Option[String])
  extends ICertificateInfo {
  override val getIdentifier: String = identifier
  /**
   * Absent values become null for the interface getters.
   */
  override val getCertificateFile: File = certificateFile.map(_.toFile).orNull
  override val getPassword: String = password.orNull
}
