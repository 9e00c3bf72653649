package com.renlenex.draw.util.svg;

import java.io.Serializable;

/**
 * One path command in absolute coordinates: 1 move to (fx, fy); 2 line to (fx, fy); 3 quad with
 * control (fx, fy) to (fx1, fy1); 4 cubic with controls (fx, fy), (fx1, fy1) to (fx2, fy2).
 */
public class NodeAttributeBean implements Serializable {
    public static final int MOVE = 1;
    public static final int LINE = 2;
    public static final int QUAD = 3;
    public static final int CUBIC = 4;

    private final int command;
    private final float[] values;

    public NodeAttributeBean(int command, float... values) {
        this.command = command;
        this.values = values;
    }

    public int getCommand() { return command; }
    public float getFx() { return values[0]; }
    public float getFy() { return values[1]; }
    public float getFx1() { return values[2]; }
    public float getFy1() { return values[3]; }
    public float getFx2() { return values[4]; }
    public float getFy2() { return values[5]; }
}
