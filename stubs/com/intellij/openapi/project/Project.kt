// Host stand-in: the IDE platform's projects. Opening one prints its path; nothing is loaded.
package com.intellij.openapi.project

import com.intellij.openapi.util.Key
import java.util.Collections

class Project(val basePath: String?) {
  private val userData = Collections.synchronizedMap(HashMap<Key<*>, Any?>())

  fun <T> putUserData(key: Key<T>, value: T?) {
    userData[key] = value
  }
}

class ProjectManager {
  val defaultProject: Project = Project(null)

  fun loadAndOpenProject(path: String): Project {
    println("Opening project $path")
    return Project(path)
  }
}
