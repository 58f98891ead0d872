/*
 * Checks three utilities: DefaultConsistentHash, DiffUtils and the indexed Heap. The ring test
 * hashes node names with String.hashCode and draws sample hashes from a seeded Random. The diff
 * test checks which callback each element reaches and in what order. The heap test checks that
 * each node's stored index tracks its position through pushes, in-place updates, bulk init and
 * pops.
 */
package com.velnetor.commons.basic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velnetor.commons.basic.consistenthash.DefaultConsistentHash;
import com.velnetor.commons.basic.diff.DiffUtils;
import com.velnetor.commons.basic.heap.Heap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class AlgorithmsTest {
    /**
     * Node functions for the ring: nodes are ordered by string comparison and hashed with
     * String.hashCode.
     */
    private static final com.velnetor.commons.basic.consistenthash.NodeFunction<String> RING_NODES =
            new com.velnetor.commons.basic.consistenthash.NodeFunction<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.compareTo(b);
                }

                @Override
                public int hash(String node) {
                    return node.hashCode();
                }
            };

    @Test
    void consistentHashSpreadsAndKeepsPicksOnUpdate() {
        // 100 virtual nodes per real node, so three nodes give 300 vnodes.
        DefaultConsistentHash<String> ring = new DefaultConsistentHash<>(100, RING_NODES, List.of("a", "b", "c"));
        assertEquals(3, ring.stat().getNodeSize());
        assertEquals(300, ring.stat().getVnodeSize());
        // Seed 1 makes the 30,000 sample hashes, and so the picks, the same on every run.
        Random random = new Random(1);
        int[] hashes = new int[30_000];
        String[] picks = new String[hashes.length];
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < hashes.length; i++) {
            hashes[i] = random.nextInt();
            picks[i] = ring.select(hashes[i]);
            counts.merge(picks[i], 1, Integer::sum);
        }
        assertEquals(3, counts.size());
        // Spread check: no node takes half or more of the picks, and the counts are printed on
        // failure.
        counts.values().forEach(n -> assertTrue(n < hashes.length / 2, counts.toString()));

        // Removing b must leave every hash that was not on b with its old node; only b's hashes
        // move.
        ring.update(List.of("a", "c"));
        assertEquals(List.of("a", "c"), ring.getNodes());
        for (int i = 0; i < hashes.length; i++) {
            if (!picks[i].equals("b")) {
                assertEquals(picks[i], ring.select(hashes[i]));
            }
        }
        // An empty ring selects null.
        assertNull(new DefaultConsistentHash<>(100, RING_NODES).select(1));
    }

    @Test
    void diffSortsIntoLeftRightAndBoth() {
        List<String> left = List.of("a", "b");
        List<String> right = List.of("b", "c");
        List<String> out = new ArrayList<>();
        // The membership tests decide the side: a is only on the left, b is on both, c only on the
        // right, giving La, Bb, Rc.
        DiffUtils.diff(left, right, left::contains, right::contains, l -> out.add("L" + l), r -> out.add("R" + r),
                b -> out.add("B" + b));
        assertEquals(List.of("La", "Bb", "Rc"), out);

        out.clear();
        // diff2 on sorted maps passes each side's value; for b both values, 2 then 3, reach the
        // both-callback.
        DiffUtils.diff2(new TreeMap<>(Map.of("a", 1, "b", 2)), new TreeMap<>(Map.of("b", 3, "c", 4)),
                (k, v) -> out.add("L" + k + v), (k, v) -> out.add("R" + k + v), (k, l, r) -> out.add("B" + k + l + r));
        assertEquals(List.of("La1", "Bb23", "Rc4"), out);
    }

    /**
     * Heap element that stores its own position, which the heap reads and writes through getIndex
     * and setIndex.
     */
    static class Node {
        int key;
        int index;

        Node(int key) {
            this.key = key;
        }
    }

    private static Heap<Node> heap() {
        return new Heap<>(new com.velnetor.commons.basic.heap.NodeFunction<Node>() {
            @Override
            public int compare(Node a, Node b) {
                return Integer.compare(a.key, b.key);
            }

            @Override
            public int getIndex(Node n) {
                return n.index;
            }

            @Override
            public void setIndex(Node n, int i) {
                n.index = i;
            }
        });
    }

    private static List<Integer> drain(Heap<Node> heap) {
        List<Integer> keys = new ArrayList<>();
        while (!heap.isEmpty()) {
            Node top = heap.peek();
            // The top must report index 0, which shows the heap keeps the stored index in step as
            // it pops.
            assertEquals(0, top.index);
            assertEquals(top, heap.pop());
            keys.add(top.key);
        }
        return keys;
    }

    @Test
    void heapPopsInOrderAfterUpdatesAndInit() {
        Heap<Node> heap = heap();
        List<Node> nodes = new ArrayList<>();
        for (int key : new int[] {5, 3, 8, 1, 9, 2, 7}) {
            Node n = new Node(key);
            nodes.add(n);
            heap.push(n);
        }
        // 8 is lowered to 0 and 1 is raised to 10 in place, and each change is followed by update,
        // which must move them to the front and the back.
        nodes.get(2).key = 0;
        heap.update(nodes.get(2));
        nodes.get(3).key = 10;
        heap.update(nodes.get(3));
        assertEquals(List.of(0, 2, 3, 5, 7, 9, 10), drain(heap));
        // Popping an empty heap throws IllegalStateException.
        assertThrows(IllegalStateException.class, heap::pop);

        for (int key : new int[] {4, 2, 7, 1, 6}) {
            // initPush adds nodes without ordering them; init then orders them all, after which
            // pops come out sorted.
            heap.initPush(new Node(key));
        }
        heap.init();
        assertEquals(List.of(1, 2, 4, 6, 7), drain(heap));
    }
}
