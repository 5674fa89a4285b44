/*
 * Base for document items addressed by a numeric id. It keeps the owning document adapter and the
 * id, and reads name, description and specification from the ICte32ProtocolServer service obtained
 * through Services.require on every call. Each query is keyed by the object kind from getType and
 * by the id, and nothing is cached between calls.
 */
package com.obbebex.tessy.cte.impl.cte32;

import com.obbebex.tessy.cte.api.cte32.Cte32Item;
import com.obbebex.tessy.cte.api.service.ICte32ProtocolServer;
import com.obbebex.tessy.model.service.Services;

import java.util.Map;

public abstract class Cte32ItemAdapter implements Cte32Item {

    protected final Cte32DocumentAdapter fDocument;
    protected final long fId;

    Cte32ItemAdapter(Cte32DocumentAdapter document, long id) {
        fDocument = document;
        fId = id;
    }

    @Override
    public long getId() {
        return fId;
    }

    @Override
    public String getName() {
        return Services.require(ICte32ProtocolServer.class).queryName(getType(), fId);
    }

    @Override
    public void setName(String value) {

    }

    @Override
    public String getDescription() {
        return Services.require(ICte32ProtocolServer.class).queryDescription(getType(), fId);
    }

    @Override
    public void setDescription(String value) {

    }

    @Override
    public String getSpecification() {
        return Services.require(ICte32ProtocolServer.class).querySpecification(getType(), fId);
    }

    @Override
    public void setSpecification(String value) {

    }

    @Override
    public Map<String, String> getAttributes() {
        return null;
    }

    @Override
    public void setAttributes(Map<String, String> values) {

    }

    /**
     * Kind code that subclasses return, so that the shared queries ask the protocol server about
     * the right kind of object.
     */
    protected abstract byte getType();

}
