/*
 * Paints an XML text document with per-token colours by taking over how PlainView draws unselected
 * text. For each range to draw, drawUnselectedText colours its line from the line start up to the
 * range end with colorize. colorize is a state machine over text, tag name, inside-tag, quoted
 * value and comment states. Each run of one colour is then painted with drawTabbedText, so tabs
 * and x positions stay as PlainView lays them out. Selected text keeps PlainView's own painting.
 */
package ralnonor;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

/**
 * Plain-text view that paints XML tags, attribute names, attribute values, comments and text in
 * their own colours. Each line is coloured on its own.
 */
public class XmlView extends PlainView {

    static final Color TAG_COLOR = new Color(0, 0, 192);
    static final Color ATTRIBUTE_COLOR = new Color(128, 0, 128);
    static final Color VALUE_COLOR = new Color(0, 128, 0);
    static final Color COMMENT_COLOR = new Color(128, 128, 128);
    static final Color TEXT_COLOR = Color.BLACK;

    private static final int TEXT = 0;
    private static final int TAG_NAME = 1;
    private static final int TAG_INSIDE = 2;
    private static final int VALUE = 3;
    private static final int COMMENT = 4;

    public XmlView(Element element) {
        super(element);
    }

    @Override
    protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
        // Colouring starts at the line start, not at p0, so the state at p0 is right. For example,
        // when drawing starts inside `"x"` of `<a href="x">`, the earlier quote has already put
        // the state in VALUE.
        Element line = getElement().getElement(getElement().getElementIndex(p0));
        int lineStart = line.getStartOffset();
        // The colour array is indexed by document offset minus lineStart and covers the line up to
        // p1.
        Color[] colors = colorize(getDocument().getText(lineStart, p1 - lineStart));
        Segment segment = getLineBuffer();
        int start = p0;
        // i runs through p1 inclusive, so the last run is flushed at i == p1. When p0 == p1,
        // nothing is drawn and x comes back unchanged.
        for (int i = p0 + 1; i <= p1; i++) {
            // draw each run of one colour
            if (i == p1 || colors[i - lineStart] != colors[start - lineStart]) {
                g.setColor(colors[start - lineStart]);
                getDocument().getText(start, i - start, segment);
                // The start offset goes along for tab expansion. The returned x is where the next
                // run begins.
                x = Utilities.drawTabbedText(segment, x, y, g, this, start);
                start = i;
            }
        }
        return x;
    }

    /**
     * Colour of each character of a line.
     */
    private Color[] colorize(String text) {
        Color[] colors = new Color[text.length()];
        int state = TEXT;
        // Keeps the quote that opened a value, so `"it's"` does not end at the apostrophe.
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (state) {
                case COMMENT:
                    colors[i] = COMMENT_COLOR;
                    // Checks the two characters before '>'. For i below 2, the negative offset
                    // makes startsWith false.
                    if (c == '>' && text.startsWith("--", i - 2)) {
                        state = TEXT;
                    }
                    break;
                case VALUE:
                    colors[i] = VALUE_COLOR;
                    if (c == quote) {
                        state = TAG_INSIDE;
                    }
                    break;
                case TAG_NAME:
                case TAG_INSIDE:
                    // Trace of `<a x='1'>`: '<' gives tag colour and TAG_NAME; 'a' tag; ' ' text
                    // and TAG_INSIDE; 'x' attribute; '=' tag; each quote and '1' value, with the
                    // closing quote returning to TAG_INSIDE; '>' tag and TEXT.
                    if (c == '>') {
                        colors[i] = TAG_COLOR;
                        state = TEXT;
                    } else if (Character.isWhitespace(c)) {
                        colors[i] = TEXT_COLOR;
                        state = TAG_INSIDE;
                    } else if (state == TAG_NAME || c == '/' || c == '?' || c == '=') {
                        colors[i] = TAG_COLOR;
                    } else if (c == '"' || c == '\'') {
                        colors[i] = VALUE_COLOR;
                        quote = c;
                        state = VALUE;
                    } else {
                        colors[i] = ATTRIBUTE_COLOR;
                    }
                    break;
                default:
                    // "<!--" is tested before a bare '<', so a comment start is not read as a tag.
                    if (text.startsWith("<!--", i)) {
                        colors[i] = COMMENT_COLOR;
                        state = COMMENT;
                    } else if (c == '<') {
                        colors[i] = TAG_COLOR;
                        state = TAG_NAME;
                    } else {
                        colors[i] = TEXT_COLOR;
                    }
            }
        }
        return colors;
    }
}
