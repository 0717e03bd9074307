/*
 * Fetches a JSON document of event definitions over HTTP and turns each definition into a
 * generated Kotlin object, written as its own source file in package events under the task's
 * output directory. The task action reads the payload and pulls out the data.definitions array.
 * For each definition it builds a top-level object of constants from the definition's primitive
 * fields and tags. It adds a nested Properties object, which in turn holds one object for each
 * property that has sub_properties. A fetch or parse failure, or any missing name, throws and
 * stops the remaining definitions.
 */
package tasks

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.squareup.kotlinpoet.ClassName
import com.squareup.kotlinpoet.FileSpec
import com.squareup.kotlinpoet.KModifier
import com.squareup.kotlinpoet.ParameterizedTypeName.Companion.parameterizedBy
import com.squareup.kotlinpoet.PropertySpec
import com.squareup.kotlinpoet.TypeSpec
import com.squareup.kotlinpoet.asClassName
import java.io.File
import java.net.URL
import org.gradle.api.DefaultTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input
import org.gradle.api.tasks.OutputDirectory
import org.gradle.api.tasks.TaskAction

abstract class GenerateEventClassesTask : DefaultTask() {

    /**
     * As a Gradle input, a changed key makes the task out of date and forces regeneration.
     */
    @get:Input
    abstract val apiKey: Property<String>

    /**
     * Gradle tracks this directory as the task's output, and FileSpec adds the events package
     * folder beneath it.
     */
    @get:OutputDirectory
    abstract val outputDir: Property<File>

    @TaskAction
    fun generate() {

        println("\uD83D\uDE80 Starting the generateEventClasses task...")

        val gson = Gson()

        try {
            // The whole payload is read into memory before any parsing starts.
            val jsonContent = fetchEventsFromApi(apiKey.get())
            val definitions = parseDefinitions(jsonContent, gson)

            // Process each definition
            definitions.forEach { definitionElement ->
                val definition = definitionElement.asJsonObject
                // A definition without a non-null name fails here, e.g. "user_signed_up" becomes
                // class name UserSignedUp.
                val className = formatClassName(getValidatedField(definition, "name"))

                val classBuilder = createClassBuilder(className, definition)
                generateProperties(definition, classBuilder)
                generateNestedProperties(definition, classBuilder)
                // Each file is written before the next definition is processed, so files for
                // earlier definitions stay on disk when a later one fails.
                writeClassToFile(className, classBuilder)
            }

            println("\u2705 Event classes generated successfully!")
        } catch (e: Exception) {
            println("\u274C Error generating classes: ${e.message}")
            // The failure is logged first, then rethrown so Gradle marks the task as failed.
            throw e // Fail the build if errors occur
        }
    }

    private fun fetchEventsFromApi(apiKey: String): String {
        // Setting the events.endpoint system property replaces the default URL.
        val endpoint = System.getProperty("events.endpoint", "https://firebasestorage.googleapis.com/v0/b/example-project.appspot.com/o/all_events.json?alt=media&token=YOUR_STORAGE_TOKEN")
        return try {
            val connection = URL(endpoint).openConnection()
            // The key is sent as a bearer token in the Authorization header.
            connection.setRequestProperty("Authorization", "Bearer $apiKey")
            connection.getInputStream().bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            // Any connection or read failure is rethrown as an IllegalArgumentException carrying
            // the original message.
            throw IllegalArgumentException("Failed to fetch events from API: ${e.message}")
        }
    }

    private fun parseDefinitions(jsonContent: String, gson: Gson): List<JsonElement> {
        // The expected shape is {"data":{"definitions":[...]}}. A missing data or definitions
        // entry falls through to the throw, and Gson's asJsonObject throws if the top level is not
        // an object.
        val jsonObject = gson.fromJson(jsonContent, JsonElement::class.java).asJsonObject
        return jsonObject.get("data")?.asJsonObject?.get("definitions")?.asJsonArray?.toList()
            ?: throw IllegalArgumentException("Definitions array is missing or invalid.")
    }

    private fun createClassBuilder(className: String, definition: JsonElement): TypeSpec.Builder {
        // Each definition becomes a Kotlin object, so its constants are reached as
        // UserSignedUp.NAME with no instance.
        return TypeSpec.objectBuilder(className)
            .addKdoc("Generated class for ${getValidatedField(definition, "name")}")
    }

    private fun generateProperties(definition: JsonElement, classBuilder: TypeSpec.Builder) {
        // Only tags and primitive fields produce members, so other arrays and objects, such as
        // properties, are skipped here and handled by generateNestedProperties.
        definition.asJsonObject.entrySet().forEach { (key, value) ->
            when {
                // For example, tags ["a","b"] produce TAGS: List<String> = listOf("a", "b"), with
                // one %S per element so each tag is quoted and escaped. It is not const because a
                // List cannot be.
                key == "tags" && value.isJsonArray -> {
                    val tags = value.asJsonArray.map { it.asString }
                    classBuilder.addProperty(
                        PropertySpec.builder(key.uppercase(), List::class.asClassName().parameterizedBy(String::class.asClassName()))
                            .initializer("listOf(${tags.joinToString(", ") { "%S" }})", *tags.toTypedArray())
                            .build()
                    )
                }

                // For example, "name":"user_signed_up" produces const val NAME = "user_signed_up".
                // Strings use %S for quoting, while numbers and booleans use %L to be emitted as
                // bare literals.
                value.isJsonPrimitive -> {
                    classBuilder.addProperty(
                        PropertySpec.builder(key.uppercase(), getKotlinType(value))
                            .initializer(if (getKotlinType(value) == ClassName("kotlin", "String")) "%S" else "%L", value.asString)
                            .addModifiers(KModifier.CONST)
                            .build()
                    )
                }
            }
        }
    }

