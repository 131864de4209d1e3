/*
 * Checks how a port location model turns a parameter into a point on a node realizer, and how it
 * writes that parameter to GraphML and reads it back. Each placement policy maps an absolute point
 * to a stored parameter. getLocation then turns the parameter into a point from the realizer's
 * current frame. The handler writes the policy and two ratios as attributes and reads them back
 * only from an element nested in a Geometry element. Bad policy names and missing ratios fail.
 */
package y.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import y.base.Edge;
import y.base.Graph;
import y.geom.YPoint;
import y.io.graphml.KeyScope;
import y.io.graphml.Port;
import y.io.graphml.graph2d.NodePortUserDataWriter;
import y.io.graphml.input.DeserializationEvent;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.output.GraphMLDocumentWriter;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.PortProvider;

public class NodeScaledPortLocationModelTest {
  /**
   * Namespace used to find the model element in the written document.
   */
  static final String EXT = "http://www.yworks.com/xml/graphml";

  /**
   * JUnit builds a new test instance for each test method, so each test starts with a fresh
   * realizer, port and model.
   */
  NodeRealizer realizer = new NodeRealizer();
  NodePort port = new NodePort(realizer);
  NodeScaledPortLocationModel model = new NodeScaledPortLocationModel();

  /**
   * Sets the policy, turns the absolute point into a parameter for the realizer and returns the
   * resolved location as "x,y".
   */
  String place(byte policy, double x, double y) {
    model.setPortLocationPolicy(policy);
    YPoint p = model.getLocation(port, model.createParameter(realizer, new YPoint(x, y)));
    return p.getX() + "," + p.getY();
  }

  @Test
  public void portFollowsScaledOffsetAndParametersFollowPolicy() {
    realizer.setFrame(10, 0, 100, 40);
    // The ratios are measured from the node's center in units of its size. With frame 10,0,100,40
    // the center is 60,20, so x is 60 + 0.5*100 = 110 and y is 20 - 0.5*40 = 0.
    PortLocationModelParameter param = model.createScaledParameter(new YPoint(0.5, -0.5));
    assertEquals(110.0, model.getLocation(port, param).getX(), 0);
    assertEquals(0.0, model.getLocation(port, param).getY(), 0);
    realizer.setFrame(10, 0, 200, 80);
    // After the resize the center is 110,40, so the same ratios give 110 + 0.5*200 = 210 and 40 -
    // 0.5*80 = 0.
    assertEquals(210.0, model.getLocation(port, param).getX(), 0);
    assertEquals(0.0, model.getLocation(port, param).getY(), 0);

    realizer.setFrame(0, 0, 100, 40);
    assertEquals(NodeScaledPortLocationModel.POLICY_FREE, model.getPortLocationPolicy());
    assertEquals("130.0,50.0", place(NodeScaledPortLocationModel.POLICY_FREE, 130, 50));
    // Discrete placement snaps 95,5 to the top right corner, 100,0.
    assertEquals("100.0,0.0", place(NodeScaledPortLocationModel.POLICY_DISCRETE, 95, 5));
    // 30,15 is closer to the top side than to the others, so boundary placement moves it to 30,0.
    // A point outside the frame, such as 150,50, ends up on the corner 100,40.
    assertEquals("30.0,0.0", place(NodeScaledPortLocationModel.POLICY_BOUNDARY, 30, 15));
    assertEquals("100.0,40.0", place(NodeScaledPortLocationModel.POLICY_BOUNDARY, 150, 50));
    // Boundary center placement snaps a point near the middle to the center 50,20 and moves -5,15
    // onto the left side.
    assertEquals("50.0,20.0", place(NodeScaledPortLocationModel.POLICY_BOUNDARY_CENTER, 48, 19));
    assertEquals("0.0,15.0", place(NodeScaledPortLocationModel.POLICY_BOUNDARY_CENTER, -5, 15));
    // Boundary inside placement keeps an inner point as it is and only pulls an outside point onto
    // the border.
    assertEquals("30.0,15.0", place(NodeScaledPortLocationModel.POLICY_BOUNDARY_INSIDE, 30, 15));
    assertEquals("100.0,20.0", place(NodeScaledPortLocationModel.POLICY_BOUNDARY_INSIDE, 130, 20));
    // without a realizer only the boundary policy falls back to the top left corner
    model.setPortLocationPolicy(NodeScaledPortLocationModel.POLICY_BOUNDARY);
    assertEquals("0.0,0.0", toString(model.getLocation(port, model.createParameter(null, new YPoint(5, 5)))));
    model.setPortLocationPolicy(NodeScaledPortLocationModel.POLICY_FREE);
    // The free parameter made without a realizer resolves to the center of the port's 100 by 40
    // frame, 50,20.
    assertEquals("50.0,20.0", toString(model.getLocation(port, model.createParameter(null, new YPoint(5, 5)))));
    try {
      model.setPortLocationPolicy((byte) 0);
      fail();
    } catch (IllegalArgumentException expected) {
    }
    try {
      // A parameter of another class fails even though getModel returns this model.
      model.getLocation(port, new PortLocationModelParameter() {
        public PortLocationModel getModel() {
          return model;
        }
      });
      fail();
    } catch (IllegalArgumentException expected) {
    }
  }

