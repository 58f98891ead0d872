/*
 * Holds nested configuration defaults: a List section (used twice), a Sync section with a Full
 * subsection, and a string-keyed map of cluster entries. Every section object is created up front.
 * The outer class gets only getters and toString; the nested classes get full Lombok accessors.
 */
package com.velnetor.commons.basic.config.bind;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class VesselConfig {
	private List list = new List();
	private Sync sync = new Sync();
	private List list2 = new List();
	private Map<String, VesselClusterConfig> vc = new HashMap<>();

	@Data
	public static class VesselClusterConfig {
		private String foo;
	}

	@Data
	public static class Sync {
		private Full full = new Full();

		@Data
		public static class Full {
			private boolean enabled = true;
			private Duration timeout = Duration.ofSeconds(3);

			/**
			 * Written fully qualified because the nested List class below hides java.util.List
			 * throughout this file.
			 */
			private java.util.List<Duration> blacks = new ArrayList<>();
			private Duration[] blacks2;

			private ComplexObject[] complexObjectArray;

			public void afterPropertiesSet() {
				System.out.println("afterPropertiesSet");
			}
		}
	}

	@Data
	public static class List {
		private boolean enabled = true;
		private int count = 10;
		private String token;
		/**
		 * The separator string is backslash-dot, which as a regex matches a literal period.
		 */
		@ListValue(separator = "\\.")
		private Set<String> set;
		@ListValue(separator = "\\.")
		private int[] array;
	}
}
