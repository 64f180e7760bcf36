/*
 * Thin wrappers over the MIDP RecordStore that swallow every exception and report failure through
 * return values: false from writeRecord, null from readRecord and openInputRecord, and -1 from
 * getRecordSize2. Also hosts a random helper seeded lazily from the clock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class RecordStoreUtil
{
	private static Random random;

	static
	{
		random = null;
	}

	public static final int nextRandom(int bound)
	{
		if (random == null)
		{
			random = new Random(System.currentTimeMillis());
		}
		// Takes the absolute value of the remainder, so the result is 0 to bound - 1; for example,
		// -7 % 5 gives -2, which becomes 2.
		return Math.abs(random.nextInt() % bound);
	}

	public static final boolean writeRecord(String name, int recordId, byte[] data)
	{
		boolean written = true;
		try
		{
			byte[] placeholder = null;
			RecordStore store = RecordStore.openRecordStore(name, true);
			placeholder = new byte[] { 0 };
			// Record ids start at 1, so missing ids are first filled with one-byte records; for
			// example, an empty store with recordId 2 gets records 1 and 2 added before setRecord
			// overwrites 2.
			while (store.getNumRecords() < recordId)
			{
				store.addRecord(placeholder, 0, placeholder.length);
			}
			store.setRecord(recordId, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			written = false;
		}
		return written;
	}

	public static final byte[] readRecord(String name, int recordId)
	{
		byte[] data = null;
		RecordStore store = null;
		try
		{
			// Opening with create set to true means reading a missing store creates it empty; a
			// missing record then throws and the method returns null.
			store = RecordStore.openRecordStore(name, true);
			data = new byte[store.getRecordSize(recordId)];
			byte[] record = store.getRecord(recordId);
			System.arraycopy(record, 0, data, 0, data.length);
		}
		catch (InvalidRecordIDException e)
		{
		}
		catch (Exception e)
		{
		}
		finally
		{
			try
			{
				if (store != null)
				{
					store.closeRecordStore();
				}
			}
			catch (Exception e)
			{
			}
		}
		return data;
	}

	public static final void deleteStore(String name)
	{
		try
		{
			RecordStore.deleteRecordStore(name);
		}
		catch (RuntimeException e)
		{
		}
		catch (Exception e)
		{
		}
	}

	public static final DataInputStream openInputRecord(String name, int recordId)
	{
		DataInputStream input = null;
		byte[] data;
		if ((data = readRecord(name, recordId)) != null)
		{
			input = new DataInputStream(new ByteArrayInputStream(data));
		}
		return input;
	}

	public static final int getRecordSize2(String name, int recordId)
	{
		int size = -1;
		try
		{
			RecordStore store;
			// Opens with create set to false, so a missing store gives -1 instead of creating one.
			size = (store = RecordStore.openRecordStore(name, false)).getRecordSize(recordId);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
		return size;
	}
}
