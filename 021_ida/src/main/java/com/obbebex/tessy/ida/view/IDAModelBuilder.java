/*
 * Builds the tree models for the interface view of one function. Two builders exist: one for a
 * plain database function, and one for a compare function that also copies assignments over from
 * the model held as the data of a previous Tree. Both builders create fixed section items under a
 * root, fill them from the function's types, called functions, variables, parameters and return
 * value, and may append a Defines section last. The static flag useDefines is set by
 * getIDBFunctionModel and read by getCmpFunctionModel, so the compare model shows defines only if
 * the most recent plain build found define ids. fixAssignStates is a separate pass over a built
 * root that removes empty sections or updates their states.
 */
package com.obbebex.tessy.ida.view;

import com.obbebex.preferences.api.PreferenceService;
import com.obbebex.tessy.ida.view.model.IDACmpCalledFunctionItem;
import com.obbebex.tessy.ida.view.model.IDACmpDefineItem;
import com.obbebex.tessy.ida.view.model.IDACmpTreeItem;
import com.obbebex.tessy.ida.view.model.IDACmpVariableItem;
import com.obbebex.tessy.ida.view.model.IDAIFTreeItem;
import com.obbebex.tessy.ida.view.model.IDARootItem;
import com.obbebex.tessy.ida.view.model.IDATreeItem;
import com.obbebex.tessy.ida.view.model.TreeObjectFactory;
import com.obbebex.tessy.idb.api.IDBFunction;
import com.obbebex.tessy.idb.api.IDBFunctionList;
import com.obbebex.tessy.idb.api.IDBObject;
import com.obbebex.tessy.idb.api.IFObjectList;
import com.obbebex.tessy.idb.api.IFType;
import com.obbebex.tessy.idb.api.compare.IDBCmpFunction;
import com.obbebex.tessy.idb.api.compare.IDBCmpObject;
import com.obbebex.tessy.idb.api.compare.IFCmpDefine;
import com.obbebex.tessy.idb.api.defines.IFDefine;
import com.obbebex.tessy.idb.api.defines.IFDefineList;
import com.obbebex.tessy.idb.api.types.IFObject;
import com.obbebex.tessy.idb.api.types.IFStructure;
import com.obbebex.tessy.model.common.api.TestObject;
import com.obbebex.tessy.tdb.api.TDBFactory;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Tree;

/**
 * The string constants serve as the section labels. IDALabelProvider compares a section item's
 * toString against them to pick its icon.
 */
public class IDAModelBuilder {
    public final static String EXTERNAL_FUNCTIONS = "Called External Functions";
    public final static String LOCAL_FUNCTIONS    = "Called Local Functions";
    public final static String EXTERNAL_VARIABLES = "External Variables";
    public final static String GLOBAL_VARIABLES   = "Global Variables";
    public final static String PARAMETER          = "Parameter";
    public final static String RETURN             = "Return";
    public final static String TYPES              = "Types";
    public final static String ENUMS              = "Enums";
    public final static String STRUCTS            = "Structs";
    public final static String UNUSED             = "Unused";
    public final static String DEFINES            = "Defines";
    public final static String GLOBAL_AND_EXTERNAL= "Global and External Variables";
	
	
    /**
     * This flag is shared across calls and is not guarded, so the pair of builders depends on
     * being called in order on one thread.
     */
    private static boolean useDefines = false;
    
