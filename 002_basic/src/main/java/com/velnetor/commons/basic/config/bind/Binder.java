/*
 * Turns flat string properties into nested maps, then copies one branch of those maps onto an
 * object's fields by reflection. convertToMapObject splits each dotted or bracketed key into
 * camel-cased segments and builds a tree of HashMaps whose leaves are the raw strings. bind walks
 * a prefix down that tree and hands the map it reaches to bindSub. bindSub matches map keys to
 * field names using per-class field data cached in CV, and convertToFieldValue handles each field
 * as a string, collection, array or nested object, with nested objects recursing through bindSub.
 * Nested objects and collections are created through no-argument constructors.
 */
package com.velnetor.commons.basic.config.bind;

import com.velnetor.commons.basic.unsafe.UnsafeUtils;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 这里提供最简单的绑定
 * 字段注入的时候只能使用默认构造方法 不能用带参数的
 */
public class Binder {
	/**
	 * Each property is inserted on its own, so a.b=1 and a.c=2 give {a: {b: 1, c: 2}}, while a=1
	 * together with a.b=2 raises the prefix error in either order.
	 */
	public static Map<String, Object> convertToMapObject(Map<String, String> props) {
		Map<String, Object> map = new HashMap<>();
		for (Map.Entry<String, String> e : props.entrySet()) {
			set(map, e.getKey(), e.getValue(), 0);
		}
		return map;
	}

	/**
	 * @param offset 避免反复的子字符串
	 */
	private static void set(Map<String, Object> map, String key, String value, int offset) {
		//现在考虑该对象的层级
		//如果id-a=1 map {id-a: 1}
		//如果id.a=1 map {id: {a: 1}}
		//如果id.a=1,id.b=1 map {id: {a: 1, b: 1}}
		//
		//这里有的放矢地进行处理 能识别出 x[0].y.z  x[0].y.w 这种
		int index = nextOffset(key, offset);
		int nextIndex;
		String subKey;

		// The segment ends at the first '[', ']' or '.' after offset, and the run of delimiters
		// after it is skipped, so x[0].y yields the segments x, 0 and y rather than empty ones.
		if (index >= 0) {
			subKey = key.substring(offset, index);
			nextIndex = index + 1;
			while (nextIndex < key.length()) {
				char c = key.charAt(nextIndex);
				if (c == '.' || c == '[' || c == ']') {
					nextIndex++;
				} else {
					break;
				}
			}
			// Delimiters that run to the end of the key, as in x[0], make the current segment the
			// leaf.
			if (nextIndex == key.length()) {
				nextIndex = -1;
			}
		} else {
			nextIndex = -1;
			subKey = key.substring(offset);
		}
		// Segments are camel-cased one at a time, so my-list[0].max-size becomes myList, 0 and
		// maxSize.
		subKey = format(subKey);
		if (nextIndex < 0) {
			// put returns the previous value; a Map there means a longer key such as a.b was
			// already stored under this key a.
			if (map.put(subKey, value) instanceof Map) {
				throw new IllegalStateException("key [" + key + "] is prefix of other key");
			}
		} else {
			Object temp = map.get(subKey);
			Map<String, Object> sub;
			if (temp == null) {
				sub = new HashMap<>();
				map.put(subKey, sub);
			} else {
				if (temp instanceof Map) {
					sub = (Map<String, Object>) temp;
				} else {
					// Reports the key only up to this segment, which is the part already bound to
					// a plain string.
					String invalidKey = key.substring(0, index);
					throw new IllegalStateException("key [" + invalidKey + "] is prefix of other key");
				}
			}
			set(sub, key, value, nextIndex);
		}
	}

	/**
	 * 把 foo-bar 转成 fooBar
	 */
	static String format(String key) {
		// The StringBuilder is created only at the first dash, so a key without one is returned as
		// the same instance; foo-bar-baz becomes fooBarBaz.
		StringBuilder sb = null;
		int offset = 0;
		for (; offset < key.length(); ) {
			int index = key.indexOf('-', offset);
			if (index < 0) {
				if (offset == 0) {
					return key;
				}
				break;
			} else {
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(key, offset, index);
				//要求index + 1 < key.length
				if (index + 1 < key.length() && Character.isLetter(key.charAt(index + 1))) {
					sb.append(Character.toUpperCase(key.charAt(index + 1)));
					offset = index + 2;
				} else {
					// A dash not followed by a letter stops the conversion and the rest is copied
					// from the dash on, so a-1b stays a-1b and foo- stays foo-.
					offset = index;
					break;
				}
			}
		}
		if (sb == null) {
			return key;
		}
		sb.append(key, offset, key.length());
		return sb.toString();
	}

