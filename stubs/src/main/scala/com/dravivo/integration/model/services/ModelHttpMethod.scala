// Stand-in for the host runtime's model of HTTP methods.
package com.dravivo.integration.model.services

sealed trait ModelHttpMethod

object ModelHttpMethod {
  case object GET extends ModelHttpMethod
  case object POST extends ModelHttpMethod
  case object PUT extends ModelHttpMethod
  case object PATCH extends ModelHttpMethod
  case object DELETE extends ModelHttpMethod
  case object HEAD extends ModelHttpMethod
  case object OPTIONS extends ModelHttpMethod
}
