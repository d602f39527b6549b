// Stand-in for the host runtime's request context and its objects.
package com.dravivo.systemwideinterfaces.core

trait IContext

trait IDravivoObject {
  def getId: Long
  def setValue(context: IContext, member: String, value: Any): Unit
}
