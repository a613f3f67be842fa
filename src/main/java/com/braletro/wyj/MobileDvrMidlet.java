/*
 * MIDlet entry point for the viewer. The constructor grabs the Display. The first startApp creates
 * and starts a PlayerController, passing this MIDlet in. Later startApp calls, after a pause, only
 * log. The controller can switch screens through setScreen and setAlert. exit runs destroyApp,
 * which shuts the controller down, and then tells the platform the MIDlet is finished.
 */
package com.braletro.wyj;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.PlayerController;

public class MobileDvrMidlet extends MIDlet {
    /**
     * True until the first startApp, so resuming from pause never creates a second controller.
     */
    private boolean started;
    private Display display = null;
    public PlayerController app = null;

    public MobileDvrMidlet() {
        System.out.println("Constructor midlet!");
        long memlong = Runtime.getRuntime().freeMemory()/1024L;
        String mem = String.valueOf(memlong);
    	System.out.println("TOTAL MEMORY(K):" + mem);
        started = true;
        // Fetched once here and reused by setScreen and setAlert.
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        System.out.println("destroy App ");
        app.shutdown();
    }

    public void pauseApp() {
        // The platform calls startApp again on resume, and the cleared started flag makes that
        // call do nothing new.
        notifyPaused();
    }

    public void startApp() throws MIDletStateChangeException {
    	if (this.started == true){
            System.out.println("startApp from first time!");
    		app = new PlayerController(this);
            if (app != null) app.start();
            this.started = false;
    	}else{
            System.out.println("startApp from Pause!");
    	}
    }

    public final void exit() {
        try {
            // destroyApp shuts the controller down before notifyDestroyed; if destroyApp throws,
            // notifyDestroyed is skipped.
            destroyApp(false);
            notifyDestroyed();
         } 
        catch (MIDletStateChangeException ex) {
             ex.printStackTrace();
        }
     }

    public final void setScreen(Displayable d) {
        display.setCurrent(d);
     }

    public final void setAlert(Alert a, Displayable d) {
        // Shows the alert first and then switches to d once the alert is dismissed or times out.
        display.setCurrent(a, d);
     }

}
