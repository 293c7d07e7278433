package com.elverel.jdbc;

import com.elverel.data.ProtobufType;

import java.lang.management.ManagementFactory;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chooses JDBC fetch and max field sizes so that fetched rows stay within a memory budget.
 */
public class FetchSizeHelpers {
  private static final Logger LOGGER = LoggerFactory.getLogger(FetchSizeHelpers.class);

  // Memory values need to be formatted as a number followed by a
  // character specifying the memory unit. T = Terabytes, G = Gigabytes
  // M = Megabytes, K = Kilobytes, P or % = percent of the max heap size.
  //
  // Examples:
  // Percent of the max heap size: "15P"
  // Fixed size: 100K or 200M
  public static final long BYTES_MAX_BUFFER_SIZE_DEFAULT =
    (long) (0.15 * ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax());
  /**
   * The same 15 percent default as BYTES_MAX_BUFFER_SIZE_DEFAULT, written in the unit format that
   * getMaxResultBufferSizeInBytes parses.
   */
  public static final String STRING_MAX_BUFFER_SIZE_DEFAULT = "15P";

  // Upper bound on the adaptive fetch size.
  // A custom value can be specified with the tableau.adaptiveFetch.maxFetchSize property.
  public static final String MAX_ADAPTIVE_FETCH_DEFAULT = "2000";
  /**
   * Read once at class load; a non-integer value fails class initialization. A value of 0 or less
   * disables adaptive fetch.
   */
  public static final int MAX_ADAPTIVE_FETCH = Integer.valueOf(System.getProperty("tableau.adaptiveFetch.maxFetchSize",
                                                                                  MAX_ADAPTIVE_FETCH_DEFAULT));
    
  // Since spatial data can be large, a low fetch size is used (default is 25 rows).
  // A custom value can be specified with the tableau.spatialFetchSize property.
  // If less than 1, spatial data will have the same fetch size as all other columns.
  public static final int SPATIAL_FETCH_SIZE = Integer.valueOf(System.getProperty("tableau.spatialFetchSize", "25"));

  // Optimistically assume 1KiB for variable length columns.
  public static int ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE =
          Integer.valueOf(System.getProperty("tableau.adaptiveFetch.optimisticVarColumnSize", "1024"));

