package com.fyber.fairbid

import com.fyber.fairbid.internal.Logger
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

// Reflection over the instance fields that a class itself declares.

internal fun String.logI() = Logger.info(this)

/**
 * Only fields the class itself declares are listed, not inherited ones, and static fields are
 * skipped.
 */
internal fun Class<*>.fields(filter: (Field) -> Boolean): List<Field> =
    declaredFields.filter { !Modifier.isStatic(it.modifiers) && filter(it) }

internal fun fieldsMatching(type: Class<*>, filter: (Field) -> Boolean): List<Field> = type.fields(filter)

/** The field's value, or null when the target has no such field or it can't be read. */
internal fun readField(name: String, target: Any): Any? = runCatching {
    // getDeclaredField looks only at the target's own runtime class, so a field declared in a
    // superclass gives null. runCatching turns any failure into null.
    target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
}.getOrNull()

/**
 * methods lists public methods, including inherited ones; the first zero-argument one with this
 * name is returned.
 */
internal fun Class<*>.method(name: String): Method? = methods.firstOrNull { it.name == name && it.parameterCount == 0 }

internal fun interface FieldReader<T : Any> {
    fun read(field: Field, target: Any): T?
}

/** The non-null values that the reader gives for the target's fields. */
internal fun <T : Any> fieldValues(reader: FieldReader<T>, target: Any): Map<Field, T> =
    target.javaClass.fields { true }.mapNotNull { field -> reader.read(field, target)?.let { field to it } }.toMap()

internal object StringFieldReader : FieldReader<String> {
    override fun read(field: Field, target: Any) =
        if (field.type == String::class.java) readField(field.name, target) as String? else null
}

internal object JsonFieldReader : FieldReader<JSONObject> {
    override fun read(field: Field, target: Any) =
        if (field.type == JSONObject::class.java) readField(field.name, target) as JSONObject? else null
}

internal object ObjectFieldReader : FieldReader<Any> {
    /**
     * Any field that is not primitive and not String is read, including arrays, boxed numbers and
     * JSONObject.
     */
    override fun read(field: Field, target: Any) =
        if (!field.type.isPrimitive && field.type != String::class.java) readField(field.name, target) else null
}

/** String fields. */
internal object StringFieldFilter : (Field) -> Boolean {
    override fun invoke(field: Field) = field.type == String::class.java
}

/** int fields. */
internal object IntFieldFilter : (Field) -> Boolean {
    /**
     * This matches only primitive int fields; Integer fields don't match.
     */
    override fun invoke(field: Field) = field.type == Int::class.javaPrimitiveType
}
