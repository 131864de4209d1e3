package y.view;

import java.awt.BasicStroke;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.ref.WeakReference;
import java.util.Vector;
import java.util.WeakHashMap;

import y.io.BadVersionException;

/**
 * Interned BasicStroke implementation that carries an additional line style.
 */
public class LineType extends BasicStroke {
  /** Holds the interned line type instances */
  private final static WeakHashMap cache = new WeakHashMap();

  /** Holds additional style information */
  private byte lineStyle;

  /** Predefined line type with width 1. */
  public final static LineType LINE_1 = createLineType(1,LineType.LINE_STYLE);
  /** Predefined line type with width 2. */
  public final static LineType LINE_2 = createLineType(2,LineType.LINE_STYLE);
  /** Predefined line type with width 3. */
  public final static LineType LINE_3 = createLineType(3,LineType.LINE_STYLE);
  /** Predefined line type with width 4. */
  public final static LineType LINE_4 = createLineType(4,LineType.LINE_STYLE);
  /** Predefined line type with width 5. */
  public final static LineType LINE_5 = createLineType(5,LineType.LINE_STYLE);
  /** Predefined line type with width 6. */
  public final static LineType LINE_6 = createLineType(6,LineType.LINE_STYLE);
  /** Predefined line type with width 7. */
  public final static LineType LINE_7 = createLineType(7,LineType.LINE_STYLE);

  /** Predefined line type with width 1. */
  public final static LineType DASHED_1 = createLineType(1,LineType.DASHED_STYLE);
  /** Predefined line type with width 2. */
  public final static LineType DASHED_2 = createLineType(2,LineType.DASHED_STYLE);
  /** Predefined line type with width 3. */
  public final static LineType DASHED_3 = createLineType(3,LineType.DASHED_STYLE);
  /** Predefined line type with width 4. */
  public final static LineType DASHED_4 = createLineType(4,LineType.DASHED_STYLE);
  /** Predefined line type with width 5. */
  public final static LineType DASHED_5 = createLineType(5,LineType.DASHED_STYLE);

  /** Predefined line type with width 1. */
  public final static LineType DOTTED_1 = createLineType(1,LineType.DOTTED_STYLE);
  /** Predefined line type with width 2. */
  public final static LineType DOTTED_2 = createLineType(2,LineType.DOTTED_STYLE);
  /** Predefined line type with width 3. */
  public final static LineType DOTTED_3 = createLineType(3,LineType.DOTTED_STYLE);
  /** Predefined line type with width 4. */
  public final static LineType DOTTED_4 = createLineType(4,LineType.DOTTED_STYLE);
  /** Predefined line type with width 5. */
  public final static LineType DOTTED_5 = createLineType(5,LineType.DOTTED_STYLE);

  /** Predefined line type with width 1. */
  public final static LineType DASHED_DOTTED_1 = createLineType(1,LineType.DASHED_DOTTED_STYLE);
  /** Predefined line type with width 2. */
  public final static LineType DASHED_DOTTED_2 = createLineType(2,LineType.DASHED_DOTTED_STYLE);
  /** Predefined line type with width 3. */
  public final static LineType DASHED_DOTTED_3 = createLineType(3,LineType.DASHED_DOTTED_STYLE);
  /** Predefined line type with width 4. */
  public final static LineType DASHED_DOTTED_4 = createLineType(4,LineType.DASHED_DOTTED_STYLE);
  /** Predefined line type with width 5. */
  public final static LineType DASHED_DOTTED_5 = createLineType(5,LineType.DASHED_DOTTED_STYLE);

  /** Line style constant that defines a straightline */
  public static final byte LINE_STYLE = 0;
  /** Line style constant that defines a dashed line */
  public static final byte DASHED_STYLE = 1;
  /** Line style constant that defines a dotted line */
  public static final byte DOTTED_STYLE = 2;
  /** Line style constant that defines a dash dotted line */
  public static final byte DASHED_DOTTED_STYLE = 3;

  /** Line style constant that defines a custom line style */
  public static final byte CUSTOM_STYLE = 127;
  
  //cached default miter limit
  private static final float defaultMiterLimit = 1.45f;

  private LineType(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase, byte style) {
    super(width, cap, join, miterlimit, dash, dash_phase);
    lineStyle = style;
  }

  /**
   * Creates an interned BasicStroke instance for given parameters.
   * @see java.awt.BasicStroke#BasicStroke(float,int,int,float,float[],float)
   */
  public static LineType createLineType(float width, int cap, int join, float miterlimit, float[] dash, float dash_phase) {
    // This is always tagged CUSTOM_STYLE, so even parameters identical to LINE_1 give a distinct
    // interned instance.
    return intern(new LineType(width, cap, join, miterlimit, dash, dash_phase,CUSTOM_STYLE));
  }

