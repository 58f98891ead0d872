/*
 * Checks that Binder writes flattened dotted string properties onto a tree of objects under a
 * prefix, converting each string to the field's type. Each test turns a flat map into nested form
 * with Binder.convertToMapObject, binds it, then reads the fields back.
 */
package com.velnetor.commons.basic.config.bind;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class BinderTest {
	/**
	 * Holder has no setters, so the values asserted below must be written straight into the
	 * fields. The map starts empty and binding fills it.
	 */
	public static class Holder {
		// static fields are not bound
		static final String NAME = "h";
		short s;
		byte b;
		char c;
		short[] shorts;
		/**
		 * The test expects this marker to split the single value "a=1^b=2" into the entries a=1
		 * and b=2.
		 */
		@MapValue
		Map<String, String> map = new HashMap<>();
		Nested nested;
	}

	/**
	 * Holder leaves this null; the test expects binding to create it when a nested key appears and
	 * then call afterPropertiesSet.
	 */
	public static class Nested {
		int value;
		boolean after;

		public void afterPropertiesSet() {
			after = true;
		}
	}

	@Test
	void bindsFlatKeysOntoVesselConfig() {
		Map<String, String> props = new HashMap<>();
		props.put("vessel.list.count", "5");
		props.put("vessel.list.enabled", "false");
		props.put("vessel.list.token", "t");
		// Per the assertions below, "a.b" becomes the set {a, b} and "1.2.3" the int array {1, 2,
		// 3}, while the list and array keys further down split on commas.
		props.put("vessel.list.set", "a.b");
		props.put("vessel.list.array", "1.2.3");
		props.put("vessel.sync.full.timeout", "5s");
		props.put("vessel.sync.full.blacks", "1s,2m");
		props.put("vessel.sync.full.blacks2", "1h");
		// The kebab-case key must reach the complexObjectArray property; "7,8" gives two elements,
		// and the second holds value 8.
		props.put("vessel.sync.full.complex-object-array", "7,8");
		// Here x is a map key, not a property: vc becomes a map whose entry x gets foo set to bar.
		props.put("vessel.vc.x.foo", "bar");
		VesselConfig vc = new VesselConfig();
		new Binder().bind(Binder.convertToMapObject(props), "vessel", vc);

		assertEquals(5, vc.getList().getCount());
		assertFalse(vc.getList().isEnabled());
		assertEquals("t", vc.getList().getToken());
		assertEquals(Set.of("a", "b"), vc.getList().getSet());
		assertArrayEquals(new int[] {1, 2, 3}, vc.getList().getArray());
		VesselConfig.Sync.Full full = vc.getSync().getFull();
		assertEquals(Duration.ofSeconds(5), full.getTimeout());
		assertEquals(List.of(Duration.ofSeconds(1), Duration.ofMinutes(2)), full.getBlacks());
		assertArrayEquals(new Duration[] {Duration.ofHours(1)}, full.getBlacks2());
		assertEquals(8, full.getComplexObjectArray()[1].getValue());
		assertEquals("bar", vc.getVc().get("x").getFoo());
	}

	@Test
	void bindsShortByteCharMapValueAndCallsAfterPropertiesSet() {
		Map<String, String> props = new HashMap<>();
		props.put("h.s", "7");
		props.put("h.b", "8");
		props.put("h.c", "z");
		props.put("h.shorts", "1,2");
		props.put("h.map", "a=1^b=2");
		props.put("h.nested.value", "3");
		Holder h = new Holder();
		new Binder().bind(Binder.convertToMapObject(props), "h", h);
		assertEquals(7, h.s);
		assertEquals(8, h.b);
		assertEquals('z', h.c);
		assertArrayEquals(new short[] {1, 2}, h.shorts);
		assertEquals(Map.of("a", "1", "b", "2"), h.map);
		assertEquals(3, h.nested.value);
		assertTrue(h.nested.after);
	}

	@Test
	void refusesValueThatDoesNotParse() {
		Map<String, Object> map = Binder.convertToMapObject(Map.of("vessel.list.count", "x"));
		// A value that does not parse is neither skipped nor defaulted; the parse error escapes
		// bind for both an int field and a short field.
		assertThrows(NumberFormatException.class, () -> new Binder().bind(map, "vessel", new VesselConfig()));
		Map<String, Object> prefixed = Binder.convertToMapObject(Map.of("h.s", "x"));
		assertThrows(NumberFormatException.class, () -> new Binder().bind(prefixed, "h", new Holder()));
	}
}
