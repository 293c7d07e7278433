/*
 * Splits an InputStream into byte chunks for a LargeValueSerializer, optionally treating the input
 * as hex text and decoding each pair of characters into one byte. A one-byte lookahead after each
 * read lets hasNext turn false on the call that returns the last data, so no empty trailing chunk
 * is produced.
 */
package com.elverel.data;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;

public class InputStreamSerializerAdapter implements LargeValueSerializer {
    private final PushbackInputStream in;
    private final boolean convertHexString;
    private boolean hasNext;
    
    public InputStreamSerializerAdapter(InputStream in, boolean convertHexString) {
        this.in = new PushbackInputStream(in);
        this.convertHexString = convertHexString;
        // Starts true even for an empty stream; the first call to next then returns an empty array
        // and clears it.
        this.hasNext = true;
    }

    public boolean hasNext() {
        return hasNext;
    }

    public byte[] next(int maxLen) throws Exception {
        // Hex input needs two characters per output byte, so maxLen 100 reads up to 200 characters
        // to yield at most 100 bytes.
        final int bufferLength = convertHexString ? maxLen * 2 : maxLen;
        byte[] buffer = new byte[bufferLength];
        int bytesRead = in.read(buffer);

        if (bytesRead > 0) {
            // An odd count would split a hex pair, so one more character is read; reaching the end
            // of the stream there means the input stops mid-pair.
            if (convertHexString && (bytesRead % 2) != 0) {
                int c = 0;
                if ((c = in.read()) == -1) {
                    throw new IOException("Truncated stream.");
                }
                buffer[bytesRead++] = (byte)c;
            }
            // There's no direct way to discover EOF in an InputStream without
            // occasionally
            // trying to read from it. So we read and push it back so hasNext()
            // doesn't write spurious empty buffer into the LargeValue stream.
            int c = 0;
            if ((c = in.read()) == -1) {
                hasNext = false;
            } else {
                in.unread(c);
            }
        } else {
            hasNext = false;
            return new byte[] {};
        }

        if (convertHexString) {
            buffer = decodeHex(buffer, bytesRead);
        } else if (bytesRead < buffer.length) {
            buffer = Arrays.copyOf(buffer, bytesRead);
        }
        return buffer;
    }

    byte[] decodeHex(final byte[] hexBytes, int length) throws Exception {
        final byte[] result = new byte[length / 2];
        // i advances twice per pass, once in the loop header and once for the low digit, so
        // result[i/2] uses the odd index; hex 4a gives high 4 and low 10, the byte 0x4A.
        for (int i=0; i < length; ++i) {
            final int high = Character.digit(hexBytes[i], 16);
            if (high == -1) {
                throw new Exception("Invalid hex character " + hexBytes[i]);
            }
            final int low = Character.digit(hexBytes[++i], 16);
            if (low == -1) {
                throw new Exception("Invalid hex character " + hexBytes[i]);
            }
            result[i/2] = (byte)((high << 4) | low);
        }
        return result;
    }

    public void close() throws IOException {
        this.in.close();
    }
}
