/*
 * Shows the server address and an exclusive list of camera names, and turns the chosen entry into
 * a preview request. updateCameras builds the items on its first call and refills them on later
 * calls, and selectCamera passes the selected list index to the controller, so that index lines up
 * with positions in the camera vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class CameraListForm extends Form
{
	private PlayerController controller = null;
	private ChoiceGroup cameraChoice = null;
	private StringItem addressItem = null;
	private Image cameraIcon = null;

	public CameraListForm( PlayerController appController )
	{
		super( "Camera list" );
		controller = appController;
		addCommand( CommandHandler.backCommand );
		addCommand( CommandHandler.previewCommand );
		setCommandListener( controller.router );
	}

	/**
	 * The icon load is retried on each call until it succeeds; a failed load leaves it null, and
	 * names are then appended with no image.
	 */
	public final void updateCameras( String host, Vector cameras )
	{
		System.out.println( "formCamera AddAllItem!" );
		try
		{
			if( cameraIcon == null )
			{
				cameraIcon = Image.createImage( "/res/icon/camera.PNG" );
			}
		}
		catch( Exception ex )
		{
			System.out.println( "Load camera UI Image failed!" );
			ex.printStackTrace();
		}

		if( addressItem == null )
		{
			addressItem = new StringItem( "Addr", host );
			append( addressItem );
		}
		else
		{
			addressItem.setText( host );
		}

		if( cameraChoice == null )
		{
			cameraChoice = new ChoiceGroup( "Camera", Choice.EXCLUSIVE );
			append( cameraChoice );
		}
		else
		{
			cameraChoice.deleteAll();
		}

		if( cameras != null )
		{
			CameraInfo cam = null;
			for( int j = 0; j < cameras.size(); j++ )
			{
				cam = ( CameraInfo ) cameras.elementAt( j );
				cameraChoice.append( cam.name, cameraIcon );
			}
		}
	}

	/**
	 * Gives -1 when the list holds no cameras.
	 */
	public final void selectCamera()
	{
		controller.previewCamera( cameraChoice.getSelectedIndex() );
	}

// class CameraListForm
}
