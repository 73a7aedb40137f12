package src;

public final class RecordStore 
{
	private String storeName;
	/**
	 * Null until open succeeds; calls made before that fail inside their try and only print.
	 */
	private javax.microedition.rms.RecordStore store;

	public RecordStore(String name) 
	{
		storeName = name;
	}

	public final void open() 
	{
		try 
		{
			store = javax.microedition.rms.RecordStore.openRecordStore(storeName, true);
		} 
		catch (Exception e) 
		{
			System.out.println("addRMS ERROR");
			e.printStackTrace();
		}
	}

	public final void writeRecord(int num, byte[] value) 
	{
		try 
		{
			// Errors, including a null value, are printed here and not passed on.
			store.setRecord(num, value, 0, value.length);
		} 
		catch (Exception e)
		{
			System.out.println("setRMS ERROR");
			e.printStackTrace();
		}

	}

	public final byte[] readRecord(int recordId) 
	{
		// Null is returned when the read fails.
		byte tmpRmsbyteArray[] = null;
		try 
		{
			tmpRmsbyteArray = store.getRecord(recordId);
		} 
		catch (Exception e) 
		{
			System.out.println("readRMS ERROR");
			e.printStackTrace();
		}
		return tmpRmsbyteArray;
	}

	public final void close() 
	{
		try 
		{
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
		// A failed count returns 0.
		int num = 0;
		try 
		{
			num = store.getNumRecords();
		} 
		catch (Exception e) 
		{
			System.out.println("totalNumRMS ERROR");
			e.printStackTrace();
		}
		return num;
	}

	public final void addRecord(byte bb[]) 
	{
		try 
		{
			store.addRecord(bb, 0, bb.length);
		} 
		catch (Exception e) 
		{
			System.out.println("addRMS ERROR");
			e.printStackTrace();
		}
	}
}
