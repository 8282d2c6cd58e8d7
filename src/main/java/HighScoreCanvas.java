/*
 * Keeps a five-entry high-score table in a record store named HiScore and draws it. The
 * constructor loads the table, or writes five zero entries when nothing could be read. After a
 * game, checkScore decides whether the score ranks and, if so, shows the shared name box. That
 * box's OK command inserts the score, saves the table and returns to this canvas. The table is
 * stored as a single record holding five name and score pairs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class HighScoreCanvas extends Canvas implements CommandListener {

	/**
	 * Shared by all instances and built only once. checkScore makes the instance that shows it its
	 * command listener.
	 */
	private static TextBox nameBox = null;
	private static final Command exitCommand = new Command("退出", Command.BACK, 1);
	/**
	 * Parallel arrays indexed by rank, with index 0 the top entry; insertScore keeps them in
	 * descending score order.
	 */
	private String[] names = new String[5];
	private int[] scores = new int[5];
	private int newScore;

	HighScoreCanvas() {

		// UI components
		if (nameBox == null) {
			nameBox = new TextBox("进入记录! 输入名字:", "", 10, TextField.ANY);
			nameBox.addCommand(new Command("确定", Command.OK, 1));
			nameBox.setCommandListener(this);
		}

		//高分记录存储在记录表中
		if (loadScores() < scores.length) {
			for (int i = 0; i < scores.length; i++) {
				names[i] = "无名";
				scores[i] = 0;
			}
			//添加到记录表
			saveScores();
		}

		addCommand(exitCommand);
		setCommandListener(this);
	}

	public void paint(Graphics g) {
		g.setColor(0x0);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setColor(0xFF0000);
		g.drawString("最高分数", getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0xFFFFFF);
		for (int i = 0; i < 5; i++) {
			// Rows are a seventh of the height apart; with a height of 210 the five rows sit at y
			// 30, 60, 90, 120 and 150.
			g.drawString(names[i], 0, (i + 1) * getHeight() / 7, Graphics.TOP | Graphics.LEFT);
			g.drawString("" + scores[i], getWidth(), (i + 1) * getHeight() / 7, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// Only the name box's OK arrives with d equal to nameBox; the exit command on the canvas
		// takes the else branch to the main menu.
		if (d == nameBox) {
			insertScore(((TextBox) d).getString(), newScore);
			Display.getDisplay(BMJMIDlet.instance).setCurrent(this);
			repaint();
		} else {
			Display.getDisplay(BMJMIDlet.instance).setCurrent(new MainMenu());
		}
	}

	public void reset() {
	}

	public void checkScore(int score) {
		// Kept so that the name entry can insert the score later.
		newScore = score;
		int rank = findRank(score);
		// A score that beats no entry leaves the current screen unchanged.
		if (rank > 0) {
			nameBox.setCommandListener(this);
			Display.getDisplay(BMJMIDlet.instance).setCurrent(nameBox);
		}
	}

	public int findRank(int score) {
		int i = 0;
		while (i < scores.length) {
			// Strictly greater, so a tie ranks below the existing entry. With scores 500, 400,
			// 300, 200, 100, a score of 350 first beats index 2 and gets rank 3; a result of 0
			// means it does not rank.
			if (score > scores[i]) {
				return i + 1;
			}
			i++;
		}
		return 0;
	}

	public void insertScore(String name, int score) {
		int rank = findRank(score);
		if (rank > 0) {
			// Shifts entries down from the bottom and drops the last one; for rank 3, index 4
			// takes index 3 and index 3 takes index 2, freeing index 2.
			for (int i = scores.length - 1; i >= rank; i--) {
				names[i] = names[i - 1];
				scores[i] = scores[i - 1];
			}
			rank--;
			names[rank] = name;
			scores[rank] = score;
		}

		// The table is saved even when the score did not rank.
		saveScores();
	}

	private int loadScores() {
		int loaded = 0;
		RecordStore rs = null;
		byte[] data = null;
		try {
			rs = RecordStore.openRecordStore("HiScore", true);
			// Only the first record the enumeration returns is read; any exception leaves data
			// null, which the caller treats as nothing loaded.
			if (rs.getNumRecords() != 0) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int record_id = re.nextRecordId();
				re.destroy();
				data = rs.getRecord(record_id);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}

		if (data != null) {
			deserialize(data);

			loaded = names.length;
		}

		return loaded;
	}

	private void saveScores() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("HiScore", true);
			byte[] data = serialize();

			// The old record is deleted before the new one is added, keeping the store at one
			// record.
			if (rs.getNumRecords() != 0) {
				RecordEnumeration re = rs.enumerateRecords(null, null, false);
				int record_id = re.nextRecordId();
				re.destroy();
				rs.deleteRecord(record_id);
			}

			rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	private byte[] serialize() {
		byte[] data = null;
		try {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream outputStream = new DataOutputStream(byteArrayOutputStream);
			// The layout is five pairs of a modified UTF-8 name followed by a four-byte int;
			// deserialize must read them in the same order.
			for (int i = 0; i < scores.length; i++) {
				outputStream.writeUTF(names[i]);
				outputStream.writeInt(scores[i]);
			}
			data = byteArrayOutputStream.toByteArray();
			outputStream.close();
			byteArrayOutputStream.close();
		} catch (IOException e) {
		}
		return data;
	}

	private void deserialize(byte[] data) {
		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
			DataInputStream inputStream = new DataInputStream(byteArrayInputStream);

			// If the record is short, the IOException ends the loop, so the entries read so far
			// replace the old ones and the rest keep their old values.
			for (int i = 0; i < scores.length; i++) {
				names[i] = inputStream.readUTF();
				scores[i] = inputStream.readInt();
			}
			inputStream.close();
			byteArrayInputStream.close();
		} catch (IOException e) {
		}
	}

}
