/*
 * Holds the metadata of one result-set column and serializes lists of such records.
 * makeJDBCMetadataRecords builds one record per column from a ResultSetMetaData. Each record can
 * then be written as a JSON object, which toString collects under a "metadata" key. It can also be
 * written as a protobuf ColumnMetadata, collected into a MetadataMessage that
 * serializeMetadataByteBuffer encodes. JSON adds ordinal, wire type and display size, while
 * protobuf adds a mapped RemoteDataType and a varchar flag. Unset fields, and a scale or precision
 * of zero, are left out of both.
 */
package com.elverel.jdbc;

import com.google.protobuf.CodedOutputStream;
import com.elverel.data.SpatialUtility;
import com.elverel.data.generated.ProtobufMetadata;
import com.elverel.data.generated.ProtobufMetadata.ColumnMetadata;
import com.elverel.data.generated.ProtobufMetadata.MetadataMessage;
import com.elverel.data.generated.ProtobufMetadata.RemoteDataType;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class JDBCMetadataRecord {
	/**
	 * JSON key names; toJson writes the column alias under tagLabel.
	 */
	public static final String tagType = "class";
	public static final String tagRemoteName = "remote-name";
	public static final String tagRemoteAlias = "remote-alias";
	public static final String tagRemoteType = "remote-type";
	public static final String tagRemoteTypeName = "remote-type-name";
	public static final String tagLocalType = "local-type";
	public static final String tagOrdinal = "ordinal";
	public static final String tagCollation = "collation";
	public static final String tagPrecision = "precision";
	public static final String tagScale = "scale";
	public static final String tagParentName = "parent-name";
	public static final String tagNullable = "contains-null";
	public static final String tagLabel = "label";
	public static final String tagWireType = "wire-type";
	public static final String tagMetadata = "metadata";
	public static final String tagCharacterLength = "characterLength";
	public static final String tagDisplayCharacterLength = "displayCharacterLength";
	public static final String tagOctetLength = "octetLength";
	public static final String tagNumPrecRadix = "num-prec-radix";

	/**
	 * One factory shared by every instance; a null configuration gives the provider's default
	 * builders.
	 */
	private static final JsonBuilderFactory factory = Json.createBuilderFactory(null);

	private String remoteName;
	private String remoteAlias;
	private String collation;
	private Integer remoteType;
	private String remoteTypeName;
	private Integer precision;
	private Integer scale;
	private Integer ordinal;
	private Integer characterLength;
	private Integer displayCharacterLength;
	private Boolean nullable; 

	private Integer numPrecRadix;

	public Integer getNumPrecRadix() {
		return numPrecRadix;
	}

	public void setNumPrecRadix(Integer numprecradix) {
		this.numPrecRadix = numprecradix;
	}

	public Integer getDisplayCharacterLength() {
		return displayCharacterLength;
	}

	public void setDisplayCharacterLength(Integer displayCharacterLength) {
		this.displayCharacterLength = displayCharacterLength;
	}
	
	public Integer getCharacterLength() {
		return characterLength;
	}

	public void setCharacterLength(Integer characterLength) {
		this.characterLength = characterLength;
	}

	/**
	 * remoteType stays null until setRemoteType is called, and toJson omits the wire type whenever
	 * this returns null.
	 */
	public JsonValueType getJsonWireType() {
		return JsonValueType.getWireType(this.remoteType);
	}

	public String getRemoteName() {
		return this.remoteName;
	}

	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}

	public String getRemoteAlias() {
		return remoteAlias;
	}

	public void setRemoteAlias (String remoteAlias) {
		this.remoteAlias = remoteAlias;
	}

	public String getCollation () {
		return this.collation;
	}

	public void setCollation(String collation) {
		this.collation = collation;
	}

	public Integer getOrdinal() {
		return this.ordinal;
	}

	public void setOrdinal(Integer ordinal) {
		this.ordinal = ordinal;
	}

	public String getRemoteTypeName() {
		return this.remoteTypeName;
	}

	public void setRemoteTypeName(String remoteTypeName) {
		this.remoteTypeName = remoteTypeName;
	}

	public Integer getRemoteType() {
		return this.remoteType;
	}

	public void setRemoteType(Integer remoteType) {
		this.remoteType = remoteType;
	}

	public Integer getPrecision() {
		return this.precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public Integer getScale() {
		return this.scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public Boolean getNullable() {
		return this.nullable;
	}

	public void setNullable(Boolean nullable) {
		this.nullable = nullable;
	}

	/**
	 * Adds a key only when its field is set. Example: a DECIMAL(10,2) column named price yields
	 * remote-name "price", remote-type 3, scale 2 and precision 10. A DECIMAL(10,0) column carries
	 * no scale key, the same as an unset scale.
	 */
	public JsonObject toJson() throws Exception {

		JsonObjectBuilder b = factory.createObjectBuilder();

		if (remoteName != null) {
			b.add(tagRemoteName, remoteName);
		}

		if (remoteType != null) {
			b.add(tagRemoteType, remoteType);
		}

		if (remoteTypeName != null) {
			b.add(tagRemoteTypeName, remoteTypeName);
		}

		if (remoteAlias != null) {
			b.add(tagLabel, remoteAlias);
		}

		if (this.scale != null && this.scale != 0) {
			b.add(tagScale, this.scale);
		}

		if (this.precision != null && this.precision != 0) {
			b.add(tagPrecision, this.precision);
		}

		if (this.nullable != null) {
			b.add(tagNullable, this.nullable);
		}

		if (ordinal != null) { 
			b.add(tagOrdinal, this.ordinal);
		}

		JsonValueType jsonWireType = getJsonWireType();

		// Because the enum ordinal is written, reordering the JsonValueType constants changes the
		// numbers in this JSON.
		if (jsonWireType != null) {
			// the wire type is written as the enum ordinal
			b.add(tagWireType, jsonWireType.ordinal());
		}

		if (this.characterLength != null) {
			b.add(tagCharacterLength, this.characterLength);
		}

		if (this.displayCharacterLength != null) {
			b.add(tagDisplayCharacterLength, this.displayCharacterLength);
		}

		if (this.numPrecRadix != null) {
			b.add(tagNumPrecRadix, this.numPrecRadix);
		}

		return b.build();
	}

	/**
	 * Maps a java.sql.Types code to a RemoteDataType, with RDT_NULL for anything unrecognised.
	 * BINARY, VARBINARY and LONGVARBINARY map to RDT_STR alongside the character types, and FLOAT
	 * maps to RDT_R8 like DOUBLE.
	 */
	private RemoteDataType getEquivalentRemoteDataType(int jdbcType, String jdbcTypeName){
		RemoteDataType remoteDataType = RemoteDataType.RDT_NULL;

		switch(jdbcType) {
		case java.sql.Types.BIT:
			remoteDataType = RemoteDataType.RDT_BOOL;
			break;
		case java.sql.Types.TINYINT:
			remoteDataType = RemoteDataType.RDT_I1;
			break;
		case java.sql.Types.SMALLINT:
			remoteDataType = RemoteDataType.RDT_I2;
			break;
		case java.sql.Types.INTEGER:
			remoteDataType = RemoteDataType.RDT_I4;
			break;
		case java.sql.Types.BIGINT:
			remoteDataType = RemoteDataType.RDT_I8;
			break;
		case java.sql.Types.REAL:
			remoteDataType = RemoteDataType.RDT_R4;
			break;
		case java.sql.Types.FLOAT:
		case java.sql.Types.DOUBLE:
			remoteDataType = RemoteDataType.RDT_R8;
			break;
		case java.sql.Types.NUMERIC:
		case java.sql.Types.DECIMAL:
			remoteDataType = RemoteDataType.RDT_NUMERIC;
			break;
		case java.sql.Types.CHAR:
		case java.sql.Types.VARCHAR:
		case java.sql.Types.LONGVARCHAR:			
		case java.sql.Types.BINARY:
		case java.sql.Types.VARBINARY:
		case java.sql.Types.LONGVARBINARY:
			remoteDataType = RemoteDataType.RDT_STR;
			break;
		case java.sql.Types.NCHAR:
		case java.sql.Types.NVARCHAR:
		case java.sql.Types.LONGNVARCHAR:
			remoteDataType = RemoteDataType.RDT_WSTR;
			break;
		case java.sql.Types.DATE:
			remoteDataType = RemoteDataType.RDT_DATE;
			break;			
		case java.sql.Types.TIME:
			remoteDataType = RemoteDataType.RDT_DBTIME;
			break;
		case java.sql.Types.TIMESTAMP:
			remoteDataType = RemoteDataType.RDT_DBTIMESTAMP;
			break;
		case Types.BLOB:			
		case Types.CLOB:
		case Types.NCLOB:
			remoteDataType = RemoteDataType.RDT_LOB;
			break;
		case Types.STRUCT:
		case java.sql.Types.OTHER:		
			// For STRUCT and OTHER the type name decides: spatial names give RDT_UDT, and the
			// exact lowercase names "uuid" and "json" give RDT_GUID and RDT_STR.
			if(SpatialUtility.isSdoGeometry(jdbcTypeName) ||
					SpatialUtility.isPgSpatial(jdbcTypeName)) {
				remoteDataType = RemoteDataType.RDT_UDT;
			} else if(jdbcTypeName.equals("uuid")) {
				remoteDataType = RemoteDataType.RDT_GUID;
			} else if(jdbcTypeName.equals("json")) {
				// json columns are reported as strings
				remoteDataType = RemoteDataType.RDT_STR;
			} else {
				remoteDataType = RemoteDataType.RDT_NULL;
			}
			break;
		case java.sql.Types.BOOLEAN:
			remoteDataType = RemoteDataType.RDT_BOOL;
			break;
		default:
			// Unlisted codes, such as Types.TIMESTAMP_WITH_TIMEZONE, are matched by name. Each
			// pattern allows exactly one digit, so "TIMESTAMP(6) WITH TIME ZONE" gives
			// RDT_DBTIMESTAMP while "TIMESTAMP(10) WITH TIME ZONE" gives RDT_NULL.
			if(jdbcTypeName.equals("TIMESTAMP WITH TIME ZONE")) {
				remoteDataType = RemoteDataType.RDT_DBTIMESTAMP;
			} else if(jdbcTypeName.matches("TIMESTAMP\\(\\d\\) WITH TIME ZONE")) {
				remoteDataType = RemoteDataType.RDT_DBTIMESTAMP;
			} else if(jdbcTypeName.equals("TIME WITH TIME ZONE")) {
				remoteDataType = RemoteDataType.RDT_DBTIME;
			} else if(jdbcTypeName.matches("TIME\\(\\d\\) WITH TIME ZONE")) {
				remoteDataType = RemoteDataType.RDT_DBTIME;
			} else {
				remoteDataType = RemoteDataType.RDT_NULL;
			}
		}

		return remoteDataType;
	}

	/**
	 * remoteTypeName must be set when remoteType is STRUCT, OTHER or an unlisted code, because the
	 * type mapping calls equals on it.
	 */
	public ColumnMetadata toProtobuf() {
		ColumnMetadata.Builder b = ColumnMetadata.newBuilder();

		if (remoteName != null) {
			b.setRemoteName(remoteName);
		}

		if (this.remoteType != null) {
			b.setRemoteType(this.getEquivalentRemoteDataType(remoteType, remoteTypeName));
			// Only variable-length character types set the flag; CHAR, NCHAR and the binary types
			// that also map to RDT_STR do not.
			if(remoteType == java.sql.Types.LONGVARCHAR || 
					remoteType == java.sql.Types.VARCHAR || 
					remoteType == java.sql.Types.NVARCHAR ||
					remoteType == java.sql.Types.LONGNVARCHAR)
			{
				b.setVarChar(true);
			}
		}

		if (remoteAlias != null) {
			b.setRemoteAlias(remoteAlias);
		}

		if (this.scale != null && this.scale != 0) {
			b.setScale(this.scale);
		}

		if (this.precision != null && this.precision != 0) {
			b.setPrecision(this.precision);
		}

		if (this.nullable != null) {
			b.setNullable(this.nullable);
		}

		if (this.characterLength != null) {
			b.setCharacterLength(this.characterLength);
		}

		if (this.numPrecRadix != null) {
			b.setNumPrecisionRadix(this.numPrecRadix);
		}

		if (this.remoteTypeName != null) {
			b.setRemoteTypeName(this.remoteTypeName);
		}

		return b.build();
	}

	/**
	 * Adds one ColumnMetadata per record in list order, so column order in the message matches the
	 * list; an empty list gives a message with no columns.
	 */
	public static MetadataMessage toProtobuf(List<JDBCMetadataRecord> metadata) {
		MetadataMessage.Builder b = ProtobufMetadata.MetadataMessage.newBuilder();
		metadata.stream().forEach((mr) -> b.addColumnMetadata(mr.toProtobuf()));
		return b.build();
	}

	/**
	 * Produces {"metadata":[...]} with one toJson object per record in list order, e.g.
	 * {"metadata":[]} for an empty list.
	 */
	public static String toString(List<JDBCMetadataRecord> metadata) throws Exception {
		JsonArrayBuilder arrayBuilder = factory.createArrayBuilder();

		for(JDBCMetadataRecord m : metadata) {
			arrayBuilder.add(m.toJson());
		}

		JsonObjectBuilder objectBuilder = factory.createObjectBuilder();
		objectBuilder.add(tagMetadata, arrayBuilder.build());
		return objectBuilder.build().toString();
	}

	/**
	 * Columns run from 1 to getColumnCount(), so each ordinal equals its JDBC column index; a null
	 * ResultSetMetaData yields an empty list.
	 */
	public static List<JDBCMetadataRecord> makeJDBCMetadataRecords(
			ResultSetMetaData metadata) throws SQLException {
		ArrayList<JDBCMetadataRecord> jdbcMetadata = new ArrayList<>();
		if (metadata != null) {
			for (int i = 1; i <= metadata.getColumnCount(); i++) {
				jdbcMetadata.add(JDBCMetadataRecord.makeJDBCMetadataRecord(metadata, i));
			}
		}

		return jdbcMetadata;
	}

	/**
	 * Fills every field except collation and numPrecRadix from the driver. It keeps both
	 * getColumnName and getColumnLabel, the latter as the alias, which a driver may report
	 * differently for an aliased column.
	 */
	private static JDBCMetadataRecord makeJDBCMetadataRecord(
			ResultSetMetaData metadata, int columnIndex) throws SQLException {

		JDBCMetadataRecord m = new JDBCMetadataRecord();
		m.setOrdinal(columnIndex);
		m.setRemoteName(metadata.getColumnName(columnIndex));
		m.setRemoteTypeName(metadata.getColumnTypeName(columnIndex));
		m.setRemoteAlias(metadata.getColumnLabel(columnIndex));
		m.setRemoteType(metadata.getColumnType(columnIndex));
		m.setScale(metadata.getScale(columnIndex));
		m.setPrecision(metadata.getPrecision(columnIndex));
		// Only columnNoNulls gives false, so columnNullableUnknown counts as nullable.
		m.setNullable(metadata.isNullable(columnIndex) != ResultSetMetaData.columnNoNulls);
		m.setDisplayCharacterLength(metadata.getColumnDisplaySize(columnIndex));
		// characterLength takes the same getPrecision value as precision; getColumnDisplaySize
		// feeds only displayCharacterLength.
		m.setCharacterLength(metadata.getPrecision(columnIndex));		
		return m;
	}

	/**
	 * Allocates a direct buffer of exactly getSerializedSize bytes and encodes the message into it
	 * through CodedOutputStream.
	 */
	public static ByteBuffer serializeMetadataByteBuffer(MetadataMessage metadata) throws IOException {
		ByteBuffer buffer = ByteBuffer.allocateDirect(metadata.getSerializedSize());
		CodedOutputStream output = CodedOutputStream.newInstance(buffer);
		metadata.writeTo(output);
		return buffer;
	}
}
