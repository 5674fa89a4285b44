/*
 * Holds user-written code as a child element of a time step, together with its result and the eval
 * macros recorded for it. Each added macro updates the result, and setPassed passes the result on
 * to an evaluable parent. toXML writes both the plain code and the form parsed by the scenario's
 * usercode parser, with the result and the macros.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.ite.common.server.util.xml.XmlWriter;
import com.obbebex.tessy.sce.api.EvalMacro;
import com.obbebex.tessy.sce.api.Evaluable;
import com.obbebex.tessy.sce.api.ScenarioElement;
import com.obbebex.tessy.sce.api.UserCode;
import com.obbebex.tessy.sce.controller.ScenarioFactory;
import com.obbebex.tessy.tdb.api.TDBProvider;
import com.obbebex.tessy.tdb.api.TDBUsercodeParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementierung von {@link UserCode} und {@link Evaluable}
 * 
 * 
 */
public class UserCodeImpl extends TimeStepChildElementImpl implements UserCode,
        Evaluable {

    /**
     * Starts as an empty string, which isValid rejects.
     */
    private String             code;
    private Result             passed;
    /**
     * Created only when the first macro is added, so getEvalMacroList returns null until then.
     */
    private ArrayList<EvalMacro> evalMacroList;

    /**
     * Konstruiert eine UserCode
     * @param parent
     */
    public UserCodeImpl(ScenarioElement parent) {
        super(0, parent);
        code = "";
        passed = Result.IGNORE;
        evalMacroList = null;
    }

    /**
     * liefert Usercode
     * 
     * @return der Usercode
     */
    @Override
    public String getCode() {
        return code;
    }

    /**
     * setzt Usercode
     * 
     * @param code der Usercode
     */
    @Override
    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public boolean isValid() {
        // Valid only once code has been set to a non-empty text.
        if (code.length() > 0) {
            return true;
        }

        return false;
    }

    @Override
    public void toXML(XmlWriter writer, int flags) throws IOException {
        // The parsed code is produced afresh on every write through parseUsercode.
        String[] attr = new String[] { XMLNames.ATTR_PLAIN_CODE,
                getString(code),
                XMLNames.ATTR_CODE,
                getString(parseUsercode()),
                XMLNames.ATTR_RESULT, passed.toString() };

        writer.startElement(XMLNames.ELEM_USERCODE, attr);

        ScenarioFactory.appendEvalMacroListToElement(writer, evalMacroList);

        writer.endElement();
    }

    protected String parseUsercode() {
        TDBUsercodeParser parser = ((ScenarioImpl)getTimeStep().getScenario()).getUsercodeParser();
        // Sets the top bit on the step number, so step 5 gives 0x80000005.
        int function_id = 0x80000000|getTimeStep().getNumber();
        String result = parser.parse(TDBProvider.Section.STUBFUNCTION, TDBProvider.Representation.SOURCE, function_id, getPosition(), code);
        
        return result;
    }
    
    @Override
    public UserCode clone() {
        // The copy has no parent and takes only the code: its result is IGNORE and it has no
        // macros.
        UserCodeImpl clone = new UserCodeImpl(null);

        clone.code = code;

        return clone;
    }

    @Override
    public void setPassed(Result result) {
        passed = result;
        // The result is pushed to the parent only when the parent is itself Evaluable.
        ScenarioElement element = getParent();
        if (element instanceof Evaluable) {
            ( (Evaluable)element ).setPassed(result);
        }

    }

    @Override
    public Result getPassed() {
        return passed;
    }

    @Override
    public List<EvalMacro> getEvalMacroList() {
        return evalMacroList;
    }

    @Override
    public void addEvalMacro(EvalMacro evalmacro) {
        if (evalMacroList == null) {
            evalMacroList = new ArrayList<EvalMacro>();
        }

        evalMacroList.add(evalmacro);
        // A true macro sets PASSED unless a failure is already stored, and a false one always sets
        // FAILED, so the sequence true, false, true ends FAILED.
        if (evalmacro.getResult() == true) {
            if (passed != Result.FAILED) {
                setPassed(Result.PASSED);
            }
        } else {
            setPassed(Result.FAILED);
        }

    }

    @Override
    public void clearActualData() {
        // Only the result is reset; TimeStepImpl.clearActualData empties the macro list before
        // calling this.
        passed = Result.IGNORE;
    }
    
    
}
