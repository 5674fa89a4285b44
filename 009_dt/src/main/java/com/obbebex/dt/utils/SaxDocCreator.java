package com.obbebex.dt.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * This class builds the document from a report file or from all report files
 * found below a directory, with the levels
 * 
 * pdb
 * - project
 * -- module
 * --- testobject
 * 
 * Files without a report tag are skipped.
 * 
 * The building stops when the semaphore "BuildThreadSemaphore" is no longer running,
 * and its maxValue is increased for every report read.
 */


public class SaxDocCreator extends DefaultHandler {
	private Document doc = new Document();
	private Element root;
	private File file;
	private String sPDB, sProject, sModule, sTestobject, sPath;
	private XMLReader xr;
	private int iVer;
	private boolean bReport = false; //Could the startelement read the report Tag?
	
	/**
	 * Recurses into directories; only files ending in ".xml" or ".XML" are parsed, and other files
	 * are ignored.
	 */
	public void  buildDocument(final Document docPath, final File file, final int iVer) throws IOException
	{	
		File[] files = null;
		int i = 0;
		
		init(docPath, file, iVer);
		try {
			// Each call reinitialises the reader and the collected names, so values from one
			// report never carry over to the next.
			if (!this.file.isDirectory() && (this.file.getName().endsWith(".xml") || this.file.getName().endsWith(".XML"))) { 
				xr.parse(new InputSource(new FileReader(this.file)));
			} else 
			if (this.file.isDirectory()) {
				files = this.file.listFiles();
			
				for (i = 0; i<files.length; i++) {			
					// Checked before every directory entry so a stop request ends the walk between
					// files.
					if (!BuildThreadSemaphore.running)
						return;
			
					sPath = files[i].getAbsolutePath();
					buildDocument(docPath, files[i], iVer);
				}
			}
		} catch(Exception e) {
			// The message is the path that failed; within a directory it names the entry at index
			// i.
			throw new IOException(files != null ? files[i].getAbsolutePath() : this.file.getAbsolutePath());
		}
	}
	
	private void init(final Document docPath, final File file, final int iVer){
		doc = docPath;
		this.file = file;
		this.iVer = iVer;
		
		try {
			xr = XMLReaderFactory.createXMLReader();
			xr.setContentHandler(this);
			xr.setErrorHandler(this);
			// no external entities are loaded from the report files
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		sPDB = null;
		sProject = null;
		sModule = null;
		sTestobject = null;
		sPath = file.getAbsolutePath();
	}
	
	public void startDocument() {
		bReport = false;
		try{
			// Reuses the root of a document that is filled across several files; only an empty
			// document gets a new "testdata" root.
			root = doc.getRootElement();
		} catch(Exception e) {
			root = new Element("testdata");
			doc.setRootElement(root);
		}
	}
	
	public void endDocument() {
		Element pdb, project, module, to;
		
		// Files without a report tag add nothing to the document and are not counted.
		if (!bReport)
			return;
		
		// Counts every report read; the tree builder's actValue progress is measured against it.
		BuildThreadSemaphore.maxValue++;
		pdb = DocUtils.getChildrenByNameAndAttrib(root, "pdb", sPDB);
		if (pdb == null) {
			pdb = new Element("pdb");
			pdb.setAttribute("name", sPDB);			
			root.addContent(pdb);
		}
		
		project = DocUtils.getChildrenByNameAndAttrib(pdb,"project", sProject);
		if (project == null) {
			project = new Element("project");
			project.setAttribute("name", sProject);
			pdb.addContent(project);
		}
		
		module = DocUtils.getChildrenByNameAndAttrib(project, "module", sModule);		
		if (module == null) {
			module = new Element("module");
			module.setAttribute("name", sModule);
			project.addContent(module);
		}
		
		to = DocUtils.getChildrenByNameAndAttrib(module, "testobject", sTestobject);
		if (to == null) {
			to = new Element("testobject");
			to.setAttribute("name", sTestobject);
			module.addContent(to);
		}
	
		// The attribute name carries the version, e.g. iVer 1 gives "path1", iVer 2 gives "path2",
		// so one testobject can hold both files.
		to.setAttribute("path"+iVer, sPath);
	}
	
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("info")) {
			sProject = attributes.getValue("project_name");
			sModule = attributes.getValue("module_name");
			sTestobject = attributes.getValue("testobject_name");
		} else if (localName.equals("properties")) {
			// The pdb name is the last backslash-separated component of the pdbfile path, without
			// a ".pdb" or ".PDB" suffix; reports without a pdbfile name their project root.
			String pdbfile = attributes.getValue("pdbfile");
			sPDB = StringUtils.getPDBName(pdbfile != null ? pdbfile : attributes.getValue("project_root"));
		} else if (localName.equals("report")) {
			bReport = true;
		}
	}
	
}
