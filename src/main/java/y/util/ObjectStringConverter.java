package y.util;

/**
 * Converts objects to strings and back.
 */
public interface ObjectStringConverter {
  /**
   * Returns the string form of the object, which is of the given type.
   * @throws IllegalArgumentException if the object cannot be converted
   */
  String convertToString(Object o, Class type);

  /**
   * Returns the object of the given type that the string stands for.
   * @throws IllegalArgumentException if the string cannot be converted
   */
  Object convertToObject(String s, Class type);
}