	/**
	 * Parses one string into a scalar type; types outside the built-in list need an
	 * ofValue(String) method found through OF_VALUE_DATA, and every other case ends in the generic
	 * convert error.
	 */
	private Object convertToSimple(String value, Type t) {
		if (!(t instanceof Class)) {
			throw new IllegalStateException("t must be a class instance");
		}
		if (t == String.class || t == Object.class) {
			return value;
		}
		if (t == Integer.class || t == int.class) {
			return Integer.parseInt(value);
		}
		if (t == Long.class || t == long.class) {
			return Long.parseLong(value);
		}
		if (t == Float.class || t == float.class) {
			return Float.parseFloat(value);
		}
		if (t == Double.class || t == double.class) {
			return Double.parseDouble(value);
		}
		if (t == Boolean.class || t == boolean.class) {
			return Boolean.parseBoolean(value);
		}
		if (t == Short.class || t == short.class) {
			return Short.parseShort(value);
		}
		if (t == Byte.class || t == byte.class) {
			return Byte.parseByte(value);
		}
		if (t == Character.class || t == char.class) {
			if (value.length() != 1) {
				throw new IllegalArgumentException("fail to parse " + value + " to char");
			}
			return value.charAt(0);
		}
		if (t == Duration.class) {
			return parseDuration(value);
		}
		try {
			@SuppressWarnings("SuspiciousMethodCalls")
			Class<?> c = (Class<?>) t;
			// Exceptions thrown inside ofValue are rethrown with their cause; lookup or access
			// failures fall through to the generic error below.
			OfValueData ofValueData = OF_VALUE_DATA.get(c);
			if (ofValueData.ofValueMethod != null) {
				return ofValueData.ofValueMethod.invoke(null, value);
			}
		} catch (InvocationTargetException e) {
			throw new RuntimeException("convert error", e.getCause());
		} catch (Throwable e) {
			//ignore
		}
		throw new RuntimeException("convert error");
	}

	/**
	 * The last character is the unit and the rest a whole number, so 10s is ten seconds and 90m is
	 * ninety minutes; any other unit is rejected.
	 */
	private static Duration parseDuration(String text) {
		//如 10s、5m、1h
		char u = text.charAt(text.length() - 1);
		long value = Long.parseLong(text.substring(0, text.length() - 1));
		switch (u) {
		case 'h':
			return Duration.ofHours(value);
		case 'm':
			return Duration.ofMinutes(value);
		case 's':
			return Duration.ofSeconds(value);
		default:
			throw new IllegalArgumentException("fail to parse " + text + " to Duration");
		}
	}

	/**
	 * Map keys are kept as strings or built by the key type's ofValue method; no numeric parsing
	 * is done here.
	 */
	private Object convertToKey(String value, Type type) {
		if (!(type instanceof Class)) {
			throw new IllegalStateException("Map key type must be a class instance");
		}
		Class c = (Class) type;
		if (type == String.class) {
			return value;
		}
		OfValueData ovd = OF_VALUE_DATA.get(c);
		if (ovd.ofValueMethod != null) {
			try {
				return ovd.ofValueMethod.invoke(null, value);
			} catch (IllegalAccessException | InvocationTargetException e) {
				throw new IllegalStateException("fail to call ofValue to construct a key", e);
			}
		}
		throw new IllegalStateException("fail to create a key for type " + type);
	}

	/**
	 * bind map to typed object
	 */
	@SuppressWarnings("rawtypes")
	private void bindSub(Map<String, ?> sub, Object obj, Type type) {
		// A Map target takes its value type from the declared type arguments: nested maps become
		// new instances of that class bound recursively, and plain strings go through
		// convertToSimple.
		if (obj instanceof Map) {
			if (!(type instanceof ParameterizedType)) {
				throw new RuntimeException("type must be ParameterizedType");
			}
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (args[0] != String.class) {
				throw new IllegalStateException("Map key must be String");
			}
			Map mapObj = (Map) obj;
			for (Map.Entry<String, ?> e : sub.entrySet()) {
				Object mapKey = convertToKey(e.getKey(), args[0]);
				if (e.getValue() instanceof Map) {
					try {
						// The value type must be a concrete class with a no-argument constructor;
						// any failure in creating or binding it is rethrown with the key.
						Object mapValue = ((Class) args[1]).newInstance();
						bindSub((Map<String, ?>) e.getValue(), mapValue, args[1]);
						mapObj.put(mapKey, mapValue);
					} catch (Throwable ex) {
						throw new IllegalStateException("fail to bind map value of key " + e.getKey(), ex);
					}
				} else {
					Object mapValue = convertToSimple((String) e.getValue(), args[1]);
					mapObj.put(mapKey, mapValue);
				}
			}
			return;
		}
		// Fields absent from the map keep their current values, so defaults set in a constructor
		// or initializer survive.
		ClassData cd = CV.get(obj.getClass());
		for (FieldData field : cd.fields) {
			Object value = sub.get(field.field.getName());
			if (value != null) {
				Object fieldValue = convertToFieldValue(value, obj, field);
				field.set(obj, fieldValue);
			}
		}
	}

