package app.core;

import androidx.annotation.ColorInt;
import androidx.annotation.RestrictTo;

/**
 * Immutable text styling record. Only part of its fields feed hashCode, and no equals override is
 * shown.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class TextStyle {
    @ColorInt
    public final int fillColor;
    public final String fontName;
    public final int justification;
    public final float lineHeight;
    public final float size;
    public final float strokeWidth;
    @ColorInt
    public final int strokeColor;
    public final boolean strokeOverFill;
    public final float baselineShift;
    public final String text;
    public final int tracking;

    public TextStyle(String text, String fontName, float size, int justification, int tracking, float lineHeight, float baselineShift, @ColorInt int fillColor, @ColorInt int strokeColor, float strokeWidth, boolean strokeOverFill) {
        this.text = text;
        this.fontName = fontName;
        this.size = size;
        this.justification = justification;
        this.tracking = tracking;
        this.lineHeight = lineHeight;
        this.baselineShift = baselineShift;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.strokeWidth = strokeWidth;
        this.strokeOverFill = strokeOverFill;
    }

    @Override
    public final int hashCode() {
        // Standard multiply-by-31 accumulation over text, font, size, justification, tracking,
        // line height and fill colour. Stroke fields and baseline shift are left out.
        int hashCode = this.text.hashCode() * 31;
        // The size float is added and the result truncated to int before the next multiply.
        int fontHash = (int) ((this.fontName.hashCode() + hashCode) * 31 + this.size) * 31;
        // Justification goes through decrement, so a zero justification throws here instead of
        // hashing.
        int justificationHash = (IntArrays.decrement(this.justification) + fontHash) * 31 + this.tracking;
        // The XOR with the upper 32 bits follows the long-hash pattern. An int widened to long
        // copies its sign bit into the upper half, so negative float bit patterns still fold.
        long lineHeightBits = (long) Float.floatToRawIntBits(this.lineHeight);
        return (justificationHash * 31 + ((int) (lineHeightBits ^ (lineHeightBits >>> 32)))) * 31 + this.fillColor;
    }
}
