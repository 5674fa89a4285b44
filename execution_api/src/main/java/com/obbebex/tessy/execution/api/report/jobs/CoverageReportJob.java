/*
 * Shared base of the planning and execution coverage reports. Subclasses only say which
 * requirement documents, test means, directory, file name pattern and options to read from the
 * settings. generate writes the coverage XML, names and renders the report file through
 * ReportJob.render, then notifies listeners with the file the renderer actually produced.
 */
package com.obbebex.tessy.execution.api.report.jobs;

import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.ite.requirement.api.Requirement;
import com.obbebex.ite.requirement.api.RequirementDocument;
import com.obbebex.ite.testmeans.api.TestMean;
import com.obbebex.tessy.execution.api.ExecutionSettings;
import com.obbebex.tessy.execution.api.report.util.ReportFileNamePatterns;
import com.obbebex.tessy.model.common.TessyService;
import com.obbebex.tessy.model.service.Services;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A requirement coverage report: the requirements of the selected requirement documents and,
 * per requirement, which of the selected test means it is linked to.
 */
public abstract class CoverageReportJob extends ReportJob {

    /**
     * Either "planning" or "execution", as passed by the subclasses. It becomes the root's type
     * attribute and the prefix of the XML file name.
     */
    private final String type;

    protected CoverageReportJob(String name, String type, ExecutionSettings settings, IProgressMonitor progress) {
        super(name, settings, progress);
        this.type = type;
    }

    protected abstract List<RequirementDocument> getRequirements();

    protected abstract List<TestMean> getTestMeans();

    protected abstract String getReportDirectory();

    protected abstract String getFileNamePattern();

    protected abstract List<ReportOption> getOptions();

    @Override
    protected IStatus generate(IProgressMonitor monitor) throws Exception {
        // The XML path is fixed per type, for example
        // DEFAULT_REPORT_DIRECTORY/planning_coverage_report.xml, so each run overwrites the
        // previous XML of the same type. It is used as given, without the variable expansion that
        // getDirectory applies.
        File reportXml = writeXML(new File(ExecutionSettings.DEFAULT_REPORT_DIRECTORY, type + "_coverage_report.xml"));
        // Only PROJECT is supplied, and the date variables come from the current time. $(MODULE)
        // and $(TESTOBJECT) would stay in the name as they are.
        String name = ReportFileNamePatterns.resolve(getFileNamePattern(), new Date(),
                Collections.singletonMap(ReportFileNamePatterns.PROJECT,
                        Services.require(TessyService.class).getProject().getName()));
        File reportFile = new File(getDirectory(getReportDirectory()), name + "." + REPORT_FORMAT);
        // The renderer may report a path that differs from the requested one; the returned file is
        // the one listeners receive.
        reportFile = render(reportXml, getSettings().getCoverageReportTemplate(), reportFile, getOptions(), monitor);
        fireReportGenerated(reportFile);
        return Status.OK_STATUS;
    }

    /**
     * Writes the report XML: {@code <coveragereport type><testmean name/>... <requirementdocument
     * name><requirement id name short><testmean name linked/>...}.
     */
    File writeXML(File file) throws Exception {
        // Creates the XML's directory first, because the transformer does not create missing
        // parent directories.
        file.getParentFile().mkdirs();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element root = doc.createElement("coveragereport");
        root.setAttribute("type", type);
        doc.appendChild(root);
        // Read once, so the header and every requirement list the same test means in the same
        // order, one linked flag per column.
        List<TestMean> testMeans = getTestMeans();
        for (TestMean testMean : testMeans) {
            Element element = doc.createElement("testmean");
            element.setAttribute("name", testMean.getName());
            root.appendChild(element);
        }
        for (RequirementDocument document : getRequirements()) {
            Element documentElement = doc.createElement("requirementdocument");
            documentElement.setAttribute("name", document.getName());
            root.appendChild(documentElement);
            for (Integer id : document.getRequirementIds()) {
                Requirement requirement = document.getRequirement(id.intValue());
                // Ids with no requirement, and deleted requirements, are skipped silently, so they
                // leave no row.
                if (requirement == null || requirement.isDeleted()) {
                    continue;
                }
                Element requirementElement = doc.createElement("requirement");
                requirementElement.setAttribute("id", requirement.getStringIdentifier());
                requirementElement.setAttribute("name", requirement.getShortDescription());
                // A requirement with no test mean linking gets an empty list, which makes every
                // linked attribute "false".
                List<TestMean> linked = requirement.getTestMeanLinking() == null ? Collections.<TestMean>emptyList()
                        : requirement.getTestMeanLinking().getLinkedTestMeans();
                for (TestMean testMean : testMeans) {
                    Element linkElement = doc.createElement("testmean");
                    linkElement.setAttribute("name", testMean.getName());
                    // Membership is decided by List.contains, that is, by TestMean.equals.
                    linkElement.setAttribute("linked", String.valueOf(linked.contains(testMean)));
                    requirementElement.appendChild(linkElement);
                }
                documentElement.appendChild(requirementElement);
            }
        }
        // The default transformer copies the DOM unchanged; INDENT only adds line breaks and
        // indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(doc), new StreamResult(file));
        return file;
    }
}
