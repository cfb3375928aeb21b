// 关卡数据结构
public final class StageData
{
	public byte kind;
	public byte rank, tier, level;
	public short []memberIds = new short[4];
	
	public String label;	
	public String script;

	/**
	 * Text before the first comma is skipped. Then come label, kind, rank, tier, level, four member ids
	 * and script.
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
		tier = (byte) Integer.parseInt(entry.substring(start, end));
		
		start = 1 + end;
		end = entry.indexOf(",", start);
		level = (byte) Integer.parseInt(entry.substring(start, end));

		
		// 上场
		for (int i = 0; i < 4; i ++) {
			start = 1 + end;
			end = entry.indexOf(",", start);
			// -1 leaves the member slot empty.
			memberIds[i] = (short) Integer.parseInt(entry.substring(start, end));
		}
		
		start = 1 + end;
		// last field may have no trailing comma
		if ((end = entry.indexOf(",", start)) == -1) end = entry.length();
		
		// The script ends at the next comma, so it cannot contain one.
		script = entry.substring(start, end);
		
		return true;
	}
}
