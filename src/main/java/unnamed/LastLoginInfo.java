/*
 * Keeps the last used server, port, user and password, starting from application-property defaults
 * and saving to or loading from record 1 of a SettingsStore. The four strings are written with
 * writeUTF in a fixed order and read back in the same order, so toBytes and fromBytes must change
 * together. Exceptions are printed and swallowed, so callers never see one.
 */
package unnamed;

import com.braletro.wyj.MobileDvrMidlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class LastLoginInfo
{
	private MobileDvrMidlet midlet = null;

	public String server;

	public String port;

	public String user;

	public String password;

	public LastLoginInfo( MobileDvrMidlet root )
	{
		midlet = root;
		loadDefaults();
	}

	private byte[] toBytes()
	{
		byte[] bytes = null;
		try
		{
			ByteArrayOutputStream outByteStream = new ByteArrayOutputStream();
			DataOutputStream outStream = new DataOutputStream( outByteStream );
			outStream.writeUTF( server );
			outStream.writeUTF( port );
			outStream.writeUTF( user );
			outStream.writeUTF( password );
			bytes = outByteStream.toByteArray();
			outByteStream.close();
			outStream.close();
		}
		catch( Exception ex )
		{
			System.out.println( "ERROR:infoLastLogin.changeInfoToByte!" );
		}
		return bytes;
	}

	/**
	 * If reading stops partway, fields already read keep their new values and the rest keep what
	 * they held before.
	 */
	private void fromBytes( byte[] bytes )
	{
		try
		{
			ByteArrayInputStream inByteStream = new ByteArrayInputStream( bytes );
			DataInputStream inStream = new DataInputStream( inByteStream );
			server = inStream.readUTF();
			port = inStream.readUTF();
			user = inStream.readUTF();
			password = inStream.readUTF();
			inByteStream.close();
			inStream.close();
		}
		catch( Exception ex )
		{
			System.out.println( "ERROR:infoLastLogin.changeByteToInfo!" );
		}
	}

	/**
	 * Missing Default-Login-Svr or Default-Login-Port properties fall back to built-in values;
	 * user and password are always reset.
	 */
	private void loadDefaults()
	{
		server = midlet.getAppProperty( "Default-Login-Svr" );
		port = midlet.getAppProperty( "Default-Login-Port" );
		if( server == null )
		{
			server = "192.168.0.102";
		}

		if( port == null )
		{
			port = "5101";
		}

		user = "admin";
		password = "";
	}

	public final void readFromDatabase()
	{
		System.out.println( "readFromDatabase" );
		SettingsStore database = new SettingsStore( midlet.app );
		byte[] bytes;

		try
		{
			// When the store cannot be opened or readRecord gives null, the values from the
			// constructor stay in place; closeStore runs either way.
			if( database.openStore() )
			{
				if( ( bytes = database.readRecord( 1 ) ) != null )
				{
					fromBytes( bytes );
					System.out.println( "readFromDatabase success!" );
				}
			}
			database.closeStore();
		}
		catch( Exception ex )
		{
			System.out.println( "ERROR:infoLastLogin readFromDatabase" );
		}
	}

	public final void writeToDatabase()
	{
		System.out.println( "writeToDatabase" );
		SettingsStore database = new SettingsStore( midlet.app );
		try
		{
			if( database.openStore() )
			{
				database.writeRecord( 1, toBytes() );
			}
			database.closeStore();
		}
		catch( Exception ex )
		{
			System.out.println( "ERROR:infoLastLogin writeToDatabase" );
		}
	}

// class LastLoginInfo
}
