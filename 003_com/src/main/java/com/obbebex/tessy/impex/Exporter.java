/*
 * Exports one test object's data to a file whose format is picked from the output file name's
 * extension. The constructor does the whole job: it locks the test object, runs the inherited
 * `init(TestObject)`, picks a handler for the format, and calls `exportFile`. Any failure is
 * printed and aborts the servlet progress. Cleanup always runs: it ends the bulk persistence
 * operation, unlocks the test object, prints the elapsed time and sends the "!" control message.
 */
package com.obbebex.tessy.impex;

import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.tessy.impex.api.ImpExExportHandler;
import com.obbebex.tessy.impex.api.ImpExProvider;
import com.obbebex.tessy.impex.api.ImportTestCase;
import com.obbebex.tessy.impex.excel.ExcelExportAdapter;
import com.obbebex.tessy.impex.modellothek.ModellothekExportHandler;
import com.obbebex.tessy.impex.txt.TextExportAdapter;
import com.obbebex.tessy.impex.yaml.YAMLExportAdapter;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.File;

public class Exporter extends ImpExBase
{
    /**
     * Set by `init(File, String, IServletProgress)` to the handler for the chosen format;
     * `exportFile` uses it and requires it to be set first.
     */
    private ImpExExportHandler   fHandler;
    private File                 fTemplateFile;
    private String               fOutputFileName;

    public Exporter(TestObject testobject,
            File template_file,
            String file,
            boolean export_actual_values,
            IServletProgress progress)
    {
        // The elapsed time printed in the finally block is measured from here, so it includes
        // locking, both init steps and the export.
        Long start = System.currentTimeMillis();
        // The base constructor has already set the export mode to Expected, so a false flag keeps
        // that default.
        if( export_actual_values )
            super.fExportMode = ImpExProvider.ExportMode.Actual;
        try
        {
            testobject.lock();
            // The test object must be initialised before the output: the handlers built in the
            // next call receive `this` and read the interface state that this call loads.
            init(testobject);
            init(template_file, file, progress);
            exportFile();
        }
        catch(Throwable t)
        {
            t.printStackTrace();
            progress.abort();
        }
        finally
        {
            PersistenceHelper.getInstance().stopBulkOperation();
            testobject.unlock();
            System.out.printf("\nExport needed %d millis\n\n", System.currentTimeMillis() - start);
            // The "!" prefix keeps this message off standard output; it only goes out as a
            // datagram if a channel was opened through `connect(int)`.
            sendMessage("!");
        }
    }

    private void init(File template_file,
            String file,
            IServletProgress servletProgress
            ) throws Exception
    {
        Format format = null;
        fTemplateFile = template_file;
        fOutputFileName = file;
        // The name is lowercased only for matching, so "Report.XLSX" selects XLS; the original
        // name is still passed to the adapters.
        final String extension = file.toLowerCase();
        if( extension.endsWith(".xls") || extension.endsWith(".xlsx") )
            format = Format.XLS;
        else if( extension.endsWith(".xml") )
            format = Format.XML;
        else if( extension.endsWith(".txt") )
            format = Format.TXT;
        else if( extension.endsWith(".csv") )
            format = Format.CSV;
        else if( extension.endsWith(".yml") )
            format = Format.YAML;

        switch(format)
        {
            case CSV:
            {
                TextExportAdapter adapter = new TextExportAdapter(file, ",");
                fHandler = new ExportHandler(this, adapter, servletProgress);
                break;
            }

            case TXT:
            {
                TextExportAdapter adapter = new TextExportAdapter(file, "\t");
                fHandler = new ExportHandler(this, adapter, servletProgress);
                break;
            }

            case XLS:
            {
                // XLS output is built on the template workbook, so a non-null template_file is a
                // precondition for .xls and .xlsx targets.
                ExcelExportAdapter adapter = new ExcelExportAdapter(fTemplateFile.getAbsolutePath());
                fHandler = new ExportHandler(this, adapter, servletProgress);
                break;
            }

            case YAML:
            {
                YAMLExportAdapter adapter = new YAMLExportAdapter();
                fHandler = new ExportHandler(this, adapter, servletProgress);
                break;
            }

            case BMW_XML:
            {
                if( fTemplateFile == null )
                    throw new IllegalArgumentException("no template file given");

                if(!fTemplateFile.isFile() )
                    throw new IllegalArgumentException(String.format("template file `%s' not found", fTemplateFile.getAbsolutePath()) );

                fHandler = new ModellothekExportHandler(this, fTemplateFile.getAbsolutePath() );
                break;
            }

            case XML:
            {
                throw new RuntimeException("format XML not yet implented");
            }
        }
    }

    /**
     * Opens the database connection for the duration of the export; the finally block closes it
     * even if the handler throws, and the exception still propagates to the constructor's catch.
     */
    private void exportFile()
    {
        connect();
        try
        {
            fHandler.exportData(fOutputFileName);
        }
        finally
        {
            disconnect();
        }
    }

    /**
     * No-op: an export never stores imported test cases.
     */
    @Override
    public void saveTestCase(ImportTestCase testcase)
    {
    }

    @Override
    public void updatePassdirection()
    {
    }
}
