package app.annotation

/** Marks the factory methods through which a screen is created (kept for reflection-free lookups and code search). */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FUNCTION)
annotation class MarkerAnnotation
