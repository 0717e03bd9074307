/*
 * Tests the generateEventClasses task by serving an events JSON from a JUnit temporary folder as a
 * `file:` URL through the `events.endpoint` system property, running the task's actions and
 * reading the sources it writes under `out/events`. Success is checked by substring in each
 * generated file, and each failure must raise IllegalArgumentException with a known message
 * prefix.
 */
package tasks

import java.io.File
import java.nio.file.Path
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GenerateEventClassesTaskTest {

    @TempDir
    lateinit var dir: Path

    /** Runs the task as the start does, with [json] written to all_events.json and [served] as a `file:` URL. */
    private fun generate(json: String, served: String = "all_events.json"): File {
        dir.resolve("all_events.json").toFile().writeText(json)
        // The property is JVM-wide and outlives the test, so each call sets it again; serving a
        // name other than all_events.json points at a file that does not exist, which is how the
        // failed fetch is produced.
        System.setProperty("events.endpoint", dir.resolve(served).toUri().toString())
        val project = ProjectBuilder.builder().withProjectDir(dir.toFile()).build()
        val outputDir = dir.resolve("out").toFile()
        registerGenerateEventClasses(project, "key", outputDir).runActions()
        return outputDir.resolve("events")
    }

    @Test
    fun `writes one object per definition`() {
        val events = generate(
            """{"data":{"definitions":[
              {"name":"page_view","category":"web","version":2,"sent_at":1700000000000,"rate":0.5,"enabled":true,"tags":["a","b"],
               "properties":[{"name":"title"},{"name":"user_info","sub_properties":[{"name":"user_id"}]}]},
              {"name":"app_open","properties":null}]}}"""
        )
        // list() returns null when the folder was never created, so !! fails the test there;
        // snake_case names such as page_view are expected as PascalCase file names.
        assertEquals(setOf("PageView.kt", "AppOpen.kt"), events.list()!!.toSet())
        val pageView = events.resolve("PageView.kt").readText()
        // Expected types follow the JSON values: 1700000000000 is past Int range and so is Long,
        // and the array is a plain val because a List cannot be const.
        listOf(
            "package events",
            "public object PageView {",
            "public const val NAME: String = \"page_view\"",
            "public const val CATEGORY: String = \"web\"",
            "public const val VERSION: Int = 2",
            "public const val SENT_AT: Long = 1700000000000",
            "public const val RATE: Double = 0.5",
            "public const val ENABLED: Boolean = true",
            "public val TAGS: List<String> = listOf(\"a\", \"b\")",
            "public object Properties {",
            "public const val TITLE: String = \"title\"",
            "public object UserInfoSubProperty {",
            "public const val USER_ID: String = \"user_id\"",
        ).forEach { assertTrue(it in pageView, it) }
        val appOpen = events.resolve("AppOpen.kt").readText()
        assertTrue("public object AppOpen {" in appOpen)
        // A null properties field is expected to yield no Properties object.
        assertFalse("Properties" in appOpen)
    }

    @Test
    fun `fails with the message of a bad download or a missing field`() {
        listOf(
            Triple("{}", "missing.json", "Failed to fetch events from API"),
            Triple("""{"data":{}}""", "all_events.json", "Definitions array is missing or invalid."),
            Triple("""{"data":{"definitions":[{"version":1}]}}""", "all_events.json", "Missing or null field: `name`"),
        ).forEach { (json, served, message) ->
            val error = assertThrows<IllegalArgumentException> { generate(json, served) }
            // Only the prefix is fixed, so the message may carry more detail after it.
            assertTrue(error.message!!.startsWith(message), error.message)
        }
    }
}
