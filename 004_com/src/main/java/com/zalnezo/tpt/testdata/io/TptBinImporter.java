/*
 * Reads a TPTBIN binary file in full when a session is opened, then answers signal queries from
 * memory. The header holds a six-byte identifier, a version byte, the absolute offset of the first
 * data block, and one declaration per channel. Data blocks form a chain: each starts with the
 * offset of the next block, and an offset of 0 ends the chain. Each block lists some channels and
 * creates one regular chunk per listed channel, all with the block's start time and step size. It
 * then reads rows of values, one value per listed channel in that order. A channel enters the
 * session's result only when a block references it, so declared channels that have no data are
 * never returned.
 */
package com.zalnezo.tpt.testdata.io;

import com.zalnezo.tpt.base.typesandconsts.BaseType;
import com.zalnezo.tpt.base.typesandconsts.CBoolean;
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
import com.zalnezo.tpt.testdata.ChunkFactory;
import com.zalnezo.tpt.testdata.Result;
import com.zalnezo.tpt.testdata.TimedVariable;
import com.zalnezo.util.DataInputStreamWithPosition;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Importer for TPTBIN Files
 */
public class TptBinImporter extends Importer {

    /** TPT-Bin File identifier */
    protected final static byte[] TPTBIN_FILE_IDENT = { 'T', 'P', 'T', 'B',
            'I', 'N' };

    /** TPT-Bin File Version */
    private static final byte TPTBIN_VERSION = 1;

    /** Bit at position 3 of the channel attributes */
    private static final int TPT_OUTPUT_OR_LOCAL_BIT = 1 << 3;

    private static final String[] SUPPORTED_EXTENSIONS = { ".tptbin" };

    @Override
    public String getName() {
        return "TPTBIN";
    }

    @Override
    public String getDescription() {
        return "TPTBIN format";
    }

    @Override
    public String[] getSupportedExtensions() {
        return SUPPORTED_EXTENSIONS;
    }

    @Override
    public Session openImporterSession(File fileToImport, Properties params, boolean interactive) throws IOException {
        // The whole file is parsed inside the session constructor, so a missing or malformed file
        // fails here as an IOException, not on later queries.
        return new TptBinSession(fileToImport, params, interactive);
    }

    /**
     * The stream, nextDataBlock and timedVariables fields only hold parse state during
     * construction; afterwards the queries read only result.
     */
    private static final class TptBinSession implements Session {

        private File file;

        /** current result */
        private TestRecord result = new TestRecord();

        /** Stream with current position */
        private DataInputStreamWithPosition dataInStream;

        /** contains the start position of the next dataBlock to be parsed */
        private long nextDataBlock;

        /** Channels declared in the file header */
        private TimedVariable[] timedVariables;

        TptBinSession(File file, Properties params, boolean interactive) throws IOException {
            this.file = file;

            try {
                this.dataInStream = new DataInputStreamWithPosition(new FileInputStream(file));
                // The header read overwrites this with the first block's offset; 0 means the file
                // has no data blocks.
                this.nextDataBlock = 0;

                this.timedVariables = readHeader();
                // With zero declared channels the data blocks are never read, even if the header
                // names one, and the result stays empty.
                if (timedVariables.length == 0) {
                    return;
                }

                // Each readDataBlock replaces nextDataBlock with the offset stored in the block it
                // is parsing, so this loop follows the chain until a block stores 0.
                while (this.nextDataBlock != 0) {
                    readDataBlock();
                }
            } finally {
                // The stream is closed whether or not parsing succeeded; it is null here only when
                // opening the file threw.
                if (dataInStream != null) {
                    dataInStream.close();
                }
            }
        }

        public File getFile() {
            return file;
        }

        /**
         * A linear search by exact name that returns the first match, or null. Only channels that
         * received data in some block can be found.
         */
        public TimedVariable getSignal(String name) {
            for (TimedVariable v : result.getTimedVariables()) {
                if (v.getName().equals(name)) {
                    return v;
                }
            }
            return null;
        }

        public List<SignalHeader> getSignalHeaders() {
            List<SignalHeader> res = new LinkedList<>();
            for (TimedVariable v : result.getTimedVariables()) {
                res.add(new SignalHeader(v.getName(), v.getDataType()));
            }
            return res;
        }

        /**
         * Returns a new list, so sorting or removing from it leaves the session's list unchanged;
         * the TimedVariable objects themselves are shared.
         */
        public List<TimedVariable> getSignals() {
            return new ArrayList<>(result.getTimedVariables());
        }

