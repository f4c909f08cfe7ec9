/*
 * Turns an EventMessage into bytes in the layout EmsgDecoder reads back: schemeIdUri and value,
 * each followed by a zero byte, then durationMs and id as 8-byte big-endian longs, then the
 * message data.
 */
package app.emsg;

import androidx.media3.extractor.metadata.emsg.EventMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class EventMessageSerializer {
  /**
   * One buffer per instance is reset at the start of each call, so calls on the same instance must
   * not overlap.
   */
  public final ByteArrayOutputStream buffer;
  public final DataOutputStream stream;

  public EventMessageSerializer() {
    buffer = new ByteArrayOutputStream(512);
    stream = new DataOutputStream(buffer);
  }

  public byte[] serialize(EventMessage eventMessage) {
    buffer.reset();
    try {
      writeNullTerminated(stream, eventMessage.schemeIdUri);
      // A null value is written as only its zero terminator.
      String value = eventMessage.value != null ? eventMessage.value : "";
      writeNullTerminated(stream, value);
      stream.writeLong(eventMessage.durationMs);
      stream.writeLong(eventMessage.id);
      stream.write(eventMessage.messageData);
      stream.flush();
      return buffer.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public static void writeNullTerminated(DataOutputStream stream, String text)
      throws IOException {
    // writeBytes keeps only the low eight bits of each char.
    stream.writeBytes(text);
    stream.writeByte(0);
  }
}
