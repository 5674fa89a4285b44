package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CDouble;
import com.zalnezo.tpt.base.typesandconsts.CFloat;
import com.zalnezo.tpt.base.typesandconsts.CInt16;
import com.zalnezo.tpt.base.typesandconsts.CInt32;
import com.zalnezo.tpt.base.typesandconsts.CInt64;
import com.zalnezo.tpt.base.typesandconsts.CInt8;
import com.zalnezo.tpt.base.typesandconsts.CUInt16;
import com.zalnezo.tpt.base.typesandconsts.CUInt32;
import com.zalnezo.tpt.base.typesandconsts.CUInt8;
import com.zalnezo.tpt.base.typesandconsts.Const;
import com.zalnezo.tpt.base.typesandconsts.OutOfLimitsException;
import com.zalnezo.tpt.testdata.Chunk;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper when binary data streams are imported through typed constant values.
 * 
 */
public class ConstDataInputStream extends InputStream {
	private DataInputStream dataInputStream;
	private boolean swap = false;

	/**
	 * Initiates a new input stream for data which will not be endian swapped.
	 * 
	 * @param input The input stream which will be read from.
	 */
	public ConstDataInputStream(InputStream input) {
		this(input, false);
	}

	/**
	 * Initiates a new input stream for data.
	 * 
	 * @param input The input stream which will be read from.
	 * @param endianswap If set, the byte order of the read data is reversed.
	 */
	public ConstDataInputStream(InputStream input, boolean endianswap) {
		this.dataInputStream = new DataInputStream(input);
		this.swap = endianswap;
	}

	/**
	 * Reads one byte from the input stream. If no byte is available, the value
	 * -1 is returned.
	 * 
	 * @return The next byte from the input stream.
	 * @throws IOException If an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {
		return this.dataInputStream.read();
	}

	/**
	 * Reads the next byte from the stream and converts it into a signed 8-bit
	 * integer constant.
	 * 
	 * @return The read integer constant.
	 * @throws IOException If no data is available or the end of the stream has
	 *             been reached.
	 */
	public CInt8 readCInt8() throws IOException {
		try {
			// readByte throws EOFException at end of stream, unlike the multi-byte readers below.
			return new CInt8(this.dataInputStream.readByte());
		} catch (OutOfLimitsException e) {
			// An out-of-limits value yields null, not an exception, so callers must handle a null
			// constant.
			return null;
		}
	}

	/**
	 * Reads the next byte from the stream and converts it into an unsigned
	 * 8-bit integer constant.
	 * 
	 * @return The read integer constant.
	 * @throws IOException If no data is available or the end of the stream has
	 *             been reached.
	 */
	public CUInt8 readCUInt8() throws IOException {
		try {
			return new CUInt8(this.dataInputStream.readUnsignedByte());
		} catch (OutOfLimitsException e) {
			return null;
		}
	}

