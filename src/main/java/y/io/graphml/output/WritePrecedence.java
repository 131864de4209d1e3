/*
 * Declared in this order, so DEFAULT compares below LAST.
 */
package y.io.graphml.output;

/**
 * Where a handler's data elements go: handlers up to DEFAULT write before the child elements of
 * graphml, graph and node, handlers above DEFAULT after them.
 */
public enum WritePrecedence {
  DEFAULT, LAST
}
