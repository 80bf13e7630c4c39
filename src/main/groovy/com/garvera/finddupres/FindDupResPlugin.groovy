/*
 * Registers a task named findDuplicateResources, of type DuplicateFileTask, on each project that
 * applies this plugin.
 */
package com.garvera.finddupres

import org.gradle.api.Plugin
import org.gradle.api.Project

class FindDupResPlugin implements Plugin<Project> {
    void apply(Project project) {
        project.tasks.register('findDuplicateResources', DuplicateFileTask)
    }
}
