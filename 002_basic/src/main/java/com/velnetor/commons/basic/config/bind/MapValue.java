/*
 * Gives a nested-object field the literal separators for its inline map string: sep1 between key
 * and value, sep2 between pairs.
 */
package com.velnetor.commons.basic.config.bind;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MapValue {
	String sep1() default "=";

	String sep2() default "^";
}
