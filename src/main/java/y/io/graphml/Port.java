package y.io.graphml;

/**
 * A port of a node, written as a GraphML port element.
 */
public interface Port {
}
