/*
 * Stand-in for tech.callabex.kimera.PersistentKimeraMap, outside code that can't be had here.
 * A non-generic persistent map, written from what generated builder code calls (builder() on the
 * map, build() on its Builder); its work is handed on to kotlinx-collections-immutable.
 */
package tech.callabex.kimera

import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf

class PersistentKimeraMap private constructor(
  private val map: PersistentMap<String, Any?>
) : Map<String, Any?> by map {

  fun builder(): Builder = Builder(map.builder())

  override fun toString(): String = map.toString()

  /** A mutable map over the inner map's builder. */
  class Builder internal constructor(
    private val builder: PersistentMap.Builder<String, Any?>
  ) : MutableMap<String, Any?> by builder {

    fun build(): PersistentKimeraMap = PersistentKimeraMap(builder.build())
  }

  companion object {
    fun empty(): PersistentKimeraMap = PersistentKimeraMap(persistentMapOf())
  }
}
