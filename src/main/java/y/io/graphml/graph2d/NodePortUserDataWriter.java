/*
 * Writes a node port's user data under the key "portuserdata" by handing it, together with a
 * string converter, to UserDataSupport; subclasses can override getObjectStringConverter to supply
 * their own converter.
 */
package y.io.graphml.graph2d;

import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.XmlWriter;
import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;
import y.view.NodePort;

public class NodePortUserDataWriter extends AbstractWriteNodePortHandler {
   protected String getKey() {
      return "portuserdata";
   }

   protected void writePort(NodePort port, XmlWriter writer, GraphMLWriteContext context) throws GraphMLWriteException {
      UserDataSupport.writeUserData(port.getUserData(), context, writer, this.getObjectStringConverter());
   }

   protected ObjectStringConverter getObjectStringConverter() {
      return ObjectStringConversion.getInstance();
   }
}
