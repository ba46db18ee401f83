/*
 * Boots a server container from the command line. main starts a worker thread named "main" in its
 * own thread group, and that thread runs boot. boot parses options into binDir, extDir and
 * confFileName, then passes them to ServerContainerLoader, so the options must be parsed before
 * the loader is built. It registers a shutdown hook that shuts the container down when the JVM
 * exits, and only then starts the container. Unless disabled, it also starts a non-daemon Life
 * thread that blocks so the JVM keeps running after the worker returns.
 */
package com.ixvalio.system.bootstrap;

import com.ixvalio.util.ThreadDumper;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main
{
   protected static final Logger log = LoggerFactory.getLogger(Main.class);

   /**
    * Set only by -C/--conf; if not given it stays null and is passed as is to the loader and the
    * factory.
    */
   private String confFileName;

   /**
    * Set by -B; the loader needs this and extDir to be both null or both set.
    */
   private String binDir;

   /**
    * Built from the ';'-separated -E value; each later -E replaces the array rather than adding to
    * it.
    */
   private String[] extDir;

   protected ServerContainer server;

   private ShutdownHook shutdownHook;

   /**
    * Stays null when enableLifeThread is false, so shutdown() interrupts it only when it exists.
    */
   private LifeThread lifeThread;
   private class LifeThread extends Thread
   {
      /**
       * Nothing in this class notifies it, so waitNormal returns only when the thread is
       * interrupted.
       */
      private final Object lock = new Object();

      public LifeThread()
      {
         super("Life");
      }

      @Override
      public void run()
      {
         // Read as a system property first, then as an environment variable; it defaults to false.
         if (getGlobalBoolean("keyboardShutdown", false))
         {
            log.info("Life Thread with keyboard shutdown is enabled, press s+enter to exit the JVM gracefully");
            waitKeyboard();
         }
         else
         {
            log.info("Standard Life Thread is running");
            waitNormal();
         }
      }

      private void waitKeyboard()
      {
         // The loop ends only by exiting on 's' or when an interrupt arrives during the pause
         // after a read error.
         while (true)
         {
            try
            {
               int c = System.in.read();
               if (c == 's')
               {
                  // Runtime.exit runs the registered shutdown hooks, so the container is shut down
                  // through ShutdownHook.
                  Runtime.getRuntime().exit(0);
               }
            }
            catch (IOException e)
            {
               // Pausing after a read error stops a failing stdin from spinning the CPU; an
               // interrupt during the pause ends the loop.
               try
               {
                  Thread.sleep(500);
               }
               catch (InterruptedException e1)
               {
                  break;
               }
            }
         }

      }

      private void waitNormal()
      {
         synchronized (lock)
         {
            try
            {
               // Returns when Main.shutdown interrupts this thread, and the thread then ends.
               lock.wait();
            }
            catch (InterruptedException e)
            {
               // nothing to do
            }
         }
      }
   }

   /**
    * Registered with the Runtime in boot; on JVM exit it shuts the container down and logs the
    * result without letting a failure escape.
    */
   private static class ShutdownHook extends Thread
   {
      /**
       * Nothing in the bootstrap sets it; when true, halt skips any other hooks still pending.
       */
      boolean forceHalt = false;
      private final ServerContainer container;
      private final String confFileName;

      public ShutdownHook(ServerContainer container, String confFileName)
      {
         super("stshutdownhook");
         this.container = container;
         this.confFileName = confFileName;
      }

      @Override
      public void run()
      {
         shutdown();

         if (forceHalt)
         {
            log.info("Halting VM");
            // halt stops the VM at once without waiting for other hooks, unlike exit.
            Runtime.getRuntime().halt(0);
         }
      }

      private void shutdown()
      {
         log.info("Shutting down all services");

         try
         {
            container.shutdown();
            log.info(confFileName + " successfully shutdown at " + Main.currentDateTime());
         }
         catch (Throwable e)
         {
            log.error(confFileName + " failed to shutdown at " + Main.currentDateTime(), e);
         }

         log.info("Shutdown complete");
      }
   }

   /**
    * Create a server container and start it
    */
   public void boot(String[] args) throws Exception
   {
      // Must run before the loader is built; -h, -V and option errors exit the JVM here.
      processCommandLine1(args);

      // Throws when only one of -B and -E was given.
      ServerContainerLoader loader = new ServerContainerLoader(binDir, extDir);
      // Becomes the parent of the URLClassLoader; load may replace this thread's context class
      // loader.
      ClassLoader parentCL = Thread.currentThread().getContextClassLoader();

      server = loader.load(parentCL, confFileName);

      shutdownHook = new ShutdownHook(server, confFileName);
      shutdownHook.setDaemon(true);

      try
      {
         // addShutdownHook throws if the JVM is already shutting down; the error is printed and
         // boot goes on without the hook.
         Runtime.getRuntime().addShutdownHook(shutdownHook);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }

      // The hook is registered first, so if start throws and the worker exits with 1005, the hook
      // still calls container.shutdown.
      server.start();

      if (getGlobalBoolean("enableLifeThread", true))
      {
         lifeThread = new LifeThread();
         lifeThread.start();
      }
   }

   /**
    * First check System Properties, then Env variables
    */
   public final boolean getGlobalBoolean(String key, boolean defaultValue)
   {
      // A system property wins over an environment variable; parseBoolean gives true only for
      // "true" in any case, so "yes" gives false.
      String prop = System.getProperty(key);
      if (prop == null)
      {
         prop = System.getenv(key);
      }
      if (prop != null)
      {
         return Boolean.parseBoolean(prop);
      }
      return defaultValue;
   }

   /**
    * Needs boot to have set server; the interrupt ends waitNormal, but in keyboard mode it only
    * matters during the pause.
    */
   public void shutdown() throws Exception
   {
      server.shutdown();
      if (lifeThread != null)
      {
         lifeThread.interrupt();
      }
   }

   /**
    * Positional form with bin dir, ';'-separated ext dirs and conf name, in that order; it needs
    * at least three arguments and boot does not call it.
    */
   protected void processCommandLine(String[] args) throws Exception
   {
      binDir = args[0];
      parseExtDir(args[1]);
      confFileName = args[2];
   }

   protected void processCommandLine1(String[] args) throws Exception
   {
      int code;
      String arg, programName = "container";

      // The leading '-' makes Getopt return non-option words in order as code 1; the ':' makes a
      // missing value return ':'. B, E and C take a value.
      String sopts = "-:hVB:E:C:";
      LongOpt[] lopts = new LongOpt[5];

      lopts[0] = new LongOpt("help", LongOpt.NO_ARGUMENT, null, 'h');
      lopts[1] = new LongOpt("version", LongOpt.NO_ARGUMENT, null, 'V');
      // Like -B and -E, these need their value, given as --bindir=value or as the next word.
      lopts[2] = new LongOpt("bindir", LongOpt.REQUIRED_ARGUMENT, null, 'B');
      lopts[3] = new LongOpt("extdir", LongOpt.REQUIRED_ARGUMENT, null, 'E');
      lopts[4] = new LongOpt("conf", LongOpt.REQUIRED_ARGUMENT, null, 'C');

      Getopt getopt = new Getopt(programName, args, sopts, lopts);

      while ((code = getopt.getopt()) != -1)
      {
         switch (code)
         {
            // An unknown option and a missing value both end the JVM with status 1.
            case '?':
               // fall thru
            case ':':
               System.exit(1);
               break;
            // A word that is not an option is logged and otherwise ignored.
            case 1:
               arg = getopt.getOptarg();
               log.info("container: unused non-option argument: " + arg);
               break;
            case 'h':
               log.info("usage: container [options]");
               log.info("");
               log.info("options:");
               log.info("    -h, --help                    Show this help message");
               log.info("    -V, --version                 Show version information");
               log.info("    --                            Stop processing options");
               log.info("    -B, --bindir=<url>            Add the bin directory to the loaders classpath");
               log.info("    -E, --extdir=<url>;<url>      Add the external directories to the loaders classpath");
               log.info("    -C, --conf=<url>              Sets the configuration file name");
               log.info("");
               System.exit(0);
               break;

            case 'V':
               // Taken from the jar manifest; this logs "null" when no version is recorded.
               log.info("Version = " + this.getClass().getPackage().getImplementationVersion());
               System.exit(0);
               break;
            case 'C':
               arg = getopt.getOptarg();
               // Resolved only for the log line; confFileName keeps the raw text.
               URL resolved = ClassLoader.getSystemResource(arg);
               log.info("C = " + (resolved != null ? resolved : arg));
               confFileName = arg;
               break;
            case 'E':
               arg = getopt.getOptarg();
               log.info("E = " + arg);
               parseExtDir(arg);
               break;
            case 'B':
               arg = getopt.getOptarg();
               log.info("B = " + arg);
               binDir = arg;
               break;
            default:
               throw new Error("unhandled option code: " + code);
         }
      }

      // Only logs where Logback will read its configuration; nothing else uses the URL.
      URL url = getLogbackConfigurationFile();
      if (url != null)
      {
         log.info("LogBack = " + url);
      }
   }

   /**
    * Tries the property value as a URL, for example "file:/etc/logback.xml". A plain
    * "conf/logback.xml" throws MalformedURLException and is looked up on the system classpath
    * instead; the result may be null.
    */
   public static URL getLogbackConfigurationFile()
   {
      String configurationOptionStr = System.getProperty("logback.configurationFile", null);

      if (configurationOptionStr == null)
      {
         return ClassLoader.getSystemResource("logback.xml");
      }
      else
      {
         try
         {
            return new URL(configurationOptionStr);
         }
         catch (MalformedURLException ex)
         {
            return ClassLoader.getSystemResource(configurationOptionStr);
         }
      }
   }

   /**
    * StringTokenizer skips empty tokens, so "a;;b" gives [a, b] and "" gives an empty array, not
    * null, which still passes the loader's both-or-neither check.
    */
   private void parseExtDir(String extDirAsStr)
   {
      StringTokenizer st = new StringTokenizer(extDirAsStr, ";");

      ArrayList<String> al = new ArrayList<String>();

      while (st.hasMoreElements())
      {
         al.add(st.nextToken());
      }

      extDir = al.toArray(new String[al.size()]);
   }

   public ServerContainer getServerContainer()
   {
      return server;
   }

   protected static String currentDateTime()
   {
      // Each call makes its own formatter, because SimpleDateFormat is not thread-safe and both
      // the worker and the hook thread call this.
      return new SimpleDateFormat("yyyyMMdd-HH:mm:ss.SSS").format(new Date());
   }

   /** Returns the text following the first argument starting with "-C", or "ST" if there is none. */
   protected static String nodeName(final String[] args)
   {
      // "-Cnode1.xml" gives "node1.xml", while "-C x" gives "" because the value is a separate
      // word, and "--conf=x" gives "ST".
      String carg = "-C";
      for (String arg : args)
      {
         if (arg.startsWith(carg))
         {
            return arg.substring(carg.length());
         }
      }
      return "ST";
   }

   /**
    * Creates an instance of Main and boots it with the command line parameters in a new "main" thread.
    */
   public static void main(final String[] args) throws Exception
   {
      // Any Throwable from boot, including loader and factory errors, is logged and the JVM exits
      // with 1005, which runs the shutdown hook if it is already registered.
      Runnable worker = new Runnable()
      {
         @Override
         public void run()
         {
            try
            {
               final Main main = new Main();
               main.boot(args);
               log.info(nodeName(args) + " started successfully at " + currentDateTime());
            }
            catch (Throwable e)
            {
               log.error(nodeName(args) + " failed to start at " + currentDateTime(), e);
               System.exit(1005);
            }
         }
      };

      // Set before the worker starts, so it covers the worker and every thread that has no handler
      // of its own.
      Thread.setDefaultUncaughtExceptionHandler(uncaughtExceptionHandler);
      // create threadgroup for main thread to start in
      ThreadGroup threads = new ThreadGroup("ixvalio");
      // main returns at once; the JVM then lives on through non-daemon threads such as Life.
      new Thread(threads, worker, "main").start();
   }

   protected String getConfFileName()
   {
      return confFileName;
   }

   // handler for uncaught exceptions
   static final Thread.UncaughtExceptionHandler uncaughtExceptionHandler =
      new Thread.UncaughtExceptionHandler()
      {
         @Override
         public void uncaughtException(Thread thread, Throwable throwable)
         {
            // The handler only logs, and the failing thread still ends.
            log.error("ixvaLio : Uncaught Exception caused in " + thread.getName() + " on ", throwable);
            if (throwable instanceof OutOfMemoryError)
            {
               // on out of memory, also log a full thread dump
               log.error("Thread dump " + ThreadDumper.dump());
            }
         }
      };
}
