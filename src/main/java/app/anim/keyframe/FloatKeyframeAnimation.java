/*
 * Interpolates Float keyframes linearly between their two end values, with a set value callback
 * allowed to override the result. The unboxed ends are stored on the keyframe's g and h fields, so
 * each keyframe unboxes its values once; getValueInternal boxes the result for the generic base,
 * while getCurrentFloatValue returns it unboxed for the current keyframe and eased fraction.
 */
package app.anim.keyframe;

import android.graphics.PointF;

import java.util.List;

public final class FloatKeyframeAnimation extends ValueKeyframeAnimation {
    public FloatKeyframeAnimation(List list) {
        super(list);
    }

    public final float getFloatValue(r.a_2<Float> keyframe, float f) {
        Object obj = keyframe.b;
        Object obj2 = keyframe.c;
        if (obj == null || obj2 == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }
        if (this.valueCallback != null) {
            keyframe.f.floatValue();
            linearKeyframeProgress();
            Float f2 = (Float) this.valueCallback.a(obj, obj2);
            if (f2 != null) {
                return f2.floatValue();
            }
        }
        // -3987645.8f marks a value that has not been unboxed yet
        if (keyframe.g == -3987645.8f) {
            keyframe.g = ((Float) obj).floatValue();
        }
        float f3 = keyframe.g;
        if (keyframe.h == -3987645.8f) {
            keyframe.h = ((Float) obj2).floatValue();
        }
        float f4 = keyframe.h;
        PointF pointF = q.f_2.a;
        // Example: from 10 to 30 at f 0.25 gives 15.
        return (f4 - f3) * f + f3;
    }

    public final float getCurrentFloatValue() {
        return getFloatValue(currentKeyframe(), interpolatedKeyframeProgress());
    }

    @Override
    public final Object getValueInternal(r.a_2 keyframe, float f) {
        return Float.valueOf(getFloatValue(keyframe, f));
    }
}
