/*
 * Decodes one event message from a buffer's backing array and returns it as the only entry of a
 * Metadata. parseEventMessage reads the same field order that EventMessageSerializer writes: two
 * zero-terminated strings, two longs, then all remaining bytes as the message data.
 */
package app.emsg;

import androidx.media3.common.Metadata;
import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.nio.ByteBuffer;
import java.util.Arrays;

import metadata.DecoderInput;
import metadata.MetadataDecoder;

import util.Assertions;
import util.ParsableByteArray;

public final class EmsgDecoder extends MetadataDecoder {

  @Override
  public Metadata decode(DecoderInput input, ByteBuffer buffer) {
    ByteBuffer data = buffer;
    // The buffer must expose a backing array; bytes are taken from index zero up to the limit, and
    // the buffer's position and array offset play no part.
    ParsableByteArray emsgData = new ParsableByteArray(data.array(), data.limit());
    EventMessage eventMessage = parseEventMessage(emsgData);
    Metadata.Entry[] entries = new Metadata.Entry[] { eventMessage };
    return new Metadata(entries);
  }

  public EventMessage parseEventMessage(ParsableByteArray emsgData) {
    String schemeIdUri =
        Assertions.checkNotNull(emsgData.readNullTerminatedString());
    String value =
        Assertions.checkNotNull(emsgData.readNullTerminatedString());
    long durationMs = emsgData.readLong();
    long id = emsgData.readLong();
    // Everything after the id up to the limit becomes the message data, which may be empty.
    byte[] rawMessageData =
        Arrays.copyOfRange(emsgData.getData(), emsgData.getPosition(), emsgData.getLimit());
    return new EventMessage(schemeIdUri, value, durationMs, id, rawMessageData);
  }
}
