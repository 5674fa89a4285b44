/*
 * Folder node backed by a test-definition chapter, called the delegate, together with a persisted
 * folder record. Its children are chapters, shown as folders, and test definitions, shown as
 * modules. Structural edits change the delegate and then call commit. commit first commits the
 * parent chain, then commits the document if the delegate has uncommitted changes. Create, rename
 * and copy check or build unique sibling names, edit the delegate, commit, and only then build the
 * child adapter through TessyObjectFactory.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.model.common.api.document.DocumentPart;
import com.obbebex.ite.model.common.api.exception.MissingRightException;
import com.obbebex.ite.model.event.util.CommonEvent;
import com.obbebex.ite.remoting.webapp.servlet.progress.IServletProgress;
import com.obbebex.ite.testdefinition.api.TestDefinition;
import com.obbebex.ite.testdefinition.api.TestDefinitionChapter;
import com.obbebex.tessy.model.common.api.AttributedObject;
import com.obbebex.tessy.model.common.api.CoverageSelection;
import com.obbebex.tessy.model.common.api.CoverageSelectionProvider;
import com.obbebex.tessy.model.common.api.DefaultCommitConflictCallback;
import com.obbebex.tessy.model.common.api.Document;
import com.obbebex.tessy.model.common.api.DropType;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.Folder;
import com.obbebex.tessy.model.common.api.FolderContainer;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.TessyTreeItem;
import com.obbebex.tessy.model.helper.NamingHelper;
import com.obbebex.tessy.model.persistence.api.IDocumentPartDAO;
import com.obbebex.tessy.model.persistence.api.IFolderContainerDAO;
import com.obbebex.tessy.model.persistence.api.IFolderDAO;
import com.obbebex.tessy.model.proxy.api.FolderProxy;
import com.obbebex.tessy.model.proxy.impl.ITEFolderProxy;

import java.util.ArrayList;
import java.util.List;

public class FolderAdapter extends EnvironmentProviderAdapter<ITEFolderProxy,IFolderDAO, TestDefinitionChapter>
                           implements Folder,FolderProxy{

    /**
     * Coverage selection is delegated to this provider, which is created last in the constructor.
     */
    private final CoverageSelectionProvider fCoverageSelectionProvider; 

    FolderAdapter(TessyObject<?> parent,final TestDefinitionChapter delegate,final EventService eventService) {
        super(parent,new ITEFolderProxy(delegate),eventService);
        // An element id is required because it is the foreign key used to find the stored folder
        // record.
        Long id = delegate.getElementId();
        if(id == null){
            throw new RuntimeException("can't find id for delegate object");
        }
        
        IFolderDAO persistence = null;
        
        // The parent's persistence object must be both a folder container and a document part; the
        // casts throw otherwise.
        IFolderContainerDAO container = ((IFolderContainerDAO)parent.getPersistanceObject());         
        // Reuses the stored record with this element id, or creates one titled after the chapter,
        // so reopening a folder keeps its stored data.
        if((persistence = (IFolderDAO)((IDocumentPartDAO)container).getChildByForeignId(id))==null){
            persistence = container.createFolder(id, delegate.getTitle());
        }
        
        if(persistence==null){
            throw new RuntimeException("failed to create persistance object");
        }
        this.setPersistenceObject(persistence);
        fCoverageSelectionProvider = new CoverageSelectionProviderAdapter(this,fEventService);
    }

    @Override
    public void commit() {
        TestDefinitionChapter delegate = getDelegate();
        try{
            ((FolderContainer<?>)getParent()).commit();
            if(delegate.hasUncommitedChanges()){
                delegate.getDocument().commitAllDocumentChanges("Autocommit by TESSY", false,false,null,new DefaultCommitConflictCallback());
                // STATE is fired only when this delegate actually had changes to commit.
                fEventService.fireEvent(this, CommonEvent.STATE);
            }
        }catch (Throwable t) {
            // Any failure, checked or not, is rethrown wrapped in a RuntimeException.
            throw new RuntimeException(t);
        }
    }

    @Override
    public Folder createFolder(String name) {
        FolderAdapter folder = null;
        // Name clashes are checked against this folder's own children, folders and modules alike.
        if(NamingHelper.existsIn(name, getChilds())){
            throw new IllegalArgumentException("A module or folder with the given name already exists");
        }         
        
        TestDefinitionChapter chapter = getDelegate();                
        TestDefinitionChapter delegate = chapter.createDocumentChapter();
        delegate.setTitle(name);
        
        // Commit runs before the adapter is built; the FolderAdapter constructor throws if the
        // chapter has no element id.
        commit();                
        
        folder = TessyObjectFactory.getInstance().createFolder(this, delegate);
        refreshChildrenAfterInsert(folder);
        return folder;
    }      
    
    @Override
    public void setName(String name) {
        // An unchanged name returns before the sibling check, the title change and the commit.
        if(getName().equals(name)){
            return;
        }
        if(NamingHelper.existsIn(name, getParent().getChilds())){
            throw new IllegalArgumentException("A module or folder with the given name already exists");
        }           
        getDelegate().setTitle(name);
        commit();
        super.setName(name);
    }  
    
    @Override
    public Module createModule(String name) { 
        ModuleAdapter module = null;         
        if(NamingHelper.existsIn(name, getChilds())){
            throw new IllegalArgumentException("A module or folder with the given name already exists");
        }            
        
        TestDefinitionChapter chapter = getDelegate();                
        TestDefinition delegate = chapter.createTestDefinition();
        // For modules, the name is stored as the test definition's description rather than a
        // title.
        delegate.setDescription(name);
        
        commit();
        
        module = TessyObjectFactory.getInstance().createModule(this,delegate);
        refreshChildrenAfterInsert(module);
        return module;
    }
    
    @Override
    protected List<TessyObject<?>> doGetChildren() {
        List<TessyObject<?>> result = new ArrayList<>();
        TessyObjectFactory factory = TessyObjectFactory.getInstance();
        // Chapters become folders and test definitions become modules through the factory; other
        // document parts are skipped, and a null child list gives an empty result.
        List<? extends DocumentPart> childs = getDelegate().getChilds();
        if(childs!=null){
            for(DocumentPart i: childs){
                if(i instanceof TestDefinitionChapter){
                    result.add(factory.getFolder(this, (TestDefinitionChapter)i));
                }else
                if(i instanceof TestDefinition){
                    result.add(factory.getModule(this, (TestDefinition)i));
                }
            }
            return result;
        }
        return result;        
    }
    
    @Override
    public void setEnvironment(Environment environment) {
        // Unlike the base class, a folder persists its environment change at once.
        super.setEnvironment(environment);
        persist();
    }
    
    @Override
    protected boolean doRemoveChild(AbstractTessyObject<?, ?, ?> child) {
        // Chapters use delete and test definitions use deleteRecursive. Any other delegate type
        // returns false without committing.
        Object _child = child.getDelegate();
        if(_child instanceof TestDefinitionChapter){
            ((TestDefinitionChapter)_child).delete();           
        }else {
            if(_child instanceof TestDefinition){                
                try {
                    ((TestDefinition)_child).deleteRecursive();
                }
                catch (MissingRightException e) {
                    throw new RuntimeException(e);
                }
            }else {
                return false;
            }
        }    
        commit();
        return true;
    }  
    
    @Override
    public List<Folder> getFolderList() {
        List<Folder> result = new ArrayList<>();
        for(TessyObject<?> i : getChildren()){
            if(i instanceof Folder){
                result.add((Folder)i);
            }
        }
        return result;
    }
    
    @Override
    public List<Module> getModuleList() {
        List<Module> result = new ArrayList<>();
        for(TessyObject<?> i : getChildren()){
            if(i instanceof Module){
                result.add((Module)i);
            }
        }
        return result;
    }
    
    @Override
    public DropType accept(TessyTreeItem drag) {
        // Checked before the Folder case so that a folder dropped on itself yields DROP_IN_PARENT
        // rather than DROP_IN.
        if((drag instanceof Document)||(drag == this)){
            return DropType.DROP_IN_PARENT;
        }
        if((drag instanceof Folder)||(drag instanceof Module)){
            return DropType.DROP_IN;
        }
        return DropType.NO_DROP;
    }
    

    @Override
    public Object copy(TessyTreeItem parent, IServletProgress progress) {
        if(!(parent instanceof FolderContainer)){
            throw new IllegalArgumentException("parent");
        }
        // The copy itself is done by the target parent's doCopyObject.
        return ((AbstractTessyObject<?, ?, ?>)parent).doCopyObject(this);
    }
    
    @Override
    public void move(TessyTreeItem parent, IServletProgress progress) {  
        throw new RuntimeException("not yet implemented");
    }

    @Override
    protected void removeObject() {
    }   
    

    @Override
    public AttributedObject copyObject(AttributedObject parent) {
        if(!(parent instanceof FolderContainer)){
            throw new IllegalArgumentException("parent");
        }      
        
        FolderContainer<?> container = (FolderContainer<?>)parent;
        // Builds a name that is unique in the target container with the DEFAULT policy, so copying
        // into the same parent does not clash.
        String name = NamingHelper.createUniqueName(getName(), container, NamingHelper.NamingPolicy.DEFAULT);  
        TestDefinitionChapter chapter = (TestDefinitionChapter)((AbstractTessyObject<?, ?, ?>)container).getDelegate();
        TestDefinitionChapter delegate = chapter.createDocumentChapter();
        delegate.setTitle(name);    
        
        container.commit();
        
        FolderAdapter result = TessyObjectFactory.getInstance().createFolder(container, delegate);
        // Coverage selection and attributes are copied before the children, then each child copies
        // itself into the new folder.
        result.setCoverageSelection(getCoverageSelection());
        result.assignAttributedObject(this);
        
        for(TessyObject<?> i : getChildren()){ 
            i.copyObject(result);                
        }
        // Drops the result's cached child list once the recursive copies are done.
        result.fChildren=null;          
        return result;
    }
    
    @Override
    public void moveObject(AttributedObject parent) {
    }       
    
    @Override
    public boolean isReadOnly() {
        // Read-only exactly when locked.
        return getLocked();
    } 
    
    @Override
    public CoverageSelection getCoverageSelection() {
        return fCoverageSelectionProvider.getCoverageSelection();
    }
    
    @Override
    public void setCoverageSelection(CoverageSelection selection) {
        fCoverageSelectionProvider.setCoverageSelection(selection);
    }
}
