/*
 * Builds threads named with a shared prefix and a running counter, and runs each task at a fixed
 * Android thread priority.
 */
package zte.com.cn.photoeditor.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory
implements ThreadFactory
{
  private final String mName;
  private final AtomicInteger mNumber = new AtomicInteger();
  private final int mPriority;

  public PriorityThreadFactory(String name, int priority)
  {
    this.mName = name;
    this.mPriority = priority;
  }

  public Thread newThread(Runnable r)
  {
    return new Thread(r, this.mName + '-' + this.mNumber.getAndIncrement())
    {
      public void run()
      {
        // The priority is set inside run() because android.os.Process.setThreadPriority(int)
        // applies to the calling thread, so it has to run on the new thread itself, before the
        // task starts.
        android.os.Process.setThreadPriority(PriorityThreadFactory.this.mPriority);
        super.run();
      }
    };
  }
}
