/*
 * Loads binary table resources into static arrays, clears them again, and also supplies
 * random-number helpers and image loading. Each table loader opens a resource, reads a 4-byte
 * big-endian length, reads that many bytes into a buffer, and parses the buffer through the shared
 * dataStream that openStreams sets up and closeStreams tears down. Parsed tables live in
 * package-level static fields that other code reads directly. The clear methods null out the group
 * of fields each loader fills, so that memory can be reclaimed. The image methods build Image
 * objects either from plain resources or from length-prefixed blocks, and can patch in palette
 * bytes read from a second resource.
 */
package src;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * All members are static, and the public constructor creates an instance with no state of its own.
 */
public final class DataTables {
	
	/**
	 * A single generator shared by randomMod, randomBetween and randomIndex.
	 */
	private static Random random = new Random();
	/**
	 * Holds the resource of the load in progress and is replaced by each loader. It is read twice:
	 * first for the 4-byte length prefix, then for the payload.
	 */
	private static InputStream resourceStream;
	/**
	 * In-memory reader over the current prefix or payload buffer; dataStream wraps it, and every
	 * parser reads through dataStream.
	 */
	private static ByteArrayInputStream byteStream;
	private static DataInputStream dataStream;
	
	/**
	 * Has mainHeader[1] rows of mainHeader[0] bytes each, and is filled only by loadMainTables.
	 */
	static byte[][] mainGrid;
	/**
	 * The single int read right after mainHeader; no clear method resets it.
	 */
	static int mainValue;
	/**
	 * Each entry holds exactly five shorts.
	 */
	static short[][] mainEntries;
	/**
	 * Its length comes from the file, and loadMainTables needs at least two values here to size
	 * mainGrid.
	 */
	static short[] mainHeader;
	// the first byte of each entry selects the record layout in segmentData
	static byte[][][] segmentTypes;
	/**
	 * Indexed in parallel with segmentTypes: segmentData[i][j] is a list of records whose size of
	 * 4 or 5 shorts is chosen by segmentTypes[i][j][0].
	 */
	static short[][][][] segmentData;
	/**
	 * Rows of four shorts, set only by loadShortTables.
	 */
	static short[][] extraEntries;
	static String[] textStrings;
	static byte[][] firstByteRows;
	static byte[][] secondByteRows;
	static byte[][] thirdByteRows;
	static byte[][][] nestedByteRows;
	static short[][] shortTableB;
	static short[][] groupFirstRows;
	static short[][] groupSecondRows;
	static short[][][] shortCubes;
	static byte[][][] byteGroups;
	/**
	 * Groups of 13-byte records filled by loadQuads.
	 */
	static byte[][][][] smallRecords;
	/**
	 * Has the same outer length as smallRecords and holds 17-byte records.
	 */
	static byte[][][][] largeRecords;
	static byte[][][] byteCube;
	static short[][][] shortCube;
	static byte[][] byteTable;
	static short[][] shortGrid;

	static String[][] stringTable;

	/**
	 * Nulls the tables set by loadMainTables and loadShortTables, while mainValue keeps its last
	 * value. Reading these fields before the next load gives null.
	 */
	public static void clearFirstSet() {
		mainHeader = null;
		mainEntries = null;
		segmentTypes = null;
		segmentData = null;
		mainGrid = null;
		extraEntries = null;
	}

	/**
	 * Nulls every field that loadStringTables fills.
	 */
	public static void clearSetB() {
		textStrings = null;
		firstByteRows = null;
		secondByteRows = null;
		thirdByteRows = null;
		nestedByteRows = null;
	}

	/**
	 * Nulls every field that loadShortGroups fills.
	 */
	public static void clearSetC() {
		shortTableB = null;
		groupFirstRows = null;
		groupSecondRows = null;
		shortCubes = null;
		byteGroups = null;
	}

	public static void clearByteD() {
		byteTable = null;
	}

	public static void clearShortGrid() {
		shortGrid = null;
	}

	/**
	 * Nulls both record groups filled by loadQuads.
	 */
	public static void clearQuads() {
		smallRecords = null;
		largeRecords = null;
	}