	/**
	 * Reads the next sequence of 2 bytes from the stream and converts it into a
	 * signed 16-bit integer constant. Bytes missing at the end of the stream
	 * are read as zero.
	 * 
	 * @return The read integer constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CInt16 readCInt16() throws IOException {
		byte[] array = new byte[2];
		// Reads until the array is full or the stream ends; bytes missing at the end stay zero, so
		// a truncated stream gives a padded value rather than an error.
		this.readPadded(array);

		try {
			return new CInt16(Const.from2BytesSigned(this.doSwap(array)));
		} catch (OutOfLimitsException e) {
			return null;
		}
	}

	/**
	 * Reads the next sequence of 2 bytes from the stream and converts it into
	 * an unsigned 16-bit integer constant. Bytes missing at the end of the
	 * stream are read as zero.
	 * 
	 * @return The read integer constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CUInt16 readCUInt16() throws IOException {
		byte[] array = new byte[2];
		this.readPadded(array);
		try {
			return new CUInt16(Const.from2BytesUnsigned(this.doSwap(array)));
		} catch (OutOfLimitsException e) {
			return null;
		}

	}

	/**
	 * Reads the next sequence of 4 bytes from the stream and converts it into a
	 * signed 32-bit integer constant. Bytes missing at the end of the stream
	 * are read as zero.
	 * 
	 * @return The read integer constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CInt32 readCInt32() throws IOException {
		byte[] array = new byte[4];
		this.readPadded(array);
		try {
			return new CInt32(Const.from4BytesSigned(this.doSwap(array)));
		} catch (OutOfLimitsException e) {
			return null;
		}
	}

	/**
	 * Reads the next sequence of 4 bytes from the stream and converts it into
	 * an unsigned 32-bit integer constant. Bytes missing at the end of the
	 * stream are read as zero.
	 * 
	 * @return The read integer constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CUInt32 readCUInt32() throws IOException {
		byte[] array = new byte[4];
		this.readPadded(array);
		try {
			return new CUInt32(Const.from4BytesUnsigned(this.doSwap(array)));
		} catch (OutOfLimitsException e) {
			return null;
		}
	}

	/**
	 * Reads the next sequence of 8 bytes from the stream and converts it into a
	 * signed 64-bit integer constant. Bytes missing at the end of the stream
	 * are read as zero.
	 * 
	 * @return The read long constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CInt64 readCInt64() throws IOException {
		byte[] array = new byte[8];
		this.readPadded(array);
		// Unlike the other readers this one does not catch OutOfLimitsException.
		return new CInt64(Const.from8BytesSigned(this.doSwap(array)));
	}

	/**
	 * Reads the next sequence of 4 bytes from the stream and converts it into a
	 * float constant. Bytes missing at the end of the stream are read as zero.
	 * 
	 * @return The read float constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CFloat readCFloat() throws IOException {
		byte[] array = new byte[4];
		this.readPadded(array);
		try {
			return new CFloat(
					Float.intBitsToFloat((int) Const.from4BytesSigned(this
							.doSwap(array))));
		} catch (OutOfLimitsException e) {
			return null;
		}
	}

	/**
	 * Reads the next sequence of 8 bytes from the stream and converts it into a
	 * double constant. Bytes missing at the end of the stream are read as
	 * zero.
	 * 
	 * @return The read double constant.
	 * @throws IOException If an I/O error occurs.
	 */
	public CDouble readCDouble() throws IOException {
		byte[] array = new byte[8];
		this.readPadded(array);
		try {
			return new CDouble(
					Double.longBitsToDouble(Const.from8BytesSigned(this
							.doSwap(array))));
		} catch (OutOfLimitsException e) {
			return null;
		}
	}

	/**
	 * Reads the number of bytes given by the basetype from the input stream and
	 * interprets it as a numeric constant value.
	 * 
	 * @param basetype The type which will be read from the input stream.
	 * @return The read const depending on the given basetype.
	 * @throws IOException If no data is available or the end of the stream has
	 *             been reached.
	 */
	public Const readConst(BaseType basetype) throws IOException {
		switch (basetype) {
			case UINT8:
				return this.readCUInt8();
			case INT8:
				return this.readCInt8();
			case UINT16:
				return this.readCUInt16();
			case INT16:
				return this.readCInt16();
			case UINT32:
				return this.readCUInt32();
			case INT32:
				return this.readCInt32();
			case INT64:
				return this.readCInt64();
			case FLOAT:
				return this.readCFloat();
			case DOUBLE:
				return this.readCDouble();
		}
		// Types outside this switch, such as unsigned 64-bit, fail at runtime.
		throw new RuntimeException("Not supported yet!");
	}

	/**
	 * Reads a constant from the input stream and adds it to the given chunk.
	 * 
	 * @param chunk the chunk the read constant is added to.
	 * @throws IOException If an I/O error occurs.
	 */
	public void readConstToRegularChunk(Chunk.Regular chunk) throws IOException {
		// The chunk's data type decides how many bytes are consumed, so the stream must match that
		// type exactly or later reads shift.
		chunk.add(this.readConst(chunk.getDataType()));
	}

	/**
	 * Fills the given array from the input stream until it is full or the end
	 * of the stream is reached; bytes missing at the end stay zero.
	 * 
	 * @param array the array to fill.
	 * @throws IOException If an I/O error occurs.
	 */
	private void readPadded(byte[] array) throws IOException {
		int off = 0;
		while (off < array.length) {
			int n = this.dataInputStream.read(array, off, array.length - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
	}

	/**
	 * Reverses the byte order of the given array if endian swapping is enabled.
	 * 
	 * @param array the bytes to swap.
	 * @return a reversed copy of the array, or the array itself if no swapping
	 *         is done.
	 */
	private byte[] doSwap(byte[] array) {
		if (this.swap) {
			// Swapping works on a new array, so the caller's buffer is left unchanged.
			byte[] newarray = new byte[array.length];
			for (int i = 0; i < array.length; i++) {
				newarray[i] = array[array.length - i - 1];
			}
			return newarray;
		} else {
			return array;
		}
	}
}
