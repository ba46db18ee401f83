/*
 * Checks ServerContainerLoader against real folders made under a temporary directory. The boot
 * class path is expected to hold only the .jar files that sit directly in the bin folder and then
 * in each ext folder, in that order, and a missing folder adds nothing. Building a loader with
 * only one of the bin or ext arguments must throw.
 */
package com.ixvalio.system.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class ServerContainerLoaderTest
{
   /**
    * JUnit makes a new, empty directory for each test and deletes it afterwards.
    */
   @TempDir
   Path dir;

   /**
    * Creates the parent folders too, then an empty file.
    */
   private File create(String name) throws Exception
   {
      File file = dir.resolve(name).toFile();
      file.getParentFile().mkdirs();
      file.createNewFile();
      return file;
   }

   @Test
   public void bootClassPathHoldsTheJarsDirectlyInEachFolderBinFirst() throws Exception
   {
      File binJar = create("bin/kernel.jar");
      create("bin/notes.txt");
      create("bin/sub/nested.jar");
      File extJar = create("ext/extra.jar");
      String[] extDirs = { dir.resolve("ext").toString(), dir.resolve("missing").toString() };

      URL[] urls = new ServerContainerLoader(dir.resolve("bin").toString(), extDirs).getBootClassPath();

      // kernel.jar comes before extra.jar. The non-jar file notes.txt and the nested
      // sub/nested.jar are left out.
      assertEquals(Arrays.asList(binJar.toURI().toURL(), extJar.toURI().toURL()), Arrays.asList(urls));
      assertTrue(ServerContainerLoader.getDirectoryClassPath(dir.resolve("missing").toString()).isEmpty());
   }

   @Test
   public void binAndExtFoldersAreGivenTogether()
   {
      assertThrows(RuntimeException.class, () -> new ServerContainerLoader("bin", null));
      // A non-null but empty ext array, when given without a bin folder, is rejected too.
      assertThrows(RuntimeException.class, () -> new ServerContainerLoader(null, new String[0]));
   }
}
