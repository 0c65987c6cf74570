package io.stream;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

/** A byte-order mark at the start of a text stream and the charset it names. */
public final class StreamHeader {

  /** The longest mark (UTF-32) is 4 bytes. */
  public static final int HEADER_LENGTH = 4;

  public final Charset charset;
  private final int length;

  private StreamHeader(Charset charset, int length) {
    this.charset = charset;
    this.length = length;
  }

  /** The mark at the start of head, if any; UTF-32 LE is tried before UTF-16 LE, whose mark it begins with. */
  public static Optional<StreamHeader> parse(byte[] head) {
    if (startsWith(head, 0xEF, 0xBB, 0xBF)) return Optional.of(new StreamHeader(StandardCharsets.UTF_8, 3));
    if (startsWith(head, 0x00, 0x00, 0xFE, 0xFF)) return Optional.of(new StreamHeader(Charset.forName("UTF-32BE"), 4));
    if (startsWith(head, 0xFF, 0xFE, 0x00, 0x00)) return Optional.of(new StreamHeader(Charset.forName("UTF-32LE"), 4));
    if (startsWith(head, 0xFE, 0xFF)) return Optional.of(new StreamHeader(StandardCharsets.UTF_16BE, 2));
    if (startsWith(head, 0xFF, 0xFE)) return Optional.of(new StreamHeader(StandardCharsets.UTF_16LE, 2));
    return Optional.empty();
  }

  private static boolean startsWith(byte[] head, int... mark) {
    if (head.length < mark.length) return false;
    for (int i = 0; i < mark.length; i++) if ((head[i] & 0xFF) != mark[i]) return false;
    return true;
  }

  public int getHeaderLength() {
    return length;
  }
}
