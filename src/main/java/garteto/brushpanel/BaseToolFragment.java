/*
 * Tool-panel fragment base whose consumesBack hook returns false unless overridden.
 */
package garteto.brushpanel;

import android.support.v4.app.Fragment;

public abstract class BaseToolFragment extends Fragment
{
    public boolean consumesBack()
    {
        return false;
    }
}
