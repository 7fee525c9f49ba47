/*
 * A styled editor kit for text/xml that hands out one XmlViewFactory, created with the kit, to
 * build its views.
 */
package ralnonor;

import javax.swing.text.StyledEditorKit;
import javax.swing.text.ViewFactory;

class XmlEditorKit extends StyledEditorKit {
	private static final long serialVersionUID = 2969169649596107757L;

	/**
	 * View factory used for XML content.
	 */
	private ViewFactory xmlViewFactory = new XmlViewFactory();

	public XmlEditorKit() {
	}
  
	@Override
	public ViewFactory getViewFactory() {
		return xmlViewFactory;
	}
  
	@Override
	public String getContentType() {
		return "text/xml";
	}
}
