/*
 * Copies a PointF keyframe's fields into the superclass, keeps the source for its m and n points,
 * and builds a Path from point b to point c once, at construction; path stays null when c is null
 * or both points are equal.
 */
package app.anim.keyframe;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import androidx.annotation.Nullable;

public final class PathKeyframe extends r.a_2<PointF> {
    @Nullable
    public Path path;
    public final r.a_2<PointF> sourceKeyframe;

    public PathKeyframe(e.d_2 composition, r.a_2<PointF> keyframe) {
        super(composition, keyframe.b, keyframe.c, keyframe.d, keyframe.e, keyframe.f);
        this.sourceKeyframe = keyframe;
        createPath();
    }

    // Builds a straight or cubic path between the start and end points, unless they are equal
    public final void createPath() {
        int i = 0;
        // i2 is 1 only when b and c both exist and have the same coordinates.
        int i2 = (this.c == null || this.b == null || !((PointF) this.b).equals(((PointF) this.c).x, ((PointF) this.c).y)) ? 0 : 1;
        if (this.c != null && i2 == 0) {
            PointF pointF = (PointF) this.b;
            PointF pointF2 = (PointF) this.c;
            r.a_2<PointF> keyframe = this.sourceKeyframe;
            PointF pointF3 = keyframe.m;
            PointF pointF4 = keyframe.n;
            PathMeasure pathMeasure = q.g_2.a;
            Path path = new Path();
            path.moveTo(pointF.x, pointF.y);
            // A cubic curve is drawn unless m or n is null or both have length 0; m and n are
            // offsets from the ends, so start (0, 0), end (100, 0), m (10, 0) and n (-10, 0) give
            // controls at (10, 0) and (90, 0).
            if (!(pointF3 == null || pointF4 == null || (pointF3.length() == 0.0f && pointF4.length() == 0.0f))) {
                i = 1;
            }
            if (i != 0) {
                path.cubicTo(pointF.x + pointF3.x, pointF.y + pointF3.y, pointF2.x + pointF4.x, pointF2.y + pointF4.y, pointF2.x, pointF2.y);
            } else {
                path.lineTo(pointF2.x, pointF2.y);
            }
            this.path = path;
        }
    }
}
