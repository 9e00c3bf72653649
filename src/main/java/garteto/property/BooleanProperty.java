/*
 * Holds a named boolean that tells an optional listener when setValue actually changes it, while
 * setValueQuiet changes it without telling anyone. write stores the name and then the value, and
 * the stream constructor reads them back in the same order.
 */
package garteto.property;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BooleanProperty {

    public final String               name;
    private boolean                   value;
    private final BooleanPropertyListener listener;

    public BooleanProperty(final String name, final boolean value, final BooleanPropertyListener listener) {
        this.name = name;
        this.value = value;
        this.listener = listener;
    }

    public BooleanProperty(final String name, final BooleanPropertyListener listener) {
        this(name, false, listener);
    }

    /**
     * Copies the name and value but takes the new listener, so the copy's changes go to a
     * different observer.
     */
    public BooleanProperty(final BooleanProperty property, final BooleanPropertyListener listener) {
        this.name = property.name;
        this.value = property.value;
        this.listener = listener;
    }

    /**
     * A property read from a stream has no listener, so its setValue calls tell nobody.
     */
    public BooleanProperty(final ObjectInputStream stream) throws IOException {
        this(stream.readUTF(), stream.readBoolean(), null);
    }

    public void write(final ObjectOutputStream out) throws IOException {
        out.writeUTF(name);
        out.writeBoolean(value);
    }

    public void setValue(final boolean value) {
        // The listener runs only on a real change; setting true on a true value makes no call.
        final boolean changed = this.value != value;
        this.value = value;
        if (changed && listener != null) {
            listener.onValueChanged(this);
        }
    }

    public void setValueQuiet(final boolean value) {
        this.value = value;
    }

    public boolean getValue() {
        return value;
    }

    public static interface BooleanPropertyListener {
        public void onValueChanged(BooleanProperty property);
    }
}
