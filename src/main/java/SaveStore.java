/*
 * Keeps settings, statistics, a saved game and ranking tables in one byte array at fixed offsets.
 * init must run before any accessor. On first launch it writes defaults and adds them as a record;
 * otherwise it replaces the array with the stored record. Accessors only read or write slices of
 * the array, and nothing persists until save writes the whole array back. Record store errors are
 * swallowed.
 */
import javax.microedition.rms.RecordStore;

public final class SaveStore {

	private SaveStore() {}

	/**
	 * Holds the RankingTable.names array itself, not a copy, so getString sees any later change to
	 * it.
	 */
	private static final String[] strings = RankingTable.names;

	// Settings and records, kept as record 1 of the "TETRIS" record store.
	private static byte[] data = new byte[1287];

	public static void init() {
		RecordStore r = null;
		try {
			// A store with no records is new, so defaults are built in data and added as the first
			// record, which RMS numbers 1. save and the load branch both rely on that id.
			// Otherwise data is replaced by record 1 as stored.
			if ((r = open()).getNumRecords() == 0) {
				int datasize = data.length;
				int i;
				// A value of -1 means there is no level to carry over, which leaves byte 2 at 0.
				if ((i = GameCanvas.getSavedLevel()) != -1) {
					GameCanvas.savedLevel = i;
					setLevel(i);
				}
				setMusicOn(true);
				setSoundOn(true);
				setHoldOn(true);
				setFirstRun(false);
				setVersion(0);
				// Replay byte 0 starts as 1, and every other replay byte stays 0.
				ByteUtil.writeByte(data, 1126, 1);
				byte[] rank = RankingTable.ranks;
				// The seven rank bytes go to 1196..1202, the same bytes that getNextQueue returns.
				ByteUtil.writeBytes(data, 1196, rank, 7);
				int[] score = RankingTable.scores;
				// Seven 4-byte scores fill 1203..1230.
				int pos = 1203;
				for (i = 0; i < 7; i++) {
					ByteUtil.writeInt(data, pos, score[i]);
					pos += 4;
				}
				long[] money = RankingTable.money;
				// Seven 8-byte longs fill 1231..1286, ending exactly at the array length of 1287.
				// The local data here shadows the field, which is why the target is named
				// SaveStore.data.
				pos = 1231;
				for (i = 0; i < 7; i++) {
					byte[] data = ByteUtil.longToBytes(money[i]);
					ByteUtil.writeBytes(SaveStore.data, pos, data,
							8);
					pos += 8;
				}
				r.addRecord(SaveStore.data, 0, datasize);
			} else SaveStore.data = r.getRecord(1);
		} catch (Exception e) {}
		// This runs after the catch, so the store is closed on both paths. Any exception leaves
		// data holding whatever defaults were already written.
		close(r);
	}

	public static void save() {
		// Writes the whole array back as record 1 and closes the store. It needs init to have
		// created that record.
		writeRecord(open(), data);
	}

	private static RecordStore open() {
		try {
			// true creates the store when it is missing. null is returned if opening fails.
			return RecordStore.openRecordStore("TETRIS", true);
		} catch (Exception e) {}
		return null;
	}

	private static void close(RecordStore r) {
		try {
			r.closeRecordStore();
		} catch (Exception e) {}
	}

	private static void writeRecord(RecordStore r, byte[] data) {
		try {
			// Always writes exactly 1287 bytes from offset 0 of the given array.
			r.setRecord(1, data, 0, 1287);
		} catch (Exception e) {}
		close(r);
	}

	public static boolean isMusicOn() {
		return ByteUtil.readBoolean(data, 0);
	}

	public static void setMusicOn(boolean b) {
		ByteUtil.writeBoolean(data, 0, b);
	}

	public static boolean isSoundOn() {
		return ByteUtil.readBoolean(data, 1);
	}

	public static void setSoundOn(boolean b) {
		ByteUtil.writeBoolean(data, 1, b);
	}

	public static int getLevel() {
		return ByteUtil.readByte(data, 2);
	}

