/*
 * Tests the bootstrap Main in two ways: in this JVM, by calling boot, getServerContainer and
 * shutdown directly, and in child JVMs through runMain, which feeds text to standard input and
 * reads back the exit status and the merged output. Every root-logger event of a test lands in the
 * logged appender, which setUp attaches and tearDown detaches. tearDown also puts back the
 * thread's context class loader. Tests that set system properties clear them in a finally block,
 * so later tests see none of them.
 */
package com.ixvalio.system.bootstrap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class MainTest
{
   /** A factory on the test class path, for the containerFactory property. */
   public static class Factory implements ServerContainerFactory
   {
      @Override
      public ServerContainer createServerContainer(String confFileName)
      {
         return new ServerContainer()
         {
            public String getContainerName()
            {
               return confFileName;
            }

            public String getContainerType()
            {
               return "test";
            }

            public void start()
            {
            }

            public void shutdown()
            {
            }

            public boolean hasLicense()
            {
               return false;
            }
         };
      }
   }

   /**
    * The cast to the logback Logger is needed because addAppender and detachAppender are logback
    * methods, not SLF4J ones.
    */
   private final Logger root = (Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);

   /**
    * Logback's appender base drops events while an appender is not started, so setUp starts this
    * one before attaching it.
    */
   private final ListAppender<ILoggingEvent> logged = new ListAppender<ILoggingEvent>();

   /**
    * Kept so that tearDown can restore the loader, and any loader set on this thread during a test
    * does not reach later tests.
    */
   private ClassLoader contextClassLoader;

   @BeforeEach
   public void setUp()
   {
      contextClassLoader = Thread.currentThread().getContextClassLoader();
      logged.start();
      root.addAppender(logged);
   }

   @AfterEach
   public void tearDown()
   {
      root.detachAppender(logged);
      Thread.currentThread().setContextClassLoader(contextClassLoader);
   }

   private List<String> messages()
   {
      List<String> list = new ArrayList<String>();
      for (ILoggingEvent event : logged.list)
      {
         list.add(event.getFormattedMessage());
      }
      return list;
   }

   /**
    * Returns the first live thread named "Life", or null if there is none.
    */
   private static Thread lifeThread()
   {
      for (Thread thread : Thread.getAllStackTraces().keySet())
      {
         if (thread.getName().equals("Life"))
         {
            return thread;
         }
      }
      return null;
   }

   /** Runs Main in a child JVM with one optional JVM option; returns its exit status, then its output. */
   private static String[] runMain(String jvmOption, String stdin, String... args) throws Exception
   {
      // The child uses this JVM's java binary and class path, so it sees the same Main and the
      // same test classes.
      List<String> command = new ArrayList<String>(Arrays.asList(
         System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
      if (jvmOption != null)
      {
         command.add(jvmOption);
      }
      command.add(Main.class.getName());
      command.addAll(Arrays.asList(args));
      // Standard error is merged into standard output, so a single string holds everything the
      // child printed.
      Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
      // Closing the stream after writing gives the child end-of-input once the given text is read.
      try (OutputStream in = process.getOutputStream())
      {
         in.write(stdin.getBytes(StandardCharsets.UTF_8));
      }
      assertTrue(process.waitFor(30, TimeUnit.SECONDS), "child JVM did not end");
      String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      return new String[] { String.valueOf(process.exitValue()), output };
   }

   @Test
   public void bootsTheContainerFromTheBinFolderAndShutsItDown() throws Exception
   {
      Main main = new Main();
      main.boot(new String[] { "-Btarget/bin", "-Etarget/no-ext", "-Cst.conf" });

      ServerContainer container = main.getServerContainer();
      assertEquals("st.conf", container.getContainerName());
      assertInstanceOf(URLClassLoader.class, container.getClass().getClassLoader());
      assertTrue(messages().contains("Stand-in container st.conf started"));
      Thread life = lifeThread();
      assertTrue(life != null && life.isAlive());

      main.shutdown();
      // Waits at most five seconds for the Life thread to end after shutdown.
      life.join(5000);
      assertFalse(life.isAlive());
      assertTrue(messages().contains("Stand-in container st.conf shut down"));
   }

   @Test
   public void loadsTheFactoryNamedByThePropertyFromItsOwnClassPath() throws Exception
   {
      System.setProperty("containerFactory", Factory.class.getName());
      // With no Life thread started, no thread from this test is left running.
      System.setProperty("enableLifeThread", "false");
      try
      {
         Main main = new Main();
         main.boot(new String[] { "-Cown.conf" });
         assertEquals("test", main.getServerContainer().getContainerType());
         // The container's class shares Main's loader, so the factory came from the test class
         // path, not from a bin folder.
         assertSame(Main.class.getClassLoader(), main.getServerContainer().getClass().getClassLoader());
      }
      finally
      {
         System.clearProperty("containerFactory");
         System.clearProperty("enableLifeThread");
      }
   }

   @Test
   public void theHookShutsTheContainerDownWhenTheJvmEnds() throws Exception
   {
      // With the Life thread off, the child ends once main returns. The shutdown message can then
      // only come from the shutdown hook.
      String[] run = runMain("-DenableLifeThread=false", "", "-Btarget/bin", "-Etarget/no-ext", "-Cst.conf");
      assertEquals("0", run[0], run[1]);
      assertTrue(run[1].contains("st.conf started successfully"), run[1]);
      assertTrue(run[1].contains("st.conf successfully shutdown"), run[1]);
   }

   @Test
   public void sAndEnterEndTheJvmThroughTheHook() throws Exception
   {
      // The line "x" must not end the run; the later "s" line does.
      String[] run = runMain("-DkeyboardShutdown=true", "x\ns\n", "-Btarget/bin", "-Etarget/no-ext", "-Cst.conf");
      assertEquals("0", run[0], run[1]);
      assertTrue(run[1].contains("st.conf successfully shutdown"), run[1]);
   }

   @Test
   public void commandLineHelpAndErrors() throws Exception
   {
      for (String help : new String[] { "-h", "--help" })
      {
         String[] run = runMain(null, "", help);
         assertEquals("0", run[0], run[1]);
         assertTrue(run[1].contains("usage: container [options]"), run[1]);
      }
      // An unknown option ends the child with status 1.
      assertEquals("1", runMain(null, "", "-x")[0]);
      String[] run = runMain(null, "", "-Btarget/bin");
      // The exit status keeps only the low eight bits: 1005 = 3 × 256 + 237, so the expected value
      // is "237". Giving -B without -E fails the boot.
      assertEquals(String.valueOf(1005 & 255), run[0], run[1]);
      assertTrue(run[1].contains("ST failed to start"), run[1]);
      assertTrue(run[1].contains("binDir && extDir needs to be null simultaneously"), run[1]);
   }

   @Test
   public void uncaughtExceptionsAreLoggedWithAThreadDumpOnOutOfMemory()
   {
      // A plain exception gives exactly one event, which carries the throwable.
      Main.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
      assertEquals("boom", logged.list.get(0).getThrowableProxy().getMessage());
      assertEquals(1, logged.list.size());

      // An OutOfMemoryError adds two events, and the second of them, the third in the list, is a
      // thread dump in which this thread shows as "name" RUNNABLE.
      Main.uncaughtExceptionHandler.uncaughtException(Thread.currentThread(), new OutOfMemoryError("test"));
      assertEquals(3, logged.list.size());
      String dump = messages().get(2);
      assertTrue(dump.startsWith("Thread dump "), dump);
      assertTrue(dump.contains("\"" + Thread.currentThread().getName() + "\" RUNNABLE"), dump);
   }

   @Test
   public void globalBooleanReadsThePropertyBeforeTheEnvironment()
   {
      Main main = new Main();
      // PATH is used because it is also set in the environment, so this shows that the system
      // property is read before it.
      System.setProperty("PATH", "true");
      try
      {
         assertTrue(main.getGlobalBoolean("PATH", false));
         System.setProperty("PATH", "yes");
         // "yes" reads as false even though the default is true.
         assertFalse(main.getGlobalBoolean("PATH", true));
      }
      finally
      {
         System.clearProperty("PATH");
      }
      // PATH from the environment is not "true"
      assertFalse(main.getGlobalBoolean("PATH", true));
      // A name set neither as a property nor in the environment gives the default.
      assertTrue(main.getGlobalBoolean("mainTest.unset", true));
   }

   @Test
   public void nodeNameIsTheConfArgumentOrST()
   {
      // The -C argument's value is the node name. Without -C, the name is "ST".
      assertEquals("st.conf", Main.nodeName(new String[] { "-Bbin", "-Cst.conf" }));
      assertEquals("ST", Main.nodeName(new String[] { "-Bbin" }));
   }
}
