/*
 * Reads blocks from a BlockSource and returns each row as a list of Java values. The constructor
 * loads the first non-empty block, and getNext moves on to the next block after the last row, so a
 * null `block` means the stream has ended. Boolean, integer, double and string values are
 * converted; any other value case becomes a null entry.
 */
package com.elverel.data;

import com.elverel.data.generated.DataStream;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a protobuf block stream into lists of values, one per row.
 */
public class ProtobufSource implements DataValueSource {
    BlockStream.BlockSource input;
    DataStream.Block.Builder blockBuilder = DataStream.Block.newBuilder();

    int rowIndex = 0;
    DataStream.Block block;

    public ProtobufSource(BlockStream.BlockSource input) throws Exception {
        this.input = input;
        nextBlock();
    }

    @Override
    public boolean hasMore() throws Exception {
      if( block == null ) {
        return false;
      } else {
        return true;
      }
    }

    @Override
    public List<Object> getNext() throws Exception {
        if(!hasMore()) { return null; }
        // rowIndex always points at a row that exists, because nextBlock skips empty blocks.
        DataStream.Row row = block.getRows(rowIndex++);

        List<Object>tuple = new ArrayList<Object>();

        for(DataStream.Value value : row.getValuesList()) {
          // Any other case, including an unset value, becomes null, so the list has one entry per
          // value in the row.
          if(value.getUnionCase().equals(DataStream.Value.UnionCase.B)) {
              tuple.add(value.getB());
          } else if(value.getUnionCase().equals(DataStream.Value.UnionCase.I)) {
              tuple.add(value.getI());
          } else if(value.getUnionCase().equals(DataStream.Value.UnionCase.D)) {
              tuple.add(value.getD());
          } else if(value.getUnionCase().equals(DataStream.Value.UnionCase.STR)) {
              tuple.add(value.getStr());
          } else {
              tuple.add(null);
          }
        }

        // Loading the next block here lets hasMore answer from `block` alone.
        if(rowIndex >= block.getRowsCount()) {
          nextBlock();
        }

        return tuple;
    }

    private void nextBlock() throws Exception {
        block = input.next();

        // Skip empty blocks.
        while( block != null && block.getRowsCount() <= 0 ) {
          block = input.next();
        }

        rowIndex = 0;
    }

    @Override
    public void close() throws Exception {
        input.close();
    }
}
