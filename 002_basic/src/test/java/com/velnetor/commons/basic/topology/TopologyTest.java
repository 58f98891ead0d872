package com.velnetor.commons.basic.topology;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.basic.Ack;
import com.velnetor.commons.basic.topology.sort.TopologySort;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TopologyTest {
	private static final Map<String, List<String>> PARENTS = Map.of("a", List.of(), "b", List.of("a"),
			"c", List.of("a"), "d", List.of("b", "c"));
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	private final Set<String> acked = ConcurrentHashMap.newKeySet();
	private final AtomicInteger active = new AtomicInteger();
	private final AtomicInteger maxActive = new AtomicInteger();
	private final AtomicInteger early = new AtomicInteger();
	private final AtomicInteger completions = new AtomicInteger();
	private final CountDownLatch complete = new CountDownLatch(1);

	@AfterEach
	void shutdown() {
		pool.shutdownNow();
	}

	/**
	 * Runs a diamond node on the pool and acks it from there, after checking its parents acked.
	 */
	private void run(String name, Ack ack) {
		maxActive.accumulateAndGet(active.incrementAndGet(), Math::max);
		if (!acked.containsAll(PARENTS.get(name))) {
			early.incrementAndGet();
		}
		pool.execute(() -> {
			acked.add(name);
			active.decrementAndGet();
			ack.ack();
		});
	}

	private void onComplete() {
		completions.incrementAndGet();
		complete.countDown();
	}

	private void assertRanDiamond() throws InterruptedException {
		assertTrue(complete.await(10, TimeUnit.SECONDS));
		assertEquals(Set.of("a", "b", "c", "d"), acked);
		assertEquals(0, early.get());
		assertEquals(2, maxActive.get());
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
	void lockBasedRunsNodesAfterParentsWithinMaxWip() throws Exception {
		TopologyExecutorConfig config = new TopologyExecutorConfig();
		config.setMaxWip(2);
		config.setOnComplete(this::onComplete);
		TopologyExecutor<Node> executor = TopologyExecutors.lockBased(config);
		Node a = new Node("a");
		Node b = new Node("b");
		Node c = new Node("c");
		Node d = new Node("d");
		executor.add(a, b);
		executor.add(a, c);
		executor.add(b, d);
		executor.add(c, d);
		assertDiamondOrder(executor.check().stream().map(n -> n.name).collect(Collectors.toList()));
		executor.execute();
		assertRanDiamond();

		TopologyExecutor<Node> cyclic = TopologyExecutors.lockBased(config);
		cyclic.add(a, b);
		cyclic.add(b, c);
		cyclic.add(c, b);
		assertThrows(IllegalStateException.class, cyclic::check);
	}

	private static void addDiamond(DrainLoopTopologyExecutor3<String> executor) {
		executor.add("a", "b");
		executor.add("a", "c");
		executor.add("b", "d");
		executor.add("c", "d");
	}

	@Test
	void drainLoopExecutor3RunsNodesAfterParentsWithinMaxWip() throws Exception {
		DrainLoopTopologyExecutor3<String> executor = new DrainLoopTopologyExecutor3<>(n -> n, 2);
		addDiamond(executor);
		assertDiamondOrder(executor.check());
		executor.execute(this::run, this::onComplete);
		assertRanDiamond();

		DrainLoopTopologyExecutor3<String> cyclic = new DrainLoopTopologyExecutor3<>(n -> n, 2);
		cyclic.add("x", "y");
		cyclic.add("y", "x");
		assertThrows(IllegalStateException.class, cyclic::check);
	}

	@Test
	void graphConsumesInDependencyOrder() throws Exception {
		TopologyGraph<String> graph = new TopologyGraph<>(n -> n, 2);
		graph.add("a", "b");
		graph.add("a", "c");
		graph.add("b", "d");
		graph.add("c", "d");
		assertTrue(graph.consume(this::run).await(10, TimeUnit.SECONDS));
		assertEquals(Set.of("a", "b", "c", "d"), acked);
		assertEquals(0, early.get());
	}

	@Test
	void sortOrdersNodesAndRefusesCyclesAndNulls() {
		TopologySort<String> sort = new TopologySort<>(n -> n);
		sort.addEdge("a", "b");
		sort.addEdge("b", "c");
		sort.addEdge("a", "c");
		sort.addNode("z");
		List<String> order = sort.sort();
		assertEquals(4, order.size());
		assertTrue(order.indexOf("a") < order.indexOf("b") && order.indexOf("b") < order.indexOf("c"));
		assertTrue(order.contains("z"));

		TopologySort<String> cycle = new TopologySort<>(n -> n);
		cycle.addEdge("r", "x");
		cycle.addEdge("x", "y");
		cycle.addEdge("y", "x");
		assertThrows(IllegalStateException.class, cycle::sort);
		assertThrows(IllegalArgumentException.class, () -> cycle.addNode(null));
		assertThrows(IllegalArgumentException.class, () -> cycle.addEdge("r", null));
	}
}
