package garteto.drawui;

/**
 * Told when an ExpandableLinearLayout starts and ends its expand or collapse animation.
 */
public interface ExpandListener {
    void onExpandAnimationStart();

    void onExpandAnimationEnd();
}
