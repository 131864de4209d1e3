/*
 * Binds a port to the realizer given at construction, which never changes, and carries one
 * replaceable user object that starts null.
 */
package y.view;

import y.io.graphml.Port;

/**
 * A port of a node's realizer, with user data.
 */
public class NodePort implements Port {
  private NodeRealizer realizer;
  private Object userData;

  public NodePort(NodeRealizer realizer) {
    this.realizer = realizer;
  }

  public NodeRealizer getRealizer() {
    return realizer;
  }

  public Object getUserData() {
    return userData;
  }

  public void setUserData(Object userData) {
    this.userData = userData;
  }
}
