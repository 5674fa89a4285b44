/*
 * Stand-in for the report renderer (a BIRT based ReportGenerationService), which is not rebuilt.
 * It renders no template: it writes the report file as plain HTML, one nested list of the
 * elements and attributes of each report XML it is handed, headed by the report parameters.
 * Optional template parameters are read from the template file (BIRT .rptdesign boolean
 * scalar-parameter entries) when it exists.
 */
package com.obbebex.stubs.birt;

import com.obbebex.birt.reporting.api.ReportGenerationService;
import com.obbebex.birt.reporting.api.ReportOption;
import com.obbebex.birt.reporting.api.ReportingJob;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class ReportGenerationServiceStandIn implements ReportGenerationService {

    private static final String PLUGIN_ID = "com.obbebex.stubs.birt";

    /**
     * The jobs created for {@link #scheduleJob(IProgressMonitor)}, by the monitor they were created
     * with (null allowed).
     */
    private final Map<IProgressMonitor, Job> created = new HashMap<IProgressMonitor, Job>();

    @Override
    public List<ReportOption> getOptionalReportParameters(String templatePath) {
        List<ReportOption> result = new ArrayList<ReportOption>();
        if (templatePath == null || !new File(templatePath).isFile()) {
            return result;
        }
        try {
            Document template = parse(new File(templatePath));
            for (Element parameter : elements(template.getDocumentElement(), "scalar-parameter")) {
                if (!"boolean".equals(property(parameter, "dataType"))) {
                    continue;
                }
                String key = parameter.getAttribute("name");
                String prompt = property(parameter, "promptText");
                String value = property(parameter, "defaultValue");
                result.add(new ReportOption(key, prompt == null ? key : prompt, Boolean.parseBoolean(value)));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    @Override
    public Job generateReport(final String format, final String outputPath, boolean openReport,
            Map<String, Object> tocParameters, final Map<String, Object> mainParameters, final Map<String, Object> xmlFiles,
            String tocTemplatePath, final String mainTemplatePath, String mainFile, String titleFile, String logoImage,
            IProgressMonitor monitor, int pageOffset, String pageNumberFile) {
        final File reportFile = new File(mainFile != null ? mainFile : outputPath);
        return new ReportingJob("Render Report") {
            @Override
            public String getReportFilePath() {
                return reportFile.getAbsolutePath();
            }

            @Override
            protected IStatus run(IProgressMonitor jobMonitor) {
                try {
                    write(reportFile, mainTemplatePath, mainParameters, xmlFiles);
                    return Status.OK_STATUS;
                } catch (Exception e) {
                    return new Status(IStatus.ERROR, PLUGIN_ID, "Failed to write report " + reportFile + ": " + e.getMessage(), e);
                }
            }
        };
    }

    @Override
    public Job generateReport(String format, Map<String, Object> tocParameters, Map<String, Object> mainParameters,
            Map<String, Object> xmlFiles, String tocTemplatePath, String mainTemplatePath, String mainFile, Object display,
            IProgressMonitor monitor) {
        String file = mainFile;
        if (file == null) {
            try {
                file = File.createTempFile("report", ".html").getPath();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        Job job = generateReport(format, file, false, tocParameters, mainParameters, xmlFiles, tocTemplatePath,
                mainTemplatePath, file, null, null, monitor, 1, null);
        synchronized (created) {
            created.put(monitor, job);
        }
        return job;
    }

    @Override
    public void scheduleJob(IProgressMonitor monitor) {
        Job job;
        synchronized (created) {
            job = created.remove(monitor);
        }
        if (job != null) {
            job.schedule();
        }
    }

    private static void write(File reportFile, String template, Map<String, Object> parameters, Map<String, Object> xmlFiles)
            throws Exception {
        File parent = reportFile.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        try (PrintWriter out = new PrintWriter(reportFile, StandardCharsets.UTF_8.name())) {
            out.println("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + escape(reportFile.getName())
                    + "</title></head><body>");
            out.println("<h1>" + escape(reportFile.getName()) + "</h1>");
            out.println("<p>Template: " + escape(String.valueOf(template)) + "</p>");
            if (parameters != null && !parameters.isEmpty()) {
                out.println("<ul>");
                for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(parameters).entrySet()) {
                    out.println("<li>" + escape(entry.getKey()) + " = " + escape(String.valueOf(entry.getValue())) + "</li>");
                }
                out.println("</ul>");
            }
            if (xmlFiles != null) {
                for (Object xmlFile : new TreeMap<String, Object>(xmlFiles).values()) {
                    writeElement(out, parse(new File(xmlFile.toString())).getDocumentElement());
                }
            }
            out.println("</body></html>");
        }
    }

    private static void writeElement(PrintWriter out, Element element) {
        StringBuilder sb = new StringBuilder("<ul><li><b>").append(escape(element.getTagName())).append("</b>");
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Node attribute = attributes.item(i);
            sb.append(' ').append(escape(attribute.getNodeName())).append("=&quot;")
                    .append(escape(attribute.getNodeValue())).append("&quot;");
        }
        String text = element.getTextContent();
        if (elements(element, null).isEmpty() && text != null && !text.trim().isEmpty()) {
            sb.append(": ").append(escape(text.trim()));
        }
        out.println(sb);
        for (Element child : elements(element, null)) {
            writeElement(out, child);
        }
        out.println("</li></ul>");
    }

    private static Document parse(File file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(file);
    }

    /**
     * The direct children with the given tag name (all for null), or for "scalar-parameter" all
     * descendants with that name.
     */
    private static List<Element> elements(Element parent, String tag) {
        List<Element> result = new ArrayList<Element>();
        if (tag != null) {
            org.w3c.dom.NodeList nodes = parent.getElementsByTagName(tag);
            for (int i = 0; i < nodes.getLength(); i++) {
                result.add((Element) nodes.item(i));
            }
            return result;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * The text of a property, text-property or expression child with the given name attribute.
     */
    private static String property(Element parameter, String name) {
        for (Element child : elements(parameter, null)) {
            if (name.equals(child.getAttribute("name"))) {
                Element value = elements(child, null).isEmpty() ? child : elements(child, null).get(0);
                return value.getTextContent().trim();
            }
        }
        return null;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
