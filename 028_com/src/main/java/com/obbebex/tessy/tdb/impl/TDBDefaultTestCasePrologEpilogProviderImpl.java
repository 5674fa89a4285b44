/*
 * Prolog and epilog provider for a test item that adds a default test case prolog and epilog to
 * the item's own code and to the parent class's default test step code. Prolog and epilog each
 * have three sections, ordered own, test case, test step, in the arrays read by setupCode and
 * given to doSave. When TES_335 is set, setupCode joins the loaded sections into the single
 * fProlog or fEpilog text with === marker lines, and save splits that text back into the three
 * fields before writing.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.tdb.api.TDBDefaultTestCasePrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;

public class TDBDefaultTestCasePrologEpilogProviderImpl extends TDBDefaultTestStepPrologEpilogProviderImpl implements
        TDBDefaultTestCasePrologEpilogProvider
{
    private String fDefaultTestCaseProlog;
    private String fDefaultTestCaseEpilog;

    TDBDefaultTestCasePrologEpilogProviderImpl(TestItem<?> testitem, Representation representation)
    {
        // Passing false keeps the parent constructor from loading, so the code is loaded only
        // here.
        super(testitem, representation, false);
        if (fRepresentation!=null)
            setupCode();
    }

    @Override public String getDefaultTestCaseProlog()
    {
        // A missing value reads as an empty string; anything else goes through toExtern.
        if (fDefaultTestCaseProlog == null)
            return "";
        return toExtern(fDefaultTestCaseProlog, Section.TC_PROLOG);
    }

    @Override public void setDefaultTestCaseProlog(String value)
    {
        // Stored in internal form; an empty value becomes an empty string.
        fDefaultTestCaseProlog = super.toIntern(value, Section.TC_PROLOG);
    }

    @Override public String getDefaultTestCaseEpilog()
    {
        if (fDefaultTestCaseEpilog == null)
            return "";
        return toExtern(fDefaultTestCaseEpilog, Section.TC_EPILOG);
    }

    @Override public void setDefaultTestCaseEpilog(String value)
    {
        fDefaultTestCaseEpilog = super.toIntern(value, Section.TC_EPILOG);
    }

    /**
     * Copies the parent class fields first, then the test case fields. A provider of another class
     * raises a RuntimeException; for a plain test step provider this happens after super.copy has
     * already copied its fields.
     */
    @Override public void copy(TDBPrologEpilogProvider provider)
    {
        super.copy(provider);

        if (provider instanceof TDBDefaultTestCasePrologEpilogProviderImpl)
        {
            TDBDefaultTestCasePrologEpilogProviderImpl _provider = (TDBDefaultTestCasePrologEpilogProviderImpl) provider;

            fDefaultTestCaseProlog = _provider.fDefaultTestCaseProlog;
            fDefaultTestCaseEpilog = _provider.fDefaultTestCaseEpilog;
        }
        else
        {
            throw new RuntimeException(String.format("copy operation not support for %s",
                    provider.getClass().getName()));
        }
    }

	@Override
    public void save()
    {
	    // With TES_335 the joined text in fProlog and fEpilog is split into its sections first.
	    if (TES_335)
	        prepareSave();
		doSave(new String[] {trim(fProlog), trim(fDefaultTestCaseProlog), trim(fDefaultTestStepProlog)}, new String[] {trim(fEpilog), trim(fDefaultTestCaseEpilog), trim(fDefaultTestStepEpilog)});
    }

    /**
     * Splits at the first two === markers, and the line breaks stay in the parts. Example: a, ===,
     * b, ===, c on separate lines gives a plus CRLF, CRLF plus b plus CRLF, and CRLF plus c. With
     * one marker only the test case field is replaced and the step field keeps its value; with
     * none only fProlog or fEpilog changes.
     */
    private void prepareSave()
    {
        String[] tmp;
        if (fProlog != null)
        {
            tmp = fProlog.split("===", 3);
            fProlog = tmp[0];
            if (tmp.length == 2)
                fDefaultTestCaseProlog = tmp[1];
            if (tmp.length == 3)
            {
                fDefaultTestCaseProlog = tmp[1];
                fDefaultTestStepProlog = tmp[2];
            }
        }

        if (fEpilog != null)
        {
            tmp = fEpilog.split("===", 3);
            fEpilog = tmp[0];
            if (tmp.length == 2)
                fDefaultTestCaseEpilog = tmp[1];
            if (tmp.length == 3)
            {
                fDefaultTestCaseEpilog = tmp[1];
                fDefaultTestStepEpilog = tmp[2];
            }
        }
    }


    /**
     * data holds the loaded sections in the order own, test case, test step. Null data changes
     * nothing, and a single element sets only the own code.
     */
    @Override void setupCode(String[] data, boolean prolog)
    {
        if (data == null)
            return;

        if (data.length == 1)
        {
            if (prolog)
                fProlog = data[0];
            else
                fEpilog = data[0];
        }
        else if (data.length == 2)
        {
            if (prolog)
            {
                if (TES_335)
                {
                    // Every section but the last is followed by a CRLF and a === marker line, and
                    // a null section adds only the marker line, so each section keeps its position
                    // for a later split. Example: x then null yields x, CRLF, ===, CRLF.
                    fProlog = (data[0] == null) ? "===\r\n" : data[0] + "\r\n===\r\n";
                    fProlog += (data[1] == null) ? "" : data[1];
                }
                else
                {
                    fProlog = data[0];
                    fDefaultTestCaseProlog = data[1];
                }
            }
            else
            {
                if (TES_335)
                {
                    fEpilog = (data[0] == null) ? "===\r\n" : data[0] + "\r\n===\r\n";
                    fEpilog += (data[1] == null) ? "" : data[1];
                }
                else
                {
                    fEpilog = data[0];
                    fDefaultTestCaseEpilog = data[1];
                }
            }
        }
        else if (data.length == 3)
        {
            if (prolog)
            {
                if (TES_335)
                {
                    // Three sections use two markers. Example: null, b, c yields ===, CRLF, b,
                    // CRLF, ===, CRLF, c, which prepareSave splits into an empty own part, then
                    // the b and c parts.
                    fProlog = (data[0] == null) ? "===\r\n" : data[0] + "\r\n===\r\n";
                    fProlog += (data[1] == null) ? "===\r\n" : data[1] + "\r\n===\r\n";
                    fProlog += (data[2] == null) ? "" : data[2];
                }
                else
                {
                    fProlog = data[0];
                    fDefaultTestCaseProlog = data[1];
                    fDefaultTestStepProlog = data[2];
                }
            }
            else
            {
                if (TES_335)
                {
                    fEpilog = (data[0] == null) ? "===\r\n" : data[0] + "\r\n===\r\n";
                    fEpilog += (data[1] == null) ? "===\r\n" : data[1] + "\r\n===\r\n";
                    fEpilog += (data[2] == null) ? "" : data[2];
                }
                else
                {
                    fEpilog = data[0];
                    fDefaultTestCaseEpilog = data[1];
                    fDefaultTestStepEpilog = data[2];
                }
            }
        }
    }

}