  /**
   * Creates an interned LineType instance for given parameters.
   * The style argument can be used to create a custom dash pattern. Currently the following styles are
   * supported:<br>
   * <ul>
   * <li>LineType.LINE_STYLE creates a straight line (BasicStroke.CAP_BUTT,dash=null,miterlimit=1.45f,join=BasicStroke.JOIN_MITER)</li>
   * <li>LineType.DASHED_STYLE creates a dashed line (BasicStroke.CAP_BUTT, dash={6*width,2*width},miterlimit=1.45f,join=BasicStroke.JOIN_MITER)</li>
   * <li>LineType.DOTTED_STYLE creates a dotted line (BasicStroke.CAP_ROUND,dash={0.0f,4*width},miterlimit=1.45f,join=BasicStroke.JOIN_MITER)</li>
   * <li>LineType.DASHED_DOTTED_STYLE creates a line (BasicStroke.CAP_ROUND,dash={4*width,3*width,0.0f,3*width},miterlimit=1.45f,join=BasicStroke.JOIN_MITER)</li>
   * </ul>
   * @param width  the specified linewidth, takes default linewith 1 if not positive.
   * @param style the specified style.
   * @return the LineType type
   * @see java.awt.BasicStroke#BasicStroke(float)
   * @see java.awt.BasicStroke#BasicStroke(float,int,int,float,float[],float)
   */
  public static LineType createLineType(int width, byte style) {
    // Any other style, CUSTOM_STYLE included, falls back to a plain line, so this method never
    // yields a custom type.
    if(style < LINE_STYLE || style > DASHED_DOTTED_STYLE) {
      style = LINE_STYLE;
    }
    if(width <= 0) {
      width = 1;
    }
    // Dotted styles use zero-length dashes, which only paint visible dots with a round cap.
    int cap = (style == LINE_STYLE || style == DASHED_STYLE) ? BasicStroke.CAP_BUTT : BasicStroke.CAP_ROUND;
    // With width 3, dashed gives {18, 6}; with width 2, dashed-dotted gives {8, 6, 0, 6}.
    float[] dash = createDashArray(width, style);
    // A phase of 2 starts inside the first gap, whatever the width; with width 3 the gap is 12, so
    // the first dot comes after 10 units.
    float phase = (style == DOTTED_STYLE) ? 2f : 0f;
    return intern(new LineType(width, cap, BasicStroke.JOIN_MITER, defaultMiterLimit, dash, phase,style));
  }

  /**
   * Creates a dash array according to the specified width and style.
   */
  private static float[] createDashArray(int width, byte style) {
    switch(style) {
      case LineType.LINE_STYLE:
        //fall through
      case LineType.CUSTOM_STYLE:
      default:
        return null;
      case LineType.DASHED_STYLE:
          return new float[] {6.0f * width, 2.0f * width};
      case LineType.DOTTED_STYLE:
          return new float[] {0.0f, 4.0f * width};
      case LineType.DASHED_DOTTED_STYLE:
          return new float[] {4.0f * width, 3.0f * width, 0.0f, 3.0f * width};
    }
  }

  /**
   * Interns given LineType instance.
   */
  private static LineType intern(LineType l) {
    // Every predefined constant calls intern while the class initializes, so cache must stay
    // declared above them or this lock would be on null. Locking is also needed because
    // WeakHashMap is not thread-safe.
    synchronized(cache) {
      WeakReference ref = (WeakReference) cache.get(l);
      if (ref != null) {
        // The referent can be cleared after the entry was found, so a null here falls through and
        // the new instance replaces the stale entry.
        final LineType refLT = (LineType) ref.get();
        if (refLT != null) {
          return refLT;
        }
      }
      // The value is only a weak reference to its own key; a strong value would keep the key
      // reachable and the entry would never be dropped.
      cache.put(l, new WeakReference(l));
      return l;
    }
  }

  /**
   * Returns a hash code value for this line type.
   */
  public int hashCode() {
    // The style is part of the hash because equals compares it; a CUSTOM_STYLE stroke adds 37 *
    // 127 = 4699, while a LINE_STYLE stroke with the same stroke data adds 0.
    return super.hashCode() + 37 * getLineStyle();
  }

  /**
   * Returns true if the given object
   * represents an equivalent line type, false otherwise.
   *
   * @param obj The object to be tested for equivalence to this line type.
   * @see java.lang.Object#equals(Object)
   */
  public boolean equals(Object obj) {
      if(obj == this) {
          return true;
      } else if(obj instanceof LineType) {
          LineType l = (LineType) obj;
          float[] ldash = l.getDashArray(), dash = getDashArray();
          // Exactly one dash array being null means the strokes differ.
          if((ldash == null) ^ (dash == null))
              return false;
          if (dash != null) {
              if (ldash.length != dash.length)
                  return false;

              for (int i = 0; i < dash.length; i++) {
                  if (ldash[i] != dash[i])
                      return false;
              }
          }
          // Floats are compared with ==, so NaN never matches and -0.0 matches 0.0.
          return (l.getDashPhase() == getDashPhase()) 
              && (l.getEndCap() == getEndCap())
              && (l.getLineJoin() == getLineJoin())
              && (l.getLineWidth() == getLineWidth())
              && (l.getMiterLimit() == getMiterLimit())
              && (l.getLineStyle() == getLineStyle())
              ;
      } else
          return false;
  }

