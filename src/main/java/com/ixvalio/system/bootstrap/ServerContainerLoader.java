/*
 * Creates the server container through a factory class named by the containerFactory system
 * property, falling back to the default name. When a bin directory and ext directories are given,
 * it puts the .jar files directly inside them into a URLClassLoader over the caller's parent and
 * makes that the current thread's context loader. Otherwise it uses its own class loader. The
 * factory class needs a public no-argument constructor and must implement ServerContainerFactory.
 */
package com.ixvalio.system.bootstrap;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLEncoder;
import java.util.LinkedList;
import java.util.List;

public class ServerContainerLoader
{
   private static final String CONTAINER_FACTORY_KEY = "containerFactory";

   public static final String DEFAULT_CONTAINER_FACTORY_CLASS_NAME = "com.ixvalio.st.kernel.STTPServerContainerFactory";

   protected String binDir;

   protected String[] extDir;

   private ClassLoader classLoader;

   public ServerContainerLoader(String abinDir, String[] aextDir) throws Exception
   {

      // Both or neither must be given; for example, -B without -E throws here.
      if ((abinDir == null && aextDir != null) || (abinDir != null && aextDir == null))
      {
         throw new RuntimeException("binDir && extDir needs to be null simultaneously");
      }
      this.binDir = abinDir;
      this.extDir = aextDir;

   }

   /**
    * True when neither directory was given, so the loader's own class loader is used.
    */
   private boolean useDefaultClassPath()
   {

      if (binDir == null && extDir == null)
      {
         return true;
      }

      return false;

   }

   /**
    * Only direct children whose names end in ".jar" count, case-sensitively, so "A.JAR" is
    * skipped; a missing or unreadable directory makes list() return null and yields an empty list.
    */
   protected static List<URL> getDirectoryClassPath(String aDir) throws MalformedURLException
   {

      List<URL> list = new LinkedList<URL>();

      try
      {
         File dir = new File(aDir);
         URL directoryURL = dir.toURI().toURL();
         String[] children = dir.list();

         if (children != null)
         {
            for (String element : children)
            {
               if (element.endsWith(".jar"))
               {
                  // Encoding keeps names with spaces or '#' from breaking the URL; a space must be
                  // %20 in a path, not the '+' of form encoding.
                  list.add(new URL(directoryURL, URLEncoder.encode(element, "UTF-8").replace("+", "%20")));
               }
            }
         }

         return list;
      }
      catch (UnsupportedEncodingException e)
      {
         // UTF-8 is always supported, so this rethrow only keeps the declared exception type.
         MalformedURLException mue = new MalformedURLException(e.getMessage());

         mue.setStackTrace(e.getStackTrace());

         throw mue;
      }

   }

   protected URL[] getBootClassPath() throws MalformedURLException
   {
      // Bin jars come first, then each ext directory in the order given; URLClassLoader searches
      // in this order, so an earlier jar wins for a duplicate class.
      List<URL> list = getDirectoryClassPath(binDir);

      if (extDir != null)
      {
         for (int k = 0; k <= extDir.length - 1; k++)
         {
            if (extDir[k] != null)
            {
               list.addAll(getDirectoryClassPath(extDir[k]));
            }
         }
      }

      return list.toArray(new URL[list.size()]);
   }

   public ServerContainer load(final ClassLoader parent, final String confFileName) throws Exception
   {

      if (!useDefaultClassPath())
      {
         // The parent is asked first, so classes it can see are not taken from these jars.
         classLoader = new URLClassLoader(getBootClassPath(), parent);

         // Later code on this thread, and threads it creates, inherit this loader as their context
         // loader.
         Thread.currentThread().setContextClassLoader(classLoader);
      }
      else
      {
         classLoader = this.getClass().getClassLoader();
      }

      return createServer(getServerClassName(), classLoader, confFileName);
   }

   protected String getServerClassName()
   {
      return System.getProperty(CONTAINER_FACTORY_KEY, DEFAULT_CONTAINER_FACTORY_CLASS_NAME);
   }

   public ClassLoader getClassLoader()
   {
      return classLoader;
   }

   protected ServerContainer createServer(String factoryClassName, ClassLoader customClassLoader, String confFileName) throws Exception
   {
      // Overwrites the field so getClassLoader returns the loader actually used.
      this.classLoader = customClassLoader;
      Class<?> factoryClass = classLoader.loadClass(factoryClassName);
      // Needs an accessible no-argument constructor; a class that is not a ServerContainerFactory
      // fails with ClassCastException.
      ServerContainerFactory factory = (ServerContainerFactory) factoryClass.newInstance();
      return factory.createServerContainer(confFileName);
   }
}
