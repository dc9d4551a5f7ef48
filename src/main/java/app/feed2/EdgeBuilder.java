/*
 * Links a list of points into an undirected graph by greedy nearest-neighbour matching, where each
 * point gets a random link limit. The constructor runs computeEdges at once, and that pass raises
 * edgeCount on the given Vertex objects, so a second builder over the same vertices starts from
 * the counts the first one left. Edge equality ignores endpoint order, which lets a link made from
 * either side be found as a duplicate.
 */
package app.feed2;

import androidx.core.util.Pair;

import app.util2.StringUtil;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Random;

public class EdgeBuilder {
    public boolean checkCrossings = false;
    public static Random random = new Random();

    public final List<Vertex> vertices;
    public final List<Edge> edges;

    public static class Edge {
        public final Vertex v1, v2;

        public Edge(Vertex v1, Vertex v2) {
            this.v1 = v1;
            this.v2 = v2;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Edge edge = (Edge) o;
            return Objects.equals(v1, edge.v1) && Objects.equals(v2, edge.v2) ||
                    Objects.equals(v1, edge.v2) && Objects.equals(v2, edge.v1);
        }

        @Override
        public int hashCode() {
            return Objects.hash(v1, v2);
        }

        public String toString() {
            return StringUtil.newBuilder("Edge{v1=").append(v1).append(", v2=").append(v2).append('}').toString();
        }
    }

    public static class Vertex {
        public int edgeCount = 0, capacity, x, y;

        public Vertex(int x, int y, int min, int max) {
            this.x = x;
            this.y = y;
            // Capacity falls in min to max - 1, and max must be larger than min, otherwise nextInt
            // throws IllegalArgumentException.
            capacity = random.nextInt(max - min) + min;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Vertices compare by coordinates only, so two points at the same place count as one
            // and are never linked to each other.
            Vertex vertex = (Vertex) o;
            return x == vertex.x &&
                    y == vertex.y;
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y);
        }

        public String toString() {
            return StringUtil.newBuilder("Vertex{x=").append(x).append(", y=").append(y).append('}').toString();
        }
    }

    public EdgeBuilder(List<Vertex> vertices, boolean checkCrossings) {
        this.checkCrossings = checkCrossings;
        this.vertices = vertices;
        this.edges = computeEdges();
    }

    /**
     * Visits vertices in list order, and each one links to its nearest candidates until it is
     * full, so vertices early in the list choose first and later ones get whatever capacity
     * remains.
     */
    public List<Edge> computeEdges() {
        List<EdgeBuilder.Edge> edges = new ArrayList<>();

        for (Vertex vertex : vertices) {
            int avoid = 0, capacity = vertex.capacity;
            List<Pair<Vertex, Double>> vertices2 = new ArrayList<>();

            for (Vertex vertex2 : vertices) {
                if (vertex2.equals(vertex)) continue;
                // Full candidates are dropped here, and a candidate's count can rise by only one
                // during this vertex's pass, so it never ends above its capacity.
                if (vertex2.edgeCount >= vertex2.capacity) continue;

                int dx = vertex.x - vertex2.x;
                int dy = vertex.y - vertex2.y;
                double distance = Math.sqrt(dx * dx + dy * dy);

                vertices2.add(new Pair<EdgeBuilder.Vertex, Double>(vertex2, distance));
            }

            Collections.sort(vertices2, new Comparator<Pair<Vertex, Double>>() {
                @Override
                public int compare(Pair<Vertex, Double> o1, Pair<Vertex, Double> o2) {
                    return o1.second.compareTo(o2.second);
                }
            });

            // Worked case with capacity 3, no earlier links and candidates at distances 1, 2, 5,
            // 7: if the link to 2 crosses an existing edge, avoid becomes 1, the window grows to
            // four places, and links to 1, 5 and 7 are made.
            int i = 0;

            // every rejected candidate lets the vertex look one neighbour further
            while (i < capacity + avoid && vertices2.size() > i && vertex.edgeCount < vertex.capacity) {
                Vertex w = vertices2.get(i).first;
                EdgeBuilder.Edge edge = new EdgeBuilder.Edge(vertex, w);

                boolean edgeExistsAlready = false;
                boolean edgeOverlaps = false;

                // Without crossing checks only duplicates are rejected, and contains relies on the
                // order-free equals.
                if (!checkCrossings) {
                    edgeExistsAlready = edges.contains(edge);
                } else {
                    for (EdgeBuilder.Edge e : edges) {
                        edgeExistsAlready = e.equals(edge);

                        if (edgeExistsAlready) {
                            break;
                        }

                        // The existing edge is shifted by -1 and by +1 on both axes, and the new
                        // edge must intersect both shifted copies to count as overlapping.
                        edgeOverlaps = AppUtils.linesIntersect(edge.v1.x, edge.v1.y, edge.v2.x, edge.v2.y, e.v1.x - 1, e.v1.y - 1, e.v2.x - 1, e.v2.y - 1) &&
                                AppUtils.linesIntersect(edge.v1.x, edge.v1.y, edge.v2.x, edge.v2.y, e.v1.x + 1, e.v1.y + 1, e.v2.x + 1, e.v2.y + 1);

                        if (edgeOverlaps) {
                            break;
                        }
                    }
                }

                if (!edgeExistsAlready && !edgeOverlaps) {
                    vertex.edgeCount++;
                    w.edgeCount++;
                    edges.add(edge);
                } else {
                    // A rejected candidate widens the search window by one, and i moves past it
                    // either way.
                    avoid++;
                    i++;
                    continue;
                }

                i++;
            }
        }
        return edges;

    }
}
