// Stand-in for Cloud Firestore (com.google.firebase.firestore): maps stored fields onto a class for toObject.
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.Date

/**
 * Builds an instance with the class's no-argument constructor (as Firestore requires) and sets
 * each field whose name, or bean name ("isPinned" also answers to "pinned"), is a stored key.
 */
internal object CustomClassMapper {

    fun <T> toObject(fields: Map<String, Any?>, valueType: Class<T>): T {
        if (Map::class.java.isAssignableFrom(valueType)) return valueType.cast(fields)
        val constructor = try {
            valueType.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Class ${valueType.name} does not define a no-argument constructor.", e)
        }
        constructor.isAccessible = true
        val instance = constructor.newInstance()
        var type: Class<*>? = valueType
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                if (Modifier.isStatic(field.modifiers) || Modifier.isTransient(field.modifiers)) continue
                val key = keyFor(field, fields) ?: continue
                field.isAccessible = true
                // The stub sets the field directly, even when it is private. It ignores setter
                // methods and the @PropertyName, @Exclude and @DocumentId annotations, which
                // Firestore's mapper honours.
                field.set(instance, convert(fields[key], field.genericType))
            }
            type = type.superclass
        }
        return instance
    }

    private fun keyFor(field: Field, fields: Map<String, Any?>): String? {
        val name = field.name
        if (fields.containsKey(name)) return name
        if (name.length > 2 && name.startsWith("is") && name[2].isUpperCase()) {
            val bean = name[2].lowercaseChar() + name.substring(3)
            if (fields.containsKey(bean)) return bean
        }
        return null
    }

    private fun convert(value: Any?, type: Type): Any? {
        val raw = (if (type is ParameterizedType) type.rawType else type) as? Class<*> ?: return value
        return when {
            value == null -> if (raw.isPrimitive) defaultOf(raw) else null
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            raw == Float::class.javaPrimitiveType || raw == Float::class.javaObjectType -> (value as Number).toFloat()
            raw == String::class.java -> value.toString()
            raw == Date::class.java && value is Timestamp -> value.toDate()
            // An enum name with no matching constant throws NoSuchElementException from first, not
            // Firestore's own deserialization error.
            raw.isEnum && value is String -> raw.enumConstants.first { (it as Enum<*>).name == value }
            value is Map<*, *> && !Map::class.java.isAssignableFrom(raw) && raw != Any::class.java ->
                @Suppress("UNCHECKED_CAST") toObject(value as Map<String, Any?>, raw)
            value is List<*> && type is ParameterizedType ->
                value.map { convert(it, type.actualTypeArguments[0]) }
            else -> value
        }
    }

    private fun defaultOf(type: Class<*>): Any? = when (type) {
        Boolean::class.javaPrimitiveType -> false
        Long::class.javaPrimitiveType -> 0L
        Int::class.javaPrimitiveType -> 0
        Double::class.javaPrimitiveType -> 0.0
        Float::class.javaPrimitiveType -> 0f
        else -> null
    }
}
