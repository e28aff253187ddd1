/*
 * Runtime-retained method annotation describing an audited operation: source and target are
 * required, severity defaults to WARN, event type to OPERATION, operation to empty.
 */
package cse.common.audit.definition;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = { ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Audit {
	LogSeverity severity() default LogSeverity.WARN;

	EventType eventType() default EventType.OPERATION;

	String operation() default "";

	String source();

	String target();
}
