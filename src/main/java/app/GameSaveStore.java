/*
 * Persists game state in MIDP record stores. Three save slots live in one store, per-difficulty
 * play and win counters in a second, four option values in a third, and a grid of win flags is
 * read from a fourth. saveGame writes the live board and GameMain/ChessGame fields into one record
 * per slot, and loadGame reads every slot back into the per-slot arrays in the same field order,
 * so the two methods must change together. The score and option caches are static: they are filled
 * on first load and then kept in step by the write methods.
 */
package app;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

public final class GameSaveStore {
	/**
	 * Cached counters, 18 ints, filled by loadScores. Index difficulty*2 counts games played and
	 * the next index counts games won; each counter has its own record with ID index+1.
	 */
	private static int[] scoreRecords = null;
	/**
	 * Cached option values, four ints, filled by loadOptions and updated by saveOptions.
	 */
	private static int[] options = null;
	/**
	 * Per-slot arrays are indexed 0-2 and filled by loadGame. slotData holds the year, month, day,
	 * hour and minute of the save, in that order.
	 */
	public int[][] slotData = new int[3][5];
	public boolean[] slotUsed = new boolean[3];
	public byte[][] boardStates = new byte[3][256];
	public int[] slotStage = new int[3];
	public int[] slotDifficulty = new int[3];
	public byte[] slotMenuEntry = new byte[3];
	public int[] slotOpponent = new int[3];
	public byte[] slotFlag = new byte[3];
	public boolean[] slotRed = new boolean[3];
	public boolean[] slotDuel = new boolean[3];
	public int[] slotSideToMove = new int[3];
	private boolean initialized = false;
	private Searcher game;

	public GameSaveStore(Searcher g) {
		this.game = g;
	}

	public GameSaveStore() {
	}

