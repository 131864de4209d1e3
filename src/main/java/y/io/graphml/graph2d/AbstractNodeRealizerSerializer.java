package y.io.graphml.graph2d;

/**
 * Holds the flag UserDataSupport tests after writing converted user data; it stays 0.
 */
abstract class AbstractNodeRealizerSerializer {
  static int flowControlFlag;
}
