/*
 * Holds two independent mutable flags, enabled and locked, both true at construction, with plain
 * getters and setters.
 */
package com.renlenex.draw.engine.canvasobjects.gizmo;

public class BooleanFlags{

    boolean enabled = true;
    boolean locked = true;

    public boolean isEnabled(){
        return enabled;
    }
    public void setEnabled(boolean b){
        enabled = b;
    }
    public boolean isLocked(){
        return locked;
    }
    public void setLocked(boolean b){
        locked = b;
    }

}
