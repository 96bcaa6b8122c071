package app.annotations

/** Marker annotation for methods, readable at runtime. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MethodAnnotation
