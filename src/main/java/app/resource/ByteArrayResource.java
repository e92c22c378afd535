/*
 * Wraps a non-null byte array as a w_2 resource. a() reports the array length, b() reports
 * byte[].class, get() returns the same array instance, and recycle() releases nothing.
 */
package app.resource;

import androidx.annotation.NonNull;

import b0.w_2;

import java.util.Objects;

/**
 * A {@link w_2} wrapping a byte array.
 */
public final class ByteArrayResource implements w_2<byte[]> {
  public final byte[] bytes;

  public ByteArrayResource(final byte[] bytes) {
    // Null is rejected here, so a() and get() never see a null array.
    this.bytes = Objects.requireNonNull(bytes, "Argument must not be null");
  }

  @Override
  public int a() {
    return bytes.length;
  }

  @NonNull
  @Override
  public Class<byte[]> b() {
    return byte[].class;
  }

  @NonNull
  @Override
  public byte[] get() {
    return bytes;
  }

  @Override
  public void recycle() {
    // Do nothing.
  }
}
