/*
 * A timer thread ticks at once and then every 200 ms, stepping a frame index that wraps to zero at
 * frameCount, then asks the controller to advance progress.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

public final class FrameTicker
{
  private TimerTask task = null;

  private Timer timer = null;

  public int frame = 0;
  public int frameCount = 0;

  private int period = 200;

  public FrameTicker(final PlayerController controller)
  {
    task = new TimerTask()
    {
      public final void run()
      {
        FrameTicker.this.frame += 1;
        // If frameCount is zero or below, the index returns to 0 on every tick.
        if (FrameTicker.this.frame >= FrameTicker.this.frameCount)
          FrameTicker.this.frame = 0;
        controller.advanceProgress();
      }
    };
    timer = new Timer();
    timer.schedule(task, 0L, period); 	// 0 后第一次调用, period=200毫秒,之后每period毫秒调用一次run.
  }

  public final void setFrameRange(int start, int stop)
  {
    frame = start;
    frameCount = stop;
  }
}
