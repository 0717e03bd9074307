package tasks

import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder

/**
 * Registers `generateEventClasses` on a Gradle project as a build script does,
 * with the given API key and output folder.
 */
fun registerGenerateEventClasses(project: Project, apiKey: String, outputDir: File): GenerateEventClassesTask =
    project.tasks.register("generateEventClasses", GenerateEventClassesTask::class.java) {
        it.apiKey.set(apiKey)
        it.outputDir.set(outputDir)
    }.get()

/** Runs the task's actions, as Gradle does when the task is asked for. */
fun GenerateEventClassesTask.runActions() = actions.forEach { it.execute(this) }

/** The start: `<api-key> <output-folder>`; the endpoint comes from `-Devents.endpoint`. */
fun main(args: Array<String>) {
    val project = ProjectBuilder.builder().build()
    registerGenerateEventClasses(project, args[0], File(args[1]).absoluteFile).runActions()
}
