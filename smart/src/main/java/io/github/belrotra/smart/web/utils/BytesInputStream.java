/*
 * Byte input stream that exposes its whole backing array and its full length, whatever the read
 * position.
 */
package io.github.belrotra.smart.web.utils;

import java.io.ByteArrayInputStream;

public class BytesInputStream extends ByteArrayInputStream{

  public BytesInputStream(byte[] buf) {
    super(buf);
  }
  
  public byte[] getBytes() {
    return buf;
  }
  
  public int getSize() {
    return buf.length;
  }

}
