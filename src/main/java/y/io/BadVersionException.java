/*
 * An IOException raised for data of an unreadable version; it carries no message.
 */
package y.io;

import java.io.IOException;

/**
 * Thrown when serialized data has a version that cannot be read.
 */
public class BadVersionException extends IOException {
  public BadVersionException() {
  }
}
