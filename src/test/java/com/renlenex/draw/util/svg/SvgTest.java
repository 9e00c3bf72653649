/*
 * Checks two ways of reading SVG into SvgBean nodes: Svg, which loads an asset by path through a
 * Context, and SvgParser, which parses a stream into a bean it is given. Each node keeps its style
 * and a list of NodeAttributeBean commands with absolute coordinates. In these tests the command
 * codes are 1 for a move, 2 for a line (h, v and z), 3 for a quadratic (q and t) and 4 for a cubic
 * (c and s).
 */
package com.renlenex.draw.util.svg;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SvgTest {
    @Test
    public void shapeAssetIsReadIntoNodesWithTheirCommands() {
        Svg svg = new Svg(RuntimeEnvironment.getApplication(), "shapes/circle.svg");
        assertEquals(100f, svg.getWidth(), 0f);
        assertEquals(100f, svg.getHeight(), 0f);
        // The asset's first node is a stroked path of width 4 whose six commands begin with a
        // move.
        NodeBean node = svg.bean.getNodeList().get(0);
        assertEquals(Paint.Style.STROKE, node.getStyle());
        assertEquals(4f, node.getStrokeWidth(), 0f);
        List<NodeAttributeBean> commands = node.getNodeAttributeBeanList();
        assertEquals(6, commands.size());
        assertEquals(1, commands.get(0).getCommand());
        assertEquals(4, commands.get(1).getCommand());
        // A cubic keeps its end point in fx2 and fy2; here the first cubic ends at (98,50).
        assertEquals(98f, commands.get(1).getFx2(), 0f);
        assertEquals(50f, commands.get(1).getFy2(), 0f);
    }

    @Test
    public void relativeAndSmoothCommandsBecomeAbsolute() throws Exception {
        // Traced from m10 10: h5 goes to (15,10) and v-5 to (15,5); q5 0 5 5 has control (20,5)
        // and end (20,10); t5 5 ends at (25,15); c1 1 2 2 3 3 ends at (28,18) with second control
        // (27,17); s4 4 5 5 ends at (33,23); z draws a line back to the start (10,10).
        String xml = "<svg viewBox='0 0 40 20'><path style='fill:#ff0000;opacity:0.5' "
                + "d='m10 10 h5 v-5 q5 0 5 5 t5 5 c1 1 2 2 3 3 s4 4 5 5 z'/></svg>";
        SvgBean bean = new SvgBean();
        new SvgParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")), bean);
        assertEquals(40f, bean.getOriginalWidth(), 0f);
        NodeBean node = bean.getNodeList().get(0);
        // The fill colour stays fully opaque, and the opacity of 0.5 is kept apart on a 0 to 255
        // scale, where it comes out as 128.
        assertEquals(0xffff0000, node.getColor());
        assertEquals(128, node.getOpacity());
        List<NodeAttributeBean> c = node.getNodeAttributeBeanList();
        assertEquals("[1 10,10, 2 15,10, 2 15,5, 3 20,10, 3 25,15, 4 28,18, 4 33,23, 2 10,10]", describe(c));
        // t reflects the last quad control (20,5) about (20,10); s the last cubic one (27,17) about (28,18)
        assertEquals(20f, c.get(4).getFx(), 0f);
        assertEquals(15f, c.get(4).getFy(), 0f);
        assertEquals(29f, c.get(6).getFx(), 0f);
        assertEquals(19f, c.get(6).getFy(), 0f);
    }

    /**
     * Renders each command as its code and its end point cut to int, so the whole list can be
     * compared as one string; where the end point is stored depends on the code.
     */
    private static String describe(List<NodeAttributeBean> commands) {
        StringBuilder s = new StringBuilder("[");
        for (NodeAttributeBean a : commands) {
            if (s.length() > 1) s.append(", ");
            // Moves and lines keep their end in fx and fy, quadratics in fx1 and fy1 after their
            // control in fx and fy, and cubics in fx2 and fy2, with the first control in fx and
            // fy.
            int end = a.getCommand() == 3 ? 2 : a.getCommand() == 4 ? 4 : 0;
            float x = end == 0 ? a.getFx() : end == 2 ? a.getFx1() : a.getFx2();
            float y = end == 0 ? a.getFy() : end == 2 ? a.getFy1() : a.getFy2();
            s.append(a.getCommand()).append(' ').append((int) x).append(',').append((int) y);
        }
        return s.append(']').toString();
    }
}
