/*
 * Base for call trace nodes that holds a factory, parent, name and type, plus two child lists: the
 * full list, built by addCall or setChildren, and a filtered view rebuilt by setFilter. Both start
 * as the shared EMPTY_CALL_TRACE sentinel, and identity against that sentinel means "no children".
 * Once children exist, getChildren returns only the filtered view, so setFilter must run after
 * children are added; otherwise the view is still the empty sentinel.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.CallTrace;
import com.obbebex.tessy.sce.api.CallTraceElement;
import com.obbebex.tessy.sce.controller.CallTraceFactory;

import java.util.Set;

abstract class CallTraceElementImpl implements CallTraceElement
{   
   final protected CallTraceFactory fFactory;
   final protected CallTraceElement fParent;
   final protected Type             fType;
   final protected String           fName;

   protected CallTrace              fChildren;
   protected CallTrace              fFilteredChildren;
   
   /**
    * Read once when the class loads; it is false when the system property is unset.
    */
   final protected static boolean   fShowIds   = Boolean.parseBoolean(System.getProperty("com.obbebex.sce.show_timestep_details", "false" ));

   
   
   protected CallTraceElementImpl(CallTraceFactory factory, CallTraceElement parent, String name, Type type)
   {
      fFactory = factory;
      fParent = parent;
      fName   = name;
      fType   = type;
      fChildren = CallTrace.EMPTY_CALL_TRACE;
      fFilteredChildren = CallTrace.EMPTY_CALL_TRACE;
   }
   
   @Override
   public Type getType()
   {
      return fType;
   }

   @Override
   public String getName()
   {
      return fName;
   }
   
   public CallTrace getChildren()
   {
      // This is an identity comparison against the shared sentinel, not a content check.
      if (fChildren == CallTrace.EMPTY_CALL_TRACE)
         return fChildren;
      else
         return fFilteredChildren;
   }
   
   void setFilter(Set<Integer> filter)
   {
      if (fChildren == CallTrace.EMPTY_CALL_TRACE)
      {
         fFilteredChildren = CallTrace.EMPTY_CALL_TRACE;
         return;
      }
      
      // Every child must be a CallTraceElementImpl or the cast throws ClassCastException; children
      // whose isFiltered returns false are kept, in order.
      fFilteredChildren = new CallTraceImpl();
      for (CallTraceElement child : fChildren)
      {
         CallTraceElementImpl _child = (CallTraceElementImpl) child;
         if (!_child.isFiltered(filter))
         {
            fFilteredChildren.add(child);
         }
      }
      
      // An empty result collapses back to the sentinel; a non-empty one is handed to the factory
      // to produce the stored trace.
      if (fFilteredChildren.isEmpty())
      {
         fFilteredChildren = CallTrace.EMPTY_CALL_TRACE;
      }
      else
      {
         fFilteredChildren = fFactory.createCallTrace(fFilteredChildren);
      }
   }
   
   protected abstract boolean isFiltered(Set<Integer> filter);

   @Override
   public CallTraceElement getParent()
   {
      return fParent;
   }
   
   /**
    * Replacing the children does not update the filtered view until setFilter is called again.
    */
   void setChildren(CallTrace children)
   {
      fChildren = children;
   }
   
   void addCall(CallTraceElement element)
   {
      // The list is allocated lazily so the shared sentinel is never added to.
      if (fChildren == CallTraceImpl.EMPTY_CALL_TRACE)
         fChildren        = new CallTraceImpl();
      
      fChildren.add(element);
   }
   
   /**
    * Unlike getChildren, this returns the unfiltered list.
    */
   CallTrace getAllChildren()
   {
      return fChildren;
   }
}
