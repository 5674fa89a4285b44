/*
 * Static front end to native named locks in the jtessy library, where each lock is identified by a
 * resource string. The three-part overloads build that string with makeResource. A lock taken with
 * service, operation and lock names can therefore be released with the same three names or with
 * the combined string.
 */
package com.obbebex.tessy.library;

public class LockManager 
{
   /**
    * The flags are distinct bits, so they combine with OR; for example, exclusive plus wait gives
    * 0x00000005.
    */
   public static final int LCKMGR_EXCLUSIVE_LOCK = 0x00000001;
   public static final int LCKMGR_BREAK_EXISTING = 0x00000002;
   public static final int LCKMGR_WAIT = 0x00000004;
   public static final int LCKMGR_NO_LOCK = 0x00000008;

   public static final String LCKMGR_OPERATION_UC = "*UC*";
   public static final String LCKMGR_OPERATION_TD = "*TD*";
   public static final String LCKMGR_OPERATION_TS = "*TS*";

   static
   {
      System.loadLibrary("jtessy");  
   }

   public static int getLock(String serviceName, String operationName, String lockName, int lockFlags)
   {
     String resourceName = makeResource(serviceName,operationName,lockName);
      return LockManager.getLockImpl(resourceName, lockFlags);
   }

   public static int getLock(String resourceName, int lockFlags)
   {
      return LockManager.getLockImpl(resourceName, lockFlags);
   }

   public static int releaseLock(String serviceName, String operationName, String lockName)
   {
      String resourceName = makeResource(serviceName,operationName,lockName);
      return LockManager.releaseLockImpl(resourceName);
   }

   public static int releaseLock(String resourceName)
   {
      return releaseLockImpl(resourceName);
   }

   public static String makeResource(String serviceName, String operationName, String lockName)
   {
      return serviceName + "/" + operationName + "/" + lockName;
   }

   private static native int getLockImpl(String resourceName, int lockFlags);
   private static native int releaseLockImpl(String resourceName);
	
   public static native boolean isInstanceRunning(String name);
}
