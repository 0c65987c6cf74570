package io.stream;

import java.util.Optional;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;

/**
 * An {@link InputStream} which may start with a stream header. The parsed
 * header, if any, is made available separately from the remaining data.
 */
public final class HeaderedInputStream extends FilterInputStream {

  /**
   * This is null when the stream had no header.
   */
  public final StreamHeader header;

  public HeaderedInputStream(InputStream in, StreamHeader header) {
    super(in);

    this.header = header;
  }

  /**
   * Reads up to HEADER_LENGTH bytes and then replays the ones that are not header. For example, if
   * 16 bytes are read and the header is 10 long, bytes 10–15 come before the rest of in.
   */
  public static HeaderedInputStream fromStream(InputStream in) throws IOException {
    byte[] head = IoUtils.readFully(in, StreamHeader.HEADER_LENGTH);
    StreamHeader header = StreamHeader.parse(head).orElse(null);
    if (header == null) {
      // we read bytes that we didn't mean to. Re-insert them
      return new HeaderedInputStream(new SequenceInputStream(new ByteArrayInputStream(head), in), null);
    } else {
      // re-insert any data we read that was past the end of the header
      int headerLen = header.getHeaderLength();
      if (headerLen == head.length) {
        return new HeaderedInputStream(in, header);
      } else {
        // Relies on headerLen being no greater than head.length.
        ByteArrayInputStream partial = new ByteArrayInputStream(head, headerLen, head.length - headerLen);
        SequenceInputStream merged = new SequenceInputStream(partial, in);
        return new HeaderedInputStream(merged, header);
      }
    }
  }

  public Optional<StreamHeader> getHeader() {
    return Optional.ofNullable(header);
  }
}
