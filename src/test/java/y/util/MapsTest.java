package y.util;

import static org.junit.Assert.*;

import org.junit.Test;

import y.base.EdgeMap;

public class MapsTest {

  @Test
  public void hashedMapsTakeNullKeysAndConstantProvidersUnbox() {
    EdgeMap m = Maps.createHashedEdgeMap();
    m.setInt(null, 4);
    assertEquals(4, m.getInt(null));
    assertEquals(0.0, m.getDouble("other"), 0);
    assertEquals(1.0, DataProviders.createConstantDataProvider(new Double(1)).getDouble("x"), 0);
  }
}
