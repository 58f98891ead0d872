/*
 * Runs a diamond graph, where a comes before b and c and both come before d, through a lock-based
 * executor, DrainLoopTopologyExecutor3 and TopologyGraph, and checks TopologySort on its own. Each
 * node's work is run(), which records the start and holds the node's Ack. The test then acks nodes
 * one by one from a new thread, so the executors must resume on a foreign thread. The shared
 * fields carry this state between run, ackFromOtherThread and the assertions.
 */
package com.velnetor.commons.basic.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.basic.Ack;
import com.velnetor.commons.basic.topology.sort.TopologySort;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class TopologyTest {
	/**
	 * Parent lists of the diamond; run uses them to tell whether a node started before all its
	 * parents were acked.
	 */
	private static final Map<String, List<String>> PARENTS = Map.of("a", List.of(), "b", List.of("a"),
			"c", List.of("a"), "d", List.of("b", "c"));
	private final List<String> started = Collections.synchronizedList(new ArrayList<>());
	private final Map<String, Ack> held = new ConcurrentHashMap<>();
	private final Set<String> acked = ConcurrentHashMap.newKeySet();
	/**
	 * Counts nodes started while a parent was still unacked; every test expects zero.
	 */
	private final AtomicInteger early = new AtomicInteger();
	private final AtomicInteger completions = new AtomicInteger();

	/**
	 * Starts a diamond node, checking its parents acked; the test acks it later from another thread.
	 */
	private void run(String name, Ack ack) {
		if (!acked.containsAll(PARENTS.get(name))) {
			early.incrementAndGet();
		}
		started.add(name);
		held.put(name, ack);
	}

	private void ackFromOtherThread(String name) throws InterruptedException {
		Thread t = new Thread(() -> {
			// The name is marked acked before ack is called because the ack may start children at
			// once, and their run checks this set.
			acked.add(name);
			held.remove(name).ack();
		});
		t.start();
		// join makes the ack, and any start it triggers, finish before the test asserts again.
		t.join();
	}

	/**
	 * With maxWip 1 exactly one more node starts after each ack, d last, then onComplete once.
	 */
	private void assertRunsDiamondOneAtATime() throws InterruptedException {
		for (int i = 1; i <= 4; i++) {
			// Right after each join exactly one more node must have started, so each ack must
			// trigger the next start before the acking thread ends.
			assertEquals(i, started.size(), started.toString());
			ackFromOtherThread(started.get(i - 1));
		}
		assertDiamondOrder(started);
		assertEquals(0, early.get());
		assertEquals(1, completions.get());
	}

	private static void assertDiamondOrder(List<String> order) {
		assertEquals(4, order.size());
		assertEquals("a", order.get(0));
		assertEquals("d", order.get(3));
	}

	class Node extends TopologyExecutor.Node {
		final String name;

		Node(String name) {
			this.name = name;
		}

		@Override
		public void execute(Ack ack) {
			run(name, ack);
		}
	}

	@Test
	void lockBasedRunsNodesAfterParentsOneAtATime() throws Exception {
		TopologyExecutorConfig config = new TopologyExecutorConfig();
		config.setMaxWip(1);
		config.setOnComplete(completions::incrementAndGet);
		TopologyExecutor<Node> executor = TopologyExecutors.lockBased(config);
		Node a = new Node("a");
		Node b = new Node("b");
		Node c = new Node("c");
		Node d = new Node("d");
		// add takes the parent, then the child; check returns the order without running anything,
		// since started is still empty when execution begins.
		executor.add(a, b);
		executor.add(a, c);
		executor.add(b, d);
		executor.add(c, d);
		assertDiamondOrder(executor.check().stream().map(n -> n.name).collect(Collectors.toList()));
		executor.execute();
		assertRunsDiamondOneAtATime();

		// Reuses the same config; b and c depend on each other, so check must throw.
		TopologyExecutor<Node> cyclic = TopologyExecutors.lockBased(config);
		cyclic.add(a, b);
		cyclic.add(b, c);
		cyclic.add(c, b);
		assertThrows(IllegalStateException.class, cyclic::check);
	}

	private static void addDiamond(BiConsumer<String, String> add) {
		add.accept("a", "b");
		add.accept("a", "c");
		add.accept("b", "d");
		add.accept("c", "d");
	}

	@Test
	void drainLoopExecutor3RunsNodesAfterParentsOneAtATime() throws Exception {
		// The 1 must cap the number of nodes in flight, because the shared assertion expects one
		// new start per ack.
		DrainLoopTopologyExecutor3<String> executor = new DrainLoopTopologyExecutor3<>(n -> n, 1);
		addDiamond(executor::add);
		assertDiamondOrder(executor.check());
		executor.execute(this::run, completions::incrementAndGet);
		assertRunsDiamondOneAtATime();

		DrainLoopTopologyExecutor3<String> cyclic = new DrainLoopTopologyExecutor3<>(n -> n, 2);
		cyclic.add("x", "y");
		cyclic.add("y", "x");
		assertThrows(IllegalStateException.class, cyclic::check);
	}

	@Test
	void graphConsumesInDependencyOrder() throws Exception {
		TopologyGraph<String> graph = new TopologyGraph<>(n -> n, 2);
		addDiamond(graph::add);
		// consume returns a latch at once; acking in the fixed order a, b, c, d needs each node to
		// be started and held before the loop reaches it.
		CountDownLatch done = graph.consume(this::run);
		for (String name : List.of("a", "b", "c", "d")) {
			ackFromOtherThread(name);
		}
		// The four acks must bring the latch to zero, with no node started ahead of its parents.
		assertEquals(0, done.getCount());
		assertEquals(0, early.get());
	}

	@Test
	void sortOrdersNodesAndRefusesCyclesAndNulls() {
		TopologySort<String> sort = new TopologySort<>(n -> n);
		sort.addEdge("a", "b");
		sort.addEdge("b", "c");
		sort.addEdge("a", "c");
		// z has no edges, yet it must still appear in the result.
		sort.addNode("z");
		List<String> order = sort.sort();
		assertEquals(4, order.size());
		// Only relative order is checked, because a valid topological order is not unique.
		assertTrue(order.indexOf("a") < order.indexOf("b") && order.indexOf("b") < order.indexOf("c"));
		assertTrue(order.contains("z"));

		TopologySort<String> cycle = new TopologySort<>(n -> n);
		cycle.addEdge("r", "x");
		cycle.addEdge("x", "y");
		cycle.addEdge("y", "x");
		// r to x to y to x contains a cycle, so sort throws; null nodes are rejected as soon as
		// they are added.
		assertThrows(IllegalStateException.class, cycle::sort);
		assertThrows(IllegalArgumentException.class, () -> cycle.addNode(null));
		assertThrows(IllegalArgumentException.class, () -> cycle.addEdge("r", null));
	}
}
