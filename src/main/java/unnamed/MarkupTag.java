package unnamed;

public final class MarkupTag
{
	/**
	 * Index into this table is the tag kind: 0 closes a colour, 1 sets one, 2 shows an icon.
	 */
	private static char[] PREFIX_CHARS = new char[] {
		'/',
		'c',
		'i'
	};
	private static int DEFAULT_COLOR = 16777215;
	private static int DEFAULT_OUTLINE_COLOR = 0;
	private static byte DEFAULT_OUTLINE_MODE = 0;
	public byte kind = 1;
	public int color;
	public int outlineColor;
	public byte outlineMode;
	public int iconIndex;

	public MarkupTag()
	{
		this.kind = 1;
		this.color = DEFAULT_COLOR;
		this.outlineColor = DEFAULT_OUTLINE_COLOR;
		this.outlineMode = DEFAULT_OUTLINE_MODE;
	}
	
	// accepts "/c", "c=color,outlineColor,outlineMode" and "i=iconIndex"
	public static MarkupTag parse(final String s)
	{
		try
		{
			final MarkupTag tag = new MarkupTag();
			// Parsing is case-insensitive, so "C=FF0000" is accepted too.
			String text = s.toLowerCase();
			final char prefix = text.charAt(0);
			if (prefix == PREFIX_CHARS[0])
			{
				tag.kind = 0;
				// A close tag must be exactly "/c".
				if (text.length() != 2)
				{
					throw new Exception("syntax error: " + text);
				}
				if (text.charAt(1) != PREFIX_CHARS[1])
				{
					throw new Exception("syntax error: " + text);
				}
				return tag;
			}
			if (prefix == PREFIX_CHARS[1])
			{
				tag.kind = 1;
				int idx = text.indexOf('=');
				if (idx < 0)
				{
					throw new Exception("syntax error: without '='");
				}
				final String args = text.substring(idx + 1);
				final String[] fields = GameUtil.splitString(args, ',');
				if (fields == null)
				{
					throw new Exception("syntax error: " + text);
				}
				if (fields.length == 0 || fields.length > 3)
				{
					throw new Exception("syntax error: " + text);
				}
				if (fields[0].trim().length() > 0)
				{
					// Colour and outline colour are hex; an empty field keeps the default, so "c=,,5"
					// changes only the outline mode.
					tag.color = Integer.parseInt(fields[0], 16);
				}
				if (fields.length > 1 && fields[1].trim().length() > 0)
				{
					tag.outlineColor = Integer.parseInt(fields[1], 16);
				}
				if (fields.length > 2 && fields[2].trim().length() > 0)
				{
					// The outline mode is decimal and must fit in a byte.
					tag.outlineMode = Byte.parseByte(fields[2]);
				}
				return tag;
			}
			else
			{
				if (prefix == PREFIX_CHARS[2])
				{
					tag.kind = 2;
					final int idx = text.indexOf('=');
					if (idx < 0)
					{
						throw new Exception("syntax error: without '='");
					}
					text = text.substring(idx + 1);
					if (text.trim().length() > 0)
					{
						tag.iconIndex = Integer.parseInt(text);
					}
					return tag;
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
		final StringBuffer sb = new StringBuffer();
		sb.append('<');
		// Output mirrors parse input wrapped in angle brackets, such as "<c=ffffff,0,0>".
		sb.append(PREFIX_CHARS[this.kind]);
		if (this.kind == 0)
		{
			sb.append(PREFIX_CHARS[1]);
		}
		else if (this.kind == 1)
		{
			sb.append('=');
			// Signed hex, so a negative colour or outline colour such as -1 reads back in parse.
			sb.append(Integer.toString(this.color, 16));
			sb.append(',');
			sb.append(Integer.toString(this.outlineColor, 16));
			sb.append(',');
			sb.append(this.outlineMode);
		}
		else if (this.kind == 2)
		{
			sb.append('=');
			sb.append(this.iconIndex);
		}
		sb.append('>');
		return sb.toString();
	}
}
