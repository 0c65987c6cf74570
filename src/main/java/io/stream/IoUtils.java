package io.stream;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** Stream reading helpers. */
public final class IoUtils {
  private IoUtils() {}

  /** Reads until max bytes are read or the stream ends; the result is shorter only at the end of the stream. */
  public static byte[] readFully(InputStream in, int max) throws IOException {
    byte[] buffer = new byte[max];
    int count = 0;
    while (count < max) {
      int read = in.read(buffer, count, max - count);
      if (read < 0) break;
      count += read;
    }
    return count == max ? buffer : Arrays.copyOf(buffer, count);
  }
}
