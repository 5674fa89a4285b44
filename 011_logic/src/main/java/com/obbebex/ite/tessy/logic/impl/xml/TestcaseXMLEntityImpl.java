package com.obbebex.ite.tessy.logic.impl.xml;

import com.obbebex.ite.tessy.logic.api.TestcaseXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemContainerXMLEntity;
import com.obbebex.ite.tessy.logic.api.TestitemXMLEntity;
import com.obbebex.ite.tessy.logic.api.TeststepXMLEntity;
import com.obbebex.ite.tessy.logic.impl.util.Helper;

import java.io.File;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A test case holds its test steps through a container delegate. Once the step count exceeds the
 * system property Tessy.Database.TestStepThreshold, the steps are kept in a separate TC_<hex
 * id>.xml file instead of inline.
 */
public class TestcaseXMLEntityImpl extends TestitemXMLEntityImpl implements TestcaseXMLEntity {
	//= attributes 
	TestitemContainerXMLEntityImpl fContainerDelegate = new TestitemContainerXMLEntityImpl();
	
	//= attributes (serialized)
	long fTestcaseNumber = 0;
	//==properties 

	//empty constructor
	TestcaseXMLEntityImpl(TestitemContainerXMLEntity aParent, long aId) {
		super(aParent, aId);
		
		// Every new test case starts with exactly one test step, so an empty test case is never
		// created this way.
		this.createTeststep();
	}

	//loader constructor
	TestcaseXMLEntityImpl(TestitemContainerXMLEntity aParent, Element aNode) {
		super(aParent, aNode);
		
		//testcase fields
		//Teststeps
		int testStepCount = Integer.parseInt(aNode.getAttribute("teststep_count"));
		// The property must be set to an integer, or parseInt throws. The same threshold is read
		// in toXML and save, so the reader and writer agree only while the property stays
		// unchanged between saving and loading.
		int testStepThreshold = Integer.parseInt(System.getProperty("Tessy.Database.TestStepThreshold"));
		// Example: with threshold 10 and teststep_count 12, the steps are read from the separate
		// file. With count 10 or fewer, this constructor adds no steps itself.
		if(testStepCount > testStepThreshold)
		{
			// Passing null makes loadTeststeps read the separate file instead of child nodes.
			this.loadTeststeps(null); //load from separate file
		}

	}

	Element toXML(Document aDocument)
	{
		Element li = aDocument.createElement("testcase");
		super.toXML(li);

		// The count is written before the steps so a loader can tell from this attribute alone
		// where the steps live.
		li.setAttribute("teststep_count", ""+this.getTestitemList().size());
		List<? extends TestitemXMLEntity> steps = getTestitemList();
		int testStepThreshold = Integer.parseInt(System.getProperty("Tessy.Database.TestStepThreshold"));
		// At or below the threshold the steps are written inline; above it they are left out,
		// since save writes them to the separate file.
		if(steps.size() <= testStepThreshold)
		{
			for(TestitemXMLEntity step : steps)
				li.appendChild(((TestitemXMLEntityImpl)step).toXML(aDocument));
		}
		//else do nothing - separate file would be written by #save() method

		return li;
	}
	
	void setTestcaseNumber(long aNumber)
	{
		fTestcaseNumber = aNumber;
	}
	//==properties
	public TeststepXMLEntity createTeststep()
	{
		// Step ids come from the test object, so they stay unique across the whole test object
		// tree, not only within this test case.
		long newStepId = this.getTestobject().nextChildId(); //get new child id
		TeststepXMLEntity newStep = new TeststepXMLEntityImpl(this, newStepId);

		addTestitem(newStep);
		return newStep;
	}
	
	public long getTestcaseNumber() {
		return fTestcaseNumber;
	}
	
	//==testitem container
	public TestitemXMLEntity addTestitem(TestitemXMLEntity aTestitem)
	{
		return this.fContainerDelegate.addTestitem(aTestitem);
	}

	/**
	 * This unchecked cast holds only while every item added here is a test step.
	 */
	public List<TeststepXMLEntity> getTeststepList() {
		List<? extends TestitemXMLEntity> items = getTestitemList();
		@SuppressWarnings("unchecked")
		List<TeststepXMLEntity> castItems = (List<TeststepXMLEntity>) items;
		return castItems;
	}

	public List<? extends TestitemXMLEntity> getTestitemList()
	{
		return this.fContainerDelegate.getTestitemList();
	}

	public void removeTestitem(TestitemXMLEntity aTestitem)
	{
		this.fContainerDelegate.removeTestitem(aTestitem);
	}

