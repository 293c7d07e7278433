package com.elverel.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Creates the serializer of a large value that the driver hands out as an object.
 *
 * An Oracle SDO_GEOMETRY goes out as OGC well-known binary (WKB) in little-endian (NDR)
 * byte order; 3D geometries carry the ISO type codes (2D code + 1000). Points, lines,
 * polygons with holes (optimized rectangles in 2D too) and their multi forms are converted;
 * arcs, circles, compound elements, collections, LRS and 4D geometries are refused.
 */
public final class LargeValueSerializerFactory {
  private static final int ETYPE_POINT = 1;
  private static final int ETYPE_EXTERIOR_RING = 1003;
  private static final int ETYPE_INTERIOR_RING = 2003;
  private static final int INTERPRETATION_RECTANGLE = 3;

  private LargeValueSerializerFactory() {
  }

  public static LargeValueSerializer newInstance(Object value) throws SQLException {
    if (!(value instanceof Struct)) {
      throw new SQLException("A value of " + value.getClass().getName() + " cannot be sent as a large value.");
    }
    return new InputStreamSerializerAdapter(new ByteArrayInputStream(toWkb((Struct) value)), false);
  }

  // SDO_GEOMETRY(SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES) to WKB.
  static byte[] toWkb(Struct geometry) throws SQLException {
    Object[] attributes = geometry.getAttributes();
    int gtype = ((Number) attributes[0]).intValue();
    int dims = gtype / 1000;
    int type = gtype % 100;
    // 1 point, 2 line, 3 polygon; SDO_GTYPE types 5, 6 and 7 are their multi forms.
    int kind = type > 4 ? type - 4 : type;
    if (dims < 2 || dims > 3 || gtype / 100 % 10 != 0 || kind < 1 || kind > 3) {
      throw new SQLException("SDO_GEOMETRY with SDO_GTYPE " + gtype + " is not supported: collections, LRS and 4D"
          + " geometries do not convert to WKB, only 2D and 3D points, lines, polygons and their multi forms.");
    }

    // Each part is one point, one line or one polygon: its coordinate sequences.
    List<List<double[]>> parts = new ArrayList<>();
    if (type == 1 && attributes[3] == null && attributes[2] != null) {
      double[] xyz = numbers(((Struct) attributes[2]).getAttributes());
      parts.add(List.of(Arrays.copyOf(xyz, dims)));
    } else {
      double[] info = numbers(attributes[3]);
      double[] ordinates = numbers(attributes[4]);
      if (info == null || ordinates == null) {
        throw new SQLException("SDO_GEOMETRY without SDO_POINT needs SDO_ELEM_INFO and SDO_ORDINATES.");
      }
      for (int e = 0; e + 2 < info.length; e += 3) {
        int etype = (int) info[e + 1];
        int interpretation = (int) info[e + 2];
        int end = e + 3 < info.length ? (int) info[e + 3] - 1 : ordinates.length;
        double[] coords = Arrays.copyOfRange(ordinates, (int) info[e] - 1, end);
        boolean ring = etype == ETYPE_EXTERIOR_RING || etype == ETYPE_INTERIOR_RING;
        boolean rectangle = ring && interpretation == INTERPRETATION_RECTANGLE && dims == 2 && coords.length == 4;
        boolean straight = interpretation == 1 || rectangle || (etype == ETYPE_POINT && interpretation > 1);
        if ((ring ? 3 : etype) != kind || !straight || coords.length % dims != 0
            || (etype == ETYPE_INTERIOR_RING && parts.isEmpty())) {
          throw new SQLException("SDO_GEOMETRY (SDO_GTYPE " + gtype + ") element with etype " + etype
              + " and interpretation " + interpretation + " is not supported: only straight points, lines"
              + " and polygon rings of the geometry's type convert to WKB, not arcs, circles or compound elements.");
        }
        if (rectangle) {
          coords = rectangle(coords, etype == ETYPE_EXTERIOR_RING);
        }
        if (etype == ETYPE_POINT) {
          for (int i = 0; i < coords.length; i += dims) {
            parts.add(List.of(Arrays.copyOfRange(coords, i, i + dims)));
          }
        } else if (etype == ETYPE_INTERIOR_RING) {
          parts.get(parts.size() - 1).add(coords);
        } else {
          parts.add(new ArrayList<>(List.of(coords)));
        }
      }
    }
    if (parts.isEmpty() || (type == kind && parts.size() > 1)) {
      throw new SQLException("SDO_GEOMETRY (SDO_GTYPE " + gtype + ") has " + parts.size()
          + " parts; a single geometry needs exactly one.");
    }

    // WKB types 1 point, 2 line string, 3 polygon; 4, 5, 6 their multi forms.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int isoZ = dims == 3 ? 1000 : 0;
    if (type != kind) {
      putHeader(out, kind + 3 + isoZ);
      putInt(out, parts.size());
    }
    for (List<double[]> part : parts) {
      putHeader(out, kind + isoZ);
      if (kind == 3) {
        putInt(out, part.size());
      }
      for (double[] sequence : part) {
        if (kind != 1) {
          putInt(out, sequence.length / dims);
        }
        for (double d : sequence) {
          out.writeBytes(littleEndian(Double.BYTES).putDouble(d).array());
        }
      }
    }
    return out.toByteArray();
  }

  // An optimized rectangle names two corners; exterior rings run counterclockwise, holes clockwise.
  private static double[] rectangle(double[] c, boolean exterior) {
    double x1 = Math.min(c[0], c[2]), y1 = Math.min(c[1], c[3]), x2 = Math.max(c[0], c[2]), y2 = Math.max(c[1], c[3]);
    return exterior
        ? new double[] {x1, y1, x2, y1, x2, y2, x1, y2, x1, y1}
        : new double[] {x1, y1, x1, y2, x2, y2, x2, y1, x1, y1};
  }

  private static double[] numbers(Object values) throws SQLException {
    if (values instanceof Array) {
      values = ((Array) values).getArray();
    }
    if (values == null) {
      return null;
    }
    Object[] objects = (Object[]) values;
    double[] result = new double[objects.length];
    for (int i = 0; i < objects.length; i++) {
      result[i] = objects[i] == null ? Double.NaN : ((Number) objects[i]).doubleValue();
    }
    return result;
  }

  private static void putHeader(ByteArrayOutputStream out, int wkbType) {
    out.write(1); // NDR, little-endian
    putInt(out, wkbType);
  }

  private static void putInt(ByteArrayOutputStream out, int value) {
    out.writeBytes(littleEndian(Integer.BYTES).putInt(value).array());
  }

  private static ByteBuffer littleEndian(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }
}