	public static void setLevel(int i) {
		ByteUtil.writeByte(data, 2, i);
	}

	public static boolean isGhostOn() {
		return ByteUtil.readBoolean(data, 3);
	}

	public static void setGhostOn(boolean b) {
		ByteUtil.writeBoolean(data, 3, b);
	}
	public static boolean isHoldOn() {
		return ByteUtil.readBoolean(data, 4);
	}
	public static void setHoldOn(boolean b) {
		ByteUtil.writeBoolean(data, 4, b);
	}

	public static int[][] getStats() {
		// A fresh 3×16 grid is filled on each call.
		int[][] array = new int[3][16];
		ByteUtil.readGrid(data, array);
		return array;
	}

	public static void setStats(int[][] array) {
		ByteUtil.writeGrid(array, data);
	}

	public static void copyStats(int[][] array) {
		ByteUtil.writeGridSkipFirstRow(array, data, 0);
	}

	public static int getBestScore() {
		// Ints take four bytes each: best score at 197, lines at 201, total time at 205 and
		// counter at 209.
		return ByteUtil.readInt(data, 197);
	}

	public static void setBestScore(int i) {
		ByteUtil.writeInt(data, 197, i);
	}

	public static int getLines() {
		return ByteUtil.readInt(data, 201);
	}

	public static void setLines(int i) {
		ByteUtil.writeInt(data, 201, i);
	}

	public static int getTotalTime() {
		return ByteUtil.readInt(data, 205);
	}

	public static void setTotalTime(int i) {
		ByteUtil.writeInt(data, 205, i);
	}

	public static void setCounter(int i) {
		ByteUtil.writeInt(data, 209, i);
	}
	public static int getCounter() {
		return ByteUtil.readInt(data, 209);
	}
	public static void setSeed(long l) {
		// The long is split into 8 bytes at 213..220. The local array shadows the field, so the
		// target is named SaveStore.data.
		byte[] data = ByteUtil.longToBytes(l);
		ByteUtil.writeBytes(SaveStore.data, 213, data, 8);
	}
	public static long getSeed() {
		return ByteUtil.bytesToLong(ByteUtil.copyBytes(data, 213, 8));
	}

	public static void setTimestamp(long l) {
		// The timestamp fills 221..228, and no method in this class reads it.
		byte[] data = ByteUtil.longToBytes(l);
		ByteUtil.writeBytes(SaveStore.data, 221, data, 8);
	}

	public static int getVolume() {
		// Volume, speed and ghost alpha take one byte each, at 229, 230 and 231.
		return ByteUtil.readByte(data, 229);
	}
	public static void setVolume(int i) {
		ByteUtil.writeByte(data, 229, i);
	}
	public static int getSpeed() {
		return ByteUtil.readByte(data, 230);
	}
	public static void setSpeed(int i) {
		ByteUtil.writeByte(data, 230, i);
	}
	public static int getGhostAlpha() {
		return ByteUtil.readByte(data, 231);
	}
	public static void setGhostAlpha(int i) {
		ByteUtil.writeByte(data, 231, i);
	}

	public static byte[] getBoardBytes() {
		// The 400 board bytes occupy 232..631 and end where the start-level int begins.
		return ByteUtil.copyBytes(data, 232, 400);
	}
	public static void setBoardBytes(byte[] bytes) {
		ByteUtil.writeBytes(data, 232, bytes, 400);
	}
	public static int getStartLevel() {
		return ByteUtil.readInt(data, 632);
	}
	public static void setStartLevel(int i) {
		ByteUtil.writeInt(data, 632, i);
	}
	public static byte[] getName() {
		// The 14-byte name spans 636..649.
		return ByteUtil.copyBytes(data, 636, 14);
	}

	public static void setName(byte[] bytes) {
		ByteUtil.writeBytes(data, 636, bytes, 14);
	}