  /**
    * This method extends createLineType(int width, byte style) and restricts
    * the width of certain linetypes.
    * @param width  the specified linewidth, takes default linewith 1 if not positive.
    * @param style the linestyle
    * @see #createLineType(int,byte)
    */
  public static LineType getLineType(int width, byte style) {
    switch(style) {
      case LineType.LINE_STYLE:
        // The caps keep the result among the predefined widths; values of 0 or below still become
        // 1 in createLineType.
        width = Math.min(width, 7);
        break;
      case LineType.DASHED_STYLE:
      case LineType.DOTTED_STYLE:
      case LineType.DASHED_DOTTED_STYLE:
        width = Math.min(width, 5);
        break;
      default:
        // Unlike createLineType, an unknown style or CUSTOM_STYLE is rejected here instead of
        // mapped to a plain line.
        throw new IllegalArgumentException("Invalid style: " + style);
    }
    return createLineType(width, style);
  }

  /**
   * Returns the line style of the line type.
   * @return the current line style
   */
  public byte getLineStyle() {
    return lineStyle;
  }

  /**
   * Returns a Vector with the predefined line types.
   * @return Vector with the predefined line types
   */
  public static Vector availableLineTypes() {
    // A new Vector is built on each call, so callers may change it without affecting the
    // constants.
    Vector types = new Vector();
    types.add(LINE_1);
    types.add(LINE_2);
    types.add(LINE_3);
    types.add(LINE_4);
    types.add(LINE_5);
    types.add(LINE_6);
    types.add(LINE_7);
    types.add(DASHED_1);
    types.add(DASHED_2);
    types.add(DASHED_3);
    types.add(DASHED_4);
    types.add(DASHED_5);
    types.add(DOTTED_1);
    types.add(DOTTED_2);
    types.add(DOTTED_3);
    types.add(DOTTED_4);
    types.add(DOTTED_5);
    types.add(DASHED_DOTTED_1);
    types.add(DASHED_DOTTED_2);
    types.add(DASHED_DOTTED_3);
    types.add(DASHED_DOTTED_4);
    types.add(DASHED_DOTTED_5);
    return types;
  }

  /**
   * Serializes a LineType instance by writing out the details of the BasicStroke, which is used to represent
   * the linetype.
   */
  public static void serializeLineType(ObjectOutput out, LineType type) throws IOException {
    if (type == null) {
      // The first byte is a marker read back by createLineType(ObjectInput): 1 means null, 0 means
      // data follows.
      out.writeByte(1);//version (null type)
      return;
    }
    out.writeByte(0);//version (non-null type)
    byte style = type.getLineStyle();
    out.writeByte(style);
    if(style != LineType.CUSTOM_STYLE) {
      //for builtin types write out the linewidth as byte: writing these details is not necessary
      out.writeByte((byte) type.getLineWidth());
      return;
    }
    float[] dash = type.getDashArray();
    if (dash == null) {
      // The reader treats a length of 0 as a null dash array.
      out.writeInt(0);
    } else {
      out.writeInt(dash.length);
      for (int i = 0; i < dash.length; i++) {
        out.writeFloat(dash[i]);
      }
    }
    // This order (dash, width, cap, join, miter limit, phase) must match the reads in
    // createLineType(ObjectInput).
    out.writeFloat(type.getLineWidth());
    out.writeInt(type.getEndCap());
    out.writeInt(type.getLineJoin());
    out.writeFloat(type.getMiterLimit());
    out.writeFloat(type.getDashPhase());
  }

  /**
   * Creates an interned LineType instance from a (text) object input.
   */
  public static LineType createLineType(ObjectInput in) throws IOException {
    // Any other marker byte is rejected as a bad version.
    switch(in.readByte()) {
      case 0://non-null type
        break;//read further data
      case 1://null type
        return null;
      default:
        throw new BadVersionException();
    }
    byte style = in.readByte();
    // The width byte is signed; a non-positive value becomes width 1 in createLineType(int, byte).
    if(style != LineType.CUSTOM_STYLE) {
      //builtin style: the next byte holds the width
      return createLineType(in.readByte(), style);
    }
    //custom style:
    int len = in.readInt();
    float[] dash = null;
    // The array starts at no more than 16 entries and doubles up to len, so a large len allocates
    // only as values actually arrive; len 40 grows 16, 32, 40. If the stream ends early, the read
    // throws instead.
    if(len > 0) {
      //grow the array while reading so that its size follows the data actually present
      dash = new float[Math.min(len, 16)];
      for(int i = 0; i < len; i++) {
        if(i == dash.length) {
          // The long arithmetic keeps the doubling from overflowing int before it is capped at
          // len.
          float[] grown = new float[(int) Math.min((long) len, 2L * dash.length)];
          System.arraycopy(dash, 0, grown, 0, i);
          dash = grown;
        }
        dash[i] = in.readFloat();
      }
    }
    float width = in.readFloat();
    int cap = in.readInt();
    int join = in.readInt();
    float miterlimit = in.readFloat();
    float dash_phase = in.readFloat();
    return createLineType(width, cap, join, miterlimit, dash, dash_phase);
  }
}
