package com.zalnezo.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads big-endian binary values from a stream and keeps count of the bytes read so far.
 */
public class DataInputStreamWithPosition {

    private final DataInputStream in;

    private long position;

    public DataInputStreamWithPosition(InputStream in) {
        this.in = new DataInputStream(in);
    }

    /** Returns the number of bytes read or skipped since the start of the stream. */
    public long getPosition() {
        return position;
    }

    /** Skips exactly n bytes. */
    public void skip(int n) throws IOException {
        // Throws at end of stream if fewer than n bytes remain, so position only moves when the
        // whole skip succeeds.
        in.skipNBytes(n);
        position += n;
    }

    /** Reads one byte, or returns -1 at the end of the stream. */
    public int read() throws IOException {
        int b = in.read();
        // The -1 at end of stream is not counted.
        if (b >= 0) {
            position++;
        }
        return b;
    }

    /** Reads len bytes into buf from off on. */
    public int read(byte[] buf, int off, int len) throws IOException {
        // readFully throws rather than returning fewer bytes, so the result is always len.
        in.readFully(buf, off, len);
        position += len;
        return len;
    }

    public int readUInt8() throws IOException {
        position += 1;
        return in.readUnsignedByte();
    }

    public byte readInt8() throws IOException {
        position += 1;
        return in.readByte();
    }

    public int readUInt16() throws IOException {
        position += 2;
        return in.readUnsignedShort();
    }

    public short readInt16() throws IOException {
        position += 2;
        return in.readShort();
    }

    public long readUint32() throws IOException {
        position += 4;
        // The mask keeps the value unsigned: bytes FF FF FF FF give 4294967295, not -1.
        return in.readInt() & 0xFFFFFFFFL;
    }

    public int readInt32() throws IOException {
        position += 4;
        return in.readInt();
    }

    public long readInt64() throws IOException {
        position += 8;
        return in.readLong();
    }

    public float readFloat() throws IOException {
        position += 4;
        return in.readFloat();
    }

    public double readDouble() throws IOException {
        position += 8;
        return in.readDouble();
    }

    /** Reads one byte; any value but 0 is true. */
    public boolean readBoolean() throws IOException {
        position += 1;
        return in.readBoolean();
    }

    /** Reads a string of one byte per character up to and without its terminating 0 byte. */
    public String readString() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Goes through readUInt8, so the terminating 0 is counted in position. End of stream
        // before a 0 throws.
        for (int b = readUInt8(); b != 0; b = readUInt8()) {
            buf.write(b);
        }
        // ISO-8859-1 maps each byte to the char with the same code.
        return new String(buf.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public void close() throws IOException {
        in.close();
    }
}
