/*
 * Config type that accepts any java.util.Map as a value and turns it into an immutable Scala Map
 * without checking its entries.
 */
package com.dravivo.http.internal

import java.{util => javautil}

import com.dravivo.configuration.ConfigTypes.ConfigType
import com.dravivo.configuration.ConfigParam

import scala.collection.JavaConverters._

case object MapUnrestrictedType extends ConfigType {
  def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[String, Any]): Any = value match {
    case map: javautil.Map[_,_] => map.asScala.toMap
    // Any other value, null included, is rejected.
    case _ => throw new RuntimeException(s"Invalid map configuration value '$value'")
  }
}
