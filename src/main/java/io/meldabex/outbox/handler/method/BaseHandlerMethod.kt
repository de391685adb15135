package io.meldabex.outbox.handler.method

import io.meldabex.outbox.handler.method.internal.ReflectionUtils
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

/**
 * Abstract base for handler method representations.
 *
 * Provides common functionality for different handler categories
 * (standard, generic, and typed).
 */
abstract class BaseHandlerMethod(
    val bean: Any,
    val method: Method,
) {
    /** Unique identifier for this handler ({@code className#methodName(paramTypes)}). */
    var id: String = buildId()
        /**
         * Format is class#method(paramTypes), e.g. "a.Foo#handle(java.lang.Object,a.Ctx)". The id
         * can be reassigned within the module after construction.
         */
        internal set

    /** Legacy identifier excluding target class calculation. */
    val legacyId: String = buildLegacyId()

    /** Builds the handler id using the target class. */
    protected fun buildId(): String =
        "${ReflectionUtils.getTargetClass(bean).name}#${method.name}(${method.parameterTypes.joinToString(",") { it.name }})"

    /** Builds the legacy id (without target class) for backwards compatibility. */
    protected fun buildLegacyId(): String =
        "${bean.javaClass.name}#${method.name}(${method.parameterTypes.joinToString(",") { it.name }})"

    /**
     * Invokes the underlying handler method, unwrapping InvocationTargetException.
     */
    protected fun invokeMethod(vararg args: Any) {
        try {
            // Non-public methods or classes must be made accessible first, or invoke throws
            // IllegalAccessException, which is not unwrapped below.
            if (!method.canAccess(bean)) method.trySetAccessible()
            method.invoke(bean, *args)
        } catch (ex: InvocationTargetException) {
            // Rethrows the handler's own exception, so retry policies and callers see the real
            // failure rather than the reflection wrapper.
            throw ex.targetException
        }
    }
}
