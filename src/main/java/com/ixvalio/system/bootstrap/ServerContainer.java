/*
 * Lifecycle that Main starts after loading and shuts down on JVM exit.
 */
package com.ixvalio.system.bootstrap;

public interface ServerContainer
{
   String getContainerName();

   String getContainerType();
   
   void start() throws Exception;

   void shutdown() throws Exception;

   public boolean hasLicense();

}
