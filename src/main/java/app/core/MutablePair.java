package app.core;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.util.Pair;

/**
 * Mutable pair for reuse as a lookup key. It compares equal to androidx Pair, not to other
 * MutablePair instances.
 */
@RestrictTo({RestrictTo.Scope.LIBRARY})
public final class MutablePair<T> {
    @Nullable
    public T first;
    @Nullable
    public T second;

    @Override
    public final boolean equals(Object other) {
        boolean equal = false;
        // Only an androidx Pair can be equal, so a MutablePair is never equal even to itself.
        if (!(other instanceof Pair)) {
            return false;
        }
        Pair pair = (Pair) other;
        Object otherValue = pair.first;
        T value = this.first;
        // Null-safe comparison of both fields; the assignments inside the condition reuse the
        // locals for the second field.
        if ((otherValue == value || (otherValue != null && otherValue.equals(value))) && ((otherValue = pair.second) == (value = this.second) || (otherValue != null && otherValue.equals(value)))) {
            equal = true;
        }
        return equal;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("Pair{");
        builder.append(String.valueOf(this.first));
        builder.append(" ");
        builder.append(String.valueOf(this.second));
        builder.append("}");
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        // XOR of the field hashes with null counted as 0, which matches androidx Pair's hashCode
        // so equal values hash alike.
        int secondHash = 0;
        int firstHash = this.first == null ? 0 : this.first.hashCode();
        if (this.second != null) {
            secondHash = this.second.hashCode();
        }
        return firstHash ^ secondHash;
    }
}
