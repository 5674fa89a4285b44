package com.obbebex.ite.model.common.api.document;

import com.obbebex.ite.model.common.api.IteTreeItem;
import com.obbebex.ite.model.common.api.NameProvider;
import com.obbebex.ite.model.common.api.service.IdProvider;

import java.util.List;

/**
 * A chapter, text or item of a document.
 */
public interface DocumentPart extends IteTreeItem, NameProvider, IdProvider {

	/**
	 * The document this part belongs to; the override below narrows its children to parts.
	 */
	Document getDocument();

	List<? extends DocumentPart> getChilds();
}