	/**
	 * Returns null for a null function. Otherwise the sections are added in this order: variables,
	 * Parameter, Return, Called Local Functions, Called External Functions, Structs, Enums, and
	 * Defines only when the test object has define ids.
	 */
	public static IDATreeItem getIDBFunctionModel(IDBFunction function, PreferenceService preferences){
        if(function == null) return null;
        
        IDARootItem extVar, glbVar;
        IDARootItem root = TreeObjectFactory.createRootItem(false);
        /* Enable/Disable global and external variable sections */
        if(!preferences.getBoolean("interface.oneSectionForGlobalsAndExternals")){
            extVar = TreeObjectFactory.createRootItem(root,EXTERNAL_VARIABLES,false);
            glbVar = TreeObjectFactory.createRootItem(root,GLOBAL_VARIABLES,false);
            root.addChild(extVar);
            root.addChild(glbVar);
        }else{
            extVar = TreeObjectFactory.createRootItem(root,GLOBAL_AND_EXTERNAL,false);
            glbVar = extVar;
            root.addChild(extVar);
        }
        IDARootItem param = TreeObjectFactory.createRootItem(root,PARAMETER,false);
        root.addChild(param);
        IDARootItem ret = TreeObjectFactory.createRootItem(root,RETURN,false);
        root.addChild(ret);
        IDARootItem usedLocFunc = TreeObjectFactory.createRootItem(root,LOCAL_FUNCTIONS,false);
        root.addChild(usedLocFunc);
        IDARootItem usedExtFunc = TreeObjectFactory.createRootItem(root,EXTERNAL_FUNCTIONS,false);
        root.addChild(usedExtFunc);
        
        IDARootItem struct_root = TreeObjectFactory.createRootItem(root,STRUCTS,false);
        root.addChild(struct_root);
        IDARootItem enum_root = TreeObjectFactory.createRootItem(root,ENUMS,false);
        root.addChild(enum_root);

        useDefines = false;
        if(function != null){
            /* Process used types */
            IFObjectList object_list = function.getUsedTypes();
            // Every used type that is not a structure is treated as an enum and goes to the Enums
            // section.
            if(!object_list.isEmpty()){
                for(IFObject i : object_list){
                    if(i.isStructure()){
                        /* struct is declared inside a struct, so ignore it direct */
                        if(!((IFStructure)i).declaredInsideStruct()){
                            struct_root.addChild(TreeObjectFactory.createVariableItem(struct_root, i, null));
                        }
                    }else{
                        enum_root.addChild(TreeObjectFactory.createVariableItem(enum_root, i, null));
                    }
                }
                
            }
            /* Process used functions */
            IDATreeItem[] global_structs = struct_root.getChildren();
            IDBFunctionList function_list;
            if((function_list = function.getExternalFunctions()) != null){
                for(IDBFunction i : function_list){
                    usedExtFunc.addChild(TreeObjectFactory.createIDBCalledFunctionItem(usedExtFunc, i,function));
                }
            }
            if((function_list = function.getKnownFunctions()) != null){
                for(IDBFunction i : function_list){
                    usedLocFunc.addChild(TreeObjectFactory.createIDBCalledFunctionItem(usedLocFunc, i,function));
                }
            }
            /* Process external variables */
            if((object_list = function.getExternals()) != null){
                for(IFObject i : object_list){
                    extVar.addChild(TreeObjectFactory.createVariableItem(extVar, i,global_structs));
                }
            }
           
            /* Process used global variables */
            
            if((object_list = function.getGlobals()) != null){
                for(IFObject i : object_list){
                    glbVar.addChild(TreeObjectFactory.createVariableItem(glbVar, i,global_structs));
                }
            }
            
            /* Process parameter */
            if((object_list = function.getParameter()) != null){
                for(IFObject i : object_list){
                	param.addChild(TreeObjectFactory.createVariableItem(param, i,global_structs));
                }
            }
            
            /* Process return */
            IFObject if_object = function.getReturn();
            // A void return adds nothing, which leaves the Return section empty. fixAssignStates
            // removes it when hide_empty is set.
            if(if_object != null && if_object.getType() != IFType.VOID){
                ret.addChild(TreeObjectFactory.createVariableItem(ret, if_object,global_structs));
            }
            
            // The test object is looked up by the function's name in the module of the function's
            // own database. A null result skips defines entirely.
            TestObject testobject =  function.getIDBDatabase().getModule().getTestObject(function.getName());
                    

           
            useDefines = false;
            /* Process used defines */
            
            if(testobject!=null){
                Set<Integer> idSet = TDBFactory.getDefineIds(testobject);
                // The Defines section is added as soon as at least one id exists, even when the
                // database define list is null and the section stays empty. For example, with ids
                // {3, 7} where findById(7) returns null, only define 3 is added.
                if(idSet != null && idSet.size() >0){
                    IDARootItem defines = TreeObjectFactory.createRootItem(root, DEFINES,false);
                    root.addChild(defines);
                    useDefines = true;
                    IFDefineList define_list = function.getIDBDatabase().getDefines();
                    if(define_list != null){
                        for(int id : idSet){
                            IFDefine define = define_list.findById(id);
                            if(define != null){
                                defines.addChild(TreeObjectFactory.createIFDefineItem(defines, define));
                            }
                        }
                    }
                }
            }
        }
        return root;
    }
    /**
     * This mirrors getIDBFunctionModel but builds compare items, passing true to createRootItem.
     * After each item is added, assign copies over the matching assignment from oldTree's data.
     * The casts to IDACmpVariableItem and IDBCmpFunction require that the compare function return
     * compare objects. Unlike the plain builder, it does not check these lists for null before
     * calling isEmpty.
     */
    public static IDATreeItem getCmpFunctionModel(IDBCmpFunction function,Tree oldTree, PreferenceService preferences){
        if(function == null) return null;
        
        IDARootItem extVar, glbVar;
        IDARootItem root = TreeObjectFactory.createRootItem(true);
        /* Enable/Disable global and external variable sections */
        if(!preferences.getBoolean("interface.oneSectionForGlobalsAndExternals")){
            extVar = TreeObjectFactory.createRootItem(root,EXTERNAL_VARIABLES,true);
            glbVar = TreeObjectFactory.createRootItem(root,GLOBAL_VARIABLES,true);
            root.addChild(extVar);
            root.addChild(glbVar);
        }else{
            extVar = TreeObjectFactory.createRootItem(root,GLOBAL_AND_EXTERNAL,true);
            glbVar = extVar;
            root.addChild(extVar);
        }
        
        IDARootItem param = TreeObjectFactory.createRootItem(root,PARAMETER,true);
        root.addChild(param);
        IDARootItem ret = TreeObjectFactory.createRootItem(root,RETURN,true);
        root.addChild(ret);
        IDARootItem usedLocFunc = TreeObjectFactory.createRootItem(root,LOCAL_FUNCTIONS,true);
        root.addChild(usedLocFunc);
        IDARootItem usedExtFunc = TreeObjectFactory.createRootItem(root,EXTERNAL_FUNCTIONS,true);
        root.addChild(usedExtFunc);
        
        IDARootItem struct_root = TreeObjectFactory.createRootItem(root,STRUCTS,true);
        root.addChild(struct_root);
        IDARootItem enum_root = TreeObjectFactory.createRootItem(root,ENUMS,true);
        root.addChild(enum_root);
        /* Process used types */
        IFObjectList object_list = function.getUsedTypes();
        if(!object_list.isEmpty()){
            
            IDACmpVariableItem cmp_var_item;
            for(IFObject i : object_list){
                if(i.isStructure()){
                    /* struct is declared inside a struct, so ignore it direct */
                    if(!((IFStructure)i).declaredInsideStruct()){
                        cmp_var_item =(IDACmpVariableItem) TreeObjectFactory.createVariableItem(struct_root, i, null);
                        struct_root.addChild(cmp_var_item);
                        // assign runs after addChild, so the item already has its parent when
                        // children are visited. The true flag also walks the item's own children.
                        assign(cmp_var_item, oldTree, true);
                    }
                }else{
                    cmp_var_item =(IDACmpVariableItem) TreeObjectFactory.createVariableItem(enum_root, i, null);
                    enum_root.addChild(cmp_var_item);
                    assign(cmp_var_item, oldTree, true);
                }
            }
            
        }
        // This is taken after the types loop, so the called-function and variable items below can
        // see the struct items.
        IDATreeItem[] global_structs = struct_root.getChildren();
        /* Process used functions */
        IDBFunctionList function_list;
        IDACmpCalledFunctionItem treeobject;
        if((function_list = function.getExternalFunctions()) != null){
            for(IDBFunction i : function_list){
                treeobject = TreeObjectFactory.createCmpCalledFunctionItem(usedExtFunc, (IDBCmpFunction)i,function,global_structs);
                usedExtFunc.addChild(treeobject);
                assign(treeobject, oldTree, true);
            }
        }
        if((function_list = function.getKnownFunctions()) != null){
            for(IDBFunction i : function_list){
                treeobject = TreeObjectFactory.createCmpCalledFunctionItem(usedLocFunc, (IDBCmpFunction)i,function,global_structs);
                usedLocFunc.addChild(treeobject);
                assign(treeobject, oldTree, true);
            }
        }
        /* Process external variables */
        object_list = function.getExternals();
        if(!object_list.isEmpty()){
            IDACmpVariableItem treeobject2;
            for(IFObject i : object_list){
                treeobject2 = (IDACmpVariableItem) TreeObjectFactory.createVariableItem(extVar, i,global_structs);
                extVar.addChild(treeobject2);
                assign(treeobject2, oldTree, true);
            }
        }
        
        /* Process used global variables */
        
        object_list = function.getGlobals();
        if(!object_list.isEmpty()){
        	IDACmpVariableItem treeobject2;
            for(IFObject i : object_list){
                treeobject2 = (IDACmpVariableItem) TreeObjectFactory.createVariableItem(glbVar, i,global_structs);
                glbVar.addChild(treeobject2);
				assign(treeobject2, oldTree, true);
            }
        }
        
        /* Process parameter */
        object_list = function.getParameter();
        if(!object_list.isEmpty()){
        	IDACmpVariableItem treeobject2;
            for(IFObject i : object_list){
                treeobject2 = (IDACmpVariableItem) TreeObjectFactory.createVariableItem(param, i,global_structs);
                param.addChild(treeobject2);
				assign(treeobject2, oldTree, true);
            }
        }
        
        /* Process return */
        IFObject if_object = function.getReturn();
        if(if_object != null && if_object.getType() != IFType.VOID){
        	IDACmpVariableItem treeobject2 =(IDACmpVariableItem) TreeObjectFactory.createVariableItem(ret, if_object,global_structs);
            ret.addChild(treeobject2);
            assign(treeobject2, oldTree, true);
        }
        
        // This section depends on state left by the last getIDBFunctionModel call, not on this
        // function. When it is included, every define in the database list is added, without
        // filtering by id, and each one is cast to IFCmpDefine.
        if(useDefines){
       		IDARootItem defines = TreeObjectFactory.createRootItem(root, DEFINES,true);
            root.addChild(defines);
           
            IFDefineList define_list = function.getIDBDatabase().getDefines();
            if(define_list != null){
                for(IFDefine i : define_list.values()){
                    IDACmpDefineItem item = TreeObjectFactory.createCmpDefineItem(defines, ((IFCmpDefine)i));
                    defines.addChild(item);
                    assign(item, oldTree, true);
                }
            }
        }
        
        return root;
    }
    /**
     * Links a new compare item to the item assigned to it in the previous model. The search
     * matches by object identity. Children are visited only when the item itself has an assigned
     * object, so a subtree under an unassigned item is not visited. Each child must be an
     * IDACmpTreeItem.
     */
    protected static void assign(IDACmpTreeItem treeobject, Tree oldTree, boolean doChildren){
        Object oldData = oldTree.getData();
        /* Is this the first Model ?*/
        if(oldData == null) return;
        /* Get assigned Object */
        IDBCmpObject cmpobject = treeobject.getCompareObject();
        IDBObject assignedObject = cmpobject.getAssigned();
        IDATreeItem assignedTreeItem;
        if(assignedObject != null){
            /* Find the assigned object in the old model */
            assignedTreeItem = findObject(oldData, assignedObject);
            // A match that is not an IDAIFTreeItem is ignored, but its children are still visited.
            if(assignedTreeItem != null && assignedTreeItem instanceof IDAIFTreeItem) 
                treeobject.assign((IDAIFTreeItem)assignedTreeItem);
            if(doChildren && treeobject.hasChildren()){
                for(IDATreeItem child : treeobject.getChildren()){
                    assign((IDACmpTreeItem)child, oldTree,true);
                }
            }
        }
    }
    /**
     * Searches the tree from data depth-first, parent before children, and returns the first item
     * whose IDB object is the same reference (==), not an equal one. Returns null when nothing
     * matches. data must be an IDATreeItem, and a matching item must be an IDAIFTreeItem or the
     * cast fails.
     */
    public static IDATreeItem findObject(Object data, IDBObject object){
       IDATreeItem treeobject = (IDATreeItem) data;
       if(treeobject.getIDBObject() == object) return (IDAIFTreeItem) treeobject;
       if(treeobject.hasChildren()){
           IDATreeItem result;
           for(IDATreeItem child : treeobject.getChildren()){
               result = findObject(child, object);
               if(result != null) return result;
           }
       }
       return null;
    }
    public static void fixAssignStates(IDARootItem root, boolean hide_empty){
        // Only direct children of root are examined. Removal goes through root.removeChild while
        // the loop walks the array that was fetched before the loop started.
        List<IDATreeItem> rootItems = Arrays.asList(root.getChildren());
        for(IDATreeItem rootItem : rootItems){
                /* Check if this "title" is empty*/
                if(!rootItem.hasChildren() && hide_empty){
                    root.removeChild(rootItem);
                }else{
                    rootItem.fixAssignState();
                }
        }
    }
}
