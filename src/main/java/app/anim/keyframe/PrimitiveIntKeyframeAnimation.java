/*
 * Interpolates Integer keyframes linearly into an int, letting a set value callback override the
 * result, and stores the unboxed ends on the keyframe's i and j fields so each keyframe unboxes
 * once.
 */
package app.anim.keyframe;

import android.graphics.PointF;

import java.util.List;

public final class PrimitiveIntKeyframeAnimation extends ValueKeyframeAnimation {
    public PrimitiveIntKeyframeAnimation(List list) {
        super(list);
    }

    public final int getIntValue(r.a_2<Integer> keyframe, float f) {
        Object obj = keyframe.b;
        Object obj2 = keyframe.c;
        if (obj == null || obj2 == null) {
            throw new IllegalStateException("Missing values for keyframe.");
        }
        if (this.valueCallback != null) {
            keyframe.f.floatValue();
            linearKeyframeProgress();
            Integer num = (Integer) this.valueCallback.a(obj, obj2);
            if (num != null) {
                return num.intValue();
            }
        }
        // 784923401 marks a value that has not been unboxed yet
        if (keyframe.i == 784923401) {
            keyframe.i = ((Integer) obj).intValue();
        }
        int i = keyframe.i;
        if (keyframe.j == 784923401) {
            keyframe.j = ((Integer) obj2).intValue();
        }
        int i2 = keyframe.j;
        PointF pointF = q.f_2.a;
        // The cast truncates toward zero: from 0 to 10 at f 0.35 gives 3.5, returned as 3; from 0
        // to -10 it gives -3.5, returned as -3.
        return (int) (f * (i2 - i) + i);
    }

    @Override
    public final Object getValueInternal(r.a_2 keyframe, float f) {
        return Integer.valueOf(getIntValue(keyframe, f));
    }
}
