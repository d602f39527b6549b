/*
 * Identifier, certificate file and password of one client certificate.
 */
package com.dravivo.http

import java.io.File

trait ICertificateInfo {
  def getIdentifier: String
  def getCertificateFile: File
  def getPassword: String
}
