/*
 * Parses one SCTE-35 splice info section from a ByteBuffer into Media3 Metadata. decode reads the
 * fixed header bit by bit to get the 33-bit PTS adjustment, the command length and the command
 * type. It then hands the byte reader, positioned past the header, to the Media3 parser for that
 * command type. One timestamp adjuster is kept across calls and replaced when the input's
 * subsample offset changes.
 */
package app.scte35;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.scte35.PrivateCommand;
import androidx.media3.extractor.metadata.scte35.SpliceCommand;
import androidx.media3.extractor.metadata.scte35.SpliceInsertCommand;
import androidx.media3.extractor.metadata.scte35.SpliceNullCommand;
import androidx.media3.extractor.metadata.scte35.SpliceScheduleCommand;
import androidx.media3.extractor.metadata.scte35.TimeSignalCommand;

import java.nio.ByteBuffer;

import app.decoder.DecoderInput;
import app.decoder.MetadataDecoder;
import app.parsing.ParsableBitArray;
import app.parsing.ParsableByteArray;
import app.parsing.TimestampAdjuster;

/**
 * Decodes splice info sections and produces splice commands.
 */
public final class Scte35Decoder extends MetadataDecoder {

    /**
     * Both readers are reused by every decode call, which resets them onto the new buffer's data.
     */
    public final ParsableByteArray parsableBytes;
    public final ParsableBitArray bitArray;
    public TimestampAdjuster timestampAdjuster;

    /**
     * Creates a new SCTE-35 decoder.
     */
    public Scte35Decoder() {
        parsableBytes = new ParsableByteArray();
        bitArray = new ParsableBitArray();
    }

    @SuppressWarnings("ByteBufferBackingArray")
    @Override
    public Metadata decode(DecoderInput inputBuffer, ByteBuffer buffer) {
        // Start a new timestamp adjuster when the input's subsample offset no longer matches the
        // current one.
        if (timestampAdjuster == null
                || inputBuffer.subsampleOffsetUs != timestampAdjuster.f()) {
            // Example: timeUs 5,000,000 and subsampleOffsetUs 1,000,000 pass 4,000,000 to the call
            // below.
            timestampAdjuster = new TimestampAdjuster(inputBuffer.timeUs);
            timestampAdjuster.a(
                    inputBuffer.timeUs - inputBuffer.subsampleOffsetUs);
        }

        // The backing array and the limit, not the position, are handed to both readers.
        byte[] data = buffer.array();
        int size = buffer.limit();
        parsableBytes.reset(data, size);
        bitArray.reset(data, size);
        bitArray.r(39); // tableId (8), sectionSyntaxIndicator (1), privateIndicator (1), reserved
        // (2), sectionLength (12), protocolVersion (8), encryptedPacket (1), encryptedAlgorithm (6).
        long ptsAdjustment = bitArray.readBits(1);
        // The 33-bit PTS adjustment is the single top bit shifted above the next 32; for example,
        // a top bit of 1 and low bits of 5 give 4,294,967,301.
        ptsAdjustment = (ptsAdjustment << 32) | bitArray.readBits(32);
        bitArray.r(20); // cwIndex (8), tier (12).
        int spliceCommandLength = bitArray.readBits(12);
        int spliceCommandType = bitArray.readBits(8);

        // The header widths read above sum to 39 + 33 + 20 + 12 + 8 = 112 bits, which is where the
        // 14 bytes come from.
        parsableBytes.V(14); // Skip the 14 header bytes already read through bitArray.

        SpliceCommand command = null;
        switch (spliceCommandType) {
            case 0: // splice_null
                command = new SpliceNullCommand();
                break;
            case 4: // splice_schedule
                command = SpliceScheduleCommand.parseFromSection(parsableBytes);
                break;
            case 5: // splice_insert
                command = SpliceInsertCommand.parseFromSection(parsableBytes, ptsAdjustment,
                        timestampAdjuster);
                break;
            case 6: // time_signal
                command = TimeSignalCommand.parseFromSection(parsableBytes, ptsAdjustment, timestampAdjuster);
                break;
            case 255: // private_command
                // spliceCommandLength is passed only to the private command parser.
                command = PrivateCommand.parseFromSection(parsableBytes, spliceCommandLength, ptsAdjustment);
                break;
            default:
                // Do nothing.
                break;
        }
        // Unknown command types, and any parser that returns null, yield an empty Metadata rather
        // than null.
        return command == null ? new Metadata() : new Metadata(command);
    }
}
