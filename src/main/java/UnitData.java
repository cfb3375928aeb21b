// 单位数据结构
public final class UnitData
{
	public byte kind;
	public byte rank;
	public short speed;
	public short range;
	
	public String label;
	/**
	 * Packs the last three fields as bytes from high to low, so 1, 2, 3 gives 0x010203.
	 */
	public int power, flags;
	public int cost;

	/**
	 * Skips text before the first comma, then reads label, kind, rank, power, cost, speed, range
	 * and three flag parts. A non-numeric field throws NumberFormatException, and a missing inner
	 * comma makes substring throw.
	 */
	public final boolean parse (String entry) {
		int start = 0;
		int end = 0;
		
		start = 1 + entry.indexOf(",", start);
		end = entry.indexOf(",", start);
		label = entry.substring(start, end);
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		kind = (byte) Integer.parseInt(entry.substring(start, end));
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		rank = (byte) Integer.parseInt(entry.substring(start, end));

		start = 1 + end;
		end = entry.indexOf(",", start);
		power = Integer.parseInt(entry.substring(start, end));
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		cost = Integer.parseInt(entry.substring(start, end));
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		speed = (short) Integer.parseInt(entry.substring(start, end));
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		range = (short) Integer.parseInt(entry.substring(start, end));
		
		// Cleared so a previous parse does not leak bits into the OR below.
		flags = 0;
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		flags |= Integer.parseInt(entry.substring(start, end)) << 16;
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		flags |= Integer.parseInt(entry.substring(start, end)) << 8;
		
		start = 1 + end;
		// last field may have no trailing comma
		if ((end = entry.indexOf(",", start)) == -1) end = entry.length();
		
		flags |= Integer.parseInt(entry.substring(start, end));
		
		return true;
	}
}