	public static int getKeyLeft() {
		// Key bindings take one byte each, from 650 (left) to 658 (sound). The vibration flag
		// follows at 659.
		return ByteUtil.readByte(data, 650);
	}
	public static void setKeyLeft(int i) {
		ByteUtil.writeByte(data, 650, i);
	}

	public static int getKeyRight() {
		return ByteUtil.readByte(data, 651);
	}
	public static void setKeyRight(int i) {
		ByteUtil.writeByte(data, 651, i);
	}
	public static int getKeyRotate() {
		return ByteUtil.readByte(data, 652);
	}
	public static void setKeyRotate(int i) {
		ByteUtil.writeByte(data, 652, i);
	}
	public static int getKeyRotateBack() {
		return ByteUtil.readByte(data, 653);
	}
	public static void setKeyRotateBack(int i) {
		ByteUtil.writeByte(data, 653, i);
	}
	public static int getKeyDown() {
		return ByteUtil.readByte(data, 654);
	}
	public static void setKeyDown(int i) {
		ByteUtil.writeByte(data, 654, i);
	}
	public static int getKeyDrop() {
		return ByteUtil.readByte(data, 655);
	}
	public static void setKeyDrop(int i) {
		ByteUtil.writeByte(data, 655, i);
	}

	public static int getKeyHold() {
		return ByteUtil.readByte(data, 656);
	}
	public static void setKeyHold(int i) {
		ByteUtil.writeByte(data, 656, i);
	}

	public static int getKeyPause() {
		return ByteUtil.readByte(data, 657);
	}
	public static void setKeyPause(int i) {
		ByteUtil.writeByte(data, 657, i);
	}

	public static int getKeySound() {
		return ByteUtil.readByte(data, 658);
	}
	public static void setKeySound(int i) {
		ByteUtil.writeByte(data, 658, i);
	}

	public static boolean isVibrationOn() {
		return ByteUtil.readBoolean(data, 659);
	}
	public static void setVibrationOn(boolean b) {
		ByteUtil.writeBoolean(data, 659, b);
	}

	public static boolean isFirstRun() {
		// The first-run flag is at 1121, and the version int is at 1122..1125.
		return ByteUtil.readBoolean(data, 1121);
	}
	public static void setFirstRun(boolean b) {
		ByteUtil.writeBoolean(data, 1121, b);
	}

	public static int getVersion() {
		return ByteUtil.readInt(data, 1122);
	}
	public static void setVersion(int i) {
		ByteUtil.writeInt(data, 1122, i);
	}

	public static byte[] getReplay() {
		// The replay area is 70 bytes at 1126..1195. Index i of setReplayByte and getReplayByte
		// maps to 1126 + i, so i must be in 0..69 to stay inside it.
		return ByteUtil.copyBytes(data, 1126, 70);
	}
	public static void setReplayByte(int i, byte b) {
		ByteUtil.writeByte(data, i + 1126, b);
	}
	public static byte getReplayByte(int i) {
		return ByteUtil.readByte(data, i + 1126);
	}

	public static byte[] getNextQueue() {
		// These are the rank bytes that init copies from RankingTable.ranks.
		return ByteUtil.copyBytes(data, 1196, 7);
	}

	public static int[] getHighScores() {
		// Reads back the seven scores that init wrote from RankingTable.scores, stepping four
		// bytes from 1203.
		int[] scores = new int[7];
		int pos = 1203;
		for (int i = 0; i < 7; i++) {
			scores[i] = ByteUtil.readInt(data, pos);
			pos += 4;
		}
		return scores;
	}

	public static String getString(int i) {
		// i indexes the shared names array directly.
		return strings[i];
	}

	public static long[] getBestTimes() {
		// Reads the seven 8-byte values that init wrote from RankingTable.money, starting at 1231
		// in steps of 8.
		long[] times = new long[7];
		int pos = 1231;
		for (int i = 0; i < 7; i++) {
			times[i] = ByteUtil.bytesToLong(ByteUtil.copyBytes(data, pos, 8));
			pos += 8;
		}
		return times;
	}

