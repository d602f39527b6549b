package com.dravivo.http.internal

import com.dravivo.http.configuration.Configuration

/**
 * Internal view of the HTTP client settings, exposing the loaded Configuration.
 */
trait InternalHttpConfiguration {

  /**
    * Returns the configuration values for the Dravivo Java http client
    */
  def configuration: Configuration
}
