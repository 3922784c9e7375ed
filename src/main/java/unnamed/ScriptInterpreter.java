package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Interpreter of a simple line-based script language.
 */
public final class ScriptInterpreter
{
	// Statement keywords
	private static final String[] keywords =
	{
		"if",// 0
		"else",// 1
		"endif",// 2
		"while",// 3
		"loop",// 4
		"sub",// 5
		"ret"// 6
	};

	// Statement indices
	private static final int STATEMENT_IF = 0;
	private static final int STATEMENT_ELSE = 1;
	private static final int STATEMENT_ENDIF = 2;
	private static final int STATEMENT_WHILE = 3;
	private static final int STATEMENT_LOOP = 4;
	private static final int STATEMENT_SUB = 5;
	private static final int STATEMENT_RET = 6;

	// Errors
	private static final int ERROR_STMT_ILLEGAL = 0;
	private static final int ERROR_VAR_NAME = 1;
	private static final int ERROR_DATA_TYPE = 2;
	private static final int ERROR_NO_SUCH_METHOD = 3;
	private static final int ERROR_NO_SUCH_VAR = 4;
	private static final int ERROR_METHOD_PARAM = 5;
	private static final int ERROR_NO_CODE = 7;
	private static final int ERROR_OPERATION_SYMBOL = 8;
	private static String[] errorMessages =
	{
		" Illegal statment ,",
		" Invalid variable name ",
		" Data type error ",
		" No such method ",
		" No such variable ",
		" Method parameter error ",
		" Parameter count error ",
		" Code not load yet ",
		" Operation symbol error  ",
		" Array out of bounds  "
	};

	// Script states reported to the host
	private static final byte STATE_RUNNING = 1;
	private static final byte STATE_PAUSED = 2;
	private static final byte STATE_FINISHED = 3;

	// Operator codes of OpToken
	private static final int OP_NONE = 0;
	private static final int OP_ADD = 1;
	private static final int OP_SUB = 2;
	private static final int OP_MUL = 3;
	private static final int OP_DIV = 4;
	private static final int OP_GT = 5;
	private static final int OP_LT = 6;
	private static final int OP_EQ = 7;
	private static final int OP_GE = 8;
	private static final int OP_LE = 9;
	private static final int OP_NE = 10;
	private static final int OP_NOT = 11;
	private static final int OP_AND = 12;
	private static final int OP_OR = 13;
	private static final int OP_OPEN = 14;
	private static final int OP_CLOSE = 15;

	// Expression kind flags
	private static final int KIND_INTEGER = 1;
	private static final int KIND_STRING = 2;
	private static final int KIND_BOOL = 4;
	private static final int KIND_ARRAY = 8;
	private static final int KIND_LOGIC = 0x10;

	// Global variables
	private static Hashtable globals = new Hashtable();
	private String[] lines;
	private boolean resuming;
	private Hashtable localVars;
	private int pc;
	private HostCallback host;
	private boolean stopRequested;
	private boolean finished;

	public static void clearGlobals()
	{
		globals.clear();
	}

	public ScriptInterpreter(HostCallback host)
	{
		this.host = host;
	}

	/**
	 * Reads the resource as a sequence of readUTF records, one script line per record, and runs it
	 * right away. If the read fails, lines stays null and runProgram reports that no code is
	 * loaded.
	 */
	public final void loadCode(String filename)
	{
		lines = null;

		// read all bytes
		InputStream is = "".getClass().getResourceAsStream(filename);
		byte[] data = null;
		try
		{
			data = GameUtil.readAllBytes(is);
			data = Decompressor.decompress(data);
		} catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// decode data, convert raw data to lines
		if (data != null)
		{
			int lineCount = 0;

			ByteArrayInputStream byteArrayInputStream;
			DataInputStream dataInputStream;

			byteArrayInputStream = new ByteArrayInputStream(data);
			dataInputStream = new DataInputStream(byteArrayInputStream);
			Vector lineVector = new Vector();

			try
			{
				// Records are read until EOF, which ends the loop normally.
				for (;;)
				{
					String line = dataInputStream.readUTF();
					lineVector.addElement(line);
					lineCount++;
				}
			} catch (EOFException eof)
			{
			} catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				dataInputStream.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}

			lines = new String[lineCount];
			for (int i = 0; i < lineCount; i++)
			{
				lines[i] = (String) lineVector.elementAt(i);
			}
		}

		pc = 0;
		host.setScriptState(STATE_RUNNING);
		stopRequested = false;
		finished = false;

