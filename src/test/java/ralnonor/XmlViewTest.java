/*
 * Renders XML in an XMLTextPane onto an image and checks that each of the five XmlView colours
 * appears among the painted pixels.
 */
package ralnonor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * XMLTextPane shows XML with highlighting.
 */
class XmlViewTest {

    @Test
    void tagsAttributesValuesCommentsAndTextArePaintedInTheirColours() throws Exception {
        XMLTextPane pane = new XMLTextPane();
        pane.setText("<!-- note -->\n<source type=\"tcp\">some text</source>\n");
        // Inserting through the document, rather than setText, checks that edits go into the same
        // text that is highlighted.
        pane.getDocument().insertString(0, "<config>\n", null);
        assertTrue(pane.getText().startsWith("<config>\n<!-- note -->"));
        // The pane is in no window, so it needs an explicit size, or paint draws nothing.
        pane.setSize(400, 100);
        BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        pane.paint(g);
        g.dispose();
        // Collects every distinct pixel colour of the painted image.
        Set<Integer> colours = new HashSet<>();
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                colours.add(image.getRGB(x, y));
            }
        }
        for (Color colour : new Color[]{XmlView.TAG_COLOR, XmlView.ATTRIBUTE_COLOR, XmlView.VALUE_COLOR,
            XmlView.COMMENT_COLOR, XmlView.TEXT_COLOR}) {
            // The colour's name serves as the message, so a failure shows which kind of token was
            // not painted.
            assertTrue(colours.contains(colour.getRGB()), colour.toString());
        }
    }
}
