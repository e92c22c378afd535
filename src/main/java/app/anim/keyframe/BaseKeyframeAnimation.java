/*
 * Turns a progress number into a keyframed value. setProgress clamps the input to the range the
 * keyframe wrapper covers, stores it, lets the wrapper move to the keyframe that holds it and
 * notifies listeners when the wrapper reports a change. getValue then converts the stored progress
 * into a fraction inside the current keyframe, eases it with that keyframe's d.getInterpolation
 * and asks the subclass's getValueInternal for the value, unless the wrapper says the previous
 * value can be returned again.
 */
package app.anim.keyframe;

import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseKeyframeAnimation<K, A> {
    /**
     * Both are read lazily from the wrapper, with -1 meaning not read yet; once set they are kept
     * for the life of this object.
     */
    public float cachedEndProgress;
    public float cachedStartProgress;
    @Nullable
    public A cachedValue;
    /**
     * When true, linearKeyframeProgress yields 0, so the eased fraction is d.getInterpolation(0)
     * throughout each keyframe.
     */
    public boolean discrete;
    public final KeyframeWrapper<K> keyframeWrapper;
    public final ArrayList<AnimationListener> listeners;
    /**
     * Last value accepted by setProgress after clamping; it starts at 0, so a first call that
     * clamps to 0 changes nothing and notifies no one.
     */
    public float progress;
    /**
     * When set, getValue recomputes on every call; subclasses offer it the keyframe's two end
     * values and return a non-null answer in place of their own.
     */
    @Nullable
    public r.c_2<A> valueCallback;

    public interface AnimationListener {
        void onValueChanged();
    }

    /**
     * Hides how many keyframes there are: it reports the covered progress range, tracks the
     * current keyframe as progress moves, and decides whether the previous value can be reused.
     */
    public interface KeyframeWrapper<T> {
        boolean isCacheValid(float f);

        r.a_2<T> getCurrentKeyframe();

        boolean updateProgress(float f);

        @FloatRange(from = 0.0d, to = 1.0d)
        float getEndProgress();

        @FloatRange(from = 0.0d, to = 1.0d)
        float getStartProgress();

        boolean isEmpty();
    }

    /**
     * Chosen for an empty list; setProgress checks isEmpty and does nothing, while getValue
     * reaches getCurrentKeyframe and throws IllegalStateException.
     */
    public static final class EmptyKeyframeWrapper<T> implements KeyframeWrapper<T> {
        @Override
        public final float getStartProgress() {
            return 0.0f;
        }

        @Override
        public final float getEndProgress() {
            return 1.0f;
        }

        @Override
        public final boolean isCacheValid(float f) {
            throw new IllegalStateException("not implemented");
        }

        @Override
        public final boolean updateProgress(float f) {
            return false;
        }

        @Override
        public final boolean isEmpty() {
            return true;
        }

        @Override
        public final r.a_2<T> getCurrentKeyframe() {
            throw new IllegalStateException("not implemented");
        }
    }

    public static final class MultiKeyframeWrapper<T> implements KeyframeWrapper<T> {
        @NonNull
        public r.a_2<T> currentKeyframe;
        public final List<? extends r.a_2<T>> keyframes;
        public r.a_2<T> lastKeyframe = null;
        public float lastProgress = -1.0f;

        @Override
        public final float getStartProgress() {
            return this.keyframes.get(0).b();
        }

        @Override
        public final float getEndProgress() {
            return this.keyframes.get(this.keyframes.size() - 1).a();
        }

        public MultiKeyframeWrapper(List<? extends r.a_2<T>> list) {
            this.keyframes = list;
            // currentKeyframe is still null here, so findKeyframe's skip test cannot match and
            // progress 0 is placed by range alone.
            this.currentKeyframe = findKeyframe(0.0f);
        }

        @Override
        public final boolean isCacheValid(float f) {
            r.a_2 keyframe = this.lastKeyframe;
            r.a_2 keyframe2 = this.currentKeyframe;
            // A hit needs the same keyframe object and the same fraction as the previous call; a
            // miss records the current pair, so two identical calls in a row return false, then
            // true.
            if (keyframe == keyframe2) {
                if (this.lastProgress == f) {
                    return true;
                }
            }
            this.lastKeyframe = keyframe2;
            this.lastProgress = f;
            return false;
        }

        @Override
        public final boolean updateProgress(float f) {
            // Outside the current keyframe's half-open range from b() to a(), a new keyframe is
            // looked up and a change is reported; inside it, the result is the negation of c() on
            // that keyframe.
            if (!(f >= this.currentKeyframe.b() && f < this.currentKeyframe.a())) {
                this.currentKeyframe = findKeyframe(f);
                return true;
            } else if (this.currentKeyframe.c()) {
                return false;
            } else {
                return true;
            }
        }

        // Searches from the end, skipping the current keyframe; falls back to the first one
        public final r.a_2<T> findKeyframe(float f) {
            List list = this.keyframes;
            r.a_2 keyframe = (r.a_2) list.get(list.size() - 1);
            // The last keyframe takes any f at or above its b(), with no upper bound. With ranges
            // [0, 0.3), [0.3, 0.6) and [0.6, 1]: 0.7 returns the last at once, 0.4 matches index 1
            // in the loop, 0.1 falls through to index 0.
            if (f >= keyframe.b()) {
                return keyframe;
            }
            for (int size = list.size() - 2; size >= 1; size--) {
                keyframe = (r.a_2) list.get(size);
                if (this.currentKeyframe == keyframe) {
                    continue;
                } else if (f >= keyframe.b() && f < keyframe.a()) {
                    return keyframe;
                }
            }
            return (r.a_2) list.get(0);
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }

        @Override
        @NonNull
        public final r.a_2<T> getCurrentKeyframe() {
            return this.currentKeyframe;
        }
    }

    public static final class SingleKeyframeWrapper<T> implements KeyframeWrapper<T> {
        public float cachedProgress = -1.0f;
        @NonNull
        public final r.a_2<T> keyframe;

        @Override
        public final float getStartProgress() {
            return this.keyframe.b();
        }

        @Override
        public final float getEndProgress() {
            return this.keyframe.a();
        }

        public SingleKeyframeWrapper(List<? extends r.a_2<T>> list) {
            this.keyframe = list.get(0);
        }

        @Override
        public final boolean isCacheValid(float f) {
            // cachedProgress starts at -1; each different fraction misses and is recorded, and an
            // immediate repeat of it hits.
            if (this.cachedProgress == f) {
                return true;
            }
            this.cachedProgress = f;
            return false;
        }

        @Override
        public final boolean updateProgress(float f) {
            // The keyframe never changes, so only c() decides whether listeners are told.
            return !this.keyframe.c();
        }

        @Override
        public final boolean isEmpty() {
            return false;
        }

        @Override
        public final r.a_2<T> getCurrentKeyframe() {
            return this.keyframe;
        }
    }

    public BaseKeyframeAnimation(List<? extends r.a_2<K>> list) {
        this.listeners = new ArrayList(1);
        this.discrete = false;
        this.progress = 0.0f;
        this.cachedValue = null;
        this.cachedStartProgress = -1.0f;
        this.cachedEndProgress = -1.0f;
        // An empty list gives EmptyKeyframeWrapper, one keyframe SingleKeyframeWrapper, more
        // MultiKeyframeWrapper.
        this.keyframeWrapper = list.isEmpty() ? new EmptyKeyframeWrapper() : list.size() == 1 ? new SingleKeyframeWrapper(list) : new MultiKeyframeWrapper(list);
    }

    public final void addUpdateListener(AnimationListener animationListener) {
        this.listeners.add(animationListener);
    }

    public void setProgress(@FloatRange(from = 0.0d, to = 1.0d) float f) {
        if (!keyframeWrapper.isEmpty()) {
            if (this.cachedStartProgress == -1.0f) {
                this.cachedStartProgress = keyframeWrapper.getStartProgress();
            }
            // Clamp the progress to the range covered by the keyframes
            float f2 = this.cachedStartProgress;
            // Example with a range of 0.2 to 0.8: 0.1 becomes 0.2, 0.9 becomes 0.8 and 0.5 passes
            // through.
            if (f < f2) {
                if (f2 == -1.0f) {
                    this.cachedStartProgress = keyframeWrapper.getStartProgress();
                }
                f = this.cachedStartProgress;
            } else if (f > endProgress()) {
                f = endProgress();
            }
            // An unchanged progress skips the wrapper and the listeners entirely.
            if (f != this.progress) {
                this.progress = f;
                if (keyframeWrapper.updateProgress(f)) {
                    notifyListeners();
                }
            }
        }
    }

    /**
     * Calls listeners in the order they were added; the size is re-read on each pass, so one added
     * during the loop is called too.
     */
    public void notifyListeners() {
        int i = 0;
        while (true) {
            if (i < this.listeners.size()) {
                this.listeners.get(i).onValueChanged();
                i++;
            } else {
                return;
            }
        }
    }

    public final float interpolatedKeyframeProgress() {
        r.a_2 currentKeyframe = currentKeyframe();
        if (currentKeyframe.c()) {
            return 0.0f;
        }
        return currentKeyframe.d.getInterpolation(linearKeyframeProgress());
    }

    public final r.a_2<K> currentKeyframe() {
        r.a_2<K> currentKeyframe = this.keyframeWrapper.getCurrentKeyframe();
        e.c_2.a();
        return currentKeyframe;
    }

    public final float linearKeyframeProgress() {
        if (this.discrete) {
            return 0.0f;
        }
        r.a_2 currentKeyframe = currentKeyframe();
        if (currentKeyframe.c()) {
            return 0.0f;
        }
        // Linear position inside the keyframe: b() 0.2, a() 0.6 and progress 0.3 give 0.1 / 0.4 =
        // 0.25.
        return (this.progress - currentKeyframe.b()) / (currentKeyframe.a() - currentKeyframe.b());
    }

    @FloatRange(from = 0.0d, to = 1.0d)
    public float endProgress() {
        if (this.cachedEndProgress == -1.0f) {
            this.cachedEndProgress = this.keyframeWrapper.getEndProgress();
        }
        return this.cachedEndProgress;
    }

    public A getValue() {
        float interpolatedKeyframeProgress = interpolatedKeyframeProgress();
        // With a callback set, the && stops before isCacheValid, so the wrapper's recorded
        // fraction is left alone and getValueInternal runs every time.
        if (this.valueCallback == null && this.keyframeWrapper.isCacheValid(interpolatedKeyframeProgress)) {
            return this.cachedValue;
        }
        A value = getValueInternal(currentKeyframe(), interpolatedKeyframeProgress);
        this.cachedValue = value;
        return value;
    }

    public final void setValueCallback(@Nullable r.c_2<A> valueCallback) {
        this.valueCallback = valueCallback;
    }

    /**
     * Computes the value for a keyframe at eased fraction f; getValue stores the result in
     * cachedValue.
     */
    public abstract A getValueInternal(r.a_2<K> keyframe, float f);
}
