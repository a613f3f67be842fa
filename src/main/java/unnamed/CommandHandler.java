/*
 * Routes commands from the app's screens to the controller by comparing the pressed Command
 * against the shared static instances, which screens add to themselves, so identity comparison is
 * enough. Back and Cancel also check which screen raised them, while Play, Pause and PTZ act on
 * the stream renderer whatever the screen. Any exception thrown by a handler is caught and
 * reported as an error alert, and every call ends with a log line.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class CommandHandler implements CommandListener
{
	private PlayerController owner = null;
	/**
	 * Shared by all screens; commandAction matches on these exact objects, so a screen must add
	 * these instances rather than new equal ones.
	 */
	public static final Command exitCommand = new Command( "Exit", Command.EXIT, 1 );
	public static final Command backCommand = new Command( "Back", Command.BACK, 1 );
	public static final Command cancelCommand = new Command( "Cancel", Command.CANCEL, 1 );
	public static final Command loginCommand = new Command( "Login", Command.SCREEN, 1 );
	public static final Command previewCommand = new Command( "Preview", Command.SCREEN, 1 );
	public static final Command pauseCommand = new Command( "Pause", Command.SCREEN, 1 );
	public static final Command playCommand = new Command( "Play", Command.SCREEN, 1 );
	public static final Command ptzCommand = new Command( "PTZ", Command.SCREEN, 1 );

	public CommandHandler( PlayerController mainPlayer )
	{
		owner = mainPlayer;
	}

	public final void commandAction( Command c, Displayable d )
	{
		try
		{
			if( c == loginCommand )
			{
				owner.loginScreen.submit();
			}
			else if( c == previewCommand )
			{
				owner.cameraListScreen.selectCamera();
			}
			else if( c == ptzCommand )
			{
				owner.streamClient.renderer.toggleOverlay();
			}
			else if( c == exitCommand )
			{
				owner.midlet.exit();
			}
			else if( c == backCommand )
			{
				// Back depends on the screen showing it: from the camera list it returns to the login
				// form, and from the renderer to the camera list. On any other screen it does nothing.
				if( d == owner.cameraListScreen )
				{
					owner.backToLogin();
				}
				else if( d == owner.streamClient.renderer )
				{
					owner.backToCameraList();
				}
			}
			else if( c == cancelCommand )
			{
				// Cancel from any other screen is ignored.
				if( d == owner.progressScreen )
				{
					owner.progressScreen.cancel();
				}
			}
			else if( c == playCommand )
			{
				owner.streamClient.renderer.play();
			}
			else if( c == pauseCommand )
			{
				owner.streamClient.renderer.pause();
			}

		}
		catch( Exception ex )
		{
			owner.showErrorAlert( "cmd null", "null pointer!", 0 );
			ex.printStackTrace();
		}

		System.out.println( "command occur!" );
	}

// class CommandHandler
}