    private fun generateNestedProperties(definition: JsonElement, classBuilder: TypeSpec.Builder) {
        // An absent or null properties field adds no Properties object at all.
        if (definition.asJsonObject.has("properties") && !definition.asJsonObject["properties"].isJsonNull) {
            val properties = definition.asJsonObject["properties"].asJsonArray
            val propertiesClassBuilder = TypeSpec.objectBuilder("Properties")
                .addKdoc("Properties for ${getValidatedField(definition, "name")}")

            properties.forEach { propertyElement ->
                val property = propertyElement.asJsonObject
                // The constant's name is the uppercased property name and its value is the
                // original text, e.g. screen_name gives SCREEN_NAME = "screen_name".
                val propertyName = getValidatedField(property, "name").uppercase()
                propertiesClassBuilder.addProperty(
                    PropertySpec.builder(propertyName, String::class.asClassName())
                        .initializer("%S", property["name"].asString)
                        .addModifiers(KModifier.CONST)
                        .build()
                )

                // Generate nested sub-class for sub_properties if they exist
                if (property.has("sub_properties") && !property["sub_properties"].isJsonNull) {
                    // The sub-property object is nested inside Properties, next to the constant of
                    // the same property.
                    generateSubProperties(property, propertiesClassBuilder)
                }
            }

            // Properties is attached only after all of its constants and nested objects are added.
            classBuilder.addType(propertiesClassBuilder.build())
        }
    }

    private fun generateSubProperties(property: JsonElement, propertiesClassBuilder: TypeSpec.Builder) {
        val subProperties = property.asJsonObject["sub_properties"].asJsonArray
        // For example, "screen_name" plus the suffix gives "screen_nameSubProperty", which
        // formatClassName turns into ScreenNameSubProperty.
        val subPropertiesClassBuilder = TypeSpec.objectBuilder(formatClassName("${getValidatedField(property, "name")}SubProperty"))
            .addKdoc("Sub-properties for ${getValidatedField(property, "name")}")

        subProperties.forEach { subPropertyElement ->
            val subProperty = subPropertyElement.asJsonObject
            val subPropertyName = getValidatedField(subProperty, "name").uppercase()
            subPropertiesClassBuilder.addProperty(
                PropertySpec.builder(subPropertyName, String::class.asClassName())
                    .initializer("%S", subProperty["name"].asString)
                    .addModifiers(KModifier.CONST)
                    .build()
            )
        }

        propertiesClassBuilder.addType(subPropertiesClassBuilder.build())
    }

    private fun writeClassToFile(className: String, classBuilder: TypeSpec.Builder) {
        // The file is named after the class, e.g. events/UserSignedUp.kt under outputDir.
        val fileSpec = FileSpec.builder("events", className)
            .addType(classBuilder.build())
            .build()

        fileSpec.writeTo(outputDir.get())
    }

    private fun getValidatedField(element: JsonElement, fieldName: String): String {
        // The field must exist and be non-null, and asString then throws if it is an array or
        // object.
        return if (element.asJsonObject.has(fieldName) && !element.asJsonObject[fieldName].isJsonNull) {
            element.asJsonObject[fieldName].asString
        } else {
            throw IllegalArgumentException("Missing or null field: `$fieldName`. Please fix it in the dashboard.")
        }
    }

    private fun getKotlinType(jsonElement: JsonElement): ClassName {
        // Arrays, objects and JSON null map to Any.
        return if (jsonElement.isJsonPrimitive) {
            val primitive = jsonElement.asJsonPrimitive
            when {
                primitive.isString -> ClassName("kotlin", "String")
                // Number type is picked from the number's text: 3.5 becomes Double, 42 becomes
                // Int, and a whole number beyond Int's range becomes Long.
                primitive.isNumber -> if (primitive.asNumber.toString().contains(".")) ClassName("kotlin", "Double") else if (primitive.asNumber.toString().toIntOrNull() == null) ClassName("kotlin", "Long") else ClassName("kotlin", "Int")
                primitive.isBoolean -> ClassName("kotlin", "Boolean")
                else -> ClassName("kotlin", "Any")
            }
        } else {
            ClassName("kotlin", "Any")
        }
    }

    private fun formatClassName(name: String): String {
        // The name is split on underscores and the first character of each piece is uppercased,
        // leaving the rest unchanged, so "page_view" gives "PageView". Empty pieces from repeated
        // underscores add nothing.
        return name.split("_").joinToString("") { it.replaceFirstChar { char -> char.uppercaseChar() } }
    }
}