  // Updates fetch size for a single row fetch (useSingleRowFetch = true, takes priority),
  // spatial fetch (if spatial columns exist), or adaptive fetch to help prevent OOM.
  public static void updateFetchSize(PreparedStatement statement, boolean useSingleRowFetch,
                                     boolean useAdaptiveFetchSize, boolean inferMaxLengthForUnbounded) {
    // Errors are logged and swallowed, leaving the fetch size as it was.
    try {
      if (useSingleRowFetch) {
        LOGGER.info("Setting fetch size to 1.");
        statement.setFetchSize(1);
        return;
      }
      
      ResultSetMetaData metadata = statement.getMetaData();

      // Spatial columns take precedence over adaptive sizing; if SPATIAL_FETCH_SIZE is 0 or less,
      // adaptive sizing may still apply.
      if (hasSpatialType(metadata) && SPATIAL_FETCH_SIZE > 0) {
        LOGGER.info("Found spatial columns, setting fetch size to {}.", SPATIAL_FETCH_SIZE);
        statement.setFetchSize(SPATIAL_FETCH_SIZE);
      } else if (useAdaptiveFetchSize && MAX_ADAPTIVE_FETCH > 0) {
        // -1 means estimation failed, and the fetch size is left unchanged.
        int adaptiveFetchSize = getAdaptiveFetchSize(metadata, statement.getMaxFieldSize(),
                                                     inferMaxLengthForUnbounded);
        if (adaptiveFetchSize != -1) {
          LOGGER.info("Setting adaptive fetch size to {}.", adaptiveFetchSize);
          statement.setFetchSize(adaptiveFetchSize);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Failed to update fetch size.", e);
    }
  }
  
  // Updates fetch size for a single row fetch (useSingleRowFetch = true, takes priority),
  // spatial fetch (if spatial columns exist), or adaptive fetch to help prevent OOM.
  public static void updateFetchSize(ResultSet resultSet, boolean useSingleRowFetch,
                                     boolean useAdaptiveFetchSize, boolean inferMaxLengthForUnbounded) {
    try {
      if (useSingleRowFetch) {
        LOGGER.info("Setting fetch size to 1.");
        resultSet.setFetchSize(1);
        return;
      }
                
      ResultSetMetaData metadata = resultSet.getMetaData();
            
      if (hasSpatialType(metadata) && SPATIAL_FETCH_SIZE > 0) {
        LOGGER.info("Found spatial columns, setting fetch size to {}.", SPATIAL_FETCH_SIZE);
        resultSet.setFetchSize(SPATIAL_FETCH_SIZE);
      } else if (useAdaptiveFetchSize && MAX_ADAPTIVE_FETCH > 0) {
        // No max field size is available here, so 0 is passed, which means unlimited.
        int adaptiveFetchSize = getAdaptiveFetchSize(metadata, 0, inferMaxLengthForUnbounded);
                    
        if (adaptiveFetchSize != -1) {
          LOGGER.info("Setting adaptive fetch size to {}.", adaptiveFetchSize);
          resultSet.setFetchSize(adaptiveFetchSize);
        }
      }
    } catch (Exception e) {
      LOGGER.error("Failed to update fetch size.", e);
    }
  }
  
  public static void updateMaxFieldSize(PreparedStatement statement, int maxStringLength) {
    if (statement == null) { return; }
    
    try {
      if (!hasSpatialType(statement.getMetaData())) {
        // Two bytes per character; for example, 4000 becomes 8000. On overflow an
        // ArithmeticException is logged and nothing is set. Spatial statements are skipped because
        // a JDBC max field size truncates larger values.
        int maxFieldSize = Math.multiplyExact(maxStringLength, 2);
        LOGGER.info("Setting max field size to {} bytes.", maxFieldSize);
        statement.setMaxFieldSize(maxFieldSize);
      }
    } catch (Exception e) {
      LOGGER.error("Failed to update max field size.", e);
    }
  }
  
  // Returns the number of rows that fit in the max result buffer given the estimated row size,
  // capped at MAX_ADAPTIVE_FETCH, or -1 on failure.
  static int getAdaptiveFetchSize(ResultSetMetaData metadata, int maxFieldSize,
                                  boolean inferMaxLengthForUnbounded) {
    if (metadata == null) { return -1; }

    try {
      String maxResultBufferSizeStr = System.getProperty("java.max.result.buffer.size", STRING_MAX_BUFFER_SIZE_DEFAULT);
      // Throws for budgets of 2^31 bytes or more; the catch below then returns -1, so adaptive
      // fetch is skipped.
      int maxResultBufferSize = Math.toIntExact(getMaxResultBufferSizeInBytes(maxResultBufferSizeStr));
            
      int maxRowSize = getEstimatedMaxRowSize(metadata, maxFieldSize, inferMaxLengthForUnbounded);
      int rowSizeMultiplier = Integer.valueOf(System.getProperty("java.adaptive.fetch.row.size.multiplier",
                                                                 "2"));
            
      // Never below 1 row. For example, a 1M budget with a 267-byte row and multiplier 2 gives
      // 1,000,000 / 534 = 1872 rows, under the 2000 cap.
      int adaptiveFetchSize = Math.max(maxResultBufferSize / (maxRowSize * rowSizeMultiplier), 1);
            
      return Math.min(adaptiveFetchSize, MAX_ADAPTIVE_FETCH);
    } catch (Exception e) {
      LOGGER.error("Failed to get adaptive fetch size.", e);
    }
    
    return -1;
  }

  private static boolean hasSpatialType(ResultSetMetaData metadata) throws SQLException {
    if (metadata == null) { return false; }
        
    // JDBC column indexes start at 1.
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      ProtobufType pbType = ProtobufType.fromSQLType(metadata.getColumnType(i),
                                                     metadata.getColumnTypeName(i));
      if ((pbType == ProtobufType.WKB) || (pbType == ProtobufType.ORACLE_SPATIAL)) {
        return true;
      }
    }
    
    return false;
  }
  
  // Estimates the maximum row size as the sum of the estimated sizes of its columns.
  static int getEstimatedMaxRowSize(ResultSetMetaData metadata, int maxFieldSize, boolean inferMaxLengthForUnbounded)
    throws SQLException {
    
    // Summed as a long so many large estimates cannot overflow before the cap below.
    long maxRowSize = 0;
        
    for (int i = 1; i <= metadata.getColumnCount(); i++) {
      maxRowSize += getEstimatedMaxValueSize(metadata.getColumnType(i), metadata.getColumnTypeName(i),
                                             metadata.getPrecision(i), maxFieldSize, inferMaxLengthForUnbounded);
    }
        
    // Return at least 1 byte to prevent divide by 0.
    maxRowSize = Math.max(maxRowSize, 1);
        
    // Cap at Integer.MAX_VALUE.
    return (int) Math.min(maxRowSize, Integer.MAX_VALUE);
  }

  private static int getEstimatedMaxValueSize(int sqlType, String typeName, int precision,
                                              int maxFieldSize, boolean inferMaxLengthForUnbounded) {
    // Determine if maxFieldSize is unset
    maxFieldSize =  maxFieldSize != 0 ? maxFieldSize : Integer.MAX_VALUE;
    
    switch (sqlType) {
    case Types.BIT:
    case Types.TINYINT:
    case Types.BOOLEAN: return 1;
    // All integer and numeric sizes are returned in bytes.
    case Types.BIGINT:
    case Types.FLOAT:
    case Types.DOUBLE: return 8;
    case Types.NUMERIC:
    case Types.DECIMAL: return 32;
    case Types.INTEGER:
    case Types.REAL: return 4;
    case Types.SMALLINT: return 2;
    case Types.DATE:
    case Types.TIME:
    case Types.TIMESTAMP:
    case Types.TIME_WITH_TIMEZONE:
    case Types.TIMESTAMP_WITH_TIMEZONE: return 32;
    default:
      // Time zone types reported under other type codes are recognized by name.
      if (typeName.equals("TIMESTAMP WITH TIME ZONE") || typeName.equals("TIME WITH TIME ZONE")) {
        return 32;
      }
      // Types without a fixed size fall through to the variable-length estimate at 2 bytes per
      // character.
      return getByteSizeForVariableLengthColumn(precision, maxFieldSize, 2,
                                                inferMaxLengthForUnbounded);
    }
  }

  private static int getByteSizeForVariableLengthColumn(int precision, int maxFieldSize,
                                                        int multiplier, boolean inferMaxLengthForUnbounded) {
    // Some drivers return size = -1 when unbounded. If this is the case, treat the column as unbounded.
    precision = (precision <= 0) ? Integer.MAX_VALUE : precision;

    // With the optimistic size positive (the default is 1024), it always wins, and the multiplier,
    // maxFieldSize and the unbounded flag are ignored. For example, precision 50 gives 50, and an
    // unbounded column gives 1024.
    if (ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE > 0) {
      return Math.min(precision, ADAPTIVE_FETCH_OPTIMISTIC_VAR_COLUMN_SIZE);
    }

    if (precision != Integer.MAX_VALUE) {
      // For example, precision 300 gives 600. Overflow throws ArithmeticException, which
      // getAdaptiveFetchSize turns into -1.
      return Math.multiplyExact(precision, multiplier);
    } else if (inferMaxLengthForUnbounded) {
      return maxFieldSize;
    }

    return Integer.MAX_VALUE;
  }
  
  private static long getMaxResultBufferSizeInBytes(String bufferString) throws Exception {
    // A null or empty setting falls back to 15 percent of the max heap.
    if (bufferString == null || bufferString.isEmpty()) {
      return BYTES_MAX_BUFFER_SIZE_DEFAULT;
    }
    
    // The last character is the unit and everything before it is the number.
    String bufferValue = bufferString.substring(0, bufferString.length() - 1);
    long bufferSize = BYTES_MAX_BUFFER_SIZE_DEFAULT;
    long sizeInBytes = 1L;
    long conversion = 1000L;
    char unit = bufferString.charAt(bufferString.length() - 1);

    switch (unit) {
    // Intentional fall-through with decimal factors: "200M" is 200 × 1000 × 1000 = 200,000,000
    // bytes, and T gives 10^12. The number must parse as an int.
    case 'T': case 't': sizeInBytes *= conversion;
    case 'G': case 'g': sizeInBytes *= conversion;
    case 'M': case 'm': sizeInBytes *= conversion;
    case 'K': case 'k': sizeInBytes *= conversion;
      bufferSize = Integer.parseInt(bufferValue) * sizeInBytes;
      LOGGER.info("Setting max result buffer size to {}{}, {} bytes.", bufferValue,
                  unit, bufferSize);
      break;
    case '%': case 'P': case 'p':
      // A bare unit such as "P" keeps the default. Percentages above 90 are capped, so "95P" uses
      // 90 percent of the max heap.
      if (bufferString.length() > 1) {
        double percent = Double.parseDouble(bufferValue) / 100.0;
        long maxHeapMemory = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
        if (percent > .90) {
          bufferSize = (long) (.90 * maxHeapMemory);
        } else {
          bufferSize = (long) (percent * maxHeapMemory);
        }
        LOGGER.info("Setting max result buffer size to {} bytes, {}% of the max heap size.", bufferSize, bufferValue);
      }
      break;
    default: 
      // An unknown unit, including a plain number like "2000" whose last character is a digit,
      // keeps the 15 percent default.
      LOGGER.error("Cannot parse MAX_RESULT_BUFFER_SIZE. Using {} bytes as the default value.", bufferSize);
    }
    
    return bufferSize;
  }
}
