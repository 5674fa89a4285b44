/*
 * Prolog and epilog provider for a test item that keeps a default test step prolog and epilog
 * beside the item's own prolog and epilog from the parent class. Prolog and epilog each have two
 * sections, own then test step, in the arrays passed to setupCode and doSave. With the TES_335
 * system property set, the two sections are joined around a === marker line when loaded and split
 * again by prepareSave on save; otherwise they stay in separate fields.
 */
package com.obbebex.tessy.tdb.impl;

import com.obbebex.tessy.model.common.api.TestItem;
import com.obbebex.tessy.tdb.api.TDBDefaultTestStepPrologEpilogProvider;
import com.obbebex.tessy.tdb.api.TDBPrologEpilogProvider;

public class TDBDefaultTestStepPrologEpilogProviderImpl extends TDBPrologEpilogProviderImpl implements
        TDBDefaultTestStepPrologEpilogProvider
{
    protected String  fDefaultTestStepProlog;
    protected String  fDefaultTestStepEpilog;
    /**
     * Read from the system property when each instance is created; defaults to false.
     */
    protected boolean TES_335 = Boolean.parseBoolean(System.getProperty("TES_335", "false"));

    TDBDefaultTestStepPrologEpilogProviderImpl(TestItem<?> testitem, Representation representation, boolean setup)
    {
        // The parent always gets false. This constructor loads only when setup is true and a
        // representation is given, and the test case subclass passes false and loads in its own
        // constructor.
        super(testitem, representation, false);
        if (representation != null)
        {
            if (setup)
                setupCode();
        }
    }

    @Override public String getDefaultTestStepProlog()
    {
        // A missing value reads as an empty string.
        if (fDefaultTestStepProlog == null)
            return "";
        return toExtern(fDefaultTestStepProlog, Section.TS_PROLOG);
    }

    @Override public void setDefaultTestStepProlog(String value)
    {
        fDefaultTestStepProlog = toIntern(value, Section.TS_PROLOG);
    }

    @Override public String getDefaultTestStepEpilog()
    {
        if (fDefaultTestStepEpilog == null)
            return "";
        return toExtern(fDefaultTestStepEpilog, Section.TS_EPILOG);
    }

    @Override public void setDefaultTestStepEpilog(String value)
    {
        fDefaultTestStepEpilog = toIntern(value, Section.TS_EPILOG);
    }

    /**
     * Copies the parent class fields through super.copy, then the test step defaults; a provider
     * of any other class raises a RuntimeException.
     */
    @Override public void copy(TDBPrologEpilogProvider provider)
    {
        super.copy(provider);

        if (provider instanceof TDBDefaultTestStepPrologEpilogProviderImpl)
        {
            TDBDefaultTestStepPrologEpilogProviderImpl _provider = (TDBDefaultTestStepPrologEpilogProviderImpl) provider;

            fDefaultTestStepProlog = _provider.fDefaultTestStepProlog;
            fDefaultTestStepEpilog = _provider.fDefaultTestStepEpilog;
        }
        else
        {
            throw new RuntimeException(String.format("copy operation not support for %s",
                    provider.getClass().getName()));
        }
    }

    @Override public void save()
    {
        if (TES_335)
            prepareSave();
        // Sections are trimmed and passed in the order own, test step.
        doSave(new String[] { trim(fProlog), trim(fDefaultTestStepProlog) }, new String[] { trim(fEpilog), trim(fDefaultTestStepEpilog) });
    }

    /**
     * Splits at the first === only, so any later markers stay in the step part. Without a marker
     * only fProlog or fEpilog is replaced and the step field keeps its value.
     */
    private void prepareSave()
    {
        String[] tmp;
        if (fProlog != null)
        {
            tmp = fProlog.split("===", 2);
            fProlog = tmp[0];
            if (tmp.length == 2)
                fDefaultTestStepProlog = tmp[1];
        }

        if (fEpilog != null)
        {
            tmp = fEpilog.split("===", 2);
            fEpilog = tmp[0];
            if (tmp.length == 2)
                fDefaultTestStepEpilog = tmp[1];
        }
    }

    /**
     * Null data changes nothing, one element sets only the own code, and two elements are either
     * joined (TES_335) or stored separately. Arrays of three or more elements set nothing here.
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
                    // Example: p then q becomes p, CRLF, ===, CRLF, q. A null own part becomes
                    // just the marker line, so the step part still follows a marker.
                    fProlog = (data[0] == null) ? "===\r\n" : data[0] + "\r\n===\r\n";
                    fProlog += (data[1] == null) ? "" : data[1];
                }
                else
                {
                    fProlog = data[0];
                    fDefaultTestStepProlog = data[1];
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
                    fDefaultTestStepEpilog = data[1];
                }
            }
        }
    }

    protected String toIntern(String code, Section section)
    {
        // Empty input, as isEmpty judges it, becomes an empty string without calling the base
        // conversion; other text is converted by the three-argument form with 0.
        if (isEmpty(code))
            return "";
        return super.toIntern(code, section, 0);
    }

    protected String toExtern(String code, Section section)
    {
        if (isEmpty(code))
            return "";
        return super.toExtern(code, section, 0);
    }
}
