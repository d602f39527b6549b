/*
 * Maps each ModelHttpMethod to the matching Apache HttpClient request class for a URI.
 */
package com.dravivo.http

import java.net.URI

import com.dravivo.integration.model.services.ModelHttpMethod
import org.apache.http.client.methods._

object ApacheHttpRequest {
  /**
   * Seven cases are matched; any other value throws MatchError.
   */
  def apply(method: ModelHttpMethod, uri: URI): HttpRequestBase = method match {
    case ModelHttpMethod.GET     => new HttpGet(uri)
    case ModelHttpMethod.POST    => new HttpPost(uri)
    case ModelHttpMethod.PUT     => new HttpPut(uri)
    case ModelHttpMethod.PATCH   => new HttpPatch(uri)
    case ModelHttpMethod.DELETE  => new HttpDelete(uri)
    case ModelHttpMethod.HEAD    => new HttpHead(uri)
    case ModelHttpMethod.OPTIONS => new HttpOptions(uri)
  }
}
