/*
 * Shows a wait screen with an animated progress strip drawn into an off-screen image. setState
 * picks the phase, draws its fixed part (a title or the two end icons) and tells the controller's
 * frameTicker how many steps fit. Each later paint adds the step for the ticker's current frame to
 * that image and copies it to the screen, with frame 0 clearing the animated area. Phases 0 and 3
 * add dots after a title, phase 1 adds rightIcon copies from the left, phase 2 leftIcon copies
 * from the right. Until setState has run, paint only clears the screen.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProgressCanvas extends Canvas
{
	private PlayerController controller = null;

	/**
	 * Phase: 0 starting, 1 and 2 the two icon animations, 3 exiting; passed on to cancelFlash.
	 */
	private int state = 0;

	private Image progressImage = null;

	public int titleWidth = 0;

	public int dotsX = 0;

	public int dotsWidth = 0;

	public int imageX = 0;

	public int imageY = 0;

	public int imageWidth = 0;

	public int imageHeight = 0;

	public int iconEnd = 0;

	public int iconRightX = 0;

	public int iconY = 0;

	public int iconX = 0;

	private int canvasWidth;

	private int canvasHeight;

	public final void paint( Graphics g )
	{
		g.setColor( 0xffffff );
		g.fillRect( 0, 0, canvasWidth, canvasHeight );

		if( state == 0 )
		{
			drawDots();
		}
		else if( state == 1 )
		{
			drawStepIcon( true );
		}
		else if( state == 2 )
		{
			drawStepIcon( false );
		}
		else if( state == 3 )
		{
			drawDots();
		}

		if( progressImage != null )
		{
			g.drawImage( progressImage, imageX, imageY, Graphics.LEFT | Graphics.TOP );
		}
	}

	public ProgressCanvas( PlayerController mainPlayer )
	{
		controller = mainPlayer;
		setTitle( "Please wait ..." );
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		// The strip sits a third of the way into the height left after 64 pixels and spans the
		// width less 10 pixels each side; a 176×208 canvas gives imageY 48 and imageWidth 156.
		final int begin_y = ( canvasHeight - 64 ) / 3;
		imageX = 10;
		imageY = begin_y;
		imageWidth = canvasWidth - 10 - imageX;
		imageHeight = 32;
		// Centres the arrow icons vertically in the 32-pixel strip.
		iconY = ( imageHeight - Icons.leftIcon.getHeight() ) / 2;

		addCommand( CommandHandler.cancelCommand );
		setCommandListener( controller.router );
	}

	public final void cancel()
	{
		controller.cancelFlash( state );
	}

	/**
	 * The image is created once, at the size fixed in the constructor, and reused, so each call
	 * wipes it and redraws only the fixed part for the new phase.
	 */
	public final void setState( int prg_status )
	{
		state = prg_status;
		if( progressImage == null )
		{
			progressImage = Image.createImage( imageWidth, imageHeight );
			System.out.println( "showFlash create imgProgress." );
		}
		if( progressImage != null )
		{
			Graphics g = progressImage.getGraphics();
			g.setColor( 0xffffff );
			g.fillRect( 0, 0, imageWidth, imageHeight );
			if( state == 0 )
			{
				drawTitle( "Init Player", g );
			}
			else if( state == 1 )
			{
				drawInitIcons( g );
			}
			else if( state == 2 )
			{
				drawInitIcons( g );
			}
			else if( state == 3 )
			{
				drawTitle( "Exiting player", g );
			}
		}
	}

	private void drawInitIcons( Graphics g )
	{
		System.out.println( "InitDispIcon " );
		iconRightX = imageWidth - 32;
		if( Icons.mobileIcon != null )
		{
			g.drawImage( Icons.mobileIcon, 0, 0, Graphics.LEFT | Graphics.TOP );
		}
		if( Icons.dvrIcon != null )
		{
			g.drawImage( Icons.dvrIcon, iconRightX, 0, Graphics.LEFT | Graphics.TOP );
		}
		iconEnd = Icons.mobileIcon.getWidth() + 4;
		// Number of arrow slots between the two end icons, each icon width plus 2 apart.
		int barCount = ( imageWidth - iconEnd - Icons.dvrIcon.getWidth() ) / ( Icons.leftIcon.getWidth() + 2 );
		controller.frameTicker.setFrameRange( 0, barCount );
	}

	private void drawTitle( String title, Graphics g )
	{
		Font f = g.getFont();
		titleWidth = f.stringWidth( title );
		dotsWidth = f.stringWidth( " ..." );
		// Number of dots strings that fit after the title, dotsWidth + 2 apart: width 156, title 60
		// and dots 16 give 5.
		int barCount = ( imageWidth - titleWidth ) / ( dotsWidth + 2 );
		controller.frameTicker.setFrameRange( 0, barCount );
		g.setColor( 0x0 );
		g.drawString( title, 0, 0, Graphics.LEFT | Graphics.TOP );
	}

	private void drawDots()
	{
		if( progressImage != null )
		{
			Graphics g = progressImage.getGraphics();
			// Dots accumulate across paints because the image keeps earlier drawing; only frame 0
			// wipes the area right of the title.
			if( controller.frameTicker.frame == 0 )
			{
				g.setColor( 0xffffff );
				g.fillRect( titleWidth, 0, imageWidth - titleWidth, imageHeight );
			}
			else
			{
				g.setColor( 0x0 );
				dotsX = titleWidth + controller.frameTicker.frame * ( dotsWidth + 2 );
				g.drawString( " ...", dotsX, 0, Graphics.LEFT | Graphics.TOP );
			}
		}
	}

	private void drawStepIcon( boolean fromLeft )
	{
		if( progressImage != null )
		{
			Graphics g = progressImage.getGraphics();
			if( controller.frameTicker.frame == 0 )
			{
				g.setColor( 0xffffff );
				g.fillRect( iconEnd, 0, iconRightX - iconEnd, imageHeight );
			}
			else
			{
				if( fromLeft )
				{
					iconX = iconEnd + controller.frameTicker.frame * ( Icons.rightIcon.getWidth() + 2 );
					g.drawImage( Icons.rightIcon, iconX, iconY, Graphics.LEFT | Graphics.TOP );
				}
				else
				{
					// Slots are counted from the right: with frameCount 5, frame 1 lands in slot 3
					// and frame 4 in slot 0.
					iconX = iconEnd + ( controller.frameTicker.frameCount - controller.frameTicker.frame - 1 ) * ( Icons.leftIcon.getWidth() + 2 );
					g.drawImage( Icons.leftIcon, iconX, iconY, Graphics.LEFT | Graphics.TOP );
				}
			}
		}
	}

	public final void requestRepaint()
	{
		repaint();
	}

// class ProgressCanvas
}
