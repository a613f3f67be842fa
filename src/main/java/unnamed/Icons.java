/*
 * Loads four shared icon images from bundled PNG resources into static fields on demand. Only
 * icons that are still null get loaded, so repeated calls cost little.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Icons {
	public static Image leftIcon = null;
	public static Image rightIcon = null;
	public static Image mobileIcon = null;
	public static Image dvrIcon = null;

	/**
	 * An IOException stops the remaining loads in this call, but icons already loaded stay set. A
	 * later call retries only the ones still null.
	 */
	public static void loadIcons()
	{
		try{
            if(Icons.mobileIcon == null)
            	Icons.mobileIcon = Image.createImage("/res/icon/mobile.PNG");
			if(Icons.dvrIcon == null)
            	Icons.dvrIcon = Image.createImage("/res/icon/dvr.PNG");
			if(Icons.leftIcon == null)
	           	Icons.leftIcon = Image.createImage("/res/icon/left.PNG");
			if(Icons.rightIcon == null)
	           	Icons.rightIcon = Image.createImage("/res/icon/right.PNG");
		}catch(IOException e){
			System.out.println("load FLASH image fail!");
            e.printStackTrace();
		}
	}
	
}
