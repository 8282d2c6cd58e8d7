/*
 * Keeps a string-to-string map that persists as one record in a named record store, plays tone
 * sounds and vibration, and offers small byte-array helpers and image drawing and cropping
 * helpers. The constructor taking a name opens the store, and openValid then fills the map from
 * record 1. putValue and getValue work on the in-memory map only, and save writes the whole map
 * back. The constructor taking a byte builds the sounds instead. Most of the device and store
 * calls swallow their exceptions, so failures leave the state unchanged and are not reported.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public class GameHelper {

	public static final byte MODE_NONE = 0;
	public static final byte MODE_ON = 1;
	private byte kind;

	private Hashtable values;
	private RecordStore store;

	/**
	 * Tone sequences, each wrapped in a Sound with FORMAT_TONE by the byte-taking constructor:
	 * this one feeds startSound, and the next four fill sounds[0] to sounds[3] in order.
	 */
	private static final byte[] startData = new byte[]{0x02, 0x4A, 0x3A, 0x40,
			0x04, 0x00, 0x37, 0x14, 0x5D, (byte) 0x86, (byte) 0x98, (byte) 0xA2, 0x69, 0x49, (byte) 0xA6,
			0x17, 0x61, 0x56, 0x17, 0x61, (byte) 0xA6, 0x28, (byte) 0x9A, 0x08, 0x11, 0x25,
			0x58, 0x61, (byte) 0x8A, 0x22, (byte) 0xC4, (byte) 0x9C, 0x62, (byte) 0x89, (byte) 0xB0, (byte) 0x8B, 0x12,
			0x5D, (byte) 0x86, (byte) 0x98, 0x00};

	private static final byte[] clickData = new byte[]{0x02, 0x4A, 0x3A, 0x51,
			(byte) 0xCD, (byte) 0xA1, (byte) 0xBD, (byte) 0xD0, 0x04, 0x00,
			0x11, 0x28, (byte) 0xCB, (byte) 0xA6, 0x68, 0x42, (byte) 0x87,
			0x28, 0x66, (byte) 0x84, (byte) 0xA8, 0x00};

	private static final byte[] jumpData = new byte[]{0x02, 0x4A, 0x3A, 0x40,
			0x0C, 0x00, 0x0D, 0x28, (byte) 0xCB, (byte) 0xCD, 0x51, 0x3A, 0x00,
			0x41, 0x0B, 0x50, (byte) 0xCD, 0x16, 0x46, (byte) 0x80, 0x00,
			0x65, 0x14, (byte) 0xA1, (byte) 0x9A, 0x57, 0x59, 0x16, 0x00};

	private static final byte[] dropData = new byte[]{0x02, 0x4A, 0x3A, 0x51,
			(byte) 0xCD, (byte) 0xA1, (byte) 0xBD, (byte) 0xD0, 0x04, 0x00,
			0x11, 0x28, (byte) 0xCB, (byte) 0xA6, 0x68, 0x42, (byte) 0x87,
			0x28, 0x66, (byte) 0x84, (byte) 0xA8, 0x00};

	private static final byte[] endData = new byte[]{0x02, 0x4A, 0x3A, 0x40,
			0x04, 0x00, 0x09, 0x14, (byte) 0x83, 0x14, 0x2B, 0x00, 0x00};

	/**
	 * Static switches shared by every instance; playStart, playSound, resumeStart and vibrate
	 * check them on each call, so turning one off takes effect at once.
	 */
	public static boolean soundEnabled = true;
	public static boolean vibrationEnabled = true;
	public static boolean helpEnabled = true;

	private Sound startSound;
	private Sound[] sounds;
	/**
	 * Set true when the start sound is played or resumed and false when it is stopped; no shown
	 * method reads it.
	 */
	private boolean playing;

	/**
	 * Leaves values, store and the sounds null, so only the static helpers are usable on such an
	 * instance.
	 */
	public GameHelper() {
		super();
		kind = MODE_NONE;
	}

	/**
	 * Exchange sort, ascending by the byte in column index; whole rows are swapped, not copied.
	 * For example, rows {5,1},{2,9} sorted on index 0 become {2,9},{5,1}.
	 */
	public static void sortRows(byte[][] table, byte index) {
		byte j, k;
		byte[] aux;
		for (j = 0; j < table.length - 1; j++) {
			for (k = (byte) (j + 1); k < table.length; k++) {
				if (table[j][index] > table[k][index]) {
					aux = table[j];
					table[j] = table[k];
					table[k] = aux;
				}
			}
		}
	}

	/**
	 * Returns a new outer array one longer; the row arrays themselves are shared with the old
	 * table, not copied.
	 */
	public static byte[][] appendRow(byte[][] table, byte[] row) {
		byte j;
		byte[][] table2;

		table2 = new byte[table.length + 1][];
		for (j = 0; j < table.length; j++) {
			table2[j] = table[j];
		}
		table2[table.length] = row;
		return table2;
	}

	/**
	 * Row must hold at least one byte, because an empty row asks for an array of length -1, which
	 * throws.
	 */
	public static byte[] dropLastByte(byte[] row) {
		byte[] row2;
		byte k;

		row2 = new byte[row.length - 1];
		for (k = 0; k < row2.length; k++) {
			row2[k] = row[k];
		}
		return row2;
	}

	public static byte[] appendByte(byte[] row, byte add) {
		byte[] row2;
		byte j;

		row2 = new byte[row.length + 1];
		for (j = 0; j < row.length; j++) {
			row2[j] = row[j];
		}
		row2[row.length] = add;
		return row2;
	}

	/**
	 * Same in-place exchange sort as sortRows, applied to single bytes, so {3,1,2} becomes
	 * {1,2,3}.
	 */
	public static void sortBytes(byte[] values) {
		byte j, k;
		byte aux;

		for (j = 0; j < values.length - 1; j++) {
			for (k = (byte) (j + 1); k < values.length; k++) {
				if (values[j] > values[k]) {
					aux = values[j];
					values[j] = values[k];
					values[k] = aux;
				}
			}
		}
	}

	/**
	 * Creates the record store if it does not exist yet; the map starts empty until loadData runs.
	 */
	private GameHelper(String name) throws RecordStoreException {
		super();
		values = new Hashtable();
		store = RecordStore.openRecordStore(name, true);
	}

	/**
	 * Turns a store that cannot be opened into a null result rather than an exception.
	 */
	private static GameHelper open(String name) {
		GameHelper helper = null;
		try {
			helper = new GameHelper(name);
		} catch (RecordStoreException e) {
			helper = null;
		}
		return helper;
	}

	/**
	 * Null means the store could not be opened or its record could not be read; an empty store
	 * still yields a helper with an empty map.
	 */
	public static GameHelper openValid(String name) {
		GameHelper helper = open(name);
		if (helper != null) {
			if (!helper.loadData()) {
				helper = null;
			}
		}
		return helper;
	}

	public void close() {
		try {
			store.closeRecordStore();
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}

	public String getValue(String key) {
		return (String) values.get(key);
	}

	public void putValue(String key, String value) {
		values.put(key, value);
	}

	/**
	 * Writes each entry as a one-byte key length, the key bytes, a one-byte value length and the
	 * value bytes. For example, BANKER=HUMAN becomes
	 * 6,'B','A','N','K','E','R',5,'H','U','M','A','N'. Entry order follows the Hashtable's
	 * enumeration.
	 */
	public void save() {
		String key;
		String value;
		ByteArrayOutputStream stream;
		byte[] buffer;
		Enumeration enumeration;

		stream = new ByteArrayOutputStream();
		enumeration = values.keys();
		while (enumeration.hasMoreElements()) {
			key = (String) enumeration.nextElement();
			stream.write((byte) key.length());
			stream.write(key.getBytes(), 0, key.length());
			value = (String) values.get(key);
			stream.write((byte) value.length());
			stream.write(value.getBytes(), 0, value.length());
		}
		buffer = stream.toByteArray();
		// The first save adds the record, and later saves overwrite it. A count of -1 from a
		// closed store also takes the overwrite path, which then fails silently.
		if (getRecordCount() == 0) {
			appendRecord(buffer);
		} else {
			writeRecord(buffer);
		}
	}

	/**
	 * Always targets record id 1, the id the first addRecord on a new store receives, matching
	 * readRecord.
	 */
	private void writeRecord(byte[] data) {
		try {
			store.setRecord(1, data, 0, data.length);
		} catch (RecordStoreNotOpenException e) {
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreException e) {
		}
	}

	private void appendRecord(byte[] data) {
		try {
			store.addRecord(data, 0, data.length);
		} catch (RecordStoreNotOpenException e) {
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * A count of -1 means the store is not open, so the load fails. Exactly one record is parsed.
	 * Zero records, or more than one, leave the map empty and still report success.
	 */
	private boolean loadData() {
		byte records;
		boolean ready;

		ready = true;
		records = getRecordCount();
		if (records == -1) {
			ready = false;
		} else if (records == 1) {
			ready = loadFromRecord();
		}
		return ready;
	}

	private boolean loadFromRecord() {
		byte[] data;
		boolean ready;

		ready = true;
		data = readRecord();
		if (data != null) {
			ready = parseEntries(data);
		} else {
			ready = false;
		}
		return ready;
	}

	// Entries are stored as length-prefixed key and value strings
	private boolean parseEntries(byte[] data) {
		int k, l;
		boolean ready;
		String key;
		String value;
		StringBuffer buffer;

		k = 0;
		ready = true;
		while (k < data.length) {
			// Each length is one signed byte. Each stored byte becomes one char, so only
			// single-byte characters come back unchanged.
			l = data[k++];
			buffer = new StringBuffer();
			while (l-- > 0) {
				buffer.append("" + (char) data[k++]);
			}
			key = buffer.toString();
			l = data[k++];
			buffer = new StringBuffer();
			while (l-- > 0) {
				buffer.append("" + (char) data[k++]);
			}
			value = buffer.toString();
			values.put(key, value);
		}
		return ready;
	}

	private byte[] readRecord() {
		byte[] data;

		data = null;
		try {
			data = store.getRecord(1);
		} catch (RecordStoreNotOpenException e) {
		} catch (InvalidRecordIDException e) {
		} catch (RecordStoreException e) {
		}
		return data;
	}

	/**
	 * The count is narrowed to a byte, and -1 marks a store that is not open.
	 */
	private byte getRecordCount() {
		byte number;

		number = -1;
		try {
			number = (byte) store.getNumRecords();
		} catch (RecordStoreNotOpenException e) {
		}
		return number;
	}

	/**
	 * Sets up sound mode. Any failure while creating a Sound or setting its gain is swallowed,
	 * which can leave startSound or sounds partly built; the play methods catch the resulting
	 * errors too.
	 */
	public GameHelper(final byte kind) {
		super();
		this.kind = kind;
		try {
			startSound = new Sound(startData, Sound.FORMAT_TONE);
			sounds = new Sound[4];
			sounds[0] = new Sound(clickData, Sound.FORMAT_TONE);
			sounds[1] = new Sound(jumpData, Sound.FORMAT_TONE);
			sounds[2] = new Sound(dropData, Sound.FORMAT_TONE);
			sounds[3] = new Sound(endData, Sound.FORMAT_TONE);
			startSound.setGain(150);
			sounds[0].setGain(120);
			sounds[1].setGain(150);
			sounds[2].setGain(150);
			sounds[3].setGain(120);
			playing = false;
		} catch (final Exception e) {
		}
	}

	public void vibrate(final int milliseconds, final long duration) {
		try {
			if (vibrationEnabled) {
				DeviceControl.startVibra(milliseconds, duration);
			}
		} catch (final Exception e) {
		}
	}

	public void playStart() {
		try {
			if (soundEnabled) {
				playing = true;
				startSound.play(0);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Maps kind to a slot: 0 to 2 keep their index, 3 reuses slot 0, and 4 uses slot 3. Kinds
	 * beyond 4 index past the array, and the catch discards that exception.
	 */
	public void playSound(final int kind) {
		try {
			if (soundEnabled) {
				sounds[(kind > 2) ? ((kind == 3) ? 0 : (kind - 1))
						: kind].play(1);
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Only stopKind 0 stops the start sound; any other value does nothing.
	 */
	public void stopStart(final int stopKind) {
		try {
			if (stopKind == 0) {
				playing = false;
				startSound.stop();
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Resumes only when getState reports 1, so this does nothing after a stop has put the sound in
	 * another state.
	 */
	public void resumeStart() {
		try {
			if (soundEnabled && startSound.getState() == 1) {
				playing = true;
				startSound.resume();
			}
		} catch (final Exception e) {
		}
	}

	/**
	 * Returns null when the resource cannot be read; drawImage later swallows the error from
	 * drawing a null image.
	 */
	public static Image loadImage(final String filename) {
		Image image;

		image = null;
		try {
			image = Image.createImage(filename);
		} catch (IOException e) {
		}
		return image;
	}

	public static void drawImage(final Graphics graphics, final Image image,
			final int x, final int y) {
		try {
			graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (final Exception e) {
		}
	}

	public static void drawText(final Graphics graphics, final String text,
			final int x, final int y) {
		try {
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (final Exception e) {
		}
	}

	/**
	 * Stamps the text at the eight one-pixel neighbours in the outline colour first, then draws it
	 * once on top in the front colour, which leaves a one-pixel border.
	 */
	public static void drawOutlinedText(final Graphics graphics,
			final String text, final int x, final int y,
			final int red, final int green, final int blue,
			final int frontRed, final int frontGreen, final int frontBlue) {
		try {
			graphics.setColor(red, green, blue);
			GameHelper.drawText(graphics, text, x - 1, y - 1);
			GameHelper.drawText(graphics, text, x, y - 1);
			GameHelper.drawText(graphics, text, x + 1, y - 1);
			GameHelper.drawText(graphics, text, x - 1, y);
			GameHelper.drawText(graphics, text, x + 1, y);
			GameHelper.drawText(graphics, text, x - 1, y + 1);
			GameHelper.drawText(graphics, text, x, y + 1);
			GameHelper.drawText(graphics, text, x + 1, y + 1);
			graphics.setColor(frontRed, frontGreen, frontBlue);
			GameHelper.drawText(graphics, text, x, y);
		} catch (final Exception e) {
		}
	}

	/**
	 * Crops one 11x11 cell from the winds sheet: the column is the wind and the row is 0 for the
	 * banker or 1 otherwise. Wind 2 for a non-banker draws the sheet at (-22, -11).
	 */
	public static Image createWindIcon(byte wind, boolean banker) {
		Image result;
		Image icon;

		result = Image.createImage(11, 11);
		icon = loadImage("/winds.png");
		drawImage(result.getGraphics(), icon, -11 * wind,
				-11 * (banker ? 0 : 1));
		return result;
	}

	public static Image createVerticalIcon(byte tile) {
		return createIcon(false, tile);
	}

	public static Image createHorizontalIcon(byte tile) {
		return createIcon(true, tile);
	}

	/**
	 * Builds a tile image from a blank face (hf or vf) plus a digit cell. The tens digit of tile
	 * picks the digit sheet and the units digit picks the 8-pixel column. For example, vertical
	 * tile 23 loads /v2.png, shifts it left by 16, and pastes the 8x12 crop 3 pixels down on a
	 * 9x17 face.
	 */
	private static Image createIcon(boolean horizontal, byte tile) {
		Image result;
		Image icon;
		Image digit;
		Graphics graphics;
		StringBuffer buffer;

		result = Image.createImage(9, horizontal ? 16 : 17);
		buffer = new StringBuffer("/");
		buffer.append(horizontal ? "h" : "v");
		buffer.append("f.png");
		icon = loadImage(buffer.toString());
		graphics = result.getGraphics();
		drawImage(graphics, icon, 0, 0);
		buffer = new StringBuffer("/");
		buffer.append(horizontal ? "h" : "v");
		buffer.append(tile / 10);
		buffer.append(".png");
		icon = loadImage(buffer.toString());
		digit = Image.createImage(8, horizontal ? 11 : 12);
		drawImage(digit.getGraphics(), icon, -(tile % 10 - 1) * 8, 0);
		drawImage(graphics, digit, 0, horizontal ? 0 : 3);
		return result;
	}

}
