/*
 * Wraps one int built from decimal text by a static factory, with Lombok-generated accessors.
 */
package com.velnetor.commons.basic.config.bind;

import lombok.Data;

@Data
public class ComplexObject {
	private int value;

	public static ComplexObject ofValue(String text) {
		ComplexObject o = new ComplexObject();
		// Non-numeric or null text throws NumberFormatException; "42" gives value 42.
		o.value = Integer.parseInt(text);
		return o;
	}

}