        /**
         * Output order follows the names argument. Unknown names are dropped without error, and a
         * repeated name yields the same variable twice.
         */
        public List<TimedVariable> getSignals(List<String> names) {
            List<TimedVariable> res = new LinkedList<>();
            for (String name : names) {
                TimedVariable v = getSignal(name);
                if (v != null) {
                    res.add(v);
                }
            }
            return res;
        }

        public void close() {
            result = null;
        }

        @Override
        protected void finalize() {
            close();
        }

        /** Checks the file identifier and version header */
        private void checkFileIdentAndVersion() throws IOException {
            byte[] buffer = new byte[64];
            // Only the first seven bytes are used: six identifier bytes followed by the version
            // byte.
            dataInStream.read(buffer, 0, TPTBIN_FILE_IDENT.length + 1);

            for (int i = 0; i < TPTBIN_FILE_IDENT.length; i++) {
                if (buffer[i] != TPTBIN_FILE_IDENT[i]) {
                    logger.info("TPTBIN Identifier missing. Not a TPTBIN File");
                    throw new IOException("TPTBIN Identifier not found");
                }
            }

            // The version byte directly after the identifier must equal TPTBIN_VERSION; anything
            // else rejects the file.
            if (buffer[TPTBIN_FILE_IDENT.length] != TPTBIN_VERSION) {
                logger.info("TPTBIN Wrong Fileformatversion." + " File has version " + buffer[TPTBIN_FILE_IDENT.length]
                        + " supported is version " + TPTBIN_VERSION);
                throw new IOException("TPTBIN Wrong Fileformatversion." + " File has version "
                        + buffer[TPTBIN_FILE_IDENT.length] + " supported is version " + TPTBIN_VERSION);
            }
        }

        /** Reads a single data block from the input stream. */
        private void readDataBlock() throws IOException {
            Chunk.Regular[] chunks = null;
            try {
                // Offsets are absolute. The stream skips forward when it is before the block
                // start. If it is already at or past that start, reading continues from the
                // current position.
                if (this.dataInStream.getPosition() < nextDataBlock) {
                    this.dataInStream.skip((int) (nextDataBlock - this.dataInStream.getPosition()));
                }
                // The block's first field is the offset of the following block, with 0 marking the
                // last block.
                nextDataBlock = dataInStream.readUint32();

                // Start time and step size are shared by every chunk this block creates.
                long starttime = dataInStream.readInt64();
                long stepsize = dataInStream.readInt64();
                int numberOfChannels = dataInStream.readUInt16();
                chunks = new Chunk.Regular[numberOfChannels];

                for (int i = 0; i < numberOfChannels; i++) {
                    // The index is a position in the header's channel array. An index outside it
                    // throws, and the exception is rewrapped at the catch below.
                    int channelIndex = dataInStream.readUInt16();
                    TimedVariable timedVariable = timedVariables[channelIndex];
                    // Without this check, a channel referenced by several blocks would be added to
                    // the result repeatedly; the result keeps order of first appearance.
                    if (!result.getTimedVariables().contains(timedVariable)) {
                        // timedVariable not yet in result -> add it
                        result.add(timedVariable);
                    }
                    // Each block appends a fresh chunk, so a channel that appears in N blocks ends
                    // up with N chunks in file order.
                    Chunk.Regular chunk = ChunkFactory.createRegular(timedVariable.getDataType(), starttime, stepsize);
                    timedVariable.addChunk(chunk);
                    chunk.setResult(Result.fromInt(dataInStream.readUInt8()));
                    // An empty or null comment leaves the chunk without a comment.
                    String comment = dataInStream.readString();
                    if (comment != null && !comment.equals("")) {
                        chunk.setComment(comment);
                    }
                    chunks[i] = chunk;
                }
                readDataBlockDataLine(chunks);
            } catch (Exception e) {
                // Any exception from the block, including stream errors and bad indices, is
                // reported as an invalid data block with the cause attached.
                throw new InvalidFormatException("Invalid data block format", e);
            }
        }

        /** Reads <tt>dataBlock</tt>.dataLine from TPTBIN File. */
        private void readDataBlockDataLine(Chunk.Regular[] chunks) throws IOException {
            try {
                // Each row starts with a marker byte: any nonzero value means a row follows, and 0
                // ends the block. For example, with an INT16 and an INT32 channel, each row is 1 +
                // 2 + 4 = 7 bytes, then a single 0 byte ends the block.
                for (int magicNumber = 1; (magicNumber = dataInStream.readUInt8()) != 0;) {
                    for (Chunk.Regular chunk : chunks) {
                        // Values are read in the order of the chunks array, which is the channel
                        // order of the block header.
                        chunk.add(readValue(chunk.getDataType()));
                    }
                }
            } catch (Exception e) {
                throw new InvalidFormatException("Invalid channel data format", e);
            }
        }

