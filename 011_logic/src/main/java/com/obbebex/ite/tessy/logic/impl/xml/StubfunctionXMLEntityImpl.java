/*
 * One stub function's id, name, signature, body and used flag, read from a stubfunction element
 * and written back under the same attribute names.
 */
package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.StubfunctionXMLEntity;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @brief Stub function entity.<br>
 */
public class StubfunctionXMLEntityImpl implements StubfunctionXMLEntity {

    private long        fId;
    private String      fName;
    private String      fSignature;
    private String      fBody;
    private boolean     fUsed;

    StubfunctionXMLEntityImpl(Element element) {
        // id must be a decimal long or Long.parseLong throws; used is true only for "true" in any
        // letter case, so a missing attribute reads as false.
        fId = Long.parseLong(element.getAttribute("id"));
        fUsed = Boolean.parseBoolean(element.getAttribute("used"));
        fName = element.getAttribute("name");
        fSignature = element.getAttribute("signature");
        fBody = element.getAttribute("body");
    }

    public String getBody() {
        return fBody;
    }

    public long getId() {
        return fId;
    }

    public String getName() {
        return fName;
    }

    public String getSignature() {
        return fSignature;
    }

    public boolean isUsed() {
        return fUsed;
    }

    /**
     * Only body and used can change after construction; id, name and signature stay as loaded.
     */
    public void setBody(String body) {
        fBody = body;
    }

    public void setUsed(boolean used) {
        fUsed = used;
    }

    Element toXML(Document document) {
        Element element = document.createElement("stubfunction");
        element.setAttribute("id", String.valueOf(fId));
        element.setAttribute("name", fName);
        element.setAttribute("signature", fSignature);
        element.setAttribute("body", fBody);
        element.setAttribute("used", String.valueOf(fUsed));
        return element;
    }

}
