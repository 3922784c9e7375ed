/*
 * Keeps a list of up to ten hit ids, ended by the first 0, and a cursor that cycles through them.
 * Each id maps to a value in HIT_VALUES; their sum decides through checkLimit whether a hold time
 * applies. advance moves the cursor and sets the static waitTime when the cursor reaches the end.
 * save and load write and read the same fixed 15-byte layout.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ComboHits
{
	private short holdTime;
	private int limit = 120;
	private int cursor;
	public static long waitTime;
	/**
	 * Indexed by id - 5, so valid ids are 5 to 10.
	 */
	private static byte[] HIT_VALUES = new byte[] {30, 30, 30,
														    20, 20, 40};
	int[] hitIds = new int[10];

	/**
	 * The list starts as ids 5, 6, 7, 8, worth 30+30+30+20 = 110.
	 */
	public ComboHits()
	{
		for (int i = 0; i < 4; i++)
			this.hitIds[i] = i + 5;
		
	}

	public final void checkLimit(int comboLimit)
	{
		// The hold time becomes 0 when comboLimit reaches the combo value, otherwise 300.
		if (comboLimit >= this.getTotalValue()) {
			this.holdTime = 0;
			return;
		}
		this.holdTime = 300;
	}
	
	/**
	 * Counts ids up to the first 0, so entries after a gap are ignored.
	 */
	public final int getTotalValue()
	{
		int total = 0;
		int n = 0;
		for (int i = 0; i < 10 && this.hitIds[i] != 0; i++)
			n++;
		for (int i = 0; i < n; i++)
			total += HIT_VALUES[this.hitIds[i] - 5];
		return total;
	}

	public final void setLimit(int limit)
	{
		this.limit = limit;
	}

	public final short getHoldTime()
	{
		return this.holdTime;
	}
	
	public final void resetCursor()
	{
		this.cursor = 0;
	}
	
	public final int getCurrentHit()
	{
		return this.hitIds[this.cursor];
	}
	
	/**
	 * The cursor wraps to 0 at slot 10 or at an empty slot. waitTime is set to now when the next
	 * slot is empty or past the end, and to 0 otherwise.
	 */
	public final void advance()
	{
		this.cursor++;
		if (this.cursor >= 10)
			this.cursor = 0;
		if (this.hitIds[this.cursor] == 0)
			this.cursor = 0;		
		// the wait starts once the cursor stands on the last hit
		if (this.cursor + 1 == 10) {
			ComboHits.waitTime = GameUtil.now();
		} else {
			ComboHits.waitTime = 0L;
		}
		if (this.cursor + 1 < 10) {
			if (this.hitIds[this.cursor + 1] == 0) {
				ComboHits.waitTime = GameUtil.now();
				return;
			}
			ComboHits.waitTime = 0L;
		}
	}
	
	/**
	 * Grows by one per 10 levels from 4, capped at 10: level 25 gives 6, level 70 gives 10.
	 */
	public static int computeCount(int level)
	{
		final int m;
		if ((m = 4 + level / 10) > 10) {
			return 10;
		}
		return m;
	}
	
	/**
	 * Clears the last non-zero id; an all-zero list is left unchanged.
	 */
	public final void removeLast()
	{
		for (int i = 9; i >= 0; i--) {
			if (this.hitIds[i] != 0) {
				this.hitIds[i] = 0;
				break;
			}			
		}	
	}
	
	/**
	 * Layout: int limit, short holdTime, then 10 id bytes, 15 bytes in all.
	 */
	public final void save(DataOutputStream dout) throws IOException
	{
		try {
			dout.writeInt(this.limit);
			dout.writeShort(this.holdTime);
			// Each id is written as one byte; load reads them back in the same order after
			// limit and holdTime.
			for (int i = 0; i < 10; i++) {
				dout.writeByte(this.hitIds[i]);
			}	
		} catch (IOException ex) {
			ex.printStackTrace();
			System.out.println("save hitId error!");
			throw ex;
		}
	}
	
	/**
	 * The constructor's default ids are all overwritten by the stored ones.
	 */
	public static ComboHits load(DataInputStream din) throws IOException
	{
		ComboHits ret = new ComboHits();
		try {
			ret.limit = din.readInt();
			ret.holdTime = din.readShort();
			for (int i = 0; i < 10; i++) {
				ret.hitIds[i] = din.readByte();
			}
		} catch (IOException ex) {
			System.out.println("read hitId error!");
			ex.printStackTrace();
			throw ex;
		}
		return ret;
	}
}
