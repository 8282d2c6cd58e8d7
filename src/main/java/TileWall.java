/*
 * Builds and deals the 136-tile wall. The constructor fills in four copies of each tile code,
 * swaps a fixed set of positions and shuffles. drawTile then deals from the front through
 * headIndex and drawTailTile from the back through tailIndex, and shuffle resets both. The wind is
 * also kept here, cycling through 0 to 3 with nextWind.
 */
import java.util.Random;

public class TileWall {

	private byte tailIndex = 0; // 现行摸牌的数
	private byte[] tiles = new byte[136];
	/**
	 * A short, because the front index runs past the byte limit of 127.
	 */
	private short headIndex = 0; // 现行摸牌的索引
	private byte wind;

	public TileWall(byte wind) {
		this.wind = wind;

		for (short i = 0; i < tiles.length; i++) {
			if (i <= 107) { // 1..9
				// Gives suit codes 1 to 9, 11 to 19 and 21 to 29, four of each; index 40 gives 10
				// + 1 + 1 = 12.
				tiles[i] = (byte) ((i / 36) * 10 + ((i % 36) / 4) + 1);
			} else if (i <= 123) { // 风
				// Indices 108 to 123 give codes 31 to 34.
				tiles[i] = (byte) ((i / 4) + 4);
			} else { // 龙
				// Indices 124 to 135 give codes 41 to 43.
				tiles[i] = (byte) ((i / 4) + 10);
			}
		}

		shuffle(arrangeFixedTiles());
	}

	public byte drawTile() {
		return tiles[headIndex++];
	}

	public void nextWind() {
		if (wind == 3) {
			wind = 0;
		} else {
			wind++;
		}
	}

	public byte getWind() {
		return this.wind;
	}

	public byte getTile(short idx) {
		return tiles[idx];
	}

	public byte getTailIndex() {
		return this.tailIndex;
	}

	public byte drawTailTile() {
		// Counts back from the last slot: the first call returns index 135, the next 134.
		return tiles[135 - tailIndex++];
	}

	private boolean arrangeFixedTiles() {
		// swap fixed pairs of positions
		byte temp;
		temp = tiles[3];
		tiles[3] = tiles[7];
		tiles[7] = temp;
		temp = tiles[19];
		tiles[19] = tiles[9];
		tiles[9] = temp;
		temp = tiles[32];
		tiles[32] = tiles[20];
		tiles[20] = temp;
		temp = tiles[33];
		tiles[33] = tiles[21];
		tiles[21] = temp;
		temp = tiles[34];
		tiles[34] = tiles[22];
		tiles[22] = temp;
		temp = tiles[35];
		tiles[35] = tiles[10];
		tiles[10] = temp;
		temp = tiles[48];
		tiles[48] = tiles[12];
		tiles[12] = temp;
		temp = tiles[52];
		tiles[52] = tiles[13];
		tiles[13] = temp;

		return true;
	}

	private boolean isShuffleable(short idx) {
		if (idx < 5 || (idx > 15 && idx < 20) || (idx > 31 && idx < 36)
				|| idx == 48 || idx == 52) {
			return true;
		}

		return false;

	}

	public void shuffle(boolean exceptHeadTiles) {
		Random random = new Random();
		short rndIndex;
		byte valueRem;
		int range = 0;

		for (short i = 0; i < tiles.length; i++) {
			// range stays 0, so every position is swapped with a random one and the do-while body
			// runs once per position.
			if (range == 0 || !isShuffleable(i)) {// guaranteed shuffle
				do {
					// Math.abs of the remainder keeps the index within 0 to 135.
					rndIndex = (short) Math.abs(random.nextInt() % tiles.length);
				} while (range != 0 && isShuffleable(rndIndex));

				valueRem = tiles[i];
				tiles[i] = tiles[rndIndex];
				tiles[rndIndex] = valueRem;
			}
		}
		tailIndex = 0;
		headIndex = 0;
	}

}
