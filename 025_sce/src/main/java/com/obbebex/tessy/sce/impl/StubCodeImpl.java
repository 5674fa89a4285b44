/*
 * Represents user code that belongs to a function instead of to a parent element. toXML writes it
 * as a usercode element carrying the function's id, the raw code, the parsed code and the result,
 * with its eval macros nested inside.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.sce.api.Function;
import com.obbebex.tessy.sce.api.StubCode;
import com.obbebex.tessy.sce.controller.ScenarioFactory;

import java.io.IOException;

public class StubCodeImpl extends UserCodeImpl implements StubCode {

    private Function function;

    public StubCodeImpl(Function function) {
        // UserCodeImpl receives null, and the owning function is kept in this class's own field,
        // which supplies the id for toXML.
        super(null);
        this.function = function;
    }

    @Override
    public Function getFunction() {
        return this.function;
    }

    @Override
    public void toXML(XmlWriter writer, int flags) throws IOException {
        final String[] attrs = {
                XMLNames.ATTR_ID, Long.toString(getFunction().getId()),
                XMLNames.ATTR_PLAIN_CODE, ScenarioElementImpl.getString(getCode()),
                XMLNames.ATTR_CODE, ScenarioElementImpl.getString(parseUsercode()),
                XMLNames.ATTR_RESULT, getPassed().toString()
        };
        writer.startElement(XMLNames.ELEM_USERCODE, attrs);
        // The macros are written between start and end so they become children of the usercode
        // element.
        ScenarioFactory.appendEvalMacroListToElement(writer, getEvalMacroList());
        writer.endElement();
    }

}