	private Object convertToFieldValue(Object value, Object obj, FieldData field) {
		// The current value is read first so that existing collection and nested object instances
		// are filled in place rather than replaced.
		Object fieldValue = field.get(obj);
		if (field.simple) {
			//value将有可能将作为一个Map
			if (!(value instanceof String)) {
				//map not allowed
				throw new IllegalStateException("value must be String " + value);
			}
			// A field whose type has ofValue is not in SIMPLE_TYPES, so it reaches the
			// nested-object branch instead of this one.
			fieldValue = convertToSimple((String) value, field.field.getType());
		} else if (field.collection) {
			Type t = field.field.getGenericType();
			//暂时只支持一层泛型
			if (!(t instanceof ParameterizedType)) {
				throw new RuntimeException("field must be a Collection<T>");
			}
			Type valueType = ((ParameterizedType) t).getActualTypeArguments()[0];

			//value不一定为String 可能是一个Map
			//这里支持ListValue注解
			if (!(value instanceof String)) {
				throw new IllegalStateException("value must be a String");
			}
			// An existing collection is cleared before filling, so a bound list replaces its
			// initializer contents instead of appending to them.
			if (fieldValue == null) {
				fieldValue = newCollectionInstance(field);
			}
			@SuppressWarnings("rawtypes")
			Collection coll = (Collection) fieldValue;
			coll.clear();
			//从ListValue注解中获得分隔符
			String separator = ",";
			ListValue listValueAn = field.field.getAnnotation(ListValue.class);
			if (listValueAn != null) {
				separator = listValueAn.separator();
			}
			// String.split treats the separator as a regular expression and drops trailing empty
			// strings, so a,b, yields two elements.
			for (String s : ((String) value).split(separator)) {
				coll.add(convertToSimple(s, valueType));
			}
		} else if (field.array) {
			//数组并不需要考虑fieldValue的旧值 直接覆盖
			fieldValue = convertToArray(value, field);
		} else {
			//该字段是复合对象
			if (fieldValue == null) {
				fieldValue = newFieldValue(field);
			}
			// A string value is read as an inline map, for example host=a^port=1 with the default
			// separators, and is bound like a nested property tree.
			if (value instanceof String) {
				String sep1 = "=";
				String sep2 = "^";
				MapValue mv = field.field.getAnnotation(MapValue.class);
				if (mv != null) {
					sep1 = mv.sep1();
					sep2 = mv.sep2();
				}
				Map<String, String> parsedMap = parseToMap((String) value, sep1, sep2);
				bindSub(parsedMap, fieldValue, field.field.getGenericType());
			} else if (value instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, ?> m = (Map<String, ?>) value;
				bindSub(m, fieldValue, field.field.getGenericType());
			} else {
				// not a map value
				throw new IllegalStateException("value must be map " + value);
			}
			//complex对象 我们要检查和回调afterPropertiesSet
			try {
				// getDeclaredMethod sees only a method declared on the value's own class, not an
				// inherited one; the hook runs after every field of this object is bound.
				Method afterPropertiesSetMethod = fieldValue.getClass().getDeclaredMethod("afterPropertiesSet");
				afterPropertiesSetMethod.invoke(fieldValue);
			} catch (NoSuchMethodException e) {
				//ignore
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				//抛出异常让外部知道
				throw new IllegalStateException(e);
			}
		}
		return fieldValue;
	}

	/**
	 * 解析 k1=v1^k2=v2 这种形式的字符串
	 */
	private static Map<String, String> parseToMap(String text, String sep1, String sep2) {
		// For a=1^b=2 the first pass takes key a and value 1 and moves offset past ^ to 4; the
		// second finds no ^, takes b and 2, and stops at the end. Trailing text with no sep1 is
		// dropped.
		Map<String, String> map = new HashMap<>();
		int offset = 0;
		int index2;
		while (true) {
			int index1 = text.indexOf(sep1, offset);
			if (index1 < 0) {
				break;
			}
			index2 = text.indexOf(sep2, index1 + sep1.length());
			if (index2 < 0) {
				index2 = text.length();
			}
			String key = text.substring(offset, index1);
			String value = text.substring(index1 + sep1.length(), index2);
			map.put(key, value);
			offset = index2 + sep2.length();
			if (index2 == text.length()) {
				break;
			}
		}
		return map;
	}