	public static void clearByteCube() {
		byteCube = null;
	}

	public static void clearShortCube() {
		shortCube = null;
	}

	public static void clearStringTable() {
		stringTable = null;
	}

	public static int randomMod(int divisor) {
		// nextInt() is not masked here, so the result can be negative and ranges from -(divisor-1) to
		// divisor-1. A divisor of zero throws ArithmeticException.
		return (random.nextInt()) % divisor;
	}

	/**
	 * Divides by min - max, which is negative when min < max. Java's remainder takes the sign of
	 * the nonnegative dividend, so ret stays in 0..max-min-1. For randomBetween(3, 8) the divisor
	 * is -5, ret is 0..4, and the result is 3..7. Equal bounds divide by zero and throw
	 * ArithmeticException.
	 */
	public static int randomBetween(int min, int max) {
		int ret = (random.nextInt() & 0X7FFFFFFF) % (min - max);
		return min + ret;
	}

	public static int randomIndex(int count) {
		// Returns 0 to count-1 for positive count. A count of zero throws ArithmeticException.
		int ret = (random.nextInt() & 0X7FFFFFFF) % count;
		return ret;
	}

	public DataTables() {
	}

	// Each data file starts with a 4-byte length followed by the payload.
	public static void loadMainTables(String src) {
		// Only these 4 bytes are parsed first, so the payload buffer can be sized exactly. A
		// negative length makes the allocation throw, and the first catch handles that.
		byte[] lengthPrefix = new byte[4];
		byte[] payload = null;
		try {
			// A missing resource gives a null stream, so the readFully below throws; the catch
			// then returns before any field changes.
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);
			// The prefix gets its own temporary dataStream, which is closed before the payload is
			// read, so the parse below starts on a fresh stream at payload offset 0.
			DataTables.openStreams(lengthPrefix);
			int fileLen = dataStream.readInt();
			DataTables.closeStreams();
			payload = new byte[fileLen];
			// DataInputStream does no read-ahead, so this second wrapper continues at byte 4 of
			// the resource. readFully throws EOFException if the resource is shorter than its
			// prefix claims.
			new DataInputStream(resourceStream).readFully(payload);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			DataTables.openStreams(payload);
			// Fields are assigned as they are parsed: header, value, entries, types, segment data,
			// then grid. An IOException partway through leaves the earlier fields replaced and the
			// later ones holding values from the previous load.
			mainHeader = new short[dataStream.readShort()];
			for (int i = 0; i < mainHeader.length; i++)
				mainHeader[i] = dataStream.readShort();
			mainValue = dataStream.readInt();
			mainEntries = new short[dataStream.readShort()][];
			for (int i = 0; i < mainEntries.length; i++) {
				mainEntries[i] = new short[5];
				for (int j = 0; j < mainEntries[i].length; j++)
					mainEntries[i][j] = dataStream.readShort();
			}
			segmentTypes = new byte[dataStream.readShort()][][];
			for (int i = 0; i < segmentTypes.length; i++) {
				segmentTypes[i] = new byte[dataStream.readShort()][];
				for (int j = 0; j < segmentTypes[i].length; j++) {
					// Type 0 carries no extra bytes, type 1 stores two zeros without reading
					// anything, and type 2 reads two more bytes. Any other code leaves
					// segmentTypes[i][j] null; the segmentData loop then throws
					// NullPointerException, which the IOException handler does not catch.
					byte type = dataStream.readByte();
					switch (type) {
					case 0x00:
						segmentTypes[i][j] = new byte[1];
						segmentTypes[i][j][0] = type;
						break;
					case 0x01:
						segmentTypes[i][j] = new byte[3];
						segmentTypes[i][j][0] = type;
						segmentTypes[i][j][1] = 0x00;
						segmentTypes[i][j][2] = 0x00;
						break;
					case 0x02:
						segmentTypes[i][j] = new byte[3];
						segmentTypes[i][j][0] = type;
						for (int k = 1; k < segmentTypes[i][j].length; k++)
							segmentTypes[i][j][k] = dataStream.readByte();
						break;
					}
				}
			}
			// All type records come before any segment data in the file, so segmentData is read in
			// a second pass over the same i, j order, with each list preceded by a short count.
			segmentData = new short[segmentTypes.length][][][];
			for (int i = 0; i < segmentData.length; i++) {
				segmentData[i] = new short[segmentTypes[i].length][][];
				for (int j = 0; j < segmentData[i].length; j++) {
					segmentData[i][j] = new short[dataStream.readShort()][];
					for (int k = 0; k < segmentData[i][j].length; k++) {
						// Type 1 records take five shorts, and types 0 and 2 take four. For
						// example, a type-1 list with count 3 consumes 3 × 5 = 15 shorts.
						switch (segmentTypes[i][j][0]) {
						case 0x00:
							segmentData[i][j][k] = new short[4];
							break;
						case 0x01:
							segmentData[i][j][k] = new short[5];
							break;
						case 0x02:
							segmentData[i][j][k] = new short[4];
							break;
						}
						for (int a = 0; a < segmentData[i][j][k].length; a++)
							segmentData[i][j][k][a] = dataStream.readShort();
					}
				}
			}
			// The outer mainHeader[1] dimension is the row count. A header of {20, 15} reads 15 ×
			// 20 = 300 bytes, row by row.
			mainGrid = new byte[mainHeader[1]][mainHeader[0]];
			for (int i = 0; i < mainGrid.length; i++) {
				for (int j = 0; j < mainGrid[i].length; j++) {
					mainGrid[i][j] = dataStream.readByte();
				}
			}
			DataTables.closeStreams();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}
	/**
	 * Reads the same layout as loadMainTables up to segmentData and adds type code 3. It then
	 * reads extraEntries instead of mainGrid, so mainGrid keeps whatever it held before.
	 */
	public static void loadShortTables(String src) {
		byte[] lengthPrefix = new byte[4];
		byte[] payload = null;
		try {
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);
			DataTables.openStreams(lengthPrefix);
			int fileLen = dataStream.readInt();
			DataTables.closeStreams();
			payload = new byte[fileLen];
			new DataInputStream(resourceStream).readFully(payload);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			DataTables.openStreams(payload);
			mainHeader = new short[dataStream.readShort()];
			for (int i = 0; i < mainHeader.length; i++)
				mainHeader[i] = dataStream.readShort();
			mainValue = dataStream.readInt();
			mainEntries = new short[dataStream.readShort()][];
			for (int i = 0; i < mainEntries.length; i++) {
				mainEntries[i] = new short[5];
				for (int j = 0; j < mainEntries[i].length; j++)
					mainEntries[i][j] = dataStream.readShort();
			}
			segmentTypes = new byte[dataStream.readShort()][][];
			for (int i = 0; i < segmentTypes.length; i++) {
				segmentTypes[i] = new byte[dataStream.readShort()][];
				for (int j = 0; j < segmentTypes[i].length; j++) {
					byte type = dataStream.readByte();
					switch (type) {
					case 0x00:
						segmentTypes[i][j] = new byte[1];
						segmentTypes[i][j][0] = type;
						break;
					case 0x01:
						segmentTypes[i][j] = new byte[3];
						segmentTypes[i][j][0] = type;
						segmentTypes[i][j][1] = 0x00;
						segmentTypes[i][j][2] = 0x00;
						break;
					case 0x02:
						segmentTypes[i][j] = new byte[3];
						segmentTypes[i][j][0] = type;
						for (int k = 1; k < segmentTypes[i][j].length; k++)
							segmentTypes[i][j][k] = dataStream.readByte();
						break;
					// Type 3 reads three further bytes, so its type record is four bytes long and
					// its data records are four shorts.
					case 0x03:
						segmentTypes[i][j] = new byte[4];
						segmentTypes[i][j][0] = type;
						for (int k = 1; k < segmentTypes[i][j].length; k++)
							segmentTypes[i][j][k] = dataStream.readByte();
						break;
					}
				}
			}
			segmentData = new short[segmentTypes.length][][][];
			for (int i = 0; i < segmentData.length; i++) {
				segmentData[i] = new short[segmentTypes[i].length][][];
				for (int j = 0; j < segmentData[i].length; j++) {
					segmentData[i][j] = new short[dataStream.readShort()][];
					for (int k = 0; k < segmentData[i][j].length; k++) {
						switch (segmentTypes[i][j][0]) {
						case 0x00:
							segmentData[i][j][k] = new short[4];
							break;
						case 0x01:
							segmentData[i][j][k] = new short[5];
							break;
						case 0x02:
							segmentData[i][j][k] = new short[4];
							break;
						case 0x03:
							segmentData[i][j][k] = new short[4];
							break;
						}
						for (int a = 0; a < segmentData[i][j][k].length; a++)
							segmentData[i][j][k][a] = dataStream.readShort();
					}
				}
			}
		
			// Reads a short count followed by that many rows of four shorts.
			extraEntries = new short[dataStream.readShort()][4];
			for (int i = 0; i < extraEntries.length; i++) {
				for (int k = 0; k < extraEntries[i].length; k++) {
					extraEntries[i][k] = dataStream.readShort();
				}
			}
			
			DataTables.closeStreams();
		} catch (IOException e2) {
			e2.printStackTrace();
		}
	}

	
	/**
	 * Reads two shorts, then fills byteTable row by row. A single catch covers framing and
	 * parsing, so a failure midway leaves byteTable allocated but only partly filled.
	 */
	public static void loadByteTable(String src) {
		byte[] data = null;
		try {
			byte[] lengthPrefix = new byte[4];
			resourceStream = null;
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);

			DataTables.openStreams(lengthPrefix);
			int dataLength = dataStream.readInt();
			DataTables.closeStreams();

			data = new byte[dataLength];

			new DataInputStream(resourceStream).readFully(data);
			DataTables.openStreams(data);
			// Dimension expressions evaluate left to right, so the first short read is the outer
			// length and the second is the inner length.
			byteTable = new byte[dataStream.readShort()][dataStream.readShort()];
			for (int i = 0; i < byteTable.length; i++) {
				for (int j = 0; j < byteTable[i].length; j++) {
					byteTable[i][j] = dataStream.readByte();
				}
			}
			DataTables.closeStreams();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Uses the same framing as loadByteTable with three dimensions, outermost first; a 2 × 3 × 4
	 * header reads 24 bytes.
	 */
	public static void loadByteCube(String src) {
		byte[] data = null;
		try {
			byte[] lengthPrefix = new byte[4];
			resourceStream = null;
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);

			DataTables.openStreams(lengthPrefix);
			int dataLength = dataStream.readInt();
			DataTables.closeStreams();

			data = new byte[dataLength];

			new DataInputStream(resourceStream).readFully(data);
			DataTables.openStreams(data);
			byteCube = new byte[dataStream.readShort()][dataStream.readShort()][dataStream.readShort()];
			for (int i = 0; i < byteCube.length; i++) {
				for (int j = 0; j < byteCube[i].length; j++) {
					for (int k = 0; k < byteCube[i][j].length; k++) {
						byteCube[i][j][k] = dataStream.readByte();
					}
				}
			}
			DataTables.closeStreams();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Like loadByteCube, but each cell is a two-byte short, so a 2 × 3 × 4 header consumes 48
	 * payload bytes.
	 */
	public static void loadShortCube(String src) {
		byte[] data = null;
		try {
			byte[] lengthPrefix = new byte[4];
			resourceStream = null;
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);

			DataTables.openStreams(lengthPrefix);
			int dataLength = dataStream.readInt();
			DataTables.closeStreams();

			data = new byte[dataLength];

			new DataInputStream(resourceStream).readFully(data);
			DataTables.openStreams(data);
			shortCube = new short[dataStream.readShort()][dataStream.readShort()][dataStream.readShort()];
			for (int i = 0; i < shortCube.length; i++) {
				for (int j = 0; j < shortCube[i].length; j++) {
					for (int k = 0; k < shortCube[i][j].length; k++) {
						shortCube[i][j][k] = dataStream.readShort();
					}
				}
			}
			DataTables.closeStreams();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Two-dimensional counterpart of loadShortCube: reads a row count, a row length, then the
	 * shorts row by row.
	 */
	public static void loadShortGrid(String src) {
		byte[] data = null;
		try {
			byte[] lengthPrefix = new byte[4];
			resourceStream = null;
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);

			DataTables.openStreams(lengthPrefix);
			int dataLength = dataStream.readInt();
			DataTables.closeStreams();

			data = new byte[dataLength];

			new DataInputStream(resourceStream).readFully(data);
			DataTables.openStreams(data);
			shortGrid = new short[dataStream.readShort()][dataStream.readShort()];
			for (int i = 0; i < shortGrid.length; i++) {
				for (int j = 0; j < shortGrid[i].length; j++) {
					shortGrid[i][j] = dataStream.readShort();
				}
			}
			DataTables.closeStreams();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Parses a count of modified-UTF-8 strings, then three jagged byte tables, then one doubly
	 * jagged table. Every row is preceded by its own short length, and the order of these blocks
	 * must match the file.
	 */
	public static void loadStringTables(String src) {
		byte[] lengthPrefix = new byte[4];
		byte[] payload = null;
		try {
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);
			DataTables.openStreams(lengthPrefix);
			int fileLen = dataStream.readInt();
			DataTables.closeStreams();
			payload = new byte[fileLen];
			new DataInputStream(resourceStream).readFully(payload);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			DataTables.openStreams(payload);
			// readUTF reads its own two-byte length, so the strings need no separate size field.
			textStrings = new String[dataStream.readShort()];
			for (int i = 0; i < textStrings.length; i++)
				textStrings[i] = dataStream.readUTF();
			firstByteRows = new byte[dataStream.readShort()][];
			for (int i = 0; i < firstByteRows.length; i++) {
				firstByteRows[i] = new byte[dataStream.readShort()];
				for (int j = 0; j < firstByteRows[i].length; j++) {
					firstByteRows[i][j] = dataStream.readByte();
				}
			}
			secondByteRows = new byte[dataStream.readShort()][];
			for (int i = 0; i < secondByteRows.length; i++) {
				secondByteRows[i] = new byte[dataStream.readShort()];
				for (int j = 0; j < secondByteRows[i].length; j++) {
					secondByteRows[i][j] = dataStream.readByte();
				}
			}
			thirdByteRows = new byte[dataStream.readShort()][];
			for (int i = 0; i < thirdByteRows.length; i++) {
				thirdByteRows[i] = new byte[dataStream.readShort()];
				for (int j = 0; j < thirdByteRows[i].length; j++) {
					thirdByteRows[i][j] = dataStream.readByte();
				}
			}
			// Reads an outer count, then a row count for each group, then each row's byte length
			// followed by its bytes.
			nestedByteRows = new byte[dataStream.readShort()][][];
			for (int i = 0; i < nestedByteRows.length; i++) {
				nestedByteRows[i] = new byte[dataStream.readShort()][];
				for (int j = 0; j < nestedByteRows[i].length; j++) {
					nestedByteRows[i][j] = new byte[dataStream.readShort()];
					for (int k = 0; k < nestedByteRows[i][j].length; k++) {
						nestedByteRows[i][j][k] = dataStream.readByte();
					}
				}
			}
			DataTables.closeStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads all of smallRecords, then largeRecords. The outer count of largeRecords is not stored
	 * in the file but copied from smallRecords.length, so the two stay index-aligned.
	 */
	public static void loadQuads(String src) {
		byte[] lengthPrefix = new byte[4];
		byte[] payload = null;
		try {
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);
			DataTables.openStreams(lengthPrefix);
			int fileLen = dataStream.readInt();
			DataTables.closeStreams();
			payload = new byte[fileLen];
			new DataInputStream(resourceStream).readFully(payload);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			DataTables.openStreams(payload);
			// records of 13 bytes each
			smallRecords = new byte[dataStream.readShort()][][][];
			// Each level reads its own short count. For example, counts 1, then 2, then 3 and 1
			// read (3 + 1) × 13 = 52 bytes.
			for (int i = 0; i < smallRecords.length; i++) {
				smallRecords[i] = new byte[dataStream.readShort()][][];
				for (int j = 0; j < smallRecords[i].length; j++) {
					smallRecords[i][j] = new byte[dataStream.readShort()][];
					for (int k = 0; k < smallRecords[i][j].length; k++) {
						smallRecords[i][j][k] = new byte[13];
						for (int a = 0; a < smallRecords[i][j][k].length; a++)
							smallRecords[i][j][k][a] = dataStream.readByte();
					}
				}
			}
			// records of 17 bytes each, one group per entry of smallRecords
			largeRecords = new byte[smallRecords.length][][][];
			for (int i = 0; i < largeRecords.length; i++) {
				largeRecords[i] = new byte[dataStream.readShort()][][];
				for (int j = 0; j < largeRecords[i].length; j++) {
					largeRecords[i][j] = new byte[dataStream.readShort()][];
					for (int k = 0; k < largeRecords[i][j].length; k++) {
						largeRecords[i][j][k] = new byte[17];
						for (int a = 0; a < largeRecords[i][j][k].length; a++)
							largeRecords[i][j][k][a] = dataStream.readByte();
					}
				}
			}
			DataTables.closeStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads a rectangular table: a row count, a column count, then one readUTF string per cell in
	 * row order. Each string carries its own length prefix.
	 */
	public static void loadStringTable(String src) {
		byte[] data = null;
		try {
			byte[] lengthPrefix = new byte[4];
			resourceStream = null;
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);

			DataTables.openStreams(lengthPrefix);
			int dataLength = dataStream.readInt();
			DataTables.closeStreams();

			data = new byte[dataLength];

			new DataInputStream(resourceStream).readFully(data);
			DataTables.openStreams(data);
			stringTable = new String[dataStream.readShort()][dataStream.readShort()];
			for (int i = 0; i < stringTable.length; i++) {
				for (int j = 0; j < stringTable[i].length; j++) {
					stringTable[i][j] = dataStream.readUTF();
				}
			}
			DataTables.closeStreams();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Reads five blocks in a fixed order: rows of five shorts, two tables of four-short rows,
	 * groups of four-short rows, and groups of two-byte pairs. Each block starts with a short
	 * count, and the grouped blocks add a count per group.
	 */
	public static void loadShortGroups(String src) {
		byte[] lengthPrefix = new byte[4];
		byte[] payload = null;
		try {
			resourceStream = DataTables.class.getResourceAsStream(src);
			new DataInputStream(resourceStream).readFully(lengthPrefix);
			DataTables.openStreams(lengthPrefix);
			int fileLen = dataStream.readInt();
			DataTables.closeStreams();
			payload = new byte[fileLen];
			new DataInputStream(resourceStream).readFully(payload);
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		try {
			DataTables.openStreams(payload);
			shortTableB = new short[dataStream.readShort()][5];
			for (int i = 0; i < shortTableB.length; i++) {
				for (int k = 0; k < shortTableB[i].length; k++) {
					shortTableB[i][k] = dataStream.readShort();
				}
			}
			groupFirstRows = new short[dataStream.readShort()][4];
			for (int i = 0; i < groupFirstRows.length; i++) {
				for (int k = 0; k < groupFirstRows[i].length; k++) {
					groupFirstRows[i][k] = dataStream.readShort();
				}
			}
			groupSecondRows = new short[dataStream.readShort()][4];
			for (int i = 0; i < groupSecondRows.length; i++) {
				for (int k = 0; k < groupSecondRows[i].length; k++) {
					groupSecondRows[i][k] = dataStream.readShort();
				}
			}
			shortCubes = new short[dataStream.readShort()][][];
			for (int i = 0; i < shortCubes.length; i++) {
				// Each group's row count is read before its rows, and every row is four shorts.
				shortCubes[i] = new short[dataStream.readShort()][4];
				for (int k = 0; k < shortCubes[i].length; k++) {
					for (int j = 0; j < shortCubes[i][k].length; j++) {
						shortCubes[i][k][j] = dataStream.readShort();
					}
				}
			}
			byteGroups = new byte[dataStream.readShort()][][];
			for (int i = 0; i < byteGroups.length; i++) {
				byteGroups[i] = new byte[dataStream.readShort()][2];
				for (int k = 0; k < byteGroups[i].length; k++) {
					for (int j = 0; j < byteGroups[i][k].length; j++) {
						byteGroups[i][k][j] = dataStream.readByte();
					}
				}
			}
			DataTables.closeStreams();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the shared byteStream and dataStream. Every loader reads through dataStream, so two loads must not run at
	 * the same time.
	 */
	private static void openStreams(byte[] data) {
		try {
			byteStream = new ByteArrayInputStream(data);
			dataStream = new DataInputStream(byteStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * After this, dataStream is null and must be reopened with openStreams before the next read. The gc
	 * call lets the prefix and payload buffers be reclaimed between loads.
	 */
	private static void closeStreams() {
		try {
			byteStream.close();
			dataStream.close();
			byteStream = null;
			dataStream = null;
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null after printing the path if the image cannot be created, so callers must check
	 * for null.
	 */
	public static Image loadImage(String src) {
		try {
			Image image = Image
					.createImage(src);
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(src);
			return null;
		}
	}

	/**
	 * Uses the little-endian framing of readLittleEndianBlock rather than the big-endian framing
	 * of the table loaders. If that returns null, data.length throws and the catch returns null.
	 */
	public static Image loadPrefixedImage(String src) {
		try {
			byte[] data = readLittleEndianBlock(src);
			Image image = Image
					.createImage(data, 0, data.length);
			return image;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(src);
			return null;
		}
	}

	// The block length is stored as a little-endian int before the data.
	private static byte[] readLittleEndianBlock(String src) {
		byte[] data = null;
		try {
			InputStream stream = DataTables.class.getResourceAsStream(src);
			DataInputStream in = new DataInputStream(stream);
			byte[] lengthBytes = new byte[4];
			for (int j = 0; j < 4; j++) {
				lengthBytes[j] = in.readByte();
			}
			// Byte 0 is the least significant: prefix bytes 0x10 0x01 0x00 0x00 give 0x0110 = 272.
			int length = ((lengthBytes[3] & 0xff) << 24) | ((lengthBytes[2] & 0xff) << 16)
					| ((lengthBytes[1] & 0xff) << 8) | ((lengthBytes[0] & 0xff));
			// data is allocated before readFully, so a resource shorter than its prefix returns
			// this partly filled array rather than null. Only a failure before this point returns
			// null.
			data = new byte[length];
			in.readFully(data);
			in.close();
		} catch (Exception e) {
			System.out.println("getStream err!");
		}
		return data;
	}

	/**
	 * Both resources are read in full before patching. A null palette from readColorData throws
	 * NullPointerException here, and the image block must be at least 41 + palette.length bytes,
	 * or the copy throws ArrayIndexOutOfBoundsException.
	 */
	public static Image loadImageWithPalette(String src, String pal)
			throws IOException {
		byte[] data = readLittleEndianBlock(src);
		byte[] palette = readColorData(pal);
		// the palette replaces the bytes starting at offset 41
		for (int i = 0; i < palette.length; i++) {
			data[i + 41] = palette[i];
		}
		Image image = Image
				.createImage(data, 0, data.length);
		return image;
	}

	// The stored big-endian length includes its own 4 bytes.
	private static byte[] readColorData(String src) {
		byte[] data = null;
		try {
			InputStream stream = DataTables.class.getResourceAsStream(src);
			DataInputStream in = new DataInputStream(stream);
			byte[] lengthBytes = new byte[4];
			for (int j = 0; j < 4; j++) {
				lengthBytes[j] = in.readByte();
			}
			// Byte 0 is the most significant: 0x00 0x00 0x01 0x04 gives 260, so 256 payload bytes
			// are read.
			int length = ((lengthBytes[0] & 0xff) << 24) | ((lengthBytes[1] & 0xff) << 16)
					| ((lengthBytes[2] & 0xff) << 8) | ((lengthBytes[3] & 0xff));
			// A stored length below 4 makes the size negative, and the allocation throws.
			data = new byte[length - 4];
			in.readFully(data);
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("getColorData err!");
			// Unlike readLittleEndianBlock, any failure yields null, even after the buffer was
			// allocated.
			data = null;
		}
		return data;
	}
}