        /** Reads the header section of the given file */
        public TimedVariable[] readHeader(File file) throws IOException {
            // Opens its own stream and closes it afterwards, replacing the session's stream,
            // nextDataBlock and timedVariables fields with this file's header data.
            this.dataInStream = null;
            try {
                this.dataInStream = new DataInputStreamWithPosition(new FileInputStream(file));
                return readHeader();
            } finally {
                if (this.dataInStream != null) {
                    this.dataInStream.close();
                }
            }
        }

        /** Reads the whole Header Section of the TPTBinFile */
        private TimedVariable[] readHeader() throws IOException {
            checkFileIdentAndVersion();
            try {
                nextDataBlock = dataInStream.readUint32();
                int numberOfChannels = dataInStream.readUInt16();
                // Kept in the field as well as returned, because readDataBlock resolves channel
                // indices against it.
                timedVariables = new TimedVariable[numberOfChannels];
                logger.debug("Reading " + numberOfChannels + " channels from stream");
                for (int i = 0; i < numberOfChannels; ++i) {
                    timedVariables[i] = readChannelHeader();
                }
            } catch (Exception e) {
                throw new InvalidFormatException("Invalid file header", e);
            }

            return timedVariables;
        }

        /** Reads the Channel Header */
        private TimedVariable readChannelHeader() throws IOException {
            // Channel header layout: a uint32 id, a uint8 type code, an 8-byte default-value
            // field, one attribute byte, then the name string.
            long channelId = dataInStream.readUint32();
            BaseType channelType = getType(dataInStream.readUInt8());
            // The default value is read only to advance the stream and is not stored. If its byte
            // form is 2 bytes long, for example, 6 more bytes are skipped, so the attribute byte
            // is read right after the 8-byte field.
            Const defaultValue = readValue(channelType);
            // the default value occupies a fixed field of 8 bytes
            dataInStream.skip(8 - defaultValue.toBytes().length);
            int attributes = dataInStream.read();
            String name = dataInStream.readString();
            TimedVariable variable = new TimedVariable(name, channelType);
            // Only bit 3 matters: an attribute byte of 0x0C sets the flag, while 0x04 clears it.
            variable.setTptOutputOrLocal((attributes & TPT_OUTPUT_OR_LOCAL_BIT) != 0);
            variable.setId(channelId);
            logger.debug("Created new variable " + name + " with type " + channelType);
            return variable;
        }

        private BaseType getType(int channelType) throws IOException {
            try {
                // An unknown type code surfaces as IndexOutOfBoundsException and is reported as an
                // IOException naming the code.
                return BaseType.baseTypeForTypeCode(channelType);
            } catch (IndexOutOfBoundsException e) {
                throw new IOException("Unknown channel type " + channelType);
            }
        }

        /** Reads a Value with the corresponding Type from the Stream */
        private Const readValue(BaseType type) throws IOException {
            // How many bytes are consumed depends on the type, so the type must match the file's
            // layout or every following read is shifted.
            try {
                if (type == BaseType.UINT8) {
                    return new CUInt8(dataInStream.readUInt8());
                } else if (type == BaseType.INT8) {
                    return new CInt8(dataInStream.readInt8());
                } else if (type == BaseType.UINT16) {
                    return new CUInt16(dataInStream.readUInt16());
                } else if (type == BaseType.INT16) {
                    return new CInt16(dataInStream.readInt16());
                } else if (type == BaseType.UINT32) {
                    return new CUInt32(dataInStream.readUint32());
                } else if (type == BaseType.INT32) {
                    return new CInt32(dataInStream.readInt32());
                } else if (type == BaseType.INT64) {
                    return new CInt64(dataInStream.readInt64());
                } else if (type == BaseType.FLOAT) {
                    return new CFloat(dataInStream.readFloat());
                } else if (type == BaseType.DOUBLE) {
                    return new CDouble(dataInStream.readDouble());
                } else if (type == BaseType.BOOLEAN) {
                    return new CBoolean(dataInStream.readBoolean());
                }
            } catch (OutOfLimitsException e) {
                // When a constructor rejects the value, the bytes have already been consumed; the
                // warning is logged and the type's default constant is returned instead.
                logger.warn("Value is out of bounds", e);
            }
            // Also reached for a type that has no branch above; in that case no bytes are read.
            return Const.getDefaultConstFor(type);
        }

    }

    protected final static Logger logger = Logger.getLogger(TptBinImporter.class);

}
