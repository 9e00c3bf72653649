package com.renlenex.draw.util.svg;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What SvgParser read from one SVG file: its size and its drawn elements.
 */
public class SvgBean implements Serializable {
    final List<NodeBean> nodeList = new ArrayList<>();
    float originalWidth;
    float originalHeight;

    public List<NodeBean> getNodeList() { return nodeList; }
    public float getOriginalWidth() { return originalWidth; }
    public float getOriginalHeight() { return originalHeight; }
}
