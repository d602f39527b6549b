// Stand-in for the host runtime's configuration API: parameters and their types, a component's
// configuration, the registry its keys are registered with, and the handler of the configuration events
// that the host posts.
package com.dravivo.configuration

import org.osgi.service.event.{Event, EventHandler}

import scala.collection.mutable
import scala.language.implicitConversions

case class ConfigParam(name: String)

object ConfigTypes {
  trait ConfigType {
    /** Turns a value as the host delivers it into the value this type stores. */
    def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[java.lang.String, Any]): Any
  }

  case object String extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[java.lang.String, Any]): Any =
      if (value == null) null else value.toString
  }

  case object Int extends ConfigType {
    override def parse(param: ConfigParam, value: Any, configTypePropsValues: Map[java.lang.String, Any]): Any =
      value match {
        case null | "" => null
        case number: scala.Int => number
        case other => other.toString.trim.toInt
      }
  }

  implicit def asParam(name: java.lang.String): ConfigParam = ConfigParam(name)
}

case class ConfigValue(configType: ConfigTypes.ConfigType, value: Any)

trait Configuration {
  def config: mutable.Map[ConfigParam, ConfigValue]

  def keys: Set[ConfigParam] = config.keySet.toSet
}

trait ConfigurationRegistry {
  def registerConfigurationParams(params: Set[ConfigParam]): Unit
}

/**
 * Stores each event property named like one of the configuration's keys, parsed by that key's type, then
 * calls afterConfigurationUpdated with the keys it changed.
 */
trait ConfigurationEventHandler extends EventHandler {
  protected def getConfiguration: Configuration

  protected def afterConfigurationUpdated(configKeys: Set[ConfigParam]): Unit = ()

  override def handleEvent(event: Event): Unit = {
    val config = getConfiguration.config
    val changed = config.keySet.filter(key => event.containsProperty(key.name)).toSet
    changed.foreach { key =>
      val current = config(key)
      config(key) = current.copy(value = current.configType.parse(key, event.getProperty(key.name), Map.empty))
    }
    if (changed.nonEmpty) afterConfigurationUpdated(changed)
  }
}
