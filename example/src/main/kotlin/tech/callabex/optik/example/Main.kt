/*
 * Shows generated code from the caller's side: lenses on Person and Address read or rebuild one
 * field, also through the address chain, and a builder on Project edits a copy of a nested value
 * in one mutate block.
 */
package tech.callabex.optik.example

import kotlinx.collections.immutable.PersistentList
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentListOf
import kotlinx.collections.immutable.persistentMapOf
import tech.callabex.kimera.PersistentKimeraMap
import tech.callabex.optik.core.Builder
import tech.callabex.optik.core.Lenses

@Lenses
data class Address(val street: String, val city: String)

@Lenses
data class Person(val name: String, val address: Address) {
  /**
   * main reaches the generated lenses through this companion, as Person.name and Person.address.
   */
  companion object
}

@Builder
data class Task(val title: String, val done: Boolean)

@Builder
data class Owner(val name: String, val email: String)

@Builder
data class Project(
  val name: String,
  val tags: PersistentList<String>,
  val owner: Owner,
  val tasks: PersistentList<Task>,
  val groups: PersistentMap<String, PersistentList<Task>>,
  val settings: PersistentKimeraMap,
)

fun main() {
  val person = Person("Ada", Address("1 Old Road", "London"))
  println("lens get:         ${Person.name.get(person)}")
  println("lens set:         ${Person.name.set(person, "Grace")}")
  println("chained get:      ${Person.address.street.get(person)}")
  println("chained set:      ${Person.address.street.set(person, "2 New Street")}")

  val project = Project(
    name = "optik",
    tags = persistentListOf("kotlin"),
    owner = Owner("Ada", "ada@example.org"),
    tasks = persistentListOf(Task("write", false), Task("test", false)),
    groups = persistentMapOf("later" to persistentListOf(Task("docs", false), Task("release", false))),
    settings = PersistentKimeraMap.empty(),
  )
  /**
   * Each line edits a builder for the copy: index 1 marks the second task done, and group picks
   * the list under "later" to edit its first task. project itself stays as built, as the before
   * line shows.
   */
  val updated = project.mutate {
    name = "optik 2"
    tags.add("ksp")
    owner { email = "ada@callabex.tech" }
    task(1) { done = true }
    group("later") { task(0) { title = "docs, reviewed" } }
    settings["theme"] = "dark"
  }
  println("before mutate:    $project")
  println("after mutate:     $updated")
}
