/*
 * Instantiated by class name and given the configuration file name.
 */
package com.ixvalio.system.bootstrap;

public interface ServerContainerFactory
{
   ServerContainer createServerContainer(String confFileName);
}
