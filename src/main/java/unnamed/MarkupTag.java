package unnamed;

public final class MarkupTag
{
	/**
	 * Index into this table is the tag kind: 0 closes a colour, 1 sets one, 2 holds a value.
	 */
	private static char[] PREFIX_CHARS = new char[] {
		'/',
		'c',
		'i'
	};
	private static int DEFAULT_COLOR = 16777215;
	private static int DEFAULT_OFFSET = 0;
	private static byte DEFAULT_STYLE = 0;
	public byte kind = 1;
	public int color;
	public int size;
	public byte alpha;
	public int value;

	public MarkupTag()
	{
		this.kind = 1;
		this.color = DEFAULT_COLOR;
		this.size = DEFAULT_OFFSET;
		this.alpha = DEFAULT_STYLE;
	}
	
	// accepts "/c", "c=color,size,alpha" and "i=value"
	public static MarkupTag parse(final String s)
	{
		try
		{
			final MarkupTag in = new MarkupTag();
			// Parsing is case-insensitive, so "C=FF0000" is accepted too.
			String sOri = s.toLowerCase();
			final char prefix = sOri.charAt(0);
			if (prefix == PREFIX_CHARS[0])
			{
				in.kind = 0;
				// A close tag must be exactly "/c".
				if (sOri.length() != 2)
				{
					throw new Exception("syntax error: " + sOri);
				}
				if (sOri.charAt(1) != PREFIX_CHARS[1])
				{
					throw new Exception("syntax error: " + sOri);
				}
				return in;
			}
			if (prefix == PREFIX_CHARS[1])
			{
				in.kind = 1;
				int idx = sOri.indexOf('=');
				if (idx < 0)
				{
					throw new Exception("syntax error: without '='");
				}
				final String args = sOri.substring(idx + 1);
				final String[] buf = GameUtil.splitString(args, ',');
				if (buf == null)
				{
					throw new Exception("syntax error: " + sOri);
				}
				if (buf.length == 0 || buf.length > 3)
				{
					throw new Exception("syntax error: " + sOri);
				}
				if (buf[0].trim().length() > 0)
				{
					// Colour and size are hex; an empty field keeps the default, so "c=,,5"
					// changes only alpha.
					in.color = Integer.parseInt(buf[0], 16);
				}
				if (buf.length > 1 && buf[1].trim().length() > 0)
				{
					in.size = Integer.parseInt(buf[1], 16);
				}
				if (buf.length > 2 && buf[2].trim().length() > 0)
				{
					// Alpha is decimal and must fit in a byte.
					in.alpha = Byte.parseByte(buf[2]);
				}
				return in;
			}
			else
			{
				if (prefix == PREFIX_CHARS[2])
				{
					in.kind = 2;
					final int idx = sOri.indexOf('=');
					if (idx < 0)
					{
						throw new Exception("syntax error: without '='");
					}
					sOri = sOri.substring(idx + 1);
					if (sOri.trim().length() > 0)
					{
						in.value = Integer.parseInt(sOri);
					}
					return in;
				}
				// An unknown prefix yields null, the same as a syntax error.
				return null;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}
	
	public static int indexOfPrefix(final char p)
	{
		for (int i = 0; i < MarkupTag.PREFIX_CHARS.length; ++i)
		{
			if (p == MarkupTag.PREFIX_CHARS[i])
			{
				return i;
			}
		}
		return -1;
	}
	
	public final String toString()
	{
		final StringBuffer slb = new StringBuffer();
		slb.append('<');
		// Output mirrors parse input wrapped in angle brackets, such as "<c=ffffff,0,0>".
		slb.append(PREFIX_CHARS[this.kind]);
		if (this.kind == 0)
		{
			slb.append(PREFIX_CHARS[1]);
		}
		else if (this.kind == 1)
		{
			slb.append('=');
			// Signed hex, so a negative colour or size such as -1 reads back in parse.
			slb.append(Integer.toString(this.color, 16));
			slb.append(',');
			slb.append(Integer.toString(this.size, 16));
			slb.append(',');
			slb.append(this.alpha);
		}
		else if (this.kind == 2)
		{
			slb.append('=');
			slb.append(this.value);
		}
		slb.append('>');
		return slb.toString();
	}
}
