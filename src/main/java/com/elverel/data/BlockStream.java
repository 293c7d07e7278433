/*
 * Reads a sequence of DataStream.Block messages from an InputStream, either as protobuf text with
 * each block ended by an endblock line or as binary messages each prefixed by its size. Both
 * sources share the BlockSource contract: callers call next until it returns null and then close
 * the source.
 */
package com.elverel.data;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.TextFormat;
import com.elverel.data.generated.DataStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlockStream {

  private static final Logger LOGGER = LoggerFactory.getLogger(BlockStream.class);

  public static interface BlockSource {
    public DataStream.Block next() throws Exception;
    public void close() throws Exception;
  }

  public static class TextBlockSource implements BlockSource {

    final public static String DELIMITER = "endblock\n";

    BufferedReader input;

    DataStream.Block.Builder builder = DataStream.Block.newBuilder();
    DataStream.Block block;

    public TextBlockSource(InputStream input) {
      this.input = new BufferedReader(new InputStreamReader(input));
    }

    // Merges block data till we get an "endblock" line which signifies end of the
    // block.
    public DataStream.Block next() throws Exception {
      // The builder is reused across calls, so clearing it keeps rows of the previous block out of
      // this one.
      builder.clear();
      String line = input.readLine();
      if (line == null) return null;
      StringBuilder sb = new StringBuilder();
      // readLine drops the newline, hence the trimmed delimiter; a final block with no endblock
      // line is still parsed when the stream ends.
      while (line != null && !line.equals(DELIMITER.trim())) {
	sb.append(line).append('\n');
	line = input.readLine();
      }
      TextFormat.merge(sb.toString(), builder);
      return builder.build();
    }

    public void close() throws IOException {
      input.close();
    }
  }

  public static class BinaryBlockSource implements BlockSource {

    InputStream input;
    DataStream.Block block;

    public BinaryBlockSource(InputStream input) throws IOException{
      this.input = input;
    }

    public BinaryBlockSource(byte[] bytes) throws IOException {
      this(new ByteArrayInputStream(bytes));
    }

    public DataStream.Block next() throws Exception {
      // Each block is preceded by its size as a little-endian fixed32.
      byte[] size = input.readNBytes(4);
      // Zero bytes read means the stream ended cleanly between blocks; a size prefix of bytes 0x10
      // 0 0 0 reads the next 16 bytes as one block.
      if (size.length == 0) return null;
      return DataStream.Block.parseFrom(input.readNBytes(CodedInputStream.newInstance(size).readFixed32()));
    }

    public void close() throws Exception {
      input.close();
    }
  }
  
}
