/*
 * Turns the rows of a JDBC result set into protobuf Block messages and writes them into a
 * ByteBuffer, either as text or as binary with a length prefix. The constructor binds a
 * ProtobufType to each column once, and addValue reads each column through that type into a shared
 * BlockBuilder. fetchRows fills the builder until it reaches the row capacity, the byte limit or
 * the end of the data. A large value that doesn't fit is split across several blocks, and
 * lastRowStatus, lastValueStatus, largeValueColumn and largeValueSerializer carry that split from
 * one call to the next. nextBlock keeps a built block in `block` until the caller supplies a
 * buffer large enough to hold it.
 */
package com.elverel.data;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;
import com.elverel.data.generated.DataStream.Block;
import com.elverel.data.generated.DataStream.LargeValue.ValueStatus;
import com.elverel.data.generated.DataStream.Row.RowStatus;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.jdbc.JDBCMetadataRecord;
import com.elverel.jdbc.SerializedResultSet;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Optional;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JDBC result set into a protobuf block stream.
 *
 * Each call to {@link #nextBlock(java.nio.ByteBuffer)} processes up to
 * blockCapacity rows of data.
 *
 * In binary format each block message is preceded by its number of bytes,
 * encoded as a 32-bit fixed-width integer.
 */
public class ProtobufJDBCResultSet extends ProtobufResultSet implements SerializedResultSet {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProtobufJDBCResultSet.class);

    /**
     * nextBlock returns this when fetchRows adds no rows. It returns SUCCESS after a block is
     * written, and a positive byte count when the buffer is too small.
     */
    public static final int NO_MORE_BLOCKS = -1;
    public static final int SUCCESS = 0;

    /**
     * This UTC calendar is passed to getTimestamp and getDate so the driver reads those values as
     * UTC. The TIMESTAMP_TZ formatter also takes its zone from it.
     */
    private final Calendar UTC = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    ResultSet resultset; // Underlying JDBC result set.
    ResultSetMetaData metadata; // Metadata from JDBC result set.
    /**
     * JDBC columns are numbered 1..numColumns, so loops over columns start at 1 and use <=.
     */
    int numColumns;
    Statement statement; // Statement allocated by adapter.

    /**
     * JDBC column i uses the entry at index i-1.
     */
    List<ProtobufType> pbtypes; // Protobuf type bound to each column

    SerializedResultSet.Format format;
    Block block; // Holds any block left over from a prior call to
                 // nextBlock(ByteBuffer).
    BlockBuilder builder = new BlockBuilder();

    /**
     * trimCharPadding applies only to CHAR columns, and trimStringPadding only to STRING columns.
     */
    boolean trimCharPadding;
    boolean trimStringPadding;

    /**
     * Passed to InputStreamSerializerAdapter for each WKB value.
     */
    boolean convertWKBHexString;

    /**
     * The most rows fetchRows adds in one call; the byte limit can stop it sooner.
     */
    int blockCapacity;
    /**
     * Becomes false once resultset.next() returns false, and is never set back to true.
     */
    boolean hasMoreData;
    /**
     * Non-null while a large value still has chunks to send. It is closed and cleared once its
     * last chunk is added.
     */
    LargeValueSerializer largeValueSerializer;

    /**
     * The 1-based index of the column whose value is being split, or 0 when no split is in
     * progress.
     */
    int largeValueColumn;
    RowStatus lastRowStatus; // status of the last row added to builder
    ValueStatus lastValueStatus; // tracks whether the last value added to a
                                 // row was complete or partial
    int blockSizeBytesMax = -1;

    /**
     * Stores the settings, reads the metadata and binds the column types. The split-tracking state
     * starts as FULL, so the first fetchRows begins a new row.
     */
    public ProtobufJDBCResultSet(ResultSet resultset,
            Format format,
            Optional<Statement> statement,
            int blockCapacity,
            boolean trimCharPadding,
            boolean trimStringPadding,
            boolean bindBigDecimalToString,
            boolean convertWKBHexString) throws SQLException {
        this.resultset = resultset;
        this.format = format;
        this.trimCharPadding = trimCharPadding;
        this.trimStringPadding = trimStringPadding;
        if (statement.isPresent()) {
            this.statement = statement.get();
        }
        pbtypes = new ArrayList<ProtobufType>();
        this.blockCapacity = blockCapacity;
        hasMoreData = true;
        largeValueSerializer = null;
        largeValueColumn = 0;
        lastRowStatus = RowStatus.FULL;
        lastValueStatus = ValueStatus.FULL;
        this.convertWKBHexString = convertWKBHexString;
        try {
            metadata = resultset.getMetaData();
            numColumns = metadata.getColumnCount();
            // If the metadata or binding step fails, close releases the statement or result set
            // first. Any exception from close is swallowed, so the original SQLException is the
            // one rethrown.
            bindColumns();
        } catch (SQLException e) {
            try {
                this.close();
            } catch (Exception nestedException) {
            } // ignore
            throw e;
        }
    }

    /**
     * resultset stays null here, so fetchRows returns 0 immediately and nextBlock reports
     * NO_MORE_BLOCKS.
     */
    public ProtobufJDBCResultSet() {
    }

    /**
     * This class is used to generate logging statements about how a column from
     * the provided metadata will be handled. The constructor includes handling
     * of the null string case.
     */
    static class Binding {
        final String columnName;

        final String columnTypeName;
        final String columnLabel;
        final int columnType;
        final int precision;
        final int scale;
        final int columnDisplaySize;
        final int nullable;
        final ProtobufType protobufType;

        /**
         * Constructs a new Binding from the given metadata and field number.
         * Note that fields are indexed starting with 1.
         *
         * @param metadata result set metadata
         * @param index field number, starting at 1
         * @throws SQLException SQLException
         */
        Binding(ResultSetMetaData metadata, int index) throws SQLException {
            // defaultString turns null names into "". This keeps "null" out of the log, and it
            // means fromSQLType always gets a non-null type name, which its default branch calls
            // equals on.
            columnName = StringUtils.defaultString(metadata.getColumnName(index));
            columnLabel = StringUtils.defaultString(metadata.getColumnLabel(index));
            columnTypeName = StringUtils.defaultString(metadata.getColumnTypeName(index));
            columnType = metadata.getColumnType(index);
            precision = metadata.getPrecision(index);
            scale = metadata.getScale(index);
            columnDisplaySize = metadata.getColumnDisplaySize(index);
            nullable = metadata.isNullable(index);
            // A type with no mapping, such as a STRUCT that isn't SDO geometry, is bound as STRING
            // and read with getString. The warning names the column by its label, or by its name
            // if the label is blank.
            if (ProtobufType.fromSQLType(columnType, columnTypeName) == ProtobufType.UNKNOWN) {
                LOGGER.warn("Unexpected JDBC type {} {} for column {}. Binding to protobuf type STRING.",
                        columnType, columnTypeName,
                        StringUtils.defaultIfBlank(columnLabel, columnName));
                protobufType = ProtobufType.STRING;
            } else {
                protobufType = ProtobufType.fromSQLType(columnType, columnTypeName);
            }
        }

        @Override
        public String toString() {
            String strNullable;
            // columnNullableUnknown and any other value are shown as "unknown".
            if (nullable == ResultSetMetaData.columnNullable) {
                strNullable = "nullable";
            } else if (nullable == ResultSetMetaData.columnNoNulls) {
                strNullable = "noNulls";
            } else {
                strNullable = "unknown";
            }
            return "BindingInfo{" + "columnName='" + columnName + '\''
                    + ", columnTypeName='" + columnTypeName + '\'' + ", columnLabel='" + columnLabel + '\''
                    + ", columnType=" + columnType + ", precision=" + precision + ", scale=" + scale
                    + ", columnDisplaySize=" + columnDisplaySize + ", protobufType=" + protobufType.toString()
                    + ", nullable=" + strNullable + '}';
        }
    }

    void bindColumns() throws SQLException {

        // Adds one type per column in column order, which is what the colIndex - 1 lookup in
        // addValue depends on.
        for (int i = 1; i <= numColumns; i++) {
            Binding binding = new Binding(metadata, i);
            LOGGER.info(binding.toString());
            pbtypes.add(binding.protobufType);
        }
    }

    ProtobufJDBCResultSet(ResultSet resultset,
            Format format,
            boolean trimCharPadding) throws SQLException
    {
        // There is no statement, the row capacity comes from the system property or 512, STRING
        // values are not trimmed and WKB is not converted to hex.
        this(resultset, format, Optional.empty(), getDefaultBlockCapacity(), trimCharPadding, false, false, false);
    }

    /**
     * Creates a new binary ProtobufJDBCResultSet for a JDBC ResultSet using
     * the default number of rows per block.
     *
     * @param resultset JDBC ResultSet
     * @param trimCharPadding True if trailing spaces are removed from CHAR values
     * @throws SQLException SQLException
     */
    ProtobufJDBCResultSet(ResultSet resultset,
            boolean trimCharPadding) throws SQLException {
        // Uses the binary format, with the default row capacity.
        this(resultset, Format.Binary, trimCharPadding);
    }

    private void writeBlock(ByteBuffer buffer) throws Exception {
        // Clearing the buffer makes the block start at position 0. The flip then sets the limit to
        // the bytes written, and setting `block` to null makes the next call fetch new rows.
        buffer.clear();
        if (this.format.equals(Format.Text)) {
            writeTextBlock(block, buffer);
        } else {
            writeBinaryBlock(block, buffer);
        }
        buffer.flip();
        block = null;
    }

    static void writeTextBlock(Block block, ByteBuffer buffer) {
        // The block is written in protobuf text form followed by the stream delimiter. getBytes
        // uses the platform's default charset.
        String blockstring = TextFormat.printToString(block) + BlockStream.TextBlockSource.DELIMITER;
        buffer.put(blockstring.getBytes());
    }

    static void writeBinaryBlock(Block block, ByteBuffer buffer) throws Exception {
        // Writes the message size as a 4-byte little-endian fixed32, then the message itself.
        // flush pushes the bytes and the position into the buffer before writeBlock flips it.
        CodedOutputStream output = CodedOutputStream.newInstance(buffer);
        output.writeFixed32NoTag(block.getSerializedSize());
        block.writeTo(output); // Writes the block into the buffer.
        output.flush();
    }

    private int fetchRows() throws Exception {
        // Returns the number of rows added to the builder in this call.
        if (resultset == null || !hasMoreData) {
            return 0;
        }

        // If the last row was partial, we need to finish it rather than
        // start a new row.
        if (lastRowStatus == RowStatus.PARTIAL) {
            // PARTIAL means the large value still has chunks, so another chunk row is emitted.
            // LAST means the value has just finished, so the row's remaining columns are emitted
            // instead. For example, take 3 columns where column 2 needs 3 chunks. The blocks are
            // then [v1, chunk1, null], [null, chunk2, null] and [null, chunk3, null], each with
            // row status PARTIAL, and finally [null, null, v3] with row status LAST.
            if (lastValueStatus != ValueStatus.LAST) {
                // If the last value of the last row is partial, then all
                // other columns are null.
                lastRowStatus = addPartialLargeValueRow(builder);
            } else {
                lastRowStatus = addLastRowRemainingValues(builder);
            }

            // A continued partial row goes into a block of its own.
            return 1;
        }

        int rowCount = 0;
        // The size is checked before each row, so the last row added can push the block over the
        // limit. A PARTIAL row ends the block so that its continuation starts the next one.
        while (rowCount < blockCapacity &&
                builder.getEstimatedSize() < getBlockSizeBytesMax() &&
                hasMoreData) {
            hasMoreData = resultset.next();
            if (!hasMoreData)
                continue;
            lastRowStatus = addRow(builder);
            rowCount++;

            if (lastRowStatus == RowStatus.PARTIAL) {
                break;
            }
        }

        return rowCount;
    }

    /**
     * The value -1 means no override has been set, and BLOCK_SIZE_BYTES_MAX (2 MiB) is used. Any
     * other value set through setBlockSizeBytesMax is used as it is.
     */
    public int getBlockSizeBytesMax() {
        if (this.blockSizeBytesMax != -1) {
            return this.blockSizeBytesMax;
        } else {
            return BLOCK_SIZE_BYTES_MAX;
        }
    }

    public void setBlockSizeBytesMax(int maxBlockSize) {
        this.blockSizeBytesMax = maxBlockSize;
    }

    private ValueStatus addLargeValue(DataValueSink sink, boolean firstTime) throws Exception {
        if (largeValueSerializer == null) {
            throw new IllegalStateException("LargeValueSerializer can't be null");
        }
        // Asks for a chunk the size of the room left under the byte limit. For example, with a
        // limit of 2097152 and 2000000 bytes already used, it asks for 97152. If the builder is
        // already at or over the limit, it still asks for 1 byte so the value keeps moving.
        int currentSize = builder.getEstimatedSize();
        int maxSize = getBlockSizeBytesMax();
        int availableSize = (currentSize < maxSize) ? (maxSize - currentSize) : 1;

        byte[] buf = largeValueSerializer.next(availableSize);

        boolean needsSplitting = largeValueSerializer.hasNext();

        // Sets the status to PARTIAL when more chunks remain. Otherwise it is FULL if this was the
        // only chunk, or LAST if it ended an earlier split. Only LAST closes the serializer here;
        // on FULL the caller clears it.
        ValueStatus status = (needsSplitting) ? ValueStatus.PARTIAL
                : ((firstTime) ? ValueStatus.FULL : ValueStatus.LAST);
        if (status == ValueStatus.LAST) {
            largeValueSerializer.close();
            largeValueSerializer = null;
        }
        sink.addLargeValue(ByteString.copyFrom(buf), status);
        return status;
    }

    // Return the next block from the underlying JDBC result set. This is a
    // blocking call.
    @Override
    public DataStream.Block nextBlockImpl() throws Exception {
        // Unlike nextBlock(ByteBuffer), this returns a block even when no rows were added.
        // ProtobufResultSet.nextBlock then rejects any block larger than the gRPC outbound limit.
        fetchRows(); // This is a blocking call that populates
                     // `builder`.
        int estimatedSize = builder.getEstimatedSize();
        DataStream.Block block = builder.getBlock();

        // The real serialized size is only computed when trace logging is on, so that it can be
        // compared with the builder's estimate.
        if (LOGGER.isTraceEnabled()) {
            int serializedSize = block.getSerializedSize();
            LOGGER.trace("Created tuples block of size {}, estimated size {}.",
                    serializedSize, estimatedSize);
        }

        return block;
    }

    // Next block to send into buffer.
    // Returns 0 for success, -1 if no more blocks,
    // and a positive buffer size
    // in bytes if passed in buffer does not have enough capacity to hold the
    // next block.
    public int nextBlock(ByteBuffer buffer) throws Exception {
        // A block left over from a call whose buffer was too small is reused, so no rows are lost
        // between calls.
        if (block == null) {
            if (fetchRows() == 0) {
                return NO_MORE_BLOCKS;
            }
            block = builder.getBlock();
        }
        int len = block.getSerializedSize();
        int required = (len + 4); // We'll need len plus a fixed32 for its size.
        // Capacity is checked rather than remaining space because writeBlock clears the buffer
        // first. For example, a 1000-byte block needs 1004 bytes; with a capacity of 1000 this
        // returns 1004 and keeps the block for the retry.
        if (buffer.capacity() < required) {
            LOGGER.debug(MessageFormat.format("ProtobufColumnResultSet: Not "
                    + "enough space in buffer. Space required: {0}. Remaining: {1}.",
                    required, buffer.capacity()));
            return required;
        }
        writeBlock(buffer);
        return 0;
    }

    @Override
    public boolean hasMoreData() {
        return hasMoreData;
    }

    private RowStatus addPartialLargeValueRow(DataValueSink sink) throws Exception {

        // For a partial row, only the single large value column is valid. All
        // other columns are null.
        for (int i = 1; i < largeValueColumn; i++) {
            sink.addNull();
        }
        lastValueStatus = addLargeValue(sink, false);
        for (int i = largeValueColumn + 1; i <= numColumns; i++) {
            sink.addNull();
        }
        RowStatus rowStatus = RowStatus.PARTIAL;
        sink.setStatus(rowStatus);
        sink.next();
        return rowStatus;
    }

    private RowStatus addLastRowRemainingValues(DataValueSink sink) throws Exception {

        // Columns up to and including the finished large value were already sent in earlier rows,
        // so they are null here. The rest are read from the same cursor row, since next() hasn't
        // been called since.
        for (int i = 1; i <= largeValueColumn; i++) {
            sink.addNull();
        }
        boolean anotherLargeValueNeedsSplitting = false;
        // add the values that follow the completed large value to the row

        for (int i = largeValueColumn + 1; i <= numColumns; i++) {
            lastValueStatus = addValue(sink, i);
            if (lastValueStatus != ValueStatus.FULL) {
                anotherLargeValueNeedsSplitting = true;
                largeValueColumn = i;
                break;
            }
        }

        // If a later column also splits, largeValueColumn moves to it and the row stays PARTIAL.
        // Otherwise the split is over: the index resets to 0 and the row is marked LAST.
        if (anotherLargeValueNeedsSplitting) {
            for (int i = largeValueColumn + 1; i <= numColumns; i++) {
                sink.addNull();
            }
        } else { // none of the rest split
            largeValueColumn = 0;
        }

        RowStatus rowStatus = anotherLargeValueNeedsSplitting ? RowStatus.PARTIAL : RowStatus.LAST;
        sink.setStatus(rowStatus);
        sink.next();
        return rowStatus;
    }

    private RowStatus addRow(DataValueSink sink) throws Exception {

        boolean largeValueNeedsSplitting = false;
        // Stops at the first value that isn't FULL and pads the rest with nulls. Those later
        // columns are read by addLastRowRemainingValues once the split value has been fully sent.
        for (int i = 1; i <= numColumns; i++) {
            lastValueStatus = addValue(sink, i);
            if (lastValueStatus != ValueStatus.FULL) {
                largeValueNeedsSplitting = true;
                largeValueColumn = i;
                break;
            }
        }

        if (largeValueNeedsSplitting) {
            for (int i = largeValueColumn + 1; i <= numColumns; i++) {
                sink.addNull();
            }
        }

        RowStatus rowStatus = (largeValueNeedsSplitting) ? RowStatus.PARTIAL : RowStatus.FULL;
        sink.setStatus(rowStatus);
        sink.next();
        return rowStatus;
    }

    private ValueStatus addValue(DataValueSink sink, int colIndex) throws Exception {
        boolean b;
        long l;
        double d;
        String s;
        String c;
        java.sql.Timestamp ts;
        java.sql.Date date;
        java.sql.Time t;
        BigDecimal bd;
        int scale;
        int precision;
        Object obj;
        InputStream stream;

        // Each getter is followed by wasNull, because primitive getters return 0 or false for SQL
        // NULL. Every case except ORACLE_SPATIAL and WKB returns FULL.
        ProtobufType type = pbtypes.get(colIndex - 1);

        ValueStatus status = ValueStatus.FULL;
        switch (type) {
            case BOOL:
                b = resultset.getBoolean(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addBoolean(b);
                }
                break;

            case LONG:
                l = resultset.getLong(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addLong(l);
                }
                break;

            case DOUBLE:
                d = resultset.getDouble(colIndex);
                // NaN is sent as null.
                if (resultset.wasNull() || Double.isNaN(d)) {
                    sink.addNull();
                } else {
                    sink.addDouble(d);
                }
                break;

            case STRING:
                s = resultset.getString(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    if (trimStringPadding) {
                        s = stripTrailing(s);
                    }
                    ByteString byteString = ByteString.copyFrom(s, "UTF-8");
                    sink.addByteString(byteString);
                }
                break;

            case CHAR:
                c = resultset.getString(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    if (this.trimCharPadding) {
                        c = stripTrailing(c);
                    }
                    ByteString byteString = ByteString.copyFrom(c, "UTF-8");
                    sink.addByteString(byteString);
                }
                break;

            case TIMESTAMP:
                ts = resultset.getTimestamp(colIndex, UTC);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addTimestamp(ts);
                }
                break;

            case TIMESTAMP_TZ:
                // The value is sent as text in the pattern yyyy/MM/dd HH:mm:ss.SSS, formatted in
                // UTC.
                ts = resultset.getTimestamp(colIndex, UTC);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
                sdf.setTimeZone(UTC.getTimeZone());
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addString(sdf.format(ts));
                }
                break;

            case DATE:
                date = resultset.getDate(colIndex, UTC);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addDate(date);
                }
                break;

            case TIME:
            case TIME_TZ:
                // TIME is read without the UTC calendar, unlike TIMESTAMP and DATE.
                t = resultset.getTime(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    sink.addTime(t);
                }
                break;

            case DECIMAL:
                // getDouble is used only to test for null and NaN; the value sent is then re-read
                // as a BigDecimal. Integers with scale 0 and at most 18 digits always fit in a
                // long, so 12345 becomes the long 12345. Values such as 12.50, or integers with 19
                // or more digits, are sent as doubles.
                double dbl = resultset.getDouble(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else if (Double.isNaN(dbl)) {
                    sink.addNull();
                } else {
                    bd = resultset.getBigDecimal(colIndex);
                    scale = bd.scale();
                    precision = bd.precision();
                    if (scale == 0 && precision <= 18) {
                        sink.addLong(bd.longValue());
                    } else {
                        sink.addDouble(bd.doubleValue());
                    }
                }

                break;

            case ORACLE_SPATIAL:
                obj = resultset.getObject(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    // If the whole value fits in the first chunk, the status is FULL and the
                    // serializer is dropped. Otherwise it stays set for the continuation rows.
                    largeValueSerializer = LargeValueSerializerFactory.newInstance(obj);
                    status = addLargeValue(sink, true);
                    if (status == ValueStatus.FULL) {
                        largeValueSerializer = null; // large value is complete.
                                                     // set ptr to null
                    }
                }
                break;

            case WKB:
                stream = resultset.getBinaryStream(colIndex);
                if (resultset.wasNull()) {
                    sink.addNull();
                } else {
                    // The stream is closed at once when its first chunk holds the entire value.
                    largeValueSerializer = new InputStreamSerializerAdapter(stream, convertWKBHexString);
                    status = addLargeValue(sink, true);
                    if (status == ValueStatus.FULL) {
                        largeValueSerializer.close();
                        largeValueSerializer = null; // large value is complete.
                                                     // set ptr to null
                    }
                }
                break;

            default:
                // Binding never stores UNKNOWN, so this is reached only by an enum constant that
                // has no case here.
                throw new RuntimeException("Unexpected type.");
        }
        return status;
    }

    // Removes trailing spaces.
    String stripTrailing(String str) {
        // Only ASCII spaces are removed: "ab  " becomes "ab", "   " becomes "", and "ab\t" is left
        // as it is.
        int len = str.length();
        while (len > 0 && str.charAt(len - 1) == ' ')
            len--;
        return str.substring(0, len);
    }

    public String getJsonMetadata() throws Exception {
        // The metadata records are rebuilt from the JDBC metadata on every call.
        return JDBCMetadataRecord.toString(JDBCMetadataRecord.makeJDBCMetadataRecords(metadata));
    }

    @Override
    public ProtobufMetadata.MetadataMessage getProtobufMetadata() throws Exception {
        return JDBCMetadataRecord.toProtobuf(JDBCMetadataRecord.makeJDBCMetadataRecords(metadata));
    }

    public ByteBuffer getProtobufMetadataBlob() throws Exception {
        return JDBCMetadataRecord.serializeMetadataByteBuffer(getProtobufMetadata());
    }

    /**
     * Closing a present statement takes the place of closing the result set. Any large value still
     * partly sent is closed as well.
     */
    @Override
    public void close() throws Exception {
        // Closing the statement also closes its result set.
        if (statement != null) {
            statement.close();
        } else if (resultset != null) {
            resultset.close();
        }
        if(largeValueSerializer != null) {
            largeValueSerializer.close();
        }
    }
}
