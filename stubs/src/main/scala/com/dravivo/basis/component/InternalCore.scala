// Stand-in for the host runtime's core, which creates its objects; InMemoryCore keeps them in memory.
package com.dravivo.basis.component

import com.dravivo.systemwideinterfaces.core.{IContext, IDravivoObject}

import scala.collection.mutable

trait InternalCore {
  def instantiateLocal(context: IContext, objectType: String, autoCommit: Boolean): IDravivoObject
}

/**
 * Creates objects that hold the values set on them, numbered from 1, and lists them in creation order.
 */
class InMemoryCore extends InternalCore {
  val objects: mutable.ArrayBuffer[InMemoryObject] = mutable.ArrayBuffer()

  override def instantiateLocal(context: IContext, objectType: String, autoCommit: Boolean): IDravivoObject = {
    val created = new InMemoryObject(objects.size + 1L, objectType)
    objects += created
    created
  }
}

class InMemoryObject(val getId: Long, val objectType: String) extends IDravivoObject {
  val values: mutable.Map[String, Any] = mutable.LinkedHashMap()

  override def setValue(context: IContext, member: String, value: Any): Unit = values(member) = value
}
