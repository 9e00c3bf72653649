/*
 * Holds a named float bounded by a minimum and a maximum, with an optional listener told on each
 * setValue and on commit. setValue and setValueQuiet clamp into the range, but the constructors
 * store the given value as it is. interpolate and setValueFromRange map linearly between this
 * range and another one. write stores the name, minimum, maximum and value in that order, and the
 * stream constructor reads them back in the same order.
 */
package garteto.property;

import com.renlenex.draw.util.math.MathUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class FloatRangeProperty {

    public final String             name;
    public final float              minimum;
    public final float              maximum;
    private float                   value;
    private final FloatRangeListener listener;

    /**
     * Name and bounds that can be shared by several properties built from it.
     */
    public static class Config {
        final String name;
        final float  minimum;
        final float  maximum;

        public Config(final String name, final float minimun, final float maximum) {
            this.name = name;
            this.minimum = minimun;
            this.maximum = maximum;
        }
    }

    public FloatRangeProperty(final String name, final float minimum, final float maximum, final float value,
            final FloatRangeListener listener) {
        this.name = name;
        this.minimum = minimum;
        this.maximum = maximum;
        this.value = value;
        this.listener = listener;
    }

    public FloatRangeProperty(final String name, final float minimum, final float maximum, final float value) {
        this(name, minimum, maximum, value, null);
    }

    public FloatRangeProperty(final Config config, final float value, final FloatRangeListener listener) {
        this(config.name, config.minimum, config.maximum, value, listener);
    }

    public FloatRangeProperty(final Config config, final FloatRangeListener listener) {
        // The start value 0 is not clamped, so with a range of 1 to 10 the value lies outside it
        // until set.
        this(config, 0, listener);
    }

    public FloatRangeProperty(final FloatRangeProperty property, final FloatRangeListener listener) {
        this.name = property.name;
        this.minimum = property.minimum;
        this.maximum = property.maximum;
        this.value = property.value;
        this.listener = listener;
    }

    public FloatRangeProperty(final ObjectInputStream stream) throws IOException {
        this(stream.readUTF(), stream.readFloat(), stream.readFloat(), stream.readFloat(), null);
    }

    public void write(final ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeFloat(minimum);
        out.writeFloat(maximum);
        out.writeFloat(value);
    }

    public float getRoundedValue() {
        // Rounds to the nearest integer with halves going up: 2.5 gives 3 and -2.5 gives -2.
        return (float)Math.round(value);
    }

    public float interpolate(final float min, final float max) {
        // Example: range 0 to 10 with value 2.5 gives t = 0.25, so interpolate(100, 200) returns
        // 125.
        final float t = (value - minimum) / (maximum - minimum);
        return t * max + (1.0f - t) * min;
    }

    public void setValue(final float value) {
        this.value = MathUtils.clamp(value, minimum, maximum);
        // The listener runs on every call, even when the clamped value is unchanged.
        if (listener != null) {
            listener.onValueChanged(this);
        }
    }

    public void setValueFromRange(final float value, final float minRange, final float maxRange) {
        // Example: range 0 to 10 and setValueFromRange(50, 0, 100) gives 5; results outside the
        // range are clamped by setValue.
        setValue(minimum + (value - minRange) / (maxRange - minRange) * (maximum - minimum));
    }

    public void setValueQuiet(final float value) {
        this.value = MathUtils.clamp(value, minimum, maximum);
    }

    /**
     * Tells the listener that an edit is done without changing the value, apart from the
     * onValueChanged calls made during the edit.
     */
    public void commit() {
        if (listener != null) {
            listener.onValueCommitted(this);
        }
    }

    public static interface FloatRangeListener {
        public void onValueChanged(FloatRangeProperty property);

        public void onValueCommitted(FloatRangeProperty property);
    }
}