		runProgram(null);
	}

	public final void pause()
	{
		host.setScriptState(STATE_PAUSED);
		stopRequested = true;
	}

	/**
	 * Does nothing unless the host reports the paused state. Execution then continues at the saved
	 * pc with the saved locals.
	 */
	public final void resume()
	{
		if (host.getScriptState() != STATE_PAUSED)
		{
			return;
		}

		stopRequested = false;
		host.setScriptState(STATE_RUNNING);
		resuming = true;
		executeFrom(pc);
	}

	private void markFinished()
	{
		finished = true;
		host.setScriptState(STATE_FINISHED);
	}

	private Object runProgram(Hashtable arguments)
	{
		// This flag makes executeFrom reuse the locals created here instead of making new ones.
		resuming = true;
		localVars = new Hashtable();
		try
		{
			if (lines == null)
			{
				printError(0, errorMessages[ERROR_NO_CODE]);
				return null;
			}

			return callFunction(null, null);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	private Object executeFrom(int startPC)
	{
		pc = startPC;

		Hashtable localVars;
		// On resume, the locals saved by runProgram are reused so the script continues with its
		// variables intact. Otherwise each entry starts with empty locals.
		if (resuming)
		{
			localVars = this.localVars; // restore local variables on resuming
			resuming = false;
		} else
		{
			localVars = new Hashtable(); // new empty hashtable for local
											// variables
		}

		while (pc < lines.length)
		{
			// A pause sets stopRequested. The current line still completes and pc++ runs, so
			// resume() continues at the following line.
			if (finished || stopRequested)
			{
				return null;
			}

			try
			{
				// The indent is trimmed, so that a keyword's length below cuts off the keyword alone.
				String line = lines[pc].trim();
				System.out.println(pc + " " + line);
				// Blank lines are skipped. A line that is not a keyword, a call, an array
				// statement or an assignment prints an illegal-statement error and execution goes
				// on.
				if (line.length() == 0)
				{ // skip empty line
					pc++;
					continue;
				}

				int type = keywordIndex(firstWord(line));
				if (type >= 0)
				{ // keywords?
					switch (type)
					{
					case STATEMENT_IF:
					{
						BoolValue condition = (BoolValue) evaluate(line
								.substring(keywords[STATEMENT_IF].length()), localVars);
						if (!condition.value)
						{
							/* if-condition is false, goto next if-endif block */
							// find the first "else" in the block, and the if-else endif must be match
							int level = 1;
							for (int i = pc + 1; i < lines.length; i++)
							{
								String s = firstWord(lines[i]);
								if (s.equals(keywords[STATEMENT_IF]))
								{
									level++;
									continue;
								} else if (s.equals(keywords[STATEMENT_ENDIF]))
								{
									level--;
								}
								// The loop below ends with pc++, so stopping on the else line
								// makes its body run next. If nothing matches, pc is left
								// unchanged and the if body runs anyway.
								if (s.equals(keywords[STATEMENT_ELSE])
										&& level == 1)
								{
									pc = i;
									break;
								}
								// Stopping on the endif skips the whole block when there is no
								// else. The pc++ below then moves past the endif.
								if (s.equals(keywords[STATEMENT_ENDIF])
										&& level == 0)
								{
									pc = i;
									break;
								}
							}
						}
						break;
					}

					// This is only reached after a true if body has run, so the else body is
					// skipped up to the matching endif.
					case STATEMENT_ELSE:
					{
						// go to the next endif
						int level = 1;
						for (int i = pc + 1; i < lines.length; i++)
						{
							String s = firstWord(lines[i]);
							if (s.equals(keywords[STATEMENT_IF]))
							{
								level++;
							} else if (s.equals(keywords[STATEMENT_ENDIF]))
							{
								level--;
							}
							if (s.equals(keywords[STATEMENT_ENDIF]) && level == 0)
							{
								pc = i;
								break;
							}
						}
						break;
					}

					case STATEMENT_ENDIF:
					{
						// do nothing
						break;
					}

					case STATEMENT_WHILE:
					{
						BoolValue condition = (BoolValue) evaluate(line
								.substring(keywords[STATEMENT_WHILE].length()), localVars);
						if (!condition.value) /*
												 * jump to loop when the
												 * while-condition is false
												 */
						{
							// go to the next loop--> skip while block
							int level = 1;
							for (int i = pc + 1; i < lines.length; i++)
							{
								String s = firstWord(lines[i]);
								if (s.equals(keywords[STATEMENT_WHILE]))
								{
									level++;
								} else if (s.equals(keywords[STATEMENT_LOOP]))
								{
									level--;
								}
								// A false condition jumps to the matching loop line. The pc++ then
								// leaves the loop without jumping back.
								if (s.equals(keywords[STATEMENT_LOOP])
										&& level == 0)
								{
									pc = i;
									break;
								}
							}
						}
						break;
					}

					case STATEMENT_LOOP:
					{
						int level = 1;
						// find the matching while and jump back to it, so its condition is checked again
						for (int i = pc - 1; i >= 0; i--)
						{
							String s = firstWord(lines[i]);
							if (s.equals(keywords[STATEMENT_WHILE]))
							{
								level--;
							} else if (s.equals(keywords[STATEMENT_LOOP]))
							{
								level++;
							}
							// Each nested loop found on the way up raises level and its while
							// lowers it again, so only the while that matches this loop brings
							// level to 0.
							if (s.equals(keywords[STATEMENT_WHILE]) && level == 0)
							{
								// The loop ends with pc++, so setting pc one before the while line
								// re-runs that line and tests its condition again.
								pc = i - 1; // pc is incremented below, so the while line runs next
								break;
							}
						}
						break;
					}

					// The script is marked finished before the value is evaluated, so nothing
					// after ret runs even on resume. The value is the text after the first space.
					case STATEMENT_RET:
						markFinished();
						if (line.length() > keywords[STATEMENT_RET].length())
						{
							return evaluate(line.substring(line.indexOf(" ")),
									localVars);
						} else
						{
							return null;
						}
					// Unlike ret, this returns without marking the script finished, so the host
					// state stays as it was.
					case STATEMENT_SUB:
					{
						/* stops execution of the current block */
						return null;
					}
					}
				} else if (firstOperatorChar(line) == '[')
				{
					assignArray(line, localVars);
				} else if (firstOperatorChar(line) == '(')
				{ // (
					callFunction(line, localVars);
				} else if (firstOperatorChar(line) == '=')
				{
					// assignment
					String varName;
					String rightHandSide = line.substring(line.indexOf('=') + 1);
					Vector tokens = tokenize(line);
					varName = (String) popFirst(tokens);

					varName = varName.toLowerCase();

					Object var = lookupVariable(varName, localVars);

					char c = ((String) popFirst(tokens)).charAt(0);
					if (c == '=')
					{
						Object right = null;
						try
						{
							right = evaluate(rightHandSide, localVars);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
						if (right != null)
						{
							// A new name may take any value. An existing name keeps its kind: a
							// string only takes a string, an integer only an integer, and so on. A
							// mismatch prints an error and keeps the old value.
							if (var == null)
							{
								/* undefined variables */
								localVars.put(varName, right);
							} else if ((isString(right) && isString(var))
									|| (isInteger(right) && isInteger(var))
									|| (isBoolean(right) && isBoolean(var))
									|| (isArray(right) && isArray(var)))
							{
								localVars.put(varName, right);
							} else
							{
								try
								{
									throw new Exception(errorMessages[ERROR_DATA_TYPE]);
								} catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						}
					} else
					{
						try
						{
							throw new Exception(errorMessages[ERROR_VAR_NAME]);
						} catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				} else
				{
					printError(pc, errorMessages[ERROR_STMT_ILLEGAL]);
				}
			} catch (Exception e)
			{
				// Any exception while running a line prints an error and stops execution, and the
				// script is marked finished.
				printError(pc, errorMessages[ERROR_STMT_ILLEGAL]
						+ e.getMessage());
				e.printStackTrace();
				break;
			}

			// go to next line
			pc++;
		}
		markFinished();

		return null;
	}

	private String firstWord(String s)
	{
		s = s.trim();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			if (isDelimiter(s.charAt(i)))
			{
				break;
			}
			sb.append(s.charAt(i));
		}
		// Lowercasing makes keywords and function names case-insensitive.
		return sb.toString().trim().toLowerCase(); // so statements work
													// whether upper or lower
													// case
	}

	private static int keywordIndex(String word)
	{
		if (word == null || word.length() == 0)
		{
			return -1;
		}
		for (int i = 0; i < keywords.length; i++)
		{
			if (word.equals(keywords[i]))
			{
				return i;
			}
		}
		return -1;
	}

	private static char firstOperatorChar(String line)
	{
		// A single quote starts a comment, as in tokenize, so the text after it is not looked at.
		for (int i = 0; i < line.length() && line.charAt(i) != '\''; i++)
		{
			if ("(=[".indexOf(line.charAt(i)) >= 0)
			{
				return line.charAt(i);
			}
		}
		return 0;
	}

	private static boolean isDelimiter(char c)
	{
		return "+-*/><()=, []:&|!'".indexOf(c) >= 0;
	}

	private static boolean isDigit(char c)
	{
		return "0123456789".indexOf(c) >= 0;
	}

	/**
	 * Breaks a line into tokens, i.e. values and the operators
	 * +-*&#47;,[]()=: &lt;&gt;
	 * 
	 * @param str
	 * @return tokens which are values or operators
	 */
	private Vector tokenize(String str)
	{
		StringBuffer temp = new StringBuffer();
		Vector tokens = new Vector();
		char c;
		int i, strLen;
     
		strLen = str.length();
		for (i = 0; i < str.length(); i++)
		{
			c = str.charAt(i);
			if (c == ' ')
			{
				continue;
			}

			// A single quote starts a comment that runs to the end of the line.
			if (c == '\'')
			{
				// rest of line skipped
				break;
			} else if (c == '"')
			{
				temp.append(c);
				i++;
				// copy until get closing "
				while (i < str.length())
				{
					c = str.charAt(i);
					temp.append(c);
					if (c == '"')
					{
						break;
					}
					i++;
				}
			} 
			else if (isDelimiter(c))
			{
				temp.append(c);
				// Two-character operators are merged into one token: >=, <= and <>.
				if (c == '>')
				{
				    // is this part of a >= operator?
					if (i + 1 < strLen)
					{
						if (str.charAt(i + 1) == '=')
						{
							temp.append(str.charAt(i + 1));
							i++;
						}
					}
				} else if (c == '<')
				{
				    // is this part of a <> or a <= operator?
					if (i + 1 < strLen && // this is required
							(str.charAt(i + 1) == '=' || str.charAt(i + 1) == '>'))
					{
						temp.append(str.charAt(i + 1));
						i++;
					}
				}
			} 
			else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'))
			{
				// unquoted strings: variable name
				/*
				 * get string until first space or delimiter encountered
				 * note: string constant should have double quotes in pair...
				 */
				while (i < str.length())
				{
					c = str.charAt(i);
					if (isDelimiter(c))
					{
						break;
					}
					temp.append(c);			
					i++;
				}

				/*
				 * neglect spaces after variable, so as to test for '(' or '['
				 */
				while (i < str.length())
				{
					c = str.charAt(i);
					if (c != ' ')
					{
						break;
					}
					i++;
				}

				// A name followed by [ keeps the whole nested index text in its token, for example
				// n[0][x[1]]. The ] check in resolveTokens relies on this to treat the token as an
				// array read.
				if (c == '[')
				{
					/* token is an array object */
					int level = 0; //consider [n[0]][[3]]
					// The text is copied until an operator is found outside any bracket, so an
					// operator inside an index is kept in the token.
					do
					{
						if (c == '[')
							level++;
						if (c == ']')
							level--;
						temp.append(c);
						i++;
						//end of index expression: the next token must be an
						//operator or term
					} while (i < str.length()
							&& ("+-*/,)=:><".indexOf(c = str.charAt(i)) < 0 || level > 0));
				} else if (c == '(')
				{
					/* token is a function */
					/* copy function name, arguments, and parentheses */
					int level = 0;
					while (i < str.length())
					{
						c = str.charAt(i);
						if (c == '(')
							level++;
						if (c == ')')
							level--;
						temp.append(c);
						i++;
						if (level <= 0)
							break;
					}
				}
				/* note here, still pointing at char AFTER unquoted string */
				i--;
			} else if (isDigit(c))
			{
				// make digit string
				while (i < str.length())
				{
					c = str.charAt(i);
					if (isDelimiter(c))
					{
						i--;
						break; // string terminated by space or
						// delimiter
					}				
					temp.append(c);	
					i++;			
					if (i >= str.length())
					{
						break;
					}
				}
			}
			tokens.addElement(temp.toString());
			temp.setLength(0);
		}
		return tokens;
	}

	private static void printError(int lineOfCode, String msg)
	{
		// Line numbers are printed starting at 1.
		System.out.println((lineOfCode + 1) + " : " + msg);
	}

	private static boolean isString(Object o)
	{
		if(o instanceof StringValue)
		{
			return true;
		}
		return false;
	}

	private static boolean isInteger(Object o)
	{
		if (o instanceof IntValue)
		{
			return true;
		}
		return false;
	}

	private static boolean isArray(Object o)
	{
		if (o instanceof ArrayValue)
		{
			return true;
		}
		return false;
	}

	private static boolean isBoolean(Object o)
	{
		if (o instanceof BoolValue)
		{
			return true;
		}
		return false;
	}

	private static boolean isOperator(Object o)
	{
		if (o instanceof OpToken)
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns null for an empty vector instead of throwing.
	 */
	private static Object popFirst(Vector v)
	{
		if (v.size() <= 0)
		{
			return null;
		}
		Object o = v.firstElement();
		if (v.size() > 0)
		{
			v.removeElementAt(0);
		}

		return o;
	}

	public static final Object popLast(Vector v)
	{
		if (v.size() <= 0)
		{
			return null;
		}
		Object o = v.lastElement();
		if (v.size() > 0)
		{
			v.removeElementAt(v.size() - 1);
		}

		return o;
	}

	/**
	 * An empty vector gives 0. A value of another type fails the cast.
	 */
	public static final int popInt(Vector v)
	{
		Object o = popLast(v);
		if (o == null)
		{
			return 0;
		} else
		{
			return ((IntValue) o).value;
		}
	}

	public static final boolean popBoolean(Vector v)
	{
		Object o = popLast(v);
		if (o == null)
		{
			return false;
		} else
		{
			return ((BoolValue) o).value;
		}
	}

	public static final String popString(Vector v)
	{
		Object o = popLast(v);
		if (o == null)
		{
			return null;
		} else
		{
			return ((StringValue) o).value;
		}
	}

	private Object lookupVariable(String varName, Hashtable args)
	{
		varName = varName.toLowerCase();
		// Passed-in arguments shadow the locals.
		Object o = args.get(varName); /* first try passed-in arguments */
		if (o == null)
		{
			o = localVars.get(varName); /* then try local variables */
		}
		return o;
	}

	private Object evaluate(String expression, Hashtable args)
	{
		Vector tokens = tokenize(expression);

		try
		{
			tokens = resolveTokens(tokens, args);
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		int kind = 0;
		for (int i = 0; i < tokens.size(); i++)
		{
			Object o = tokens.elementAt(i);
			if (isString(o))
			{
				kind |= KIND_STRING;
			} else if (isOperator(o))
			{
				OpToken op = (OpToken) o;
				if (op.isLogical())
				{
					kind |= KIND_LOGIC;
				}
			} else if (isBoolean(o))
			{
				kind |= KIND_BOOL;
			} else if (isArray(o))
			{
				kind |= KIND_ARRAY;
			} else if (isInteger(o))
			{
				kind |= KIND_INTEGER;
			}
		}
		/*
		 * Decide kind of expression:
		 * integers only -> arithmetic;
		 * strings without a logical operator -> string concatenation;
		 * booleans or logical operators, without strings and arrays -> logic;
		 * a lone array -> array value;
		 * anything else is illegal.
		 */
		if ((kind & KIND_INTEGER) != 0 && (kind & KIND_STRING) == 0
				&& (kind & KIND_ARRAY) == 0 && (kind & KIND_BOOL) == 0
				&& (kind & KIND_LOGIC) == 0)
		{
			kind = KIND_INTEGER;
		} else if ((kind & KIND_STRING) != 0 && (kind & KIND_LOGIC) == 0)
		{
			kind = KIND_STRING;
		} else if ((kind & KIND_BOOL) == 0 && (kind & KIND_LOGIC) == 0
				|| (kind & KIND_STRING) != 0 || (kind & KIND_ARRAY) != 0)
		{
			if ((kind & KIND_ARRAY) != 0 && (kind & KIND_STRING) == 0
					&& (kind & KIND_INTEGER) == 0 && (kind & KIND_BOOL) == 0
					&& (kind & KIND_LOGIC) == 0)
			{
				kind = KIND_ARRAY;
			} else
			{
				try
				{
					throw new Exception(errorMessages[ERROR_STMT_ILLEGAL]);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		} else
		{
			kind = KIND_BOOL;
		}

		Object result = null; /* result of evaluation */
		switch (kind)
		{
		case KIND_INTEGER:
		{
			while (tokens.size() > 1)
			{
				reduceArith(tokens);
			}
			result = popLast(tokens);
			break;
		}
		case KIND_STRING:
		{
			concatStrings(tokens);
			result = popLast(tokens);
			break;
		}
		case KIND_BOOL:
		{
			Vector stack = new Vector(); /* logic, post-fix */
			Vector operand = new Vector(); /* arithmetic beside a comparison */
			// For each operator whose isComparison() holds, the arithmetic run on its left (back to an
			// unmatched open bracket) and on its right (up to an unmatched close bracket) is
			// reduced to one value. The comparisons and logic are then reduced by reduceLogic. For
			// example, 1+1 > 1 becomes 2 > 1, which becomes true.
			while (tokens.size() > 0)
			{
				Object o = popFirst(tokens);
				operand.removeAllElements();
				if (isOperator(o) && ((OpToken) o).isComparison())
				{ 
					// reduce the arithmetic operand left of the operator
					int level = 0;
					while (stack.size() > 0)
					{
						Object o2 = popLast(stack);
						if (isOperator(o2))
						{
							OpToken op = (OpToken) o2;
							if (op.type == OP_CLOSE)
							{
								level++;
							}
							if (op.isLogical()
									|| (op.type == OP_OPEN && level == 0))
							{
								stack.addElement(o2);
								break;
							} else if (op.type == OP_OPEN)
							{
								level--;
							}
						}
						operand.insertElementAt(o2, 0);
					}

					while (operand.size() > 1)
					{
						reduceArith(operand);
					}

					if (operand.size() > 0)
					{
						stack.addElement(popFirst(operand));
					}
				}
				stack.addElement(o);
				operand.removeAllElements();
				if (isOperator(o) && ((OpToken) o).isComparison())
				{
					// reduce the arithmetic operand right of the operator
					int level = 0;
					while (tokens.size() > 0)
					{
						Object o2 = popFirst(tokens);
						if (isOperator(o2))
						{
							OpToken op = (OpToken) o2;
							if (op.type == OP_OPEN)
							{
								level++;
							}
							if (op.isLogical()
									|| (op.type == OP_CLOSE && level == 0))
							{
								tokens.insertElementAt(o2, 0);
								break;
							} else if (op.type == OP_CLOSE)
							{
								level--;
							}
						}
						operand.addElement(o2);
					}
					while (operand.size() > 1)
					{
						reduceArith(operand);
					}

					if (operand.size() > 0)
					{
						stack.addElement(popFirst(operand));
					}
				}
			}
			while (stack.size() > 1)
			{
				reduceLogic(stack);
			}
			result = popLast(stack);
			break;
		}
		case KIND_ARRAY:
		{
			/* the expression is a single array value */
			result = popLast(tokens);
			break;
		}
		default:
		{
			try
			{
				throw new Exception(errorMessages[ERROR_STMT_ILLEGAL]);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		}

		return result;
	}

	private Vector resolveTokens(Vector infixTokens, Hashtable args)
	{
		Vector values = new Vector();

		while (infixTokens.size() > 0)
		{
			Object o = popFirst(infixTokens);
			String str = (String) o;
			char c = str.charAt(0); // first char

			// The tokenizer keeps the surrounding quotes, so they are removed here.
			if (c == '"')
			{ // quoted text is taken verbatim
				/* remove left and right double quotes " */
				str = str.substring(1, str.length() - 1);
				o = new StringValue(str);
			} else if (isDelimiter(c))
			{
				o = new OpToken(str);
				if (((OpToken) o).type == OP_NONE)
				{
					try
					{
						throw new Exception(str
								+ errorMessages[ERROR_OPERATION_SYMBOL]);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			} else if (isDigit(c))
			{ // const
				o = new IntValue(str);
			} else if (str.charAt(str.length() - 1) == ')')
			{ // (
				/* has function call instead of variable */
				try
				{
					o = callFunction(str, args);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else if(str.charAt(str.length() - 1) == ']')
			{//[
				try
				{
					o = readArray(str, args);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}		
			else if (str.toLowerCase().equals("true")
					|| str.toLowerCase().equals("false"))
			{
				// Only "true" and "false" in any case are boolean literals; any other word is a
				// variable.
				o = new BoolValue(str); // only true/false case-insensitive
			} else
			{
				o = lookupVariable(str, args);
				// An unknown name prints an error and leaves null in the list. The evaluation that
				// follows then works with that null.
				if (o == null)
				{
					try
					{
						throw new Exception(str
								+ errorMessages[ERROR_NO_SUCH_VAR]);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			values.addElement(o);
		}
		return values;
	}

	// Combine values into one for strings
	private static void concatStrings(Vector v)
	{
		StringBuffer sb = new StringBuffer();
		// Only values are appended; every operator token, including +, is skipped.
		while (v.size() > 0)
		{
			Object o = popFirst(v);
			if (!(o instanceof OpToken))
			{
				sb.append(((Value) o).describe());
			}
		}
		v.insertElementAt(new StringValue(sb.toString()), 0);
	}

	// Reduce the values with operations for arithmetic expressions
	private void reduceArith(Vector infixTokens)
	{
		/* number of parameters is one */
		if (infixTokens.size() == 1)
		{
			return;
		}
		Object first = popFirst(infixTokens);
		if (first instanceof OpToken)
		{
			OpToken op = (OpToken) first; /* ( + - */
			// The inner part is reduced first. If the next token is the closing bracket, the pair
			// collapses to its single value; otherwise it is re-queued behind the bracket and
			// reduced again.
			if (op.type == OP_OPEN)
			{
				reduceArith(infixTokens);
				Object firstLeft = popFirst(infixTokens);
				Object firstRight = popFirst(infixTokens);
				if ((firstRight instanceof OpToken)
						&& ((OpToken) firstRight).type == OP_CLOSE)
				{
					//right-brace behind left-brace, no need to continue
					infixTokens.insertElementAt(firstLeft, 0);
				} else
				{
					//otherwise, recursive calculate operation after left-brace
					infixTokens.insertElementAt(firstRight, 0);
					infixTokens.insertElementAt(firstLeft, 0);
					infixTokens.insertElementAt(first, 0);
					reduceArith(infixTokens);
				}
			} else if (op.type == OP_ADD)
			{
				/* unary plus is dropped */
				reduceArith(infixTokens);
				return;
			} else if (op.type == OP_SUB)
			{
				/* unary minus */
				Object value = popFirst(infixTokens);
				// When a minus is not directly followed by an integer, the rest is reduced first
				// and then the minus is applied to the result.
				if (!(value instanceof IntValue))
				{// if not a value
					infixTokens.insertElementAt(value, 0);
					/* reduce the rest of items after - */
					reduceArith(infixTokens);
					infixTokens.insertElementAt(first, 0); // restore operator
															// -
					reduceArith(infixTokens);
					return;
				}
				IntValue result = new IntValue(-((IntValue) value).value);
				infixTokens.insertElementAt(result, 0);
			}
		} else if (first instanceof IntValue)
		{
			/* second item is arithmetic operator */
			OpToken op = (OpToken) popFirst(infixTokens);
			Object second = popFirst(infixTokens);

			if (op.type == OP_MUL || op.type == OP_DIV)
			{
				if (second instanceof IntValue)
				{
					int val1 = ((IntValue) first).value;
					int val2 = ((IntValue) second).value;
					// Integer division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3.
					IntValue result = new IntValue(op.type == OP_MUL ? val1 * val2 : val1 / val2);
					infixTokens.insertElementAt(result, 0);
					return;
				}
			} else if (op.type == OP_ADD || op.type == OP_SUB)
			{
				// add or subtract only when no '*' or '/' follows
				boolean simpleReduction = false;
				if (second instanceof IntValue)
				{
					// This gives * and / precedence. In 1+2*3, the 2 is followed by *, so [2,*,3]
					// is reduced to 6 first, then [1,+,6] gives 7.
					if (infixTokens.size() == 0)
					{
						simpleReduction = true;
					} else
					{
						Object next = popFirst(infixTokens);
						if (next != null)
						{
							if (((OpToken) next).type != OP_MUL
									&& ((OpToken) next).type != OP_DIV)
							{
								simpleReduction = true;
							}
							infixTokens.insertElementAt(next, 0);
						}
					}
				}
				if (simpleReduction)
				{
					int val1 = ((IntValue) first).value;
					int val2 = ((IntValue) second).value;
					IntValue result = new IntValue(op.type == OP_ADD ? val1 + val2 : val1 - val2);
					infixTokens.insertElementAt(result, 0);
					return;
				}
			} else if (op.type == OP_CLOSE)
			{
				if (second != null)
				{
					infixTokens.insertElementAt(second, 0);
				}
				infixTokens.insertElementAt(op, 0);
				infixTokens.insertElementAt(first, 0);
				return;
			} else
			{
				return;
			}

			// This puts back the right operand and reduces the rest. The operator and the left
			// operand are then restored and the expression is reduced again.
			infixTokens.insertElementAt(second, 0);
			/* keep reading */
			reduceArith(infixTokens);
			infixTokens.insertElementAt(op, 0);
			infixTokens.insertElementAt(first, 0);
			reduceArith(infixTokens);
		}
	}

	// Reduce values with logic operations
	private void reduceLogic(Vector infixTokens)
	{
		/* number of parameters is one */
		if (infixTokens.size() == 1)
		{
			return;
		}
		Object first = popFirst(infixTokens);
		if (first instanceof OpToken)
		{
			OpToken op = (OpToken) first;
			if (op.type == OP_OPEN)
			{
				reduceLogic(infixTokens);
				Object firstLeft = popFirst(infixTokens);
				Object firstRight = popFirst(infixTokens);
				if ((firstRight instanceof OpToken)
						&& ((OpToken) firstRight).type == OP_CLOSE)
				{
					//right-brace behind left-brace, not need to continue
					infixTokens.insertElementAt(firstLeft, 0);
				} else
				{
					//otherwise, recursive calculate operation after left-brace
					infixTokens.insertElementAt(firstRight, 0);
					infixTokens.insertElementAt(firstLeft, 0);
					infixTokens.insertElementAt(first, 0);
					reduceLogic(infixTokens);
				}
			} else if (op.type == OP_NOT)
			{
				/* unary logic */
				Object value = popFirst(infixTokens);
				if (!(value instanceof BoolValue))
				{
					infixTokens.insertElementAt(value, 0);
					reduceLogic(infixTokens); // should continue to reduce the
											// rest
					infixTokens.insertElementAt(first, 0); // restore operator
					reduceLogic(infixTokens);
					return;
				}
				BoolValue result = new BoolValue(!((BoolValue) value).value);
				infixTokens.insertElementAt(result, 0);
			}
		}
		else if (first instanceof IntValue)
		{
			/* second item is comparison operator */
			int val1 = ((IntValue) first).value;
			// Compares two integers. An operator that is not a comparison gives false.
			OpToken op = (OpToken) popFirst(infixTokens);
			Object right = popFirst(infixTokens);
			int val2 = ((IntValue) right).value;
			boolean opVal = false;
			if (op.type == OP_GT)
			{
				opVal = val1 > val2;
			} else if (op.type == OP_LT)
			{
				opVal = val1 < val2;
			} else if (op.type == OP_GE)
			{
				opVal = val1 >= val2;
			} else if (op.type == OP_LE)
			{
				opVal = val1 <= val2;
			} else if (op.type == OP_NE)
			{
				opVal = val1 != val2;
			} else if (op.type == OP_EQ)
			{
				opVal = val1 == val2;
			}
			BoolValue result = new BoolValue(opVal);
			infixTokens.insertElementAt(result, 0);
		} else if (first instanceof BoolValue)
		{
			/* second item is logical operator */
			OpToken op = (OpToken) popFirst(infixTokens);

			Object second = popFirst(infixTokens);
			if (op.type == OP_AND)
			{
				if (second instanceof BoolValue)
				{
					boolean opval = ((BoolValue) first).value
							&& ((BoolValue) second).value;
					BoolValue result = new BoolValue(opval);
					infixTokens.insertElementAt(result,0);
					return;
				}
				infixTokens.insertElementAt(second, 0);
				/* keep reading */
				reduceLogic(infixTokens);
				infixTokens.insertElementAt(op, 0);
				infixTokens.insertElementAt(first, 0);
				reduceLogic(infixTokens);
			}
			else if(op.type == OP_OR)
			{
				// 'or' is reduced only when no 'and' follows
				boolean simpleReduction = false;
				if(second instanceof BoolValue)
				{
					if(infixTokens.size() == 0)
					{
						simpleReduction = true;
					}
					else
					{
						Object next = popFirst(infixTokens);
						// A token after a value is expected to be an operator; anything else keeps
						// the or from being reduced here.
						if (next instanceof OpToken && ((OpToken) next).type != OP_AND)
						{
							simpleReduction = true;
						}
						infixTokens.insertElementAt(next, 0);
					}
				}
				if(!simpleReduction)
				{
					infixTokens.insertElementAt(second, 0);
					//keep reading
					reduceLogic(infixTokens);
					infixTokens.insertElementAt(op, 0);
					infixTokens.insertElementAt(first, 0);
					reduceLogic(infixTokens);
				}
				else
				{
					boolean opVal = ((BoolValue) first).value || ((BoolValue) second).value;

					BoolValue result = new BoolValue(opVal);
					infixTokens.insertElementAt(result,0);
				}
			}
			else if (op.type == OP_CLOSE)
			{
				if (second != null)
				{
					infixTokens.insertElementAt(second, 0);
				}
				infixTokens.insertElementAt(op, 0);
				infixTokens.insertElementAt(first, 0);
				return;
			}
		}
	}

	private Object callFunction(String expression, Hashtable args)
	{
		String parameters;
		Object result = null;
		Vector actualArgs = new Vector();

		// A null expression means running the whole program from its first line.
		if (expression == null)
		{
			return executeFrom(0);
		}
		/* text between the first ( and the last ) */
		parameters = expression.substring(expression.indexOf('(') + 1,
				expression.lastIndexOf(')'));

		// Arguments are split at top-level comma tokens. Commas nested inside a call or an index
		// stay inside that token.
		if (parameters.length() != 0)
		{
			Vector actualArgsTokens = tokenize(parameters);
			while (actualArgsTokens.size() > 0)
			{
				StringBuffer sb = new StringBuffer();
				while (actualArgsTokens.size() > 0)
				{
					Object o = popFirst(actualArgsTokens);
					String str = o.toString();
					char c = str.charAt(0); // first char

					if (c != ',')
					{ // ',' separates arguments
						sb.append(str);
					} else
					{
						break;
					}
				}
				String str = sb.toString();
				Object el = evaluate(str, args);
				if (el == null)
				{
					/* failed in evaluation, evaluate null */
					try
					{
						throw new Exception(errorMessages[ERROR_METHOD_PARAM]
								+ str);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
					/* still pushed, as null, so the arguments after it keep their places */
					actualArgs.insertElementAt(el, 0);
				} else
				{
					/* push parameters into Vector of method arguments */
					actualArgs.insertElementAt(el, 0);
				}
			}
		}

		String fname = firstWord(expression); // command name

		// Built-in names are "x" followed by a hex number, so "xa" calls command 10. A name whose
		// tail is not hex only prints the parse exception and returns null.
		if (fname.startsWith("x"))
		{
			// call built-in method, numbered in hex after the 'x'
			int cmd;
			try
			{
				cmd = Integer.parseInt(fname.substring(1), 16);
				result = callBuiltin(actualArgs, cmd); // push parameters to
														// method
			} catch (NumberFormatException e)
			{
				e.printStackTrace();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			/* method invoked is not built-in */
			try
			{
				throw new Exception(errorMessages[ERROR_NO_SUCH_METHOD]);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/* array indexing */
	private Vector evalIndices(String variable, Hashtable args)
	{
		Vector indexVec = new Vector();
		StringBuffer buf = new StringBuffer();

		// get [80,80][1][2]
		variable = variable.substring(variable.indexOf('['));

		// get following indices in array
		// (the brackets of an index inside an index, as in a[b[1]], stay in its text)
		int level = 0;
		for (int i = 0; i < variable.length(); i++)
		{
			char c = variable.charAt(i);
			if (c == '[' && level++ == 0)
			{
				// skip this
			} else if (c == ']' && --level == 0)
			{
				// we got an index, calculate the expression
				Object o = evaluate(buf.toString(), args);
				// An index expected to evaluate to an integer is read as one with IntValue by the
				// callers.
				if (isString(o))
				{
					try
					{
						throw new Exception(errorMessages[ERROR_DATA_TYPE]);
					} catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				indexVec.addElement(o);
				buf.setLength(0);
			} else
			{
				buf.append(c);
			}
		}
		return indexVec;
	}

	// array assignment x[3][y+1]= 4 * 5 + x[2], or declaration x[3][4]
	private void assignArray(String statement, Hashtable args)
	{
		final Vector tokens;
		String varName;
		Vector indicesHolder;
		int indices[];
		String name;
		/* a, a[3+4], a[x[2],y+1] */
		tokens = tokenize(statement);
		/* a[3+4] */
		Object target = popFirst(tokens); // get array name, with array index

		/* a [3+4] */
		/* return a */
		name = firstWord(target.toString());
		
		varName = name.toLowerCase();

		indicesHolder = evalIndices(target.toString(), args);
		indices = new int[indicesHolder.size()];
		for (int i = indices.length - 1; i >= 0; i--)
		{
			indices[i] = ((IntValue) popLast(indicesHolder)).value;
		}		
		/* a [3+4] = */
		if (tokens.size() != 0 // more tokens, not starting with ':', mean an assignment
				&& ((String) popFirst(tokens)).charAt(0) != ':') 
		{
			// Only the given table is searched, so an array must be declared in the same variable
			// table it is used from.
			Object data = args.get(varName); // a primary name
			if (data != null && data instanceof ArrayValue)
			{
				String rightStr = statement.substring(statement.indexOf('=') + 1);

				Object rhs = evaluate(rightStr, args);
				/* walk down to the addressed element */
				ArrayValue node = (ArrayValue) data; /* root */

				// The indices walk down the nested arrays, and the value is stored at the first
				// one-dimensional level.
				for (int i = 0; i < indices.length; i++)
				{
					if (node.dimensions == 1)
					{
						node.elements[indices[i]] = (Value) rhs; /* last calculation */
					} else
					{
						node = (ArrayValue) node.elements[indices[i]];
					}
				}
			}
		}
		else
		{	
			args.put(varName, new ArrayValue(indices));
		}
	}

	// reads a[i][j]
	private Object readArray(String access, Hashtable args)
	{
		String variable = firstWord(access);
		String varName = variable.toLowerCase();
		Vector indicesHolder = evalIndices(access, args);
		int indices[] = new int[indicesHolder.size()];
		for (int i = indices.length - 1; i >= 0; i--)
		{
			indices[i] = ((IntValue) popLast(indicesHolder)).value;
		}

		Object data = args.get(varName);
		if (data != null && data instanceof ArrayValue)
		{
			ArrayValue node = (ArrayValue) data; /* root */

			// Giving fewer indices than there are dimensions returns the inner array instead of an
			// element.
			for (int i = 0; i < indices.length; i++)
			{
				if (node.dimensions == 1)
				{
					return node.elements[indices[i]];
				}
				node = (ArrayValue) node.elements[indices[i]];
			}

			return node;
		} else
		{
			return null; /* invalid access */
		}
	}

	public static void putGlobal(String key, IntValue v)
	{
		globals.put(key, v);
	}

	/**
	 * A missing key is created with the value 0 and stored, so reading a global also defines it.
	 */
	public static IntValue getGlobal(String key)
	{
		IntValue value;
		if (globals.containsKey(key))
		{
			value = (IntValue) globals.get(key);
		} else
		{
			value = new IntValue(0);
			putGlobal(key, value);
		}
		return value;
	}

	/**
	 * Returns null when there are no globals. Otherwise keys are at even slots and values at odd
	 * slots; for example, 3 globals give an array of length 6.
	 */
	public static Object[] dumpGlobals()
	{
		if (globals.size() == 0)
		{
			return null;
		}
		System.out.println("globalValueHT.size() = " + globals.size());

		// Two slots are needed per global, one for the key and one for the value.
		Object[] list = new Object[globals.size() << 1];
		Enumeration keysEnum = globals.keys();
		int count = 0;
		while (keysEnum.hasMoreElements())
		{
			String key = (String) keysEnum.nextElement();
			list[count << 1] = key;
			list[(count << 1) + 1] = globals.get(key);
			count++;
		}

		System.out.println("count = " + count);
		return list;
	}

	private Value callBuiltin(Vector args, int cmd)
	{
		switch (cmd)
		{
		case 0x0: /* print */
		{
			Value value = (Value) popLast(args);
			System.out.print(value.describe());
			return null;
		}
		case 0x1: /* println */
		{
			Value value = (Value) popLast(args);
			// With no argument, println prints an empty line.
			String s = value == null ? null : value.describe();
			if (s == null)
				System.out.println();
			else
				System.out.println(s);
			return null;
		}
		case 0x2: /* min */
		{
			int a = popInt(args);
			int b = popInt(args);
			return new IntValue(a > b ? b : a);
		}

		case 0x3: /* max */
		{
			int a = popInt(args);
			int b = popInt(args);
			return new IntValue(a > b ? a : b);
		}

		case 0x4: /* size */
		{
			ArrayValue array = (ArrayValue) popLast(args);
			return new IntValue(array.elements.length);
		}

		case 0x5: /* abs */
		{
			return new IntValue(Math.abs(popInt(args)));
		}

		case 0x6: /* rand */
		{
			int a = popInt(args);
			int b = popInt(args);
			return new IntValue(GameUtil.randomInRange(a, b));
		}

		case 0x7: /* rem */
		{
			int a = popInt(args);
			int b = popInt(args);
			return new IntValue(a % b);
		}

		case 0x8: /* length */
		{
			// Any value is converted with toString before its length is taken.
			return new IntValue(popLast(args).toString().length());
		}
		case 0x9: /* setglobal */
		{
			// The first argument is the key and the second is the integer value.
			String key = popString(args);
			IntValue value = (IntValue) popLast(args);
			putGlobal(key, value);
			return null;
		}

		case 0xA: /* getglobal */
		{
			return getGlobal(popString(args));
		}
		
		// Any command number not handled here goes to the host with the remaining arguments. A
		// host exception is printed and the call yields null.
		default:
		{
			try
			{
				return host.invoke(args, cmd);
			} catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}
		}
	}
}
