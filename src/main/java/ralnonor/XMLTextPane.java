package ralnonor;

import javax.swing.JEditorPane;

/**
 * A simple editor pane that displays XML nicely.
 *
 */
public class XMLTextPane extends JEditorPane {
    public XMLTextPane() {
        // setup the MIME types needed for this application
        setEditorKitForContentType ("text/xml", new XmlEditorKit());
        // The kit is registered first, so this content type picks it up.
        setContentType("text/xml");
    }
}