	private Object convertToArray(Object value, FieldData field) {
		//number of elements will be computed by spliting string
		//now just the simple format
		Class<?> componentType = field.componentType;
		// Arrays use the same ListValue separator rule as collections, and the value must be a
		// single string.
		String separator = ",";
		ListValue listValueAn = field.field.getAnnotation(ListValue.class);
		if (listValueAn != null) {
			separator = listValueAn.separator();
		}
		String[] ss = ((String) value).split(separator);
		Object fieldValue;
		// Primitive component types are filled through typed arrays by unboxing casts; all other
		// component types, including wrappers and ofValue types, go through Array.newInstance.
		if (componentType == int.class) {
			int[] array = new int[ss.length];
			for (int i = 0; i < ss.length; i++) {
				array[i] = (int) convertToSimple(ss[i], componentType);
			}
			fieldValue = array;
		} else if (componentType == long.class) {
			long[] array = new long[ss.length];
			for (int i = 0; i < ss.length; i++) {
				array[i] = (long) convertToSimple(ss[i], componentType);
			}
			fieldValue = array;
		} else if (componentType == short.class) {
			short[] array = new short[ss.length];
			for (int i = 0; i < ss.length; i++) {
				array[i] = (short) convertToSimple(ss[i], componentType);
			}
			fieldValue = array;
		} else if (componentType == boolean.class) {
			boolean[] array = new boolean[ss.length];
			for (int i = 0; i < ss.length; i++) {
				array[i] = (boolean) convertToSimple(ss[i], componentType);
			}
			fieldValue = array;
		} else if (componentType == float.class) {
			float[] array = new float[ss.length];
			for (int i = 0; i < ss.length; i++) {
				array[i] = (float) convertToSimple(ss[i], componentType);
			}
			fieldValue = array;
		} else if (componentType == double.class) {
			double[] array = new double[ss.length];
			for (int i = 0; i < ss.length; i++) {
				array[i] = (double) convertToSimple(ss[i], componentType);
			}
			fieldValue = array;
		} else {
			Object array = Array.newInstance(componentType, ss.length);
			for (int i = 0; i < ss.length; i++) {
				Array.set(array, i, convertToSimple(ss[i], componentType));
			}
			fieldValue = array;
		}
		return fieldValue;
	}

	private Object newFieldValue(FieldData fd) {
		Class<?> t = fd.field.getType();
		// Interfaces carry the abstract modifier too, so a nested field declared as an interface
		// is rejected here rather than failing in newInstance.
		if (Modifier.isAbstract(t.getModifiers())) {
			throw new IllegalArgumentException("type [" + t.getName() + "] is abstract");
		}
		try {
			return t.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalStateException("fail to create field value", e);
		}
	}

	private Object newCollectionInstance(FieldData fd) {
		Class<?> t = fd.field.getType();
		// For an abstract or interface collection type, ArrayList is chosen when the field type
		// accepts it (List, Collection) and HashSet when it accepts that instead (Set); any other
		// abstract type fails.
		if (t.isInterface() || t.isAnnotation() || Modifier.isAbstract(t.getModifiers())) {
			if (t.isAssignableFrom(ArrayList.class)) {
				return new ArrayList<>();
			}
			if (t.isAssignableFrom(HashSet.class)) {
				return new HashSet<>();
			}
		} else {
			try {
				return t.newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalStateException("fail to new collection instance", e);
			}
		}
		throw new IllegalStateException("fail to new collection instance");
	}

