/*
 * Wraps one named record store with open, read, write, add, count and close calls. open must
 * succeed before the rest; until then store is null and each call ends in its catch block. Every
 * call catches any exception, prints a tag and the stack trace, and returns normally, so
 * readRecord then gives null and size gives 0.
 */
package src;

public final class RecordStore 
{
	private String storeName;
	private javax.microedition.rms.RecordStore store;

	public RecordStore(String name) 
	{
		storeName = name;
	}

	public final void open() 
	{
		try 
		{
			// true creates the store when none exists under this name.
			store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
		} 
		catch (Exception e) 
		{
			System.out.println("addRMS ERROR");
			e.printStackTrace();
		}
	}

	public final void writeRecord(int recordId, byte[] data) 
	{
		try 
		{
			// Errors, including null data, are printed here and not passed on.
			store.setRecord(recordId, data, 0, data.length);
		} 
		catch (Exception e)
		{
			System.out.println("setRMS ERROR");
			e.printStackTrace();
		}

	}

	public final byte[] readRecord(int recordId) 
	{
		byte record[] = null;
		try 
		{
			// Record ids in a record store start at 1; a missing id lands in the catch, and null
			// is returned.
			record = store.getRecord(recordId);
		} 
		catch (Exception e) 
		{
			System.out.println("readRMS ERROR");
			e.printStackTrace();
		}
		return record;
	}

	public final void close() 
	{
		try 
		{
			// A record store stays open until it has been closed as many times as it was opened.
			store.closeRecordStore();
		} 
		catch (Exception e)
		{
			System.out.println("addRMS ERROR");
			e.printStackTrace();
		}
	}

	public final int size() 
	{
		int count = 0;
		try 
		{
			count = store.getNumRecords();
		} 
		catch (Exception e) 
		{
			System.out.println("totalNumRMS ERROR");
			e.printStackTrace();
		}
		return count;
	}

	public final void addRecord(byte data[]) 
	{
		try 
		{
			// The store assigns the new record's id, which this method does not return.
			store.addRecord(data, 0, data.length);
		} 
		catch (Exception e) 
		{
			System.out.println("addRMS ERROR");
			e.printStackTrace();
		}
	}
}