  static String toString(YPoint p) {
    return p.getX() + "," + p.getY();
  }

  @Test
  public void handlerWritesParameterAndReadsItBackFromGeometry() throws Exception {
    realizer.setFrame(0, 0, 100, 40);
    model.setPortLocationPolicy(NodeScaledPortLocationModel.POLICY_DISCRETE);
    // Relative to the center 50,20 of the 100 by 40 frame, the snapped corner 100,0 gives ratios
    // (100-50)/100 = 0.5 and (0-20)/40 = -0.5.
    port.setUserData(model.createParameter(realizer, new YPoint(95, 5)));
    Graph graph = new Graph();
    graph.createNode();
    GraphMLDocumentWriter writer = new GraphMLDocumentWriter();
    // The port user data writer puts the parameter in the output, and the model's handler
    // serializes it.
    writer.addOutputHandler(new NodePortUserDataWriter(), KeyScope.PORT);
    writer.addSerializationHandler(new NodeScaledPortLocationModel.Handler());
    // Every node gets the one test port, and edges get no ports.
    writer.setLookup(PortProvider.class, new PortProvider() {
      public Collection getPorts(y.base.Node node, GraphMLWriteContext context) {
        return Collections.singletonList(port);
      }
      public Port getSourcePort(Edge edge, GraphMLWriteContext context) {
        return null;
      }
      public Port getTargetPort(Edge edge, GraphMLWriteContext context) {
        return null;
      }
    });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    writer.write(graph, out);
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
    Element written = (Element) doc.getElementsByTagNameNS(EXT, "NodeScaledPortLocationModel").item(0);
    // The element must sit directly inside the port's UserData element.
    assertEquals("UserData", written.getParentNode().getLocalName());
    assertEquals("POLICY_DISCRETE 0.5 -0.5", written.getAttribute("portLocationPolicy") + " "
        + written.getAttribute("ratioX") + " " + written.getAttribute("ratioY"));

    NodeScaledPortLocationModel.Handler handler = new NodeScaledPortLocationModel.Handler();
    // the bare element is not read, only one inside a Geometry element
    DeserializationEvent event = new DeserializationEvent(null, written);
    handler.onHandleDeserialization(event);
    assertNull(event.getResult());
    // The whitespace text node placed before the model element means the handler has to find the
    // element past a text node.
    Element geometry = doc.createElementNS(EXT, "y:Geometry");
    geometry.appendChild(doc.createTextNode(" "));
    geometry.appendChild(written);
    event = new DeserializationEvent(null, geometry);
    handler.onHandleDeserialization(event);
    PortLocationModelParameter read = (PortLocationModelParameter) event.getResult();
    assertEquals("100.0,0.0", toString(read.getModel().getLocation(port, read)));
    assertEquals(NodeScaledPortLocationModel.POLICY_DISCRETE,
        ((NodeScaledPortLocationModel) read.getModel()).getPortLocationPolicy());

    // the policy name is read in any case and under any default locale; unknown names and missing
    // ratios fail
    written.setAttribute("portLocationPolicy", "policy_boundary");
    Locale locale = Locale.getDefault();
    // Under a Turkish default locale, case conversion changes the letter i. Matching
    // "policy_boundary" must therefore work without depending on the default locale.
    Locale.setDefault(new Locale("tr"));
    try {
      assertEquals(NodeScaledPortLocationModel.POLICY_BOUNDARY, ((NodeScaledPortLocationModel)
          handler.readAttributes(written.getAttributes(), null).getModel()).getPortLocationPolicy());
    } finally {
      // Restoring the default locale keeps other tests in the same JVM unaffected.
      Locale.setDefault(locale);
    }
    written.setAttribute("portLocationPolicy", "POLICY_ANY");
    try {
      handler.readAttributes(written.getAttributes(), null);
      fail();
    } catch (GraphMLParseException expected) {
    }
    // Removing only ratioY is enough to make reading fail.
    written.removeAttribute("ratioY");
    try {
      handler.readAttributes(written.getAttributes(), null);
      fail();
    } catch (GraphMLParseException expected) {
    }
  }
}
