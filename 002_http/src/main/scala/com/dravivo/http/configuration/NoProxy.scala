package com.dravivo.http.configuration

case object NoProxy extends InternalProxyConfiguration {
  /**
   * Overrides the case-object default "NoProxy" so messages read "No proxy".
   */
  override def toString(): String = "No proxy"
}
