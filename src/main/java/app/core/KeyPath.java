package app.core;

import androidx.annotation.CheckResult;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Pattern of keys for matching a tree of named elements. "*" matches one level, "**" matches any
 * number of levels, and "__container" always matches.
 */
public final class KeyPath {
    public final List<String> keys;
    @Nullable
    public PropertyResolver resolvedElement;

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public final int matchDepth(String key, int depth) {
        if ("__container".equals(key)) {
            return 0;
        }
        if (!this.keys.get(depth).equals("**")) {
            return 1;
        }
        // A trailing "**" never advances because it matches everything below.
        if (depth == this.keys.size() - 1) {
            return 0;
        }
        return this.keys.get(depth + 1).equals(key) ? 2 : 0;
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public final boolean matchesAt(String key, int depth) {
        boolean matches = false;
        if ("__container".equals(key)) {
            return true;
        }
        // Past the end of the pattern nothing matches except the "__container" key checked above.
        if (depth >= this.keys.size()) {
            return false;
        }
        if (this.keys.get(depth).equals(key) || this.keys.get(depth).equals("**") || this.keys.get(depth).equals("*")) {
            matches = true;
        }
        return matches;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("KeyPath{keys=");
        builder.append(this.keys);
        builder.append(",resolved=");
        builder.append(this.resolvedElement != null);
        builder.append('}');
        return builder.toString();
    }

    /**
     * Copies keys into an ArrayList so addKey can grow the copy without touching this path. The
     * varargs constructor's Arrays.asList list is fixed-size and would throw on add.
     */
    public KeyPath(KeyPath keyPath) {
        this.keys = new ArrayList<>(keyPath.keys);
        this.resolvedElement = keyPath.resolvedElement;
    }

    public KeyPath(String... keys) {
        this.keys = Arrays.asList(keys);
    }

    /**
     * Returns a new path; the receiver is unchanged, so the result must be used.
     */
    @CheckResult
    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public final KeyPath addKey(String key) {
        KeyPath keyPath = new KeyPath(this);
        keyPath.keys.add(key);
        return keyPath;
    }

    public final boolean endsWithGlobStar() {
        return this.keys.get(this.keys.size() - 1).equals("**");
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public final boolean fullyResolvesTo(String key, int depth) {
        if (depth >= this.keys.size()) {
            return false;
        }
        boolean isLastKey = depth == this.keys.size() - 1;
        String keyAtDepth = this.keys.get(depth);
        boolean resolvesHere;
        if (!keyAtDepth.equals("**")) {
            boolean keyMatches;
            if (keyAtDepth.equals(key) || keyAtDepth.equals("*")) {
                keyMatches = true;
            } else {
                keyMatches = false;
            }
            resolvesHere = false;
            if (isLastKey || (depth == this.keys.size() - 2 && endsWithGlobStar())) {
                resolvesHere = true;
            }
            if (resolvesHere && keyMatches) {
                return true;
            }
            return false;
        } else if (!isLastKey && this.keys.get(depth + 1).equals(key)) {
            // "**" followed by key resolves if that key is last, or second-last before a trailing
            // "**".
            if (depth == this.keys.size() - 2 || (depth == this.keys.size() - 3 && endsWithGlobStar())) {
                return true;
            }
            return false;
        } else if (isLastKey) {
            return true;
        } else {
            // A glob with two or more pattern keys still after it cannot resolve yet.
            if (depth + 1 < this.keys.size() - 1) {
                return false;
            }
            return this.keys.get(depth + 1).equals(key);
        }
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public final boolean shouldPropagate(String key, int depth) {
        // Keep descending while pattern keys remain below this depth, at any "**", or for
        // containers.
        if ("__container".equals(key) || depth < this.keys.size() - 1 || this.keys.get(depth).equals("**")) {
            return true;
        }
        return false;
    }

    @RestrictTo({RestrictTo.Scope.LIBRARY})
    public final KeyPath withResolver(PropertyResolver propertyResolver) {
        KeyPath keyPath = new KeyPath(this);
        keyPath.resolvedElement = propertyResolver;
        return keyPath;
    }
}
