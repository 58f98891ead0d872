/*
 * Orders nodes so that every node comes after each node with an edge into it, using in-degree
 * counting over a queue (Kahn's method). Nodes are keyed by the id that the NodeFunction returns,
 * and addEdge creates any endpoint not yet known. The sort seeds the queue with nodes of zero
 * in-degree and releases each successor once its last incoming edge is consumed. It throws if the
 * edges form a cycle.
 */
package com.velnetor.commons.basic.topology.sort;

import static com.google.common.base.Preconditions.checkArgument;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class TopologySort<N> {
    private final NodeFunction<N> nf;
    private final Map<Object, TNode> nodes = new HashMap<>();
    private final Map<Object, List<TNode>> edges = new HashMap<>();

    public TopologySort(NodeFunction<N> nf) {
        this.nf = Objects.requireNonNull(nf);
    }

    public void addNode(N n) {
        checkArgument(n != null, "node is null");
        Object id = nf.id(n);
        checkArgument(id != null, "id is null");
        // When the id is already present, the earlier node object is kept and this one is dropped.
        TNode tn = nodes.get(id);
        if (tn == null) {
            nodes.put(id, new TNode(id, n));
        }
    }

    public void addEdge(N from, N to) {
        checkArgument(from != null, "from is null");
        checkArgument(to != null, "to is null");
        Object fromId = nf.id(from);
        checkArgument(fromId != null, "fromId is null");
        Object toId = nf.id(to);
        checkArgument(toId != null, "toId is null");
        TNode fromNode = nodes.computeIfAbsent(fromId, ignored -> new TNode(fromId, from));
        TNode toNode = nodes.computeIfAbsent(toId, ignored -> new TNode(toId, to));
        fromNode.out++;
        toNode.in++;
        // Adding the same edge twice stores it twice and raises in twice, so the decrements in
        // sort still balance.
        edges.computeIfAbsent(fromId, ignored -> new ArrayList<>()).add(toNode);
    }

    public List<N> sort() {
        LinkedList<TNode> q = new LinkedList<>();

        for (TNode tn : nodes.values()) {
            // count down a copy, so that in stays for the next sort
            tn.pending = tn.in;
            if (tn.in == 0) {
                q.add(tn);
            }
        }
        // An empty graph skips this check and returns an empty list.
        if (q.isEmpty() && !nodes.isEmpty()) {
            throw new IllegalStateException("fail to find roots with in = 0");
        }

        int visited = 0;
        List<N> result = new ArrayList<>(nodes.size());
        // For the edges a->b, a->c and b->c, in is 0, 1 and 2, so a goes first. Taking a drops b
        // to 0 and c to 1, then taking b drops c to 0, which gives a, b, c.
        while (!q.isEmpty()) {
            ++visited;
            TNode tn = q.removeFirst();
            result.add(tn.n);

            // foreach from to
            List<TNode> toNodes = edges.get(tn.id);
            if (toNodes != null) {
                for (TNode to : toNodes) {
                    // Pending reaches zero once per node, so no node is queued twice.
                    if (--to.pending == 0) {
                        q.addLast(to);
                    }
                }
            }
        }

        // nodes never reached with in = 0 lie on a cycle
        if (visited != nodes.size()) {
            throw new IllegalStateException("not a DAG");
        }
        return result;
    }

    public interface NodeFunction<N> {
        Object id(N n);
    }

    private class TNode {
        final Object id;
        final N n;
        int in, out, pending;

        TNode(Object id, N n) {
            this.id = id;
            this.n = n;
        }
    }
}