	//= testcase object methods
	public void save() {
		// mkdirs failing is not detected here; writeDocument would then fail on the missing
		// folder.
		final File dbFolder = new File(getTestobject().getDataFolder()); //TODO constant for folder name
		if(!dbFolder.exists())
		{
			dbFolder.mkdirs(); //TODO deal when this fails
		}
		
		// The file name uses the hex form of the id, so each test case maps to exactly one file,
		// which loading rebuilds the same way.
		File fileTC = new File(dbFolder, "TC_" + Helper.hexString(this.getId()) + ".xml"); //TODO constant for tc file name
		//save testcase in separate file (only if more steps than the threshold)
		List<? extends TestitemXMLEntity> steps = this.getTestitemList();
		int testStepThreshold = Integer.parseInt(System.getProperty("Tessy.Database.TestStepThreshold"));
		if(steps.size() > testStepThreshold)
		{
			//write separate file
			Document testcaseDocument = Helper.getDocument();
			// toXML already omits the steps above the threshold, so they are appended here exactly
			// once.
			Element testcaseXml = toXML(testcaseDocument);
			for(TestitemXMLEntity step : steps)
				testcaseXml.appendChild(((TestitemXMLEntityImpl)step).toXML(testcaseDocument));

			//save testcase xml
			testcaseDocument.appendChild(testcaseXml);
			Helper.writeDocument(testcaseDocument, fileTC);
		}
		else
		{
			//delete existing separate file
			if(fileTC.exists())
			{
				// A stale separate file is removed when the step count drops back to the
				// threshold, so a later load cannot pick up outdated steps.
				try {
					fileTC.delete(); //don't consider success
				}
				catch(Throwable ignored)
				{
					//removal failed - nothing to be done here
				}
			}
		}			
	}

	/**
	 * A null argument means read TC_<hex id>.xml from the data folder; otherwise the given nodes
	 * are used directly. Only elements named teststep become steps; text and other elements are
	 * skipped.
	 */
	protected void loadTeststeps(NodeList aChildNodes) {
		//load teststeps (separate file)
			NodeList teststepNodes = aChildNodes;
			
			if(teststepNodes == null)
			{
				//read separate testcase file
				Document testcaseXmlDocument = Helper.readDocument(new File(getTestobject().getDataFolder(),//TODO constant for folder name
																		"TC_" + Helper.hexString(this.getId()) + ".xml")); //TODO constant for name prefix
				Element testcaseXmlElement = testcaseXmlDocument.getDocumentElement();
				teststepNodes = testcaseXmlElement.getChildNodes();
			}
			int stepCount = teststepNodes.getLength();
			for(int j = 0; j != stepCount; ++j)
			{
				Node tsChild = teststepNodes.item(j);
				if(tsChild.getNodeType() == Node.ELEMENT_NODE)
				{
					Element childElement = (Element)tsChild;
					TeststepXMLEntityImpl step = null;

					//check type
					String elementName = childElement.getNodeName();
					if(elementName.equals("teststep"))
					{
						step = new TeststepXMLEntityImpl(this, childElement);
					}
					//else ignore

					if(step != null)
					{
						addTestitem(step);
					}
					//else skip
				}
				//else ignore this node (text, etc)
			}
	}

	@Override
	protected void setTestitemStateImpl(long aState, long aStateMask, StateUpdateDirection aDirection) 
	{
		List<? extends TestitemXMLEntity> children = getTestitemList();
		// The summarized bits are first cleared for the masked range, then rebuilt from the
		// children on the way up. The DOWN direction only clears them and leaves setting to the
		// children.
		fStateMask &= ~aStateMask;
		if(aDirection == StateUpdateDirection.DOWN)
		{
			//set all items below to same state
			for(TestitemXMLEntity child : children)
			{
				((TestitemXMLEntityImpl)child).setTestitemStateImpl(aState, aStateMask, aDirection);
			}
		}
		else if(aDirection == StateUpdateDirection.UP)
		{
			//set mask and update to parent
			long summaryMask = 0;
			for(TestitemXMLEntity child : children)
			{
				// Only the bits of 0xff01 from each child are ORed together, so one child with a
				// bit set keeps that bit set on the test case.
				summaryMask |= (((TestitemXMLEntityImpl)child).getTestitemState() & 0xff01L); //keep only the summarized state bits
			}
			fStateMask |= summaryMask;

			//post state to parent
			TestitemContainerXMLEntity parent = getParent();
			// Propagation stops at the first parent that is not a test item.
			if(parent instanceof TestitemXMLEntityImpl)
				((TestitemXMLEntityImpl)parent).setTestitemStateImpl(aState, aStateMask, aDirection);
			//else do nothing - we are at the top of the tree
		}

	}

}
