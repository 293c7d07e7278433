/*
 * Flags spatial column type names by case-sensitive substring tests, and isPgSpatial accepts a
 * name passing either the geometry or the geography check.
 */
package com.elverel.data;

/**
 * Utility class for spatial data types.
 */
public class SpatialUtility {
  public static boolean isSdoGeometry(String typeName) {
    return typeName.contains("SDO_GEOMETRY");
  }

  public static boolean isPgGeometry(String typeName) {
    return typeName.contains("geometry");
  }

  public static boolean isPgGeography(String typeName) {
    return typeName.contains("geography");
  }

  public static boolean isPgSpatial(String typeName) {
    return isPgGeography(typeName) || isPgGeometry(typeName);
  }
}
