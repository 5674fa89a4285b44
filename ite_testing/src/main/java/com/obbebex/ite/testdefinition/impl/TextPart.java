/*
 * Stores one string as a part of a document tree. setText assigns it and then calls changed() from
 * Part. getName returns the same string, so editing the text also renames the part. getDocument
 * casts the root of the tree to the common Document type.
 */
package com.obbebex.ite.testdefinition.impl;

import com.obbebex.ite.model.common.api.document.DocumentText;
import com.obbebex.ite.model.common.api.document.FormatedDocumentText;

/**
 * A text (info) part of a document.
 */
public class TextPart extends Part implements DocumentText, FormatedDocumentText
{
    private static final long serialVersionUID = 1L;

    private String text = "";

    public TextPart(Store store, Part parent)
    {
        super(store, parent);
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
        changed();
    }

    @Override
    public String getName()
    {
        // Changing the text through setText is therefore also the only way to change the name.
        return text;
    }

    public com.obbebex.ite.model.common.api.document.Document getDocument()
    {
        return (com.obbebex.ite.model.common.api.document.Document)root();
    }
}
