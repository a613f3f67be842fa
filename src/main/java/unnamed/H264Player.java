/*
 * Plays a video stream from an InputStream on a background thread. Each pass reads a chunk sized
 * from the decoder's available count, feeds it to the decoder and decodes frames into the frames
 * array. Each frame is converted from YUV to RGB in a shared pixel array and handed to the canvas.
 * startPlayback allocates the decoder, buffers and canvas on first use and starts the thread;
 * stopPlayback ends the loop, waits for the thread and resets the decoder; resetPlayer also drops
 * the buffers so the next start rebuilds them.
 */
package unnamed;

import com.braletro.wyj.MobileDvrMidlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public final class H264Player
  implements Runnable
{
  private MobileDvrMidlet midlet;
  public PreviewCanvas renderer = null;

  private InputStream input = null;

  private boolean running = false;

  private StreamDecoder decoder = null;
  private boolean useThread = true;

  private Thread thread = null;
  public byte[] buffer = null;	// temp buffer for data read from input
  public FrameData[] frames = null;
  public int[] pixels = null;
  public int chunkSize = 0;
  public int frameTotal = 0;
  public int frameWidth = 0; 
  public int frameHeight = 0;

  public H264Player(MobileDvrMidlet midlet, InputStream input)
  {
    this.input = input;
    this.midlet = midlet;
  }

  public final void run()
  {
	// Reset at each thread start so the first decoded frame of non-zero size allocates a fresh
	// pixel array.
	chunkSize = 0;
	frameTotal = 0;
	frameWidth = 0; 
	frameHeight = 0;
    try {
    	while (running) {
						
    		// The chunk is the decoder's available count capped at the 6144-byte buffer: 9000
    		// reads 6144 and 4000 reads 4000, while under 1000 resets the decoder and retries
    		// without reading.
    		if (decoder.available() >= 6144)
    		{
    			chunkSize = 6144;
    		} else {
    			chunkSize = decoder.available();
    			if (chunkSize < 1000)
    			{
    				decoder.reset();
    				System.out.println("HIK_GetBufAvailableLen < 1024");
    				continue;
    			}
   			}
    			
    		// The read may return fewer bytes than asked, and only length bytes are fed in.
    		int length = input.read(buffer, 0, chunkSize);
            // At end of stream the thread stops playback itself; stopPlayback sees the caller is
            // the worker and skips the wait, then this loop breaks.
            if (length == -1) {
            	stopPlayback(); System.out.println("H264File Thread break"); break;
            }
            // A stop or reset made while the read was blocked ends the loop before the decoder is used.
            if (!running) break;

            System.out.println("HIK_Inputdata " + String.valueOf(length));
            // A failed write only shows overlay text; decoding still runs for this pass.
            if (!decoder.write(buffer, 0, length))
            	renderer.setOverlayText("HIK_InputData Error!");
            
            // frameTotal is the count the decoder reports, and only that many entries of frames
            // are used.
            frameTotal = decoder.decodeFrames(frames);
            for (int j = 0; j < frameTotal; ++j) {
            	// The pixel array is replaced only when the size changes, e.g. 352x288 to 704x576
            	// swaps 101376 ints for 405504.
            	if ((frameWidth != frames[j].width) || (frameHeight != frames[j].height))
     			{
     				frameWidth= frames[j].width;
     				frameHeight= frames[j].height;
     				pixels = new int[frameWidth * frameHeight];
     			}
                 if (!StreamDecoder.toRgb(frames[j].yPlane, frames[j].uPlane, frames[j].vPlane, pixels, frameWidth, frameHeight))
                 	renderer.setOverlayText("HIK_YUV420toRGB32 Error!");
                 System.out.println("Show one Frame." + new Date(System.currentTimeMillis()).toString());
                 // Every frame is delivered through the same pixel array, which the next
                 // conversion overwrites.
                 renderer.setPreviewFrame(pixels, frameWidth, frameHeight);
            }  
    	}
        } catch (IOException ex) {
          // Each failure gets its own handleError code, 5 for I/O, 3 for other exceptions and 6
          // for memory, and the thread then ends.
          System.out.println("ERROR:playh264file thread.");
          midlet.app.handleError(5, ex.getMessage());
        } catch (Exception ex) {
          midlet.app.handleError(3, ex.getMessage());
        } catch (OutOfMemoryError ex) {
          System.out.println("H264File thread OutOfMemoryError.");
          midlet.app.handleError(6, ex.getMessage());
        }
        System.out.println("H264File thread exited.");
  }
  
  /**
   * Only null fields are allocated, so a start after stopPlayback reuses the decoder and buffers,
   * while a start after resetPlayer rebuilds them.
   */
  public final void startPlayback()
  {
    try
    {
      if (decoder == null)
      {
        decoder = new StreamDecoder();
        decoder.allocate(51200, 3);
        decoder.requestResync();
      }

      if (buffer == null)
      {
        // Sized to the 6144-byte cap that run places on each read.
        buffer = new byte[6144];  
      }

      if (frames == null)
      {
        frames = new FrameData[3];
      }

      if (renderer == null) {
        renderer = new PreviewCanvas(midlet.app);
      }
      
      running = true;
      if (useThread) 
      {
        // A thread starts only when none is recorded; stopPlayback clears the field so the next
        // start makes a new one.
        if (thread == null) 
        {
          thread = new Thread(this);
          thread.setPriority(10);
          thread.start();
        }
      }
    }
    catch (OutOfMemoryError ex)
    {
      // Running out of memory during allocation is reported as code 6, and this call starts no
      // thread.
      midlet.app.handleError(6, ex.getMessage());
      return;
    }
  }

  public final void stopPlayback()
  {
	System.out.println("playH264 STOP");
	// Clearing the flag first lets the loop end at its next check, including just after a blocked
	// read returns.
	running = false;
  
    if (useThread)
    {
      // The playback thread may clear the field meanwhile, so the wait uses this copy.
      final Thread worker = thread;
      if (worker != null)
      {
        int count = 0;
        try {
          // wait up to about 5 seconds for the thread to finish; the thread itself does not wait
          while (count <= 50 && worker != Thread.currentThread()) {
            if (!worker.isAlive()) {
              System.out.println("wait H264 thread stop finish.");
              break;
            }
            Thread.sleep(100L);
            ++count;
          }

          // Reached only after 51 sleeps of 100 ms, about 5.1 seconds, with the thread still
          // alive.
          if (count > 50) {
            System.out.println("wait H264 thread timeout,interrupt it.");
            worker.interrupt();
          }
        }
        catch (InterruptedException ex) {
        }
        // Runs only when a worker was recorded, after the wait ends or times out.
        midlet.app.stopDecoder();
      }
      thread = null;
    }

    if (decoder != null)
      decoder.reset();
    if (renderer != null)
      renderer.clearPreview();
  }
  
  /**
   * Stops playback and drops the decoder, buffers and pixels so the next startPlayback allocates
   * them anew; the canvas is kept.
   */
  public final void resetPlayer()
  {
      stopPlayback();
      decoder = null;
      buffer = null;
      frames = null;
      pixels = null;
   }

  public final void showRenderer()
  {
     // Needs startPlayback to have created renderer first, otherwise it is null here.
     midlet.setScreen(renderer);
     renderer.updateProgress();
  }
}
