/*
 * Models one node in a persisted tree of document parts, stored with its subclasses in the single
 * DOCUMENT_PART table. Each node owns an environment provider and a test result record. The
 * provider's id becomes the node's primary key, and most interface methods just forward to one of
 * these two objects. A parent link and a lazily fetched child set form the tree, and a stored flag
 * answers hasChildren without loading the children. createFolder and createModule build a child,
 * link it in, give it the next free index from getChildIndex and merge both nodes.
 */
package com.obbebex.tessy.model.persistence.impl;

import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.common.api.Coverage;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.persistence.api.IAttributeDAO;
import com.obbebex.tessy.model.persistence.api.IBaseDAO;
import com.obbebex.tessy.model.persistence.api.ICoverageDataDAO;
import com.obbebex.tessy.model.persistence.api.IDocumentPartDAO;
import com.obbebex.tessy.model.persistence.api.IFolderDAO;
import com.obbebex.tessy.model.persistence.api.IModuleDAO;
import com.obbebex.tessy.model.persistence.api.ISourceFileDAO;
import com.obbebex.tessy.model.persistence.api.ITestResultDAO;
import com.obbebex.tessy.model.persistence.api.PersistenceHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Query;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.eclipse.persistence.annotations.PrivateOwned;

/**
 * This class implements abstract behavior for {@link IFolderDAO} and
 * {@link IDocumentDAO} .
 * <p>
 * This entity has bidirectional one-to-many association to its self and
 * unidirectional one-to-one association to EnvironmentProvider.
 * </p>
 * 
 * @see EnvironmentProviderDAO
 */
