/*
 * Interpolates one of three value kinds picked by the type given at construction: type 0 blends
 * l.c_2 values entry by entry over their a and b arrays, type 1 blends PointF values, and type 2
 * blends the a and b fields of r.d_2 values. Each call writes into the one reusableValue made in
 * the constructor and returns it, so callers receive the same object every time and see it change
 * on the next call. For types 1 and 2 a set value callback is offered the two end values first,
 * and a non-null answer is returned instead.
 */
package app.anim.keyframe;

import android.graphics.PointF;

import java.util.List;

public final class ComplexKeyframeAnimation extends ValueKeyframeAnimation {
    // Reused result object: PointF for type 1, scale pair for type 2, gradient otherwise
    public final Object reusableValue;
    public final int type;

    public ComplexKeyframeAnimation(List list, int i) {
        super(list);
        this.type = i;
        if (i == 1) {
            this.reusableValue = new PointF();
        } else if (i == 2) {
            this.reusableValue = new r.d_2();
        } else {
            // The reusable arrays take the length of the first keyframe's b array, or 0 when its
            // value is null; case 0 writes into them by index up to each keyframe's own length.
            l.c_2 gradientColor = (l.c_2) ((r.a_2) list.get(0)).b;
            int length = gradientColor != null ? gradientColor.b.length : 0;
            this.reusableValue = new l.c_2(new float[length], new int[length]);
        }
    }

    @Override
    public final Object getValueInternal(r.a_2 keyframe, float f) {
        l.c_2 gradientColor;
        int i = this.type;
        Object obj = this.reusableValue;
        PointF pointF;
        switch (i) {
            case 0:
                gradientColor = (l.c_2) obj;
                l.c_2 gradientColor2 = (l.c_2) keyframe.b;
                l.c_2 gradientColor3 = (l.c_2) keyframe.c;
                int[] iArr = gradientColor2.b;
                int length = iArr.length;
                int[] iArr2 = gradientColor3.b;
                // A mismatch such as 3 vs 4 entries throws IllegalArgumentException naming both
                // lengths.
                if (length != iArr2.length) {
                    i = iArr.length;
                    StringBuilder stringBuilder = new StringBuilder("Cannot interpolate between gradients. Lengths vary (");
                    stringBuilder.append(i);
                    stringBuilder.append(" vs ");
                    stringBuilder.append(iArr2.length);
                    stringBuilder.append(")");
                    throw new IllegalArgumentException(stringBuilder.toString());
                }
                for (int i2 = 0; i2 < gradientColor2.b.length; i2++) {
                    float f2 = gradientColor2.a[i2];
                    float f3 = gradientColor3.a[i2];
                    PointF pointF2 = q.f_2.a;
                    // Linear blend per entry: start 0.2, end 0.6 and f 0.5 give 0.4.
                    gradientColor.a[i2] = (f3 - f2) * f + f2;
                    gradientColor.b[i2] = c0.b_2.i(f, gradientColor2.b[i2], gradientColor3.b[i2]);
                }
                return gradientColor;
            case 1:
                PointF obj2;
                pointF = (PointF) keyframe.b;
                PointF pointF3 = (PointF) keyframe.c;
                if (pointF != null && pointF3 != null) {
                    if (this.valueCallback != null) {
                        keyframe.f.floatValue();
                        linearKeyframeProgress();
                        obj2 = (PointF) this.valueCallback.a(pointF, pointF3);
                        if (obj2 != null) {
                            return obj2;
                        }
                    }
                    obj2 = (PointF) obj;
                    float f4 = pointF.x;
                    // Example: from (0, 10) to (20, 30) at f 0.25 gives (5, 15).
                    obj2.set(f4 + ((pointF3.x - f4) * f), ((pointF3.y - pointF.y) * f) + pointF.y);
                    return obj2;
                }
                break;
            default:
                r.d_2 obj3;
                r.d_2 scaleXY = (r.d_2) keyframe.b;
                r.d_2 scaleXY2 = (r.d_2) keyframe.c;
                if (scaleXY != null && scaleXY2 != null) {
                    if (this.valueCallback != null) {
                        keyframe.f.floatValue();
                        linearKeyframeProgress();
                        obj3 = (r.d_2) this.valueCallback.a(scaleXY, scaleXY2);
                        if (obj3 != null) {
                            return obj3;
                        }
                    }
                    obj3 = (r.d_2) obj;
                    float f5 = scaleXY.a;
                    float f6 = scaleXY2.a;
                    PointF pointF4 = q.f_2.a;
                    // Each field blends the same way, e.g. a from 1 to 2 at f 0.5 gives 1.5.
                    obj3.a = f5 + ((f6 - f5) * f);
                    obj3.b = scaleXY.b + (f * (scaleXY2.b - scaleXY.b));
                    return obj3;
                }
                break;
        }
        // Reached in types 1 and 2 when either end value is null.
        throw new IllegalStateException("Missing values for keyframe.");
    }
}
