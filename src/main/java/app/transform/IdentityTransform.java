package app.transform;

import a0.x_2;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import u.d_2;

import x.k_2;

/**
 * A transformation that returns the passed-in resource without modifying it.
 *
 * @param <T> The type of resource handled by the transformation.
 */
public final class IdentityTransform<T> implements k_2<T> {
  /**
   * Shared instance for callers; the class keeps no state, so one instance serves every resource
   * type.
   */
  public static final IdentityTransform INSTANCE = new IdentityTransform<>();

  @NonNull
  @Override
  public x_2 a(
      @NonNull d_2 context, @NonNull x_2 resource, int requestedWidth, int requestedHeight) {
    // The same resource object comes back, so requested width and height have no effect.
    return resource;
  }

  /**
   * Nothing is written to the digest, so this transformation adds nothing to any cache key built
   * from it.
   */
  @Override
  public void b(@NonNull MessageDigest messageDigest) {
    // Do nothing.
  }
}