	/**
	 * The saved marathon in the free bytes 660..1119: the record board at 660..1059, ints from
	 * 1060, signed bytes from 1100, the hold flag at 1105 and the 14-byte piece queue at 1106.
	 */
	public static byte[] getRecordBoard() {
		return ByteUtil.copyBytes(data, 660, 400);
	}
	public static void setRecordBoard(byte[] bytes) {
		ByteUtil.writeBytes(data, 660, bytes, 400);
	}
	public static int getCurrentLevel() {
		// Ints from 1060 step by four through 1099: level, piece row, piece x and y, ghost x and
		// y, queue index, record, limit and score.
		return ByteUtil.readInt(data, 1060);
	}
	public static void setCurrentLevel(int i) {
		ByteUtil.writeInt(data, 1060, i);
	}
	public static int getPieceRow() {
		return ByteUtil.readInt(data, 1064);
	}
	public static void setPieceRow(int i) {
		ByteUtil.writeInt(data, 1064, i);
	}
	public static int getPieceX() {
		return ByteUtil.readInt(data, 1068);
	}
	public static void setPieceX(int i) {
		ByteUtil.writeInt(data, 1068, i);
	}
	public static int getPieceY() {
		return ByteUtil.readInt(data, 1072);
	}
	public static void setPieceY(int i) {
		ByteUtil.writeInt(data, 1072, i);
	}
	public static int getGhostX() {
		return ByteUtil.readInt(data, 1076);
	}
	public static void setGhostX(int i) {
		ByteUtil.writeInt(data, 1076, i);
	}
	public static int getGhostY() {
		return ByteUtil.readInt(data, 1080);
	}
	public static void setGhostY(int i) {
		ByteUtil.writeInt(data, 1080, i);
	}
	public static int getQueueIndex() {
		return ByteUtil.readInt(data, 1084);
	}
	public static void setQueueIndex(int i) {
		ByteUtil.writeInt(data, 1084, i);
	}
	public static int getRecord() {
		return ByteUtil.readInt(data, 1088);
	}
	public static void setRecord(int i) {
		ByteUtil.writeInt(data, 1088, i);
	}
	public static int getLimit() {
		return ByteUtil.readInt(data, 1092);
	}
	public static void setLimit(int i) {
		ByteUtil.writeInt(data, 1092, i);
	}
	public static int getScore() {
		return ByteUtil.readInt(data, 1096);
	}
	public static void setScore(int i) {
		ByteUtil.writeInt(data, 1096, i);
	}
	public static int getSpinState() {
		// Single bytes at 1100..1104 hold spin state, piece type, rotation count, orientation and
		// held type.
		return ByteUtil.readByte(data, 1100);
	}
	public static void setSpinState(int i) {
		ByteUtil.writeByte(data, 1100, i);
	}
	public static int getPieceType() {
		return ByteUtil.readByte(data, 1101);
	}
	public static void setPieceType(int i) {
		ByteUtil.writeByte(data, 1101, i);
	}
	public static int getRotationCount() {
		return ByteUtil.readByte(data, 1102);
	}
	public static void setRotationCount(int i) {
		ByteUtil.writeByte(data, 1102, i);
	}
	public static int getOrientation() {
		return ByteUtil.readByte(data, 1103);
	}
	public static void setOrientation(int i) {
		ByteUtil.writeByte(data, 1103, i);
	}
	public static int getHeldType() {
		return ByteUtil.readByte(data, 1104);
	}
	public static void setHeldType(int i) {
		ByteUtil.writeByte(data, 1104, i);
	}
	public static boolean isHoldAvailable() {
		return ByteUtil.readBoolean(data, 1105);
	}
	public static void setHoldAvailable(boolean b) {
		ByteUtil.writeBoolean(data, 1105, b);
	}
	public static byte[] getPieceQueue() {
		// The queue's 14 bytes end at 1119.
		return ByteUtil.copyBytes(data, 1106, 14);
	}
	public static void setPieceQueue(byte[] bytes) {
		ByteUtil.writeBytes(data, 1106, bytes, 14);
	}
}
