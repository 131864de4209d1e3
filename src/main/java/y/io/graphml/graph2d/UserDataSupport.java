/*
 * Stores arbitrary user data objects as GraphML "UserData" elements and reads them back. When
 * writing, objects the converter can turn into text get "class" and "value" attributes; any other
 * object is written as serialized child content through the write context. readUserData mirrors
 * this: if both attributes are present it converts the string back, otherwise it deserializes the
 * element's first significant child. String conversion failures either throw or, if the context
 * enables IGNORE_STRING_CONVERSION_ERRORS_PROPERTY, are logged and the value is dropped.
 */
package y.io.graphml.graph2d;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import y.io.graphml.input.GraphMLParseContext;
import y.io.graphml.input.GraphMLParseException;
import y.io.graphml.input.XPathUtils;
import y.io.graphml.output.GraphMLWriteContext;
import y.io.graphml.output.GraphMLWriteException;
import y.io.graphml.output.SerializationNotSupportedException;
import y.io.graphml.output.XmlWriter;
import y.util.D;
import y.util.ObjectStringConversion;
import y.util.ObjectStringConverter;

class UserDataSupport {
   /**
    * Boolean property looked up in the write or parse context; when true, a failed conversion logs
    * the error and writes nothing, or returns null, instead of throwing.
    */
   public static final String IGNORE_STRING_CONVERSION_ERRORS_PROPERTY = "y.io.graphml.graph2d.UserDataSupport.IGNORE_STRING_CONVERSION_ERRORS";

   private UserDataSupport() {
   }

   /**
    * Null user data produces no element at all. Any converter other than the shared default always
    * takes the string path, even for types the default could not handle.
    */
   public static void writeUserData(Object userData, GraphMLWriteContext context, XmlWriter writer, ObjectStringConverter converter) throws GraphMLWriteException {
      if (userData != null) {
         ObjectStringConversion defaultConversion = ObjectStringConversion.getInstance();
         // Use the string form if a custom converter is given or the default one knows the type
         if (converter != defaultConversion || defaultConversion.findObjectStringConverter(userData.getClass()) != null) {
            writeConvertedUserData(userData, context, writer, converter);
            return;
         }

         writeSerializedUserData(userData, context, writer);
      }

   }

   private static void writeConvertedUserData(Object userData, GraphMLWriteContext context, XmlWriter writer, ObjectStringConverter converter) throws SerializationNotSupportedException {
      String value = null;

      try {
         // Only IllegalArgumentException is caught as a conversion failure; other exceptions from
         // the converter propagate.
         value = converter.convertToString(userData, userData.getClass());
      } catch (IllegalArgumentException e) {
         if (GraphicsSerializationToolkit.getBooleanSerializationProperty(context, IGNORE_STRING_CONVERSION_ERRORS_PROPERTY)) {
            D.bug("Could not write userdata: " + e.getMessage());
            // Returning here leaves no partial element, because nothing has been written yet.
            return;
         }

         throw new SerializationNotSupportedException("Error serializing userdata", e);
      }

      // The fully qualified class name is what readUserData later loads with Class.forName to pick
      // the target type.
      writer.writeStartElement("UserData", "http://www.yworks.com/xml/graphml").writeAttribute("class", userData.getClass().getName()).writeAttribute("value", value).writeEndElement();
   }

   private static void writeSerializedUserData(Object userData, GraphMLWriteContext context, XmlWriter writer) throws GraphMLWriteException {
      writer.writeStartElement("UserData", "http://www.yworks.com/xml/graphml");
      // The serialized content becomes the child of the open element, so the end tag must come
      // after it.
      context.serialize(userData);
      writer.writeEndElement();
   }

   public static Object readUserData(Node node, GraphMLParseContext context, ObjectStringConverter converter) throws GraphMLParseException {
      NamedNodeMap attributes = node.getAttributes();
      Node classAttribute = attributes.getNamedItem("class");
      String className = null;
      if (classAttribute != null) {
         className = classAttribute.getNodeValue();
      }

      Node valueAttribute = attributes.getNamedItem("value");
      String value = null;
      if (valueAttribute != null) {
         value = valueAttribute.getNodeValue();
      }

      // Both attributes are needed for the string form; an element with only one of them falls
      // through to deserializing its child.
      if (className != null && value != null) {
         try {
            // Passing false loads the class without initializing it, using this class's own
            // loader.
            Class type = Class.forName(className, false, UserDataSupport.class.getClassLoader());
            ObjectStringConversion defaultConversion = ObjectStringConversion.getInstance();
            // The default converter only reads back the types it knows how to write
            if (converter == defaultConversion && defaultConversion.findObjectStringConverter(type) == null) {
               throw new IllegalArgumentException("No string conversion for type " + className);
            }
            return converter.convertToObject(value, type);
         } catch (IllegalArgumentException e) {
            String message = "Could not parse userdata " + value + ": " + e.getMessage();
            if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(context, IGNORE_STRING_CONVERSION_ERRORS_PROPERTY)) {
               D.bug(message);
               return null;
            } else {
               throw new GraphMLParseException(message, e);
            }
         } catch (ClassNotFoundException e) {
            String message = "Could not parse userdata " + value + ": " + e.getMessage();
            if (GraphicsSerializationToolkit.getBooleanDeserializationProperty(context, IGNORE_STRING_CONVERSION_ERRORS_PROPERTY)) {
               D.bug(message);
               return null;
            } else {
               throw new GraphMLParseException(message, e);
            }
         }
      } else {
         // This reads the child content written by writeSerializedUserData.
         return context.deserialize(XPathUtils.selectFirstSignificantChild(node));
      }
   }
}
