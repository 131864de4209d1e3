package y.layout.tree;

import y.base.Edge;
import y.base.Node;
import y.base.NodeCursor;
import y.layout.LayoutGraph;

/**
 *	Provides traversing methods for trees. Can find the root node
 *	and compute the depth of the tree.
 */
class TreeNavigator {
  
  /**
   *	The graph we work on.
   */
  LayoutGraph graph;
  
  /**
   *	The root node of the graph. Found automatically in
   *	the constructor.
   */
  Node root;

  /**
   *	Create a TreeNavigator for the specified graph.
   *
   *	@param graph the graph on which the TreeNavigator operates.
   */
  
  public TreeNavigator( LayoutGraph graph ) {
    this.graph = graph;
    // The root stays null when every node has an in-edge, or when the graph is empty.
    findRoot();
  }

  /**
   *  Returns the parent of the given node. In case of a tree, there is only
   *	one parent. In case of a graph, we only return an "arbitrary" parent.
   *
   * @param node The node to query
   * @return the parent of node
   */  
  public Node getParent( Node node ) {
    Edge e = getInEdge( node );    
	// Returns null when the node has no in-edge.
	return (e==null ) ? null : e.source();
  }

  /**
   *  Returns the first in edge of the given node. In case of a tree, there is only
   *	one in edge. 
   *
   * @param node The node to query
   * @return the first in edge of node
   */  
  public Edge getInEdge( Node node ) {
      // Only the first in-edge counts. Any further in-edges are ignored.
      return node.inEdges().edge();
  }
  
  /**
   *	Indicate whether the given node is the root of the graph.
   *
   * @param node The node to query
   * @return <code>true</code> if node is the root.
   */
    
  public boolean isRoot( Node node ){
    return (root == node );
  }
  
  /**
   * Returns the root of the graph, searching for it if none is known yet.
   *
   * @return the root node of the graph
   */
    
  public Node getRoot() {
    // A found root is never searched for again, even if the graph changes.
    if( root == null) findRoot();
    return root;    
  }
  
  /**
   * Returns the depth of this graph, or -1 if no root was found.
   *
   * @return the depth of the tree graph.
   */
    
  public int getDepth() {
    // Uses the stored root without searching for one.
    if(root==null) return -1;  
    return subtreeHeight( root );
  }
  
  // calculates the height of the subtree rooted at node
  private int subtreeHeight(Node node){
    // Counts nodes rather than edges: a lone root has depth 1, and a chain of three nodes has
    // depth 3. A cycle reachable from the node would recurse without end.
    int res = 0;
    for(NodeCursor nc = node.successors(); nc.ok(); nc.next()){
      res = Math.max(res, subtreeHeight(nc.node()));
    }
    return res+1;
  }  
  
  /**
   *	Indicate whether the given node is a leaf (has no out-edges).
   *
   * @param node The node to query
   * @return <code>true</code> if the node is a leaf, <code>false</code> otherwise.
   */
  
  public boolean isLeaf( Node node ){
    return (node.outDegree()==0);
  }

  // the root is the first node without in-edges
  private void findRoot() {
    // Picks the first node in graph order with in-degree zero. Other such nodes are ignored.
    for( NodeCursor nc = graph.nodes(); nc.ok(); nc.next()){
      if( nc.node().inDegree()==0 ){
        root = nc.node();
        return;
      }      
    }  
  }
  
}