	/**
	 * @return 从 offset 开始第一个 [ . ] 的位置, 没有则返回 -1
	 */
	private static int nextOffset(String text, int offset) {
		for (int i = offset; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '[' || c == ']' || c == '.') {
				return i;
			}
		}
		return -1;
	}

	/**
	 * traverse the map to find object
	 * then bindSub to obj
	 */
	public void bind(Map<String, Object> map, String prefix, Object obj) {
		// Only one leading '[' or '.' is skipped, and the prefix segments are not passed through
		// format, so they must match the camel-cased keys stored by convertToMapObject.
		int offset = 0;
		if (prefix.startsWith("[") || prefix.startsWith(".")) {
			offset = 1;
		}
		while (true) {
			int index = nextOffset(prefix, offset);
			if (index < 0) {
				index = prefix.length();
			}
			String key = prefix.substring(offset, index);
			Object sub = map.get(key);
			// A missing segment means nothing is configured under the prefix, and the object is
			// left untouched.
			if (sub == null) {
				return;
			}
			if (!(sub instanceof Map)) {
				throw new RuntimeException("invalid path " + prefix + " is not a map");
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> next = (Map<String, Object>) sub;
			map = next;
			offset = index + 1;
			// Skips runs of delimiters the same way set does, so db[0].pool walks db, 0 and pool.
			while (offset < prefix.length()) {
				char c = prefix.charAt(offset);
				if (c == '[' || c == ']' || c == '.') {
					offset++;
				} else {
					break;
				}
			}
			if (offset >= prefix.length()) {
				// An empty map at the end of the path binds nothing; the object's runtime class
				// serves as the type.
				if (!map.isEmpty()) {
					bindSub(map, obj, obj.getClass());
				}
				return;
			}
		}
	}

	/**
	 * Field metadata is computed once per class and cached; the walk covers every class below
	 * Object, skips static fields and lists subclass fields first.
	 */
	private static final ClassValue<ClassData> CV = new ClassValue<ClassData>() {
		@Override
		protected ClassData computeValue(Class<?> type) {
			ClassData cd = new ClassData();

			List<FieldData> fds = new ArrayList<>();

			Class<?> t = type;
			while (t != null && t != Object.class) {
				for (Field f : t.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers())) {
						continue;
					}
					if (!(f.isAccessible())) {
						// Access is opened once here so that the reflective get and set used for
						// primitive fields work on private fields.
						f.setAccessible(true);
					}
					FieldData fd = new FieldData();
					fd.field = f;
					fd.init();
					fds.add(fd);
				}
				t = t.getSuperclass();
			}

			cd.fields = fds.toArray(new FieldData[0]);
			return cd;
		}
	};

	private static class ClassData {
		FieldData[] fields;
	}

	/**
	 * Holds a field and its kind flags; the flags are not exclusive, and convertToFieldValue
	 * checks simple, then collection, then array.
	 */
	private static class FieldData {
		Field field;
		long fieldOffset;
		boolean simple;
		boolean collection;
		boolean primitive;
		boolean array;
		Class<?> componentType;

		void init() {
			// The Unsafe offset serves reference-typed fields; fields in PRIMITIVE_TYPES go
			// through reflection with boxing, since getObject and putObject read and write object
			// references.
			fieldOffset = UnsafeUtils.getUnsafe().objectFieldOffset(field);
			Class<?> t = field.getType();
			simple = SIMPLE_TYPES.contains(t);
			collection = Collection.class.isAssignableFrom(t);
			primitive = PRIMITIVE_TYPES.contains(t);
			array = t.isArray();

			if (array) {
				componentType = t.getComponentType();
			}
		}

		Object get(Object obj) {
			if (primitive) {
				try {
					return field.get(obj);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("fail to get field", e);
				}
			}
			return UnsafeUtils.getUnsafe().getObject(obj, fieldOffset);
		}

		void set(Object obj, Object value) {
			if (primitive) {
				try {
					field.set(obj, value);
				} catch (IllegalAccessException e) {
					throw new IllegalStateException("fail to set field", e);
				}
			} else {
				UnsafeUtils.getUnsafe().putObject(obj, fieldOffset, value);
			}
		}
	}

	/**
	 * 基础类型 不超出某个复杂度 将以字符串表示
	 */
	private static final Set<Class<?>> SIMPLE_TYPES = new HashSet<>(Arrays.asList(String.class, int.class,
			Integer.class, long.class, Long.class, float.class, Float.class, double.class, Double.class, boolean.class,
			Boolean.class, byte.class, Byte.class, char.class, Character.class, short.class, Short.class, Duration.class));
	//直接支持的赋值原语
	private static final Set<Class<?>> PRIMITIVE_TYPES =
			new HashSet<>(Arrays.asList(int.class, long.class, float.class, double.class, boolean.class, char.class,
					byte.class, short.class));

	/**
	 * Caches, per class, an ofValue(String) method declared on that class itself whose return type
	 * is assignable to it, or null otherwise; callers invoke it with a null receiver.
	 */
	private static final ClassValue<OfValueData> OF_VALUE_DATA = new ClassValue<OfValueData>() {
		@Override
		protected OfValueData computeValue(Class<?> type) {
			OfValueData d = new OfValueData();
			try {
				Method method = type.getDeclaredMethod("ofValue", String.class);
				Class<?> returnType = method.getReturnType();
				if (type.isAssignableFrom(returnType)) {
					d.ofValueMethod = method;
				}
				return d;
			} catch (NoSuchMethodException e) {
				return d;
			}
		}
	};

	private static class OfValueData {
		Method ofValueMethod;

	}
}
