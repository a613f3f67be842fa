/*
 * Keeps settings in one RMS record store opened or created under a fixed name, reading a record by
 * id and writing only record 1. openStore must succeed before readRecord or writeRecord do
 * anything, and closeStore clears the handle; every method locks the instance. Failures reach the
 * controller as showInfo(operation, error): operation 3 open, 4 close, 1 read, 2 write; error 1
 * not open, 2 bad id, 3 full, 4 other store error, 5 security, 6 anything else, 7 not found, 8 bad
 * argument.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class SettingsStore 
{
	private RecordStore store;
	private PlayerController listener;

	public SettingsStore(PlayerController event)
	{
		store = null;
		listener = event;
	}

	public final synchronized boolean openStore()
			throws IOException, RecordStoreException
	{
		// False on every failure path, including the generic catch that falls through.
		boolean ok = false;
		System.out.println("Open Database");
		try
		{
			// The true flag creates the store when it does not exist.
			store = RecordStore.openRecordStore("JSTPLAYERSET", true);
			ok = true;
		}
		catch (RecordStoreNotFoundException ex)
		{
			listener.showInfo(3, 7);
			return ok;
		}
		catch (RecordStoreFullException ex)
		{
			listener.showInfo(3, 3);
			return ok;
		}
		catch (IllegalArgumentException ex)
		{
			listener.showInfo(3, 8);
			return ok;
		}
		catch (RecordStoreException ex)
		{
			listener.showInfo(3, 4);
			return ok;
		}
		catch (Exception ex)
		{
			listener.showInfo(3, 6);
		}
		return ok;
	}

	public final synchronized void closeStore()
	{
		if (store != null)
			try
			{
				System.out.println("Close Database.");
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException ex)
			{
				listener.showInfo(4, 1);
			}
			catch (RecordStoreException ex)
			{
				listener.showInfo(4, 4);
			}
			catch (Exception ex)
			{
				listener.showInfo(4, 6);
			}
		// Cleared even when closing throws, so reads return null and writes do nothing until
		// openStore runs again.
		store = null;
	}

	public final synchronized byte[] readRecord(int id)
	{
		byte[] record = null;
		if (store != null)
			try
			{
				System.out.println("Read Database.");
				int total = store.getNumRecords();
				// An empty store returns null without reading; an unknown id is reported as 1, 2
				// and also gives null.
				if (total > 0)
				{
					record = store.getRecord(id);
				}
			}
			catch (RecordStoreNotOpenException ex)
			{
				listener.showInfo(1, 1);
			}
			catch (InvalidRecordIDException ex)
			{
				listener.showInfo(1, 2);
			}
			catch (RecordStoreException ex)
			{
				listener.showInfo(1, 4);
			}
			catch (Exception ex)
			{
				listener.showInfo(1, 6);
			}
		return record;
	}

	public final synchronized void writeRecord(int nextId, byte[] data)
	{
		if ((store != null) && (data != null))
			try
			{
				System.out.println("Write Database.");
				int total = store.getNumRecords();
				if (total > 0)
				{
					// With records present only id 1 is overwritten; any other id writes nothing
					// and logs the error below.
					if (nextId == 1)
						store.setRecord(nextId, data, 0, data.length);
				}
				else
				{
					// In an empty store the record is added and its new id replaces nextId; a
					// newly created store numbers its first record 1.
					nextId = store.addRecord(data, 0, data.length);
				}
				if (nextId != 1)
				{
					System.out.println("ERROR:recordPlayer recordId != 1");
				}
			}
			catch (RecordStoreNotOpenException ex)
			{
				listener.showInfo(2, 1);
			}
			catch (InvalidRecordIDException ex)
			{
				listener.showInfo(2, 2);
			}
			catch (RecordStoreFullException ex)
			{
				listener.showInfo(2, 3);
			}
			catch (RecordStoreException ex)
			{
				listener.showInfo(2, 4);
			}
			catch (SecurityException ex)
			{
				listener.showInfo(2, 5);
			}
			catch (Exception ex)
			{
				listener.showInfo(2, 6);
			}
	}
}
