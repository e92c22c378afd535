/*
 * Produces an int for an Integer keyframe at fraction f: both end values are unboxed on every
 * call, passed boxed to a set value callback whose non-null answer wins, and otherwise handed to
 * c0.b_2.i together with q.f_2.b(f, 0, 1).
 */
package app.anim.keyframe;

import java.util.List;

public final class IntegerKeyframeAnimation extends ValueKeyframeAnimation {
    public IntegerKeyframeAnimation(List list) {
        super(list);
    }

    public final int getIntValue(r.a_2<Integer> keyframe, float f) {
        Object obj = keyframe.b;
        Object obj2 = keyframe.c;
        // Either end being null throws IllegalStateException before the callback is tried.
        if (obj == null || obj2 == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }
        int intValue = ((Integer) obj).intValue();
        int intValue2 = ((Integer) obj2).intValue();
        if (this.valueCallback != null) {
            keyframe.f.floatValue();
            linearKeyframeProgress();
            Integer num = (Integer) this.valueCallback.a(Integer.valueOf(intValue), Integer.valueOf(intValue2));
            if (num != null) {
                return num.intValue();
            }
        }
        return c0.b_2.i(q.f_2.b(f, 0.0f, 1.0f), intValue, intValue2);
    }

    @Override
    public final Object getValueInternal(r.a_2 keyframe, float f) {
        return Integer.valueOf(getIntValue(keyframe, f));
    }
}
