/*
 * Connects a TCP socket to host:port on a separate thread, gives the controller its streams, then
 * reads newline-terminated lines and passes each to handleMessage until end of stream or an error.
 * On exit it reports an error code through handleError and disconnects, which notifies the
 * controller and closes the streams and connection. run holds this object's lock for its whole
 * life, so pauseReader and resumeReader from other threads wait for that lock. A pauseReader made
 * on the reader thread, for example inside handleMessage, releases the lock until resumeReader
 * notifies.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class SocketClient
  implements Runnable
{
  private PlayerController listener;
  private String host; 
  private String port; 
  public InputStream input;
  public OutputStream output;
  public SocketConnection connection;

  public SocketClient(String host, String port, PlayerController listener)
  {
    this.listener = listener;
    this.host = host;
    this.port = port;
    this.input = null;
    this.output = null;
    this.connection = null;
  }
  
  /**
   * Takes effect only for the next startThread.
   */
  public final void setEndpoint(String host, String port) {
	  this.host = host;
	  this.port = port;
  }

  public final void startThread()
  {
    // Each call starts another reader thread; run's lock lets only one connect and read at a time.
    Thread poller = new Thread(this);
    poller.start();
  }

  public final synchronized void run()
  {
    System.out.println("socketClient run begin");
    int error_type = 0;
    String error_msg = null;
    
    try { 
    	String endpoint = "socket://" + host + ":" + port;    	
    	// The true flag asks for timeout exceptions; failures land in the catches below with their
    	// error codes.
    	connection = (SocketConnection)Connector.open(endpoint, Connector.READ_WRITE, true);

    	connection.setSocketOption(SocketConnection.RCVBUF, 20480);
        System.out.println("Connector.open end ");
        
        input = connection.openInputStream();
        output = connection.openOutputStream();
        // The controller gets both streams before the first read, so it can send requests.
        listener.attachStreams(input, output);

        StringBuffer buffer = new StringBuffer(4096);
        int code = 0;
        while (true) {
        	code = input.read();
          // read one line, up to '\n' or end of stream
          while ((code != 10) && (code != -1))
          {
            // Each byte becomes one char, so only single-byte text maps directly, and a '\r'
            // before '\n' stays in the line: "OK\r\n" delivers "OK\r".
            buffer.append((char)code);
            // Past 4096 chars all but the last are dropped, so an over-long line keeps only its
            // tail, e.g. 4097 chars shrink to 1.
            if (buffer.length() > 4096) {
              System.out.println("out of max msg!len:" + buffer.length());
              buffer.delete(0, buffer.length() - 1);
            }
            code = input.read();
          }
          // A partial line at end of stream is dropped without being delivered.
          if (code == -1) {
        	System.out.println("socket client read -1");
            break;
          }
          // A handler exception is logged and the next line is still read.
          try {
        	  listener.handleMessage(buffer.toString());
          }
          catch (Exception ex)
          {
            ex.printStackTrace();
            System.out.println("exception socket_RecvMsg");
          }
          System.out.println("Read's data is used.Len: " + buffer.length());
          buffer.delete(0, buffer.length());
        }

      } catch (ConnectionNotFoundException ex) {
        // Codes are 1 for no connection, 2 for I/O and 4 for other exceptions; end of stream, a
        // bad argument and a security refusal all leave 0.
        error_msg = ex.getMessage();
        error_type = 1;
      } catch (IllegalArgumentException ex) {
        ex.printStackTrace();
        error_msg = ex.getMessage();
      } catch (IOException ex) {
        error_msg = ex.getMessage();
        error_type = 2;
      } catch (SecurityException ex) {
        error_msg = ex.getMessage();
      } catch (Exception ex) {
        error_msg = ex.getMessage();
        error_type = 4;
      }

    System.out.println("socket Client thread end");
    // Reported on every exit, with code 0 and a null message after a normal end of stream.
    listener.handleError(error_type, error_msg);
    disconnect();
  }

  public final void disconnect()
  {
    System.out.println("socket Client stop");
    
    // The controller hears first; then input, output and connection close in that order, and an
    // IOException skips those not yet closed.
    listener.disconnect();
    
    try {
      if (input != null) {
    	input.close();
        input = null;
      }
      if (output != null) {
        output.close();
        output = null;
      }
      if (connection != null) {
    	connection.close();
        connection = null;
      }
    }
    catch (IOException ex)
    {
    }
    System.out.println("Client stop!");
  }

  public final synchronized void resumeReader()
  {
    try
    {
      System.out.println("socket Client is notify.");
      // Wakes one thread waiting in pauseReader; with none waiting it has no effect.
      notify();
    } catch (IllegalMonitorStateException ex) {
      System.out.println("ERROR:socket Client reRun ");
      ex.printStackTrace();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public final synchronized void pauseReader()
  {
    try
    {
      System.out.println("socket Client is waiting.");
      // Returns after resumeReader's notify or an interrupt, the latter being logged.
      wait();
    }
    catch (IllegalMonitorStateException ex)
    {
      System.out.println("ERROR:socket Client PauseRun ");
      ex.printStackTrace();
    } catch (InterruptedException ex) {
      System.out.println("ERROR:socket Client PauseRun ");
      ex.printStackTrace();
    }
    System.out.println("socket Client wait return.");
  }
}
