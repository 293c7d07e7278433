package com.elverel.jdbc;

/**
 * The columns of the result sets of DatabaseMetaData, in their order.
 */
public class SchemaIndices {

    public enum DatabaseMetadata_GetColumns {
        TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, DATA_TYPE, TYPE_NAME, COLUMN_SIZE, BUFFER_LENGTH,
        DECIMAL_DIGITS, NUM_PREC_RADIX, NULLABLE, REMARKS, COLUMN_DEF, SQL_DATA_TYPE, SQL_DATETIME_SUB,
        CHAR_OCTET_LENGTH, ORDINAL_POSITION, IS_NULLABLE, SCOPE_CATALOG, SCOPE_SCHEMA, SCOPE_TABLE,
        SOURCE_DATA_TYPE, IS_AUTOINCREMENT, IS_GENERATEDCOLUMN;

        // The name of the column at a 1-based index.
        public static String toString(int columnIndex) {
            return values()[columnIndex - 1].name();
        }
    }
}
