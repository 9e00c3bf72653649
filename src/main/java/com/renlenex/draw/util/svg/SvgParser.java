/*
 * Streams an SVG through an XML pull parser into an SvgBean: the svg element sets the size, and
 * each path with a d attribute becomes a NodeBean. A path's attributes, merged with its style,
 * give the paint; readPath walks PathTokens over d into absolute commands, and toPath builds the
 * node's original Path from them. Errors from XML, numbers, colours or path data surface from
 * parse as an IOException.
 */
package com.renlenex.draw.util.svg;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an SVG's size (width and height, else its viewBox) and each path element: its d commands
 * (M, L, H, V, Q, T, C, S and Z, absolute and relative) made absolute, and its fill, stroke,
 * stroke-width, stroke-linecap, stroke-linejoin and opacity, given as attributes or in style.
 */
public class SvgParser {

    /**
     * Every start tag is checked, nested or not, so a later svg element overrides an earlier size;
     * nodes added before a failure stay in bean.
     */
    public void parse(InputStream in, SvgBean bean) throws IOException {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                Map<String, String> attrs = attributes(parser);
                if ("svg".equals(parser.getName())) {
                    readSize(attrs, bean);
                } else if ("path".equals(parser.getName()) && attrs.containsKey("d")) {
                    NodeBean node = new NodeBean();
                    readPaint(attrs, node);
                    readPath(attrs.get("d"), node.getNodeAttributeBeanList());
                    node.setOrigPath(toPath(node.getNodeAttributeBeanList()));
                    bean.nodeList.add(node);
                }
            }
        } catch (XmlPullParserException | RuntimeException e) {
            // Number, colour, enum and token errors are runtime exceptions, rethrown here with XML
            // errors as one checked type.
            throw new IOException("not a readable SVG", e);
        }
    }

    private static Map<String, String> attributes(XmlPullParser parser) {
        Map<String, String> attrs = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attrs.put(parser.getAttributeName(i), parser.getAttributeValue(i).trim());
        }
        // Style declarations are put last, so style="fill:red" beats fill="blue"; a declaration
        // without a colon or a name before it is skipped.
        String style = attrs.get("style");
        if (style != null) {
            for (String declaration : style.split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    attrs.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
        }
        return attrs;
    }

    /**
     * A viewBox of "0 0 24 24" gives 24 by 24; width and height, when both exist, then replace it.
     */
    private static void readSize(Map<String, String> attrs, SvgBean bean) {
        String viewBox = attrs.get("viewBox");
        if (viewBox != null) {
            String[] box = viewBox.trim().split("[\\s,]+");
            bean.originalWidth = Float.parseFloat(box[2]);
            bean.originalHeight = Float.parseFloat(box[3]);
        }
        if (attrs.containsKey("width") && attrs.containsKey("height")) {
            bean.originalWidth = length(attrs.get("width"));
            bean.originalHeight = length(attrs.get("height"));
        }
    }

    /**
     * Only trailing lowercase letters or % are stripped: "100px" is 100 and "50%" is 50.
     */
    private static float length(String value) {
        return Float.parseFloat(value.replaceAll("[a-z%]+$", ""));
    }

    private static void readPaint(Map<String, String> attrs, NodeBean node) {
        String fill = attrs.get("fill");
        String stroke = attrs.get("stroke");
        // An absent fill counts as filled with the default black, as in SVG; stroke counts only
        // when named.
        boolean filled = !"none".equals(fill);
        boolean stroked = stroke != null && !"none".equals(stroke);
        // Both give FILL_AND_STROKE, stroke alone STROKE, anything else FILL.
        node.setStyle(filled && stroked ? Paint.Style.FILL_AND_STROKE : stroked ? Paint.Style.STROKE : Paint.Style.FILL);
        if (filled && fill != null) {
            node.setColor(color(fill, attrs));
        }
        if (stroked) {
            node.setStrokeColor(color(stroke, attrs));
            // Stroke-only nodes take the stroke colour as main colour too: fill="none"
            // stroke="#f00" makes both red.
            if (!filled) {
                node.setColor(color(stroke, attrs));
            }
        }
        if (attrs.containsKey("stroke-width")) {
            node.setStrokeWidth(length(attrs.get("stroke-width")));
        }
        if (attrs.containsKey("stroke-linecap")) {
            // The upper-cased value must name a Paint.Cap, e.g. round to ROUND, or parse fails;
            // the linejoin below works the same with Paint.Join.
            node.setStrokeCap(Paint.Cap.valueOf(attrs.get("stroke-linecap").toUpperCase()));
        }
        if (attrs.containsKey("stroke-linejoin")) {
            node.setStrokeJoin(Paint.Join.valueOf(attrs.get("stroke-linejoin").toUpperCase()));
        }
        if (attrs.containsKey("opacity")) {
            // Opacity 0.5 becomes round(127.5), which is 128.
            node.setOpacity(Math.round(Float.parseFloat(attrs.get("opacity")) * 255));
        }
    }

    /** An SVG paint colour: #rgb, #rrggbb, rgb(...), currentColor or a colour name. */
    private static int color(String value, Map<String, String> attrs) {
        // currentColor reads the color attribute; when that is absent or itself currentColor it
        // gives black, which also ends the recursion.
        if ("currentColor".equals(value)) {
            String current = attrs.get("color");
            return current == null || "currentColor".equals(current) ? Color.BLACK : color(current, attrs);
        }
        // Three-digit hex doubles each digit, so #f80 becomes #ff8800 and is then parsed below.
        if (value.matches("#[0-9a-fA-F]{3}")) {
            value = "#" + value.charAt(1) + value.charAt(1) + value.charAt(2) + value.charAt(2)
                    + value.charAt(3) + value.charAt(3);
        } else if (value.startsWith("rgb(") && value.endsWith(")")) {
            // rgb(255, 50%, 0) gives channels 255, 128 and 0, fully opaque.
            String[] parts = value.substring(4, value.length() - 1).trim().split("[\\s,]+");
            return Color.rgb(channel(parts[0]), channel(parts[1]), channel(parts[2]));
        }
        // Color.parseColor takes #rrggbb, #aarrggbb and the names it knows, and throws otherwise.
        return Color.parseColor(value);
    }

    private static int channel(String part) {
        // Percentages scale by 2.55 (50% is 127.5 before rounding); results clamp, so 300 gives
        // 255.
        float v = part.endsWith("%") ? Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f : Float.parseFloat(part);
        return Math.max(0, Math.min(255, Math.round(v)));
    }

    /** The unscaled path of a node, which Svg.scaleAndTranslate transforms before any draw. */
    private static Path toPath(List<NodeAttributeBean> commands) {
        Path path = new Path();
        // WINDING is the nonzero rule, the SVG default fill-rule.
        path.setFillType(Path.FillType.WINDING);
        for (NodeAttributeBean c : commands) {
            if (c.getCommand() == NodeAttributeBean.MOVE) {
                path.moveTo(c.getFx(), c.getFy());
            } else if (c.getCommand() == NodeAttributeBean.LINE) {
                path.lineTo(c.getFx(), c.getFy());
            } else if (c.getCommand() == NodeAttributeBean.QUAD) {
                path.quadTo(c.getFx(), c.getFy(), c.getFx1(), c.getFy1());
            } else {
                // readPath emits only MOVE, LINE, QUAD and CUBIC, so this last branch covers
                // CUBIC.
                path.cubicTo(c.getFx(), c.getFy(), c.getFx1(), c.getFy1(), c.getFx2(), c.getFy2());
            }
        }
        return path;
    }

    private static void readPath(String d, List<NodeAttributeBean> out) {
        PathTokens tokens = new PathTokens(d);
        // Current point x, y; subpath start for Z; last control point for T and S reflection;
        // previous command letter.
        float x = 0, y = 0, startX = 0, startY = 0, lastCx = 0, lastCy = 0;
        char command = 0, previous = 0;
        while (tokens.hasMore()) {
            // Numbers with no letter before them repeat the current command, e.g. "l5 0 0 5" draws
            // two lines.
            if (tokens.atCommand()) {
                command = tokens.command();
            } else if (command == 'M' || command == 'm') {
                command = command == 'M' ? 'L' : 'l'; // coordinates after a move are lines
            }
            boolean relative = Character.isLowerCase(command);
            // Relative numbers, controls included, are offset from the segment's start: "M10 10 l5
            // 0 0 5" moves to (10, 10), then lines to (15, 10) and (15, 15).
            float ox = relative ? x : 0, oy = relative ? y : 0;
            switch (Character.toUpperCase(command)) {
                case 'M':
                    x = ox + tokens.number(); y = oy + tokens.number();
                    // Remembered so Z can return here.
                    startX = x; startY = y;
                    out.add(new NodeAttributeBean(NodeAttributeBean.MOVE, x, y));
                    break;
                case 'L':
                    x = ox + tokens.number(); y = oy + tokens.number();
                    out.add(new NodeAttributeBean(NodeAttributeBean.LINE, x, y));
                    break;
                case 'H':
                    x = ox + tokens.number();
                    out.add(new NodeAttributeBean(NodeAttributeBean.LINE, x, y));
                    break;
                case 'V':
                    y = oy + tokens.number();
                    out.add(new NodeAttributeBean(NodeAttributeBean.LINE, x, y));
                    break;
                case 'Q':
                case 'T': {
                    boolean smooth = Character.toUpperCase(command) == 'T';
                    // Reflection happens only after a Q or T, so a cubic's control point never
                    // carries into a quad.
                    boolean follows = "QqTt".indexOf(previous) >= 0;
                    // After "Q10 10 20 0", "T40 0" gets control (2*20 - 10, 2*0 - 10) = (30, -10);
                    // otherwise the current point is the control.
                    float cx = smooth ? (follows ? 2 * x - lastCx : x) : ox + tokens.number();
                    float cy = smooth ? (follows ? 2 * y - lastCy : y) : oy + tokens.number();
                    x = ox + tokens.number(); y = oy + tokens.number();
                    out.add(new NodeAttributeBean(NodeAttributeBean.QUAD, cx, cy, x, y));
                    lastCx = cx; lastCy = cy;
                    break;
                }
                case 'C':
                case 'S': {
                    boolean smooth = Character.toUpperCase(command) == 'S';
                    boolean follows = "CcSs".indexOf(previous) >= 0;
                    // S mirrors the previous C or S second control point about the current point,
                    // else uses the current point.
                    float c1x = smooth ? (follows ? 2 * x - lastCx : x) : ox + tokens.number();
                    float c1y = smooth ? (follows ? 2 * y - lastCy : y) : oy + tokens.number();
                    float c2x = ox + tokens.number(), c2y = oy + tokens.number();
                    x = ox + tokens.number(); y = oy + tokens.number();
                    out.add(new NodeAttributeBean(NodeAttributeBean.CUBIC, c1x, c1y, c2x, c2y, x, y));
                    lastCx = c2x; lastCy = c2y;
                    break;
                }
                case 'Z':
                    x = startX; y = startY;
                    // Closing is an explicit line to the subpath start, which becomes the current
                    // point for later relative commands.
                    out.add(new NodeAttributeBean(NodeAttributeBean.LINE, x, y));
                    break;
                default:
                    // Arcs (A) and any other letter end up here, so parse reports the file as
                    // unreadable.
                    throw new IllegalArgumentException("unsupported path command " + command);
            }
            previous = command;
        }
    }

    /** Splits path data into command letters and numbers. */
    private static class PathTokens {
        private final String d;
        private int pos;

        PathTokens(String d) {
            this.d = d;
        }

        private void skipSeparators() {
            while (pos < d.length() && (Character.isWhitespace(d.charAt(pos)) || d.charAt(pos) == ',')) {
                pos++;
            }
        }

        /**
         * Call before atCommand: it ensures a character remains, which atCommand reads unchecked.
         */
        boolean hasMore() {
            skipSeparators();
            return pos < d.length();
        }

        boolean atCommand() {
            skipSeparators();
            char c = d.charAt(pos);
            // e and E are excluded because they only occur inside numbers such as 1e-3.
            return Character.isLetter(c) && c != 'e' && c != 'E';
        }

        char command() {
            return d.charAt(pos++);
        }

        float number() {
            skipSeparators();
            int start = pos;
            // A sign is taken only at the start, so "10-5" reads as 10 and -5.
            if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) pos++;
            boolean dot = false;
            while (pos < d.length()) {
                char c = d.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else if ((c == 'e' || c == 'E') && pos > start) {
                    pos++;
                    if (pos < d.length() && (d.charAt(pos) == '-' || d.charAt(pos) == '+')) pos++;
                } else {
                    break;
                }
            }
            if (start == pos) {
                // A letter or other text where a number is due throws here.
                throw new IllegalArgumentException("number expected at " + pos + " in " + d);
            }
            return Float.parseFloat(d.substring(start, pos));
        }
    }
}
