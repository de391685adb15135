/*
 * Reflection helpers that look past Spring proxies to the user class and pick a method by name and
 * arity.
 */
package io.meldabex.outbox.handler.method.internal

import org.springframework.aop.support.AopUtils
import java.lang.reflect.Method

internal object ReflectionUtils {
    /** The user class behind [bean], also when [bean] is a Spring proxy. */
    fun getTargetClass(bean: Any): Class<*> = AopUtils.getTargetClass(bean)

    /**
     * The public method [name] with [parameterCount] parameters. Bridge methods are skipped, so a
     * typed handler's own method is found rather than its erased bridge.
     */
    fun findMethod(
        bean: Any,
        name: String,
        parameterCount: Int,
    ): Method {
        val targetClass = getTargetClass(bean)
        // Class.methods includes inherited public methods in no guaranteed order, so when
        // overloads share a name and parameter count, which one matches first is not fixed.
        return targetClass.methods.firstOrNull {
            it.name == name && it.parameterCount == parameterCount && !it.isBridge
        } ?: throw IllegalArgumentException("No method $name with $parameterCount parameters on ${targetClass.name}")
    }
}
