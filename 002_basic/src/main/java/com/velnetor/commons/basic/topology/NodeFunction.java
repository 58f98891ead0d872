/*
 * Maps a node to the string id that keys graph lookups.
 */
package com.velnetor.commons.basic.topology;

public interface NodeFunction<N> {
	String id(N node);
}
