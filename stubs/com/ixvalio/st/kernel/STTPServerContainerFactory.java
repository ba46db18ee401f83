/*
 * Stand-in for the server kernel that the bootstrap starts: the real kernel is a separate server
 * program, not part of this project. This container only logs its start and shutdown, so that the
 * bootstrap can be built, started and tested on its own.
 */
package com.ixvalio.st.kernel;

import com.ixvalio.system.bootstrap.ServerContainer;
import com.ixvalio.system.bootstrap.ServerContainerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STTPServerContainerFactory implements ServerContainerFactory
{
   protected static final Logger log = LoggerFactory.getLogger(STTPServerContainerFactory.class);

   @Override
   public ServerContainer createServerContainer(final String confFileName)
   {
      return new ServerContainer()
      {
         @Override
         public String getContainerName()
         {
            return confFileName;
         }

         @Override
         public String getContainerType()
         {
            return "STTP";
         }

         @Override
         public void start()
         {
            log.info("Stand-in container " + confFileName + " started");
         }

         @Override
         public void shutdown()
         {
            log.info("Stand-in container " + confFileName + " shut down");
         }

         @Override
         public boolean hasLicense()
         {
            return false;
         }
      };
   }
}
