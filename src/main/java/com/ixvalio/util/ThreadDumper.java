package com.ixvalio.util;

import java.util.Map;

public class ThreadDumper
{
   /**
    * Returns a text of every live thread: its name, its state and its stack frames.
    */
   public static String dump()
   {
      StringBuilder sb = new StringBuilder();

      // The snapshot holds only threads alive when taken, in no set order; a thread may end before
      // its state is read.
      for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
      {
         Thread thread = entry.getKey();
         sb.append('\n').append('"').append(thread.getName()).append("\" ").append(thread.getState()).append('\n');
         for (StackTraceElement frame : entry.getValue())
         {
            sb.append("   at ").append(frame).append('\n');
         }
      }

      return sb.toString();
   }
}
