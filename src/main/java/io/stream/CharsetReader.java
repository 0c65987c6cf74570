package io.stream;

import java.util.Objects;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

/**
 * An {@link InputStreamReader} that imposes a {@link Charset} and makes it
 * available publicly.
 */
public final class CharsetReader extends InputStreamReader {

  /**
   * This is the same Charset given to the superclass, exposed as an object rather than the name
   * returned by getEncoding.
   */
  public final Charset charset;

  public CharsetReader(InputStream input, Charset charset) {
    super(input, charset);

    Objects.requireNonNull(charset);
    this.charset = charset;
  }

  public Charset getCharset() {
    return charset;
  }
}
