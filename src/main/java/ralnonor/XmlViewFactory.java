/*
 * Creates a new XmlView for each element it is given.
 */
package ralnonor;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

class XmlViewFactory implements ViewFactory {

    @Override
    public View create(Element element) {
        return new XmlView(element);
    }
}
