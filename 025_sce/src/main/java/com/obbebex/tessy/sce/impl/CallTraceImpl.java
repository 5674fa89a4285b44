/*
 * List of call trace elements with a cached hash that is the sum of the element hashes, so order
 * does not affect it, while equals compares elements in order. Equal lists still get equal hashes.
 */
package com.obbebex.tessy.sce.impl;

import com.obbebex.tessy.sce.api.CallTrace;
import com.obbebex.tessy.sce.api.CallTraceElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * List that grows only by add(E) and changes by set and clear, which reset the cached hash. The
 * other overridden insert and remove operations throw UnsupportedOperationException.
 */
public class CallTraceImpl extends ArrayList<CallTraceElement> implements CallTrace 
{
   /**
    * Cached hash code; null means it has not been computed. Every add, set and clear resets it.
    */
   private Integer fHashCode = null;
   
   
   
   
   public CallTraceImpl()
   {
      super();
   }
   
   /**
    * Package-private constructor that presizes the backing array.
    */
   CallTraceImpl(int initialCapacity)
   {
      super(initialCapacity);
   }


   
   @Override
   public boolean add(CallTraceElement e) {
	   
      fHashCode = null;   
      return super.add(e);
   }

   @Override
   public void clear() {
      fHashCode = null;
      super.clear();
   }

   @Override
   public CallTraceElement set(int index, CallTraceElement element) {
      fHashCode = null;
      return super.set(index, element);
   }

   @Override
   public int hashCode()
   {
      if (fHashCode == null)
      {
         // Example: elements hashing 1 and 2 give 123456789 + 3 = 123456792, and an empty list
         // hashes to 123456789. The sum wraps on int overflow without error.
         int hashCode = 123456789;
         for (CallTraceElement element : this)
         {
            hashCode += element.hashCode();
         }
         fHashCode = hashCode;
      }
      
      return fHashCode;
   }

   @Override
   public boolean equals(Object object) {
	   
      // Objects that are not a CallTrace fall back to ArrayList equality.
      if (!(object instanceof CallTrace))
         return super.equals(object);
      
      CallTrace that = (CallTrace) object;
      
      // Two empty traces are equal; otherwise sizes must match and then every pair at the same
      // position must be equal.
      if (this.isEmpty() && that.isEmpty())
         return true;
      
      if (this.size() != that.size())
         return false;
      
      Iterator<CallTraceElement> this_iterator = this.iterator();
      Iterator<CallTraceElement> that_iterator = that.iterator();
      
      while (this_iterator.hasNext() && that_iterator.hasNext())
      {
         CallTraceElement this_element = this_iterator.next();
         CallTraceElement that_element = that_iterator.next();
         
         if (!this_element.equals(that_element))
            return false;
      }
      
	  return true;
   }

   /**
    * Blocking these leaves add(E), set and clear as the only mutators, and each of those resets
    * the cached hash.
    */
   @Override
   public boolean addAll(Collection<? extends CallTraceElement> c) {
      throw new UnsupportedOperationException("addAll");
   }

   @Override
   public void add(int index, CallTraceElement element) {
      throw new UnsupportedOperationException("add");
   }

   @Override
   public boolean addAll(int index, Collection<? extends CallTraceElement> c) {
      throw new UnsupportedOperationException("addAll");
   }

   @Override
   public boolean remove(Object o) {
      throw new UnsupportedOperationException("remove");
   }

   @Override
   public boolean removeAll(Collection<?> c) {
      throw new UnsupportedOperationException("removeAll");
   }

   @Override
   public CallTraceElement remove(int index) {
       throw new UnsupportedOperationException("remove");
   }

   @Override
   public boolean retainAll(Collection<?> c) {
      throw new UnsupportedOperationException("retainAll");
   }

   @Override
   protected void removeRange(int fromIndex, int toIndex) {
      throw new UnsupportedOperationException("removeRange");
   }
}
