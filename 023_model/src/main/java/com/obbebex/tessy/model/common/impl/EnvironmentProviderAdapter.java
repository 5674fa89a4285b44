/*
 * Wraps a persisted environment-provider record as a tree object holding an environment, a list of
 * source files and compiler options, and asks the parent for what is not set here.
 * setPersistenceObject must run first: it resolves the environment by name, then builds the
 * source-file and compiler-options helpers that most other methods use. Include, define and
 * command-line edits go to the compiler-options helper and are then written back as string
 * attributes. File and option edits also flag a Module for a rebuild through updateModuleState.
 * When the environment is removed, it is swapped for an unknown placeholder and an ENVIRONMENT
 * event is fired.
 */
package com.obbebex.tessy.model.common.impl;

import com.obbebex.event.api.EventService;
import com.obbebex.ite.common.util.stringconversion.ListUtilities;
import com.obbebex.ite.model.common.api.service.IdProvider;
import com.obbebex.tessy.model.Activator;
import com.obbebex.tessy.model.attributes.Attribute;
import com.obbebex.tessy.model.attributes.AttributeSet;
import com.obbebex.tessy.model.common.TessyEnvironmentService;
import com.obbebex.tessy.model.common.api.CompilerDefine;
import com.obbebex.tessy.model.common.api.CompilerInclude;
import com.obbebex.tessy.model.common.api.Environment;
import com.obbebex.tessy.model.common.api.EnvironmentProvider;
import com.obbebex.tessy.model.common.api.Module;
import com.obbebex.tessy.model.common.api.ModuleState;
import com.obbebex.tessy.model.common.api.SourceFile;
import com.obbebex.tessy.model.common.api.SourceFileProvider;
import com.obbebex.tessy.model.common.api.TessyObject;
import com.obbebex.tessy.model.common.api.event.TessyEvent;
import com.obbebex.tessy.model.persistence.api.IContainerDAO;
import com.obbebex.tessy.model.persistence.api.IEnvironmentProviderDAO;
import com.obbebex.tessy.model.persistence.api.ISourceFileDAO;
import com.obbebex.tessy.model.proxy.api.IteProxyObject;
import com.obbebex.tessy.model.service.Services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public abstract class EnvironmentProviderAdapter<P extends IteProxyObject<T>,D extends IEnvironmentProviderDAO,T extends IdProvider> extends AbstractTessyObject<P, D,T>  implements EnvironmentProvider, SourceFileProvider {

    /**
     * Null means the environment is inherited from the parent; isInherited tests exactly this
     * field, and getEnvironment then walks up the parent chain.
     */
    private Environment fEnvironmentProxy;

    /**
     * Set in setPersistenceObject; until then every file method that uses it throws
     * NullPointerException.
     */
    protected SourceFileProviderAdapter fSourceFileProviderProxy;
    
    /**
     * Built after the source-file helper in setPersistenceObject; all compiler include, define and
     * option calls delegate to it.
     */
    protected CompilerOptionsAdapter fCompilerOptionsProxy;
        
    EnvironmentProviderAdapter(final TessyObject<?> parent,final P proxy,final EventService eventService){
        super(parent, proxy,eventService);
    }	
    
    /**
     * The resolved environment is handed to the super call as the assigned attribute set. The
     * helpers are built afterwards because createSourceFileProviderProxy reads the stored files
     * through fPersistenceObject.
     */
    protected void setPersistenceObject(D persistence) {
        super.setPersistenceObject(persistence, setupEnvironment(persistence));
        createSourceFileProviderProxy();
        createCompilerOptionsProxy();
    }	
    
    private void createSourceFileProviderProxy(){
        fSourceFileProviderProxy = new SourceFileProviderAdapter();
        // Each stored file record is rebuilt as a SourceFileAdapter carrying its id, parsed flags,
        // includes, defines and options.
        for(ISourceFileDAO i: (fPersistenceObject).getSourceFiles()){
            try {
                fSourceFileProviderProxy.addFile(new SourceFileAdapter(this,i.getName(),i.getId(),SourceFile.Flag.parseFlags(i.getFlags()),i.getIncludes(),i.getDefines(),i.getOptions()));
            }
            catch (RuntimeException e) {
                // A failing record is logged and skipped, so one bad file does not stop the rest
                // from loading.
                Activator.getDefault().getLog().log(new Status(IStatus.ERROR, "tessy.common.model", "Failed to add source file", e));
            }
            
        }
    }
    
    /**
     * Returns null when the stored name is null or empty, which leaves the environment inherited.
     * A name the service does not know still gets an unknown placeholder, so the name survives and
     * the object does not fall back to inheritance.
     */
    private AttributeSet setupEnvironment(D psersistence) {
        TessyEnvironmentService service = Services.require(TessyEnvironmentService.class);
            
        String name = psersistence.getEnvironmentName();
        
        if(!(name==null || name.isEmpty())) {
            this.fEnvironmentProxy = service.getEnvironment(name);
            if(fEnvironmentProxy==null){
                fEnvironmentProxy = service.createUnknownEnvironment(name);
            }
        }
        return fEnvironmentProxy;
    }

    protected void createCompilerOptionsProxy(){
        fCompilerOptionsProxy = new CompilerOptionsAdapter(this);
    }

    @Override
    public Environment getEnvironment() {
        // Without a local environment, asks the parent when it is an EnvironmentProvider, which
        // may in turn ask its own parent; otherwise the result is null.
        if(fEnvironmentProxy==null){
            TessyObject<?> parent = getParent();
            
            if(parent instanceof EnvironmentProvider){
                return ((EnvironmentProvider)parent).getEnvironment();
            }
        }
        return fEnvironmentProxy;
    }

    @Override
    public void setEnvironment(Environment environment) {
        // Passing null makes this object inherit again and clears the stored name. Nothing is
        // persisted here; callers such as FolderAdapter persist afterwards.
        fEnvironmentProxy = environment;
        assign(fEnvironmentProxy);
        if(fEnvironmentProxy==null){
            (fPersistenceObject).setEnvironmentName(null);
        }else{
            (fPersistenceObject).setEnvironmentName(fEnvironmentProxy.getEnvironmentName());
        }
    }

    @Override
    public void merge(AttributeSet other) {
        // Unlike getEnvironment and contains, merge does not fall back to the parent. It throws
        // NullPointerException while the environment is inherited.
        fEnvironmentProxy.merge(other);
    }

    @Override
    public boolean contains(String key) {
        // Throws NullPointerException when neither this object nor any ancestor provides an
        // environment, because getEnvironment then returns null.
        return getEnvironment().contains(key);
    }

    @Override
    public boolean isInherited() {
        if(fEnvironmentProxy==null){
            return true;
        }
        return false;
    }
    
    @Override
    public void persist() {
        super.persist();
        (fPersistenceObject).persist();
    }
    
    @Override
    public Set<Attribute<?>> getAttributeSet() {
        // Uses the inherited environment when none is set here; null only when the whole chain has
        // none.
        Environment environment = getEnvironment();
        
        if(environment!=null){
            return environment.getAttributeSet();
        }
        return null;
    }

    @Override
    public SourceFile addFile(String file) {
        // The new file starts with id 0L; the overload below replaces it with the id the
        // persistence store assigns.
        return addFile(new SourceFileAdapter(this, file,0L));
    }
	
    @Override
    public SourceFile addFile(SourceFile file) {
        // The file is added to the in-memory list first, then stored, and the stored record's id
        // is copied back into it. The cast means any SourceFile that is not a SourceFileAdapter
        // throws ClassCastException after the in-memory add has already happened.
        SourceFile result= fSourceFileProviderProxy.addFile(file);
        
        ((SourceFileAdapter)file).setId(((IEnvironmentProviderDAO)fPersistenceObject).addSource(file).getId());
        // Adding passes false, so a Module only gets FORCE_MAKE, not FILES_CHANGED, unlike
        // removeFile and updateFile.
        updateModuleState(false);
        return result;
    }

    @Override
    public List<SourceFile> getFiles() {
        // Parent files come first, then local ones: a parent with a.c and this object with b.c
        // gives [a.c, b.c] as a read-only list.
        List<SourceFile> result = new ArrayList<>();
        
        TessyObject<?> parent = getParent();
        
        if(parent instanceof SourceFileProvider){
            result.addAll(((SourceFileProvider)parent).getFiles());
        }
        
        result.addAll(fSourceFileProviderProxy.getFiles());
        return Collections.unmodifiableList(result);
    }

    @Override
    public void removeFile(SourceFile file) {
        (fPersistenceObject).removeSource(file);
        // The record is removed from storage before the in-memory list, and true lets
        // updateModuleState clear the availability states once no local file remains.
        fSourceFileProviderProxy.removeFile(file);
        updateModuleState(true);
    }

    @Override
    public void updateFile(SourceFile file) {
        (fPersistenceObject).updateSource(file);
        updateModuleState(true);
    }

    @Override
    public void addExcludeDefine(String define) {
    }

    @Override
    public void addExcludePath(String file) {
        fCompilerOptionsProxy.addExcludePath(file);                
        updateCompilerIncludes();
    }

    @Override
    public void addIncludePath(String file) {
        fCompilerOptionsProxy.addIncludePath(file);
        updateCompilerIncludes();
    }	
    
    @Override
    public void addIncludePath(List<String> files) {
        fCompilerOptionsProxy.addIncludePath(files);
        updateCompilerIncludes();
    }
    
    /**
     * Joins the include and exclude lists into one string through ListUtilities, using "-" for the
     * exclude part, and stores it as the Compiler Includes attribute. Every include or exclude
     * edit then forces a rebuild.
     */
    private void updateCompilerIncludes(){
        final String include =  ListUtilities.ListsToString(fCompilerOptionsProxy.getIncludePathList(), null, fCompilerOptionsProxy.getExcludePathList(), "-");//$NON-NLS-1$;
        setFoldername("Compiler Includes",include); //$NON-NLS-1$

        updateModuleState(false);
    }

    

    /**
     * Stores the define list as the Compiler Defines attribute string, then forces a rebuild.
     */
    private void updateCompilerDefines(){
        setString("Compiler Defines", ListUtilities.ListToString(fCompilerOptionsProxy.getDefines(),null)); //$NON-NLS-1$
        updateModuleState(false);
    }
    
    /**
     * Stores the raw command line as the Compiler Commandline attribute, then forces a rebuild.
     */
    private void updateCompilerOptions(){
        setString("Compiler Commandline", fCompilerOptionsProxy.getCommandLineOptions()); //$NON-NLS-1$
        updateModuleState(false);
    }
    
    @Override
    public String getCommandLineOptions() {
        return fCompilerOptionsProxy.getCommandLineOptions();
    }

    @Override
    public List<String> getDefines() {
        return fCompilerOptionsProxy.getDefines();
    }
    
    @Override
    public List<String> getExcludePathList() {
        return fCompilerOptionsProxy.getExcludePathList();
    }
    
    @Override
    public List<String> getExcludeDefinesList() {
        return fCompilerOptionsProxy.getExcludeDefinesList();
    }

    /**
     * The base list comes from the parent when inherited, or from this object's own environment
     * otherwise. If the parent is not an EnvironmentProvider, the base is null.
     * SourceFileProviderAdapter.getIncludeList then combines that base with this object's
     * settings.
     */
    @Override
    public List<CompilerInclude> getCompilerIncludes() {
        TessyObject<?> parent = getParent();
        List<CompilerInclude> parent_list = null;
        if(isInherited()){
            if(parent instanceof EnvironmentProvider){
                parent_list = ((EnvironmentProvider)parent).getCompilerIncludes();
            }
        }
        else{
            parent_list = fEnvironmentProxy.getCompilerIncludes();
        }
        return SourceFileProviderAdapter.getIncludeList(parent_list,this);
    }
    
    /**
     * Same base selection as getCompilerIncludes, combined through getDefinesList.
     */
    @Override
    public List<CompilerDefine> getCompilerDefines() {
        TessyObject<?> parent = getParent();
        List<CompilerDefine> parent_list = null;
        if(isInherited()){
            if(parent instanceof EnvironmentProvider){
                parent_list = ((EnvironmentProvider)parent).getCompilerDefines();
            }
        }
        else{
            parent_list = fEnvironmentProxy.getCompilerDefines();
        }
        return SourceFileProviderAdapter.getDefinesList(parent_list,this);
    }

    /**
     * Same base selection for the option string, combined through
     * SourceFileProviderAdapter.getCompilerOptions.
     */
    @Override
    public String getCompilerOptions() {
        TessyObject<?> parent = getParent();
        String parent_options = null;
        if(isInherited()){
            if(parent instanceof EnvironmentProvider){
                parent_options = ((EnvironmentProvider)parent).getCompilerOptions();
            }
        }
        else{
            parent_options = fEnvironmentProxy.getCompilerOptions();
        }
        return SourceFileProviderAdapter.getCompilerOptions(parent_options,this);
    }

    @Override
    public List<String> getIncludePathList() {
        return fCompilerOptionsProxy.getIncludePathList();
    }

    @Override
    public void removeExcludeDefine(String define) {
        fCompilerOptionsProxy.removeExcludeDefine(define);
    }

    @Override
    public void removeExcludePath(String file) {
        fCompilerOptionsProxy.removeExcludePath(file);
        updateCompilerIncludes();
    }

    @Override
    public void removeIncludePath(String file) {
        fCompilerOptionsProxy.removeIncludePath(file);
        updateCompilerIncludes();
    }

    

    @Override
    public void setCommandLineOptions(String options) {
        fCompilerOptionsProxy.setCommandLineOptions(options);
        updateCompilerOptions();
    }

    @Override
    public void setDefines(List<String> defines) {
        fCompilerOptionsProxy.setDefines(defines);
        updateCompilerDefines();
    }
    
    @Override
    public void setDefines(String defines) {
        fCompilerOptionsProxy.setDefines(defines);
        updateCompilerDefines();
    }
    
    @Override
    public void setIncludes(List<String> includes) {
        fCompilerOptionsProxy.setIncludes(includes);
        updateCompilerIncludes();
    }
    
    @Override
    public void setIncludes(String includes) {
        fCompilerOptionsProxy.setIncludes(includes);
        updateCompilerIncludes();
    }

    @Override
    public void addDefines(List<String> defines) {
        fCompilerOptionsProxy.addDefines(defines);
        updateCompilerDefines();
    }

    @Override
    public void removeDefine(String define) {
        fCompilerOptionsProxy.removeDefine(define);
        updateCompilerDefines();
    }
    
    @Override
    protected boolean doHasChildren() {
        // With a proxy, the answer comes from the loaded child list; without one, the persistence
        // store is asked directly.
        if(fProxy!=null){
            if(getChilds().size() > 0){
                return true;
            }
            return false;
        }                    
        
        return ((IContainerDAO)fPersistenceObject).hasChildren();
    }
    
    @Override
    protected void doRemoveAllChildren() {
        // Each child is removed through doRemoveChild before the stored children and the cached
        // list are cleared.
        for(TessyObject<?> i : doGetChildren()){
            doRemoveChild((AbstractTessyObject<?, ?,?>)i);
        }
        ((IContainerDAO)fPersistenceObject).removeAllChildren();
        if(fChildren!=null){
            fChildren.clear();
        }
    }
    
    /**
     * Acts only when this object is a Module. FORCE_MAKE is always added. With files_changed,
     * FILES_CHANGED is added too, and if no local file is left, FILES_AVAILABLE, ANALYZED and
     * ANALYZE_FAILED are removed. Example: removing the last local file removes those three and
     * sets FORCE_MAKE and FILES_CHANGED. Parent files are not counted.
     */
    private void updateModuleState(boolean files_changed){
    
        if(this instanceof Module){
            Module module = (Module)this;
            Set<ModuleState> remove_states = new HashSet<>();
            Set<ModuleState> add_states = new HashSet<>();
            
            add_states.add(ModuleState.FORCE_MAKE);
            if(files_changed){
                add_states.add(ModuleState.FILES_CHANGED);
                if(fSourceFileProviderProxy.getFiles().isEmpty()){
                    remove_states.addAll(EnumSet.of(ModuleState.FILES_AVAILABLE,ModuleState.ANALYZED,ModuleState.ANALYZE_FAILED));
                }
            }
            // Removal runs before setting, so removed and added states never overlap in effect.
            if(!remove_states.isEmpty()){
                module.removeModuleState(remove_states.toArray(new ModuleState[0]));
            }
            if(!add_states.isEmpty()){
                module.setModuleState(add_states.toArray(new ModuleState[0]));
            }
        }
    }
    
    

    @Override
    public void environmentRemoved() {
        // The old name is read before the field is overwritten, so the placeholder keeps it. An
        // inherited object gets the parent's environment name and afterwards holds its own
        // placeholder, so it no longer inherits.
        this.fEnvironmentProxy = Services.require(TessyEnvironmentService.class).createUnknownEnvironment(getEnvironment().getName());
        assignedSetChanged(fEnvironmentProxy);
        fEventService.fireEvent(this, TessyEvent.ENVIRONMENT);
        
    }
    
    @Override
    public void environmentChanged() {
        // Only notifies listeners; the environment reference is kept.
        fEventService.fireEvent(this,TessyEvent.ENVIRONMENT);
    }
}
