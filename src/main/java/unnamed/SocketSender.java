/*
 * Writes request strings to an output stream on its own thread, one at a time, through a single
 * pending slot guarded by the object's monitor. send blocks while a request is still pending,
 * stores the new one and wakes run. run writes and flushes it, clears the slot and wakes any
 * waiting sender. shutdown empties the slot and wakes run, which then leaves its loop; the
 * constructor starts the thread.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

final public class SocketSender extends Thread {
    private OutputStream output;
    private String pending;

    public SocketSender(final OutputStream output) {
        super();
        this.output = output;
        start();
    }

    public synchronized void send(final String request) {
        // waits until the sender thread, while it runs, has written the previous request
        while (pending != null && isAlive()) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
        pending = request;
        notifyAll();
    }

    synchronized public void run() {
        while (true) {
            if (pending == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    System.out.println("ERROR:socketSender run.");
                    e.printStackTrace();
                }
            }

            // Woken with nothing pending, as after shutdown, the thread ends.
            if (pending == null) {
                break;
            }

            try {
                // getBytes uses the platform default encoding.
                output.write(pending.getBytes());
                output.flush();
            } catch (IOException e) {
                System.out.println("ERROR:socketSender run2.");
                e.printStackTrace();
            }
            pending = null;
            notifyAll();
        }
        System.out.println("socket Sender thread end.");
    }

    synchronized public void shutdown() {
        System.out.println("socket Sender stop");
        pending = null;
        notify();
    }
}