	/**
	 * slot is the record ID, 1 to 3, which loadGame reads back into array index slot-1. Each
	 * record is 299 bytes: 256 board bytes, five date ints, then the flags and values below. Any
	 * exception is printed and the save is dropped.
	 */
	public final void saveGame(int slot, byte menuEntry, int opponent) {
		try {
			RecordStore store = RecordStore.openRecordStore("qiju", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			// The first save into an empty store adds three empty records, so setRecord has IDs 1-3
			// to overwrite.
			if (!this.initialized && store.getNumRecords() == 0) {
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
				store.addRecord(null, 0, 0);
				this.initialized = true;
			}

			for (int i = 0; i < 256; ++i) {
				dos.writeByte(this.currentBoardBytes()[i]);
			}

			Calendar cal = Calendar.getInstance();
			// Calendar fields 1, 2, 5, 11 and 12 are the year, the zero-based month (hence the
			// +1), the day of month, the 24-hour hour and the minute.
			int year = cal.get(1);
			int month = cal.get(2) + 1;
			int day = cal.get(5);
			int hour = cal.get(11);
			int minute = cal.get(12);
			dos.writeInt(year);
			dos.writeInt(month);
			dos.writeInt(day);
			dos.writeInt(hour);
			dos.writeInt(minute);
			dos.writeBoolean(GameMain.inCampaign);
			dos.writeBoolean(GameMain.campaignNewGame);
			dos.writeInt(GameMain.stageId);
			dos.writeInt(GameMain.difficulty);
			dos.writeByte(menuEntry);
			dos.writeInt(opponent);
			// loadGame reads this byte into slotFlag, and the flipBoard flag that follows into
			// slotRed.
			dos.writeByte(ChessGame.lifeCount);
			dos.writeBoolean(ChessGame.flipBoard);
			dos.writeBoolean(GameMain.isDuel);
			dos.writeInt(this.game.board.sideToMove);
			dos.writeBoolean(this.initialized);
			byte[] data = bos.toByteArray();
			store.setRecord(slot, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Copies only positive piece codes on playable cells. Every other entry stays 0, so the
	 * snapshot never holds negative or off-board values.
	 */
	private byte[] currentBoardBytes() {
		byte[] snapshot = new byte[256];
		for (int i = 0; i < snapshot.length; ++i) {
			if (BoardGrid.isPlayable(i)) {
				byte piece = this.game.board.cells[i];
				if (piece > 0) {
					snapshot[i] = this.game.board.cells[i];
				}
			}
		}

		return snapshot;
	}

	/**
	 * A slot counts as used only when its record is non-empty, so the three empty placeholder
	 * records count as free. After the loop, initialized holds the value read from the last filled
	 * slot.
	 */
	public final void loadGame() {
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("qiju", true);
			if (recordStore.getNumRecords() == 0) {
				recordStore.closeRecordStore();
				this.slotUsed[0] = false;
				this.slotUsed[1] = false;
				this.slotUsed[2] = false;
				return;
			}
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

		try {
			for (int i = 0; i < 3; ++i) {
				if (recordStore.getRecordSize(i + 1) != 0) {
					this.slotUsed[i] = true;
					byte[] data = recordStore.getRecord(i + 1);
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					DataInputStream dis = new DataInputStream(bais);

					for (int j = 0; j < 256; ++j) {
						this.boardStates[i][j] = dis.readByte();
					}

					for (int k = 0; k < 5; ++k) {
						this.slotData[i][k] = dis.readInt();
					}

					ChessGame.campaignFlags[i] = dis.readBoolean();
					ChessGame.newGameFlags[i] = dis.readBoolean();
					this.slotStage[i] = dis.readInt();
					this.slotDifficulty[i] = dis.readInt();
					this.slotMenuEntry[i] = dis.readByte();
					this.slotOpponent[i] = dis.readInt();
					this.slotFlag[i] = dis.readByte();
					this.slotRed[i] = dis.readBoolean();
					this.slotDuel[i] = dis.readBoolean();
					this.slotSideToMove[i] = dis.readInt();
					this.initialized = dis.readBoolean();
				}
			}

			recordStore.closeRecordStore();
		} catch (Exception ioe) {
			ioe.printStackTrace();
		}

	}

	// Two counters per difficulty: games played, then games won.
	public static int[] loadScores(int difficulty) {
		// Returns {games played, win percentage}, reading the records into the cache on the first
		// call only. Example: difficulty 2 uses indices 4 and 5; 8 played and 6 won give 6*100/8 =
		// 75, with truncating division. Zero games played gives 0, so nothing is divided.
		load: if (scoreRecords == null) {
			RecordStore recordStore = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				recordStore = RecordStore.openRecordStore("chinachesszhanji", true);
				if (recordStore.getNumRecords() == 0) {
					scoreRecords = new int[18];
					dos.writeInt(0);
					byte[] data = baos.toByteArray();
					int len = data.length;

					for (int i = 0; i < 18; ++i) {
						recordStore.addRecord(data, 0, len);
					}

					baos = null;
					recordStore.closeRecordStore();
					// A freshly created store holds only zeros, nothing to read back.
					break load;
				}
			} catch (Exception rse) {
				rse.printStackTrace();
			}

			try {
				for (int i = 0; i < 18; ++i) {
					// Each record is one 4-byte int, so the 18 records are joined into one buffer
					// and read back as consecutive ints.
					dos.write(recordStore.getRecord(i + 1));
				}

				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				DataInputStream dis = new DataInputStream(bais);
				if (scoreRecords == null) {
					scoreRecords = new int[18];
				}

				for (int i = 0; i < scoreRecords.length; ++i) {
					scoreRecords[i] = dis.readInt();
				}

				recordStore.closeRecordStore();
			} catch (Exception re) {
				System.out.println(re.getMessage() + "\n取保存信息出现异常");
			}
		}

		int[] result = new int[2];
		result[0] = scoreRecords[difficulty << 1];
		if (result[0] == 0) {
			result[1] = 0;
		} else {
			result[1] = scoreRecords[(difficulty << 1) + 1] * 100 / scoreRecords[difficulty << 1];
		}

		return result;
	}

	/**
	 * Increments games played, and games won when won is true, in the cache and in records d*2+1
	 * and d*2+2. The played count is written only when getNextRecordID is past 1, meaning records
	 * were added before.
	 */
	public static void recordResult(int difficulty, boolean won) {
		try {
			RecordStore store = RecordStore.openRecordStore("chinachesszhanji", true);
			if (scoreRecords == null) {
				scoreRecords = new int[18];
			}

			scoreRecords[difficulty << 1]++;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeInt(scoreRecords[difficulty << 1]);
			byte[] data = bos.toByteArray();
			int len = data.length;
			if (store.getNextRecordID() != 1) {
				store.setRecord((difficulty << 1) + 1, data, 0, len);
			}

			if (won) {
				scoreRecords[(difficulty << 1) + 1]++;
				// The reset makes the won count a lone 4-byte int again, so len still matches.
				bos.reset();
				dos.writeInt(scoreRecords[(difficulty << 1) + 1]);
				data = bos.toByteArray();
				store.setRecord((difficulty << 1) + 2, data, 0, len);
			}
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Returns the shared cached array itself, so callers see later saveOptions changes. A new
	 * store gets one 16-byte record holding 0, 0, 0, 1, and the cache is set to match.
	 */
	public static int[] loadOptions() {
		load: if (options == null) {
			RecordStore recordStore = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			try {
				recordStore = RecordStore.openRecordStore("chinachessoption", true);
				if (recordStore.getNumRecords() == 0) {
					options = new int[4];

					for (int i = 0; i < 4; ++i) {
						if (i < 3) {
							dos.writeInt(0);
						} else {
							dos.writeInt(1);
						}
					}

					options[3] = 1;
					byte[] data = baos.toByteArray();
					int len = data.length;
					recordStore.addRecord(data, 0, len);
					baos = null;
					recordStore.closeRecordStore();
					break load;
				}
			} catch (Exception rse) {
				rse.printStackTrace();
			}

			try {
				dos.write(recordStore.getRecord(1));
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				DataInputStream dis = new DataInputStream(bais);
				if (options == null) {
					options = new int[4];
				}

				for (int i = 0; i < options.length; ++i) {
					options[i] = dis.readInt();
				}

				recordStore.closeRecordStore();
			} catch (Exception re) {
				System.out.println(re.getMessage() + "\n取保存信息出现异常");
			}
		}

		return options;
	}

	/**
	 * Writes into the cached array as well as record 1, so loadOptions must have run first and
	 * optionValues needs at least four entries.
	 */
	public static void saveOptions(int[] optionValues) {
		try {
			RecordStore store = RecordStore.openRecordStore("chinachessoption", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);

			for (int i = 0; i < 4; ++i) {
				options[i] = optionValues[i];
				dos.writeInt(optionValues[i]);
			}

			byte[] data = bos.toByteArray();
			int len = data.length;
			store.setRecord(1, data, 0, len);
			store.closeRecordStore();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/**
	 * Fills ChessGame.winFlags row by row from record 1, one boolean per flag, taking every row to
	 * be as long as row 0. An empty store leaves the flags unchanged.
	 */
	public static void loadGoldBoard() {
		RecordStore store = null;

		try {
			store = RecordStore.openRecordStore("GOLD", true);
			if (store.getNumRecords() == 0) {
				store.closeRecordStore();
				return;
			}
		} catch (Exception re) {
			re.printStackTrace();
		}

		try {
			byte[] buffer = store.getRecord(1);
			store.closeRecordStore();
			ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
			DataInputStream dis = new DataInputStream(bais);

			for (int i = 0; i < ChessGame.winFlags.length; ++i) {
				for (int j = 0; j < ChessGame.winFlags[0].length; ++j) {
					ChessGame.winFlags[i][j] = dis.readBoolean();
				}
			}
		} catch (Exception re) {
			re.printStackTrace();
		}

	}
}
