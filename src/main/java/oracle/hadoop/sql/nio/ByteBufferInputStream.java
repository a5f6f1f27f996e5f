/*
 * Reads a ByteBuffer through the InputStream interface, taking bytes from its current position
 * onward, so every read also moves the position of the buffer it was given.
 */
package oracle.hadoop.sql.nio;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * An InputStream over the remaining bytes of a ByteBuffer.
 */
public class ByteBufferInputStream extends InputStream
{
  private final ByteBuffer buf;

  public ByteBufferInputStream(ByteBuffer buf)
  {
    this.buf = buf;
  }

  @Override
  public int read()
  {
    // Masks to 0-255, so a byte of 0xFF reads as 255 instead of -1, the value that marks the end.
    return buf.hasRemaining() ? (buf.get() & 0xff) : -1;
  }

  @Override
  public int read(byte[] b, int off, int len)
  {
    if (len == 0) return 0;
    if (!buf.hasRemaining()) return -1;
    len = Math.min(len, buf.remaining());
    buf.get(b, off, len);
    return len;
  }

  @Override
  public int available()
  {
    return buf.remaining();
  }
}