@Entity
@Table(name = "DOCUMENT_PART")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class DocumentPartDAO implements Serializable, ITestResultDAO, IDocumentPartDAO
{
	/**
	 * Constant for native SQL-request for child's next index.
	 */
	@Transient
	private static final String QUERY = "SELECT MAX(B.INDEX) FROM BASE AS B, DOCUMENT_PART AS D WHERE (D.PARENT_DOCUMENT_ID = ? AND B.BASE_ID = D.DOCUMENT_PART_ID)";
	/**
	 * The internal index for work with multiple children.
	 */
	@Transient
	private transient int fNextIndex = -1;
	/**
	 * The id of this document part.
	 */
	@Id
	@Column(name = "DOCUMENT_PART_ID")
	protected long fDocumentPartId;
	/**
	 * The one-to-one association to {@link EnvironmentProviderDAO}.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "BASE_ID")
	@PrivateOwned
	private EnvironmentProviderDAO fEnvironmentProviderDAO;
	/**
	 * The one-to-one association to {@link TestResultDAO}.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "TESTRESULT_ID")
	@PrivateOwned
	private TestResultDAO fTestResult;
	/**
	 * The self association to parent.
	 */
	@ManyToOne
	@JoinColumn(name = "PARENT_DOCUMENT_ID", referencedColumnName = "DOCUMENT_PART_ID", nullable = true)
	private DocumentPartDAO fParent;
	/**
	 * The self association to children.
	 */
	@OneToMany(mappedBy = "fParent", fetch = FetchType.LAZY, cascade = CascadeType.ALL)
	@PrivateOwned
	private Set<DocumentPartDAO> fChildren;
	/**
	 * The flag to indicate, if this node has children.
	 */
	@Column(name = "HAS_CHILDREN")
	private boolean fHasChildren;

	/**
	 * Constructor called by eclipselink.
	 */
	DocumentPartDAO()
	{
	}

	/**
	 * Base Constructor assuming that the parent has already been created.
	 * 
	 * @param parent
	 * @param id
	 * @param name
	 */
	DocumentPartDAO(DocumentPartDAO parent, long id, String name)
	{
		this();

		// The environment provider is created first because its id is copied into fDocumentPartId,
		// and the test result and the persist call below both need that key already set.
		fEnvironmentProviderDAO = new EnvironmentProviderDAO(id, name);
		fDocumentPartId = fEnvironmentProviderDAO.getId();
		fParent = parent;
		fChildren = new HashSet<DocumentPartDAO>();
		// Starting at 1 lets getChildIndex skip the database lookup for a newly built node, so its
		// first created child gets index 2 and the next gets 3.
		fNextIndex = 1;
		fTestResult = new TestResultDAO(fDocumentPartId);
		// A constructed part is handed to the persistence context here, and subclasses such as
		// FolderDAO call persist again on themselves after this returns.
		PersistenceHelper.getInstance().persist(this);
	}

	@Override
	public IBaseDAO getChildByForeignId(long foreign_id)
	{
		// fChildren is set by EclipseLink on load and by the constructor on a newly built object.
		for (DocumentPartDAO i : fChildren)
		{
			// Linear scan that returns the first child whose foreign id matches, or null when none
			// does; the loop may trigger loading of the lazy child set.
			if (foreign_id == i.getForeignId())
			{
				return i;
			}
		}
		return null;
	}

	@Override
	public IBaseDAO getChildById(long id)
	{
		for (DocumentPartDAO i : fChildren)
		{
			if (id == i.getId())
			{
				return i;
			}
		}
		return null;
	}

	@Override
	public Object getParent()
	{
		return fParent;
	}

	/**
	 * Only the back reference changes: neither parent's child set, the children flag nor the
	 * database is updated here, and any argument that is not a DocumentPartDAO fails the cast.
	 */
	@Override
	public void setParent(Object parent)
	{
		fParent = (DocumentPartDAO)parent;
	}

	@Override
	public void addChild(Object child)
	{
		// The cast throws for an object that is not a DocumentPartDAO, whereas addChildren
		// silently skips such elements.
		fChildren.add((DocumentPartDAO) child);
		fHasChildren = true;
		// persist() forwards to the environment provider rather than persisting this entity
		// itself.
		persist();
	}

	@Override
	public void addChildren(Collection<?> children)
	{
		for (Object i : children)
		{
			if (i instanceof DocumentPartDAO)
			{
				fChildren.add((DocumentPartDAO) i);
			}
		}
		// Recomputed rather than set to true, because an empty collection, or one with no
		// DocumentPartDAO elements, adds nothing.
		fHasChildren = !fChildren.isEmpty();
		persist();
	}

	@Override
	public Collection<? extends IBaseDAO> getChildren()
	{
		// Children are ordered by ascending index, and the comparator treats equal indices as
		// equal elements, so two children sharing an index appear only once in the returned view.
		Set<IBaseDAO> result = new TreeSet<IBaseDAO>(new Comparator<IBaseDAO>()
		{
			@Override
			public int compare(IBaseDAO o1, IBaseDAO o2)
			{
				return o1.getIndex() - o2.getIndex();
			}
		});
		for (IBaseDAO i : fChildren)
		{
			result.add(i);
		}
		return Collections.unmodifiableSet(result);
	}

	@Override
	public boolean hasChildren()
	{
		// Reads the stored column, so callers can test for children without loading the lazy set.
		return fHasChildren;
	}

	@Override
	public void removeChild(Object child)
	{
		// Only this parent's set changes; unlike removeChildren, the child is not passed to
		// PersistenceHelper.remove.
		fChildren.remove(child);
		fHasChildren = !fChildren.isEmpty();		PersistenceHelper.getInstance().merge(this);
	}

	@Override
	public void removeChildren(Collection<?> children)
	{
		for (Object i : children)
		{
			if (i instanceof DocumentPartDAO)
			{
				// Each removed child is also handed to PersistenceHelper.remove; elements that are
				// not DocumentPartDAO instances are ignored.
				fChildren.remove(i);
				PersistenceHelper.getInstance().remove(i);
			}
		}
		fHasChildren = !fChildren.isEmpty();		PersistenceHelper.getInstance().merge(this);
	}

	@Override
	public void removeAllChildren()
	{
		// iterate a copy, since removeChildren modifies fChildren
		removeChildren(new ArrayList<DocumentPartDAO>(fChildren));
	}

	/**
	 * From here on, the identity, attribute, persistence and environment methods forward to the
	 * owned environment provider, so this entity keeps none of that state itself.
	 */
	@Override
	public void addAttribute(IAttributeDAO attribute)
	{
		fEnvironmentProviderDAO.addAttribute(attribute);
	}

	@Override
	public Collection<IAttributeDAO> getAttributes()
	{
		return fEnvironmentProviderDAO.getAttributes();
	}

	@Override
	public long getTimestamp()
	{
		return fEnvironmentProviderDAO.getTimestamp();
	}

	@Override
	public void removeAttribute(String name)
	{
		fEnvironmentProviderDAO.removeAttribute(name);
	}

	@Override
	public void removeAttributes(Set<String> names)
	{
		fEnvironmentProviderDAO.removeAttributes(names);
	}

	@Override
	public void updateAttribute(Attribute<?> attribute)
	{
		fEnvironmentProviderDAO.updateAttribute(attribute);
	}

	@Override
	public void addAttribute(Attribute<?> attribute)
	{
		fEnvironmentProviderDAO.addAttribute(attribute);
	}

	@Override
	public List<Attribute<?>> getAttributeList()
	{
		return fEnvironmentProviderDAO.getAttributeList();
	}

	@Override
	public String getComment()
	{
		return fEnvironmentProviderDAO.getComment();
	}

	@Override
	public String getDescription()
	{
		return fEnvironmentProviderDAO.getDescription();
	}

	@Override
	public long getForeignId()
	{
		return fEnvironmentProviderDAO.getForeignId();
	}

	/**
	 * Equals fDocumentPartId, because the constructor copies the provider's id into that field.
	 */
	@Override
	public long getId()
	{
		return fEnvironmentProviderDAO.getId();
	}

	@Override
	public String getName()
	{
		return fEnvironmentProviderDAO.getName();
	}

	@Override
	public String getSpecification()
	{
		return fEnvironmentProviderDAO.getSpecification();
	}

	@Override
	public long getTessyState()
	{
		return fEnvironmentProviderDAO.getTessyState();
	}

	@Override
	public void persist()
	{
		fEnvironmentProviderDAO.persist();
	}

	@Override
	public void remove()
	{
		fEnvironmentProviderDAO.remove();
	}

	@Override
	public void merge()
	{
		fEnvironmentProviderDAO.merge();
	}

	@Override
	public Object getLockObject()
	{
		return fEnvironmentProviderDAO.getLockObject();
	}

	@Override
	public void setComment(String comment)
	{
		fEnvironmentProviderDAO.setComment(comment);
	}

	@Override
	public void setDescription(String description)
	{
		fEnvironmentProviderDAO.setDescription(description);
	}

	@Override
	public void setForeignId(long id)
	{
		fEnvironmentProviderDAO.setForeignId(id);
	}

	@Override
	public void setName(String name)
	{
		fEnvironmentProviderDAO.setName(name);
	}

	@Override
	public void setSpecification(String specification)
	{
		fEnvironmentProviderDAO.setSpecification(specification);
	}

	@Override
	public void setTessyState(long state)
	{
		fEnvironmentProviderDAO.setTessyState(state);
	}

	@Override
	public int getIndex()
	{
		return fEnvironmentProviderDAO.getIndex();
	}

	@Override
	public void setIndex(int index)
	{
		fEnvironmentProviderDAO.setIndex(index);
	}

	@Override
	public String getCustomData()
	{
		return fEnvironmentProviderDAO.getCustomData();
	}

	@Override
	public void setCustomData(String data)
	{
		fEnvironmentProviderDAO.setCustomData(data);
	}

	@Override
	public IFolderDAO createFolder(String name)
	{
		return createFolder(0L, name);
	}

	@Override
	public IFolderDAO createFolder(long foreign_id, String name)
	{
		// The FolderDAO constructor already persists the child with this node as its parent;
		// addChild then puts it into the set and sets the children flag.
		IFolderDAO result = new FolderDAO(this, foreign_id, name);
		addChild(result);
		result.setIndex(getChildIndex());
		// Merging the child and then the parent writes the newly assigned index and the updated
		// child set.
		PersistenceHelper.getInstance().merge(result);
		PersistenceHelper.getInstance().merge(this);
		return result;
	}

	@Override
	public IModuleDAO createModule(String name)
	{
		return createModule(0L, name);
	}

	@Override
	public IModuleDAO createModule(long foreign_id, String name)
	{
		IModuleDAO result = new ModuleDAO(this, foreign_id, name);
		addChild(result);
		result.setIndex(getChildIndex());
		PersistenceHelper.getInstance().merge(result);
		PersistenceHelper.getInstance().merge(this);
		return result;
	}

	@Override
	public String getEnvironmentName()
	{
		return fEnvironmentProviderDAO.getEnvironmentName();
	}

	@Override
	public void setEnvironmentName(String name)
	{
		fEnvironmentProviderDAO.setEnvironmentName(name);
	}

	@Override
	public ISourceFileDAO addSource(SourceFile source)
	{
		return fEnvironmentProviderDAO.addSource(source);
	}

	@Override
	public Collection<ISourceFileDAO> getSourceFiles()
	{
		return fEnvironmentProviderDAO.getSourceFiles();
	}

	@Override
	public void removeSource(SourceFile source)
	{
		fEnvironmentProviderDAO.removeSource(source);
	}

	@Override
	public void updateSource(SourceFile source)
	{
		fEnvironmentProviderDAO.updateSource(source);
	}

	/**
	 * The result getters and setTestResult forward to the owned test result record, which was
	 * created with this part's id.
	 */
	@Override
	public Boolean getCallTraceResult()
	{
		return fTestResult.getCallTraceResult();
	}

	@Override
	public boolean getComplete()
	{
		return fTestResult.getComplete();
	}

	@Override
	public Boolean getPassed()
	{
		return fTestResult.getPassed();
	}

	@Override
	public Boolean getEvalMacroResult()
	{
		return fTestResult.getEvalMacroResult();
	}

	@Override
	public Boolean getTestDataResult()
	{
		return fTestResult.getTestDataResult();
	}

	@Override
	public int getTotalTestCases()
	{
		return fTestResult.getTotalTestCases();
	}

	@Override
	public int getPassedTestCases()
	{
		return fTestResult.getPassedTestCases();
	}

	@Override
	public int getFailedTestCases()
	{
		return fTestResult.getFailedTestCases();
	}

	@Override
	public int getNotExecutedTestCases()
	{
		return fTestResult.getNotExecutedTestCases();
	}

	@Override
	public Set<ICoverageDataDAO> getCoverageData()
	{
		return fTestResult.getCoverageData();
	}

	@Override
	public void setTestResult(boolean is_complete, Boolean is_passed, Boolean testdata_result, Boolean calltrace_result,
			Boolean evalmacro_result, Coverage coverage, int total_testcases, int passed_testcases, int failed_testcases,
			int notexecuted_testcases)
	{
		fTestResult.setTestResult(is_complete, is_passed, testdata_result, calltrace_result, evalmacro_result, coverage, total_testcases,
				passed_testcases, failed_testcases, notexecuted_testcases);
	}

	/**
	 * Computes the correct index of a child beyond any existing child.
	 * 
	 * @return the next free index of existing documents parts.
	 */
	int getChildIndex()
	{
		// The value -1 marks a node loaded by EclipseLink, whose transient counter is unknown;
		// once the counter is set, later calls only increment it in memory, so three calls yield
		// 5, 6 and 7.
		if (-1 != fNextIndex)
		{
			return ++fNextIndex;
		}
		// always start from zero
		fNextIndex = 0;
		// The native query reads the tables directly, so children still held only in the
		// persistence context would be missed without the flush below.
		try
		{
			// Make sure that persistence context is written to database.
			PersistenceHelper.getInstance().flush();
			EntityManager manager = PersistenceManager.getInstance().getEntityManager();
			// The query runs while holding the shared entity manager's monitor, so other code that
			// synchronizes on the same manager waits.
			synchronized (manager)
			{
				Query query = manager.createNativeQuery(QUERY);
				// The long id is narrowed to an int for the query parameter.
				query.setParameter(1, new Integer((int) getId()));
				Object object = query.getSingleResult();
				// When there are no rows, MAX yields no Integer, leaving fNextIndex at 0 so the
				// first child gets 1; a stored maximum of 5 gives 6.
				if (object instanceof Integer)
				{
					fNextIndex = ((Integer) object).intValue();
				}
			}
			// nextIndex contains now the highest index.
		}
		catch (Throwable e)
		{
			// If any step of the lookup throws, the highest index among the loaded children is
			// used instead, with 0 as the floor.
			for (DocumentPartDAO i : fChildren)
			{
				fNextIndex = Math.max(fNextIndex, i.getIndex());
			}
		}
		// The pre-increment both returns and stores one past the highest index found, so the next
		// call continues from there.
		return ++fNextIndex;
	}

	@Override
	public IBaseDAO getParentDAO()
	{
		// Returns the same field as getParent, typed for the DAO interface; it is null when no
		// parent was given.
		return fParent;
	}
}
