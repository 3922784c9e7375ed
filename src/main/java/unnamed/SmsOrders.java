/*
 * Builds SMS billing details for a price from a bundled resource file. createOrder checks the ids
 * and the price. buildOrderFields then reads the resource, looks up keyed lines, decodes some
 * values and picks one charge code at random from those listed for that price. The code is joined
 * with the ids, either as plain text or through a five-character base-62 encoding when the
 * short-code flag is "1". The resulting fields are copied into an SmsInfo, and the only state the
 * methods share is the Random used for picking.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

/**
 * 短信计费信息生成
 * 
 *
 */
public final class SmsOrders
{
    
    private static final Random random = new Random();
    
    /**
     * 查找收费代码
     * @param cpId
     * @param gameId
     * @param actionId
     * @param modelId
     * @param price
     * @return
     */
    private static String[] buildOrderFields(String cpId, String gameId, String actionId, String modelId,
                                             int price)
    {
        String content = "", codeStr = "";
        try
        {
            content = readConfigFile();
            // Only an IOException from reading is turned into an IllegalArgumentException.
            codeStr = findConfigValue(content, "DJSMSCode3");
        }
        catch (IOException e)
        {
            IOException ex = e;
            e.printStackTrace();
            throw new IllegalArgumentException("未找到收费代码！");
        }
        if(codeStr != null && codeStr.length() != 0)
        {
            String codestr = decodeText(codeStr);
            Vector v1 = new Vector();
            String token = ";";
            String s = codestr;
            int start = 0;
            int tokenLength = token.length();
            int next = 0;
            // Splits the decoded text on ';' by hand and keeps empty fields: "a;;b" gives "a", "",
            // "b", and a trailing ';' adds a final empty string.
            while(s.indexOf(token, next) >= next)
            {
                next = s.indexOf(token, next);
                if(next == start)
                {
                    v1.addElement("");
                }
                else
                {
                    String sNext = s.substring(start, next);
                    v1.addElement(sNext);
                }
                start = next + tokenLength;
                next = start;
            }
            if(start < s.length())
            {
                v1.addElement(s.substring(start));
            }
            else
            {
                v1.addElement("");
            }
            String tmp[] = new String[v1.size()];
            v1.copyInto(tmp);
            start = 0;
            v1 = new Vector();
            String sPrices[] = tmp;
            // Each entry is read as code|price, and entries with no '|' or with '|' at position 0
            // are skipped. When the price matches, the part before the bar is collected, so for
            // price 4 an entry "X|4" adds "X". A price part that is not a number throws
            // NumberFormatException.
            for(int i = 0; i < sPrices.length; i++)
            {
                int index = -1;
                if((index = sPrices[i].indexOf("|")) > 0)
                {
                    if(price == Integer.parseInt(sPrices[i].substring(index + 1)))
                    {
                        // start is reused here as a found flag.
                        start = 1;
                        v1.addElement(sPrices[i].substring(0, index));
                    }
                }
            }
            if(start == 0)
            {
                throw new IllegalArgumentException("必须提供至少一个收费代码！");
            }
            if(start != 0)
            {
                int len = v1.size();
                // The random value is made non-negative and reduced modulo the number of matches
                // to pick one code; with 3 matches and 7 from nextInt, index 1 is used.
                start = random.nextInt();
                if(start < 0)
                {
                    start = -start;
                }
                start %= len;
                String code = (String) v1.elementAt(start);
                codeStr = String.valueOf(price);
                
                String hData = decodeText(findConfigValue(content, "DJSMSDest3"));
                
                String rhRequest0 = findConfigValue(content, "DJSMSDesc3");
                
                String s1 = "#MONEY#";
                StringBuffer buf = new StringBuffer();
                int index = -1;
                String str = rhRequest0;
                // Only the first #MONEY# placeholder is replaced by the price, and a description
                // without one is used unchanged.
                if((index = str.indexOf(s1)) != -1)
                {
                    str = buf.append(str.substring(0, index)).append(codeStr).append(str.substring(index + s1.length())).toString();
                }
                
                String configCPID = findConfigValue(content, "DJSMSShortCode3");
                // A value of "1" selects the short form, where the ids are packed by encodeId. Any
                // other value, including a missing line that yields null, gives the long form of
                // plain concatenation.
                boolean shortCode = "1".equals(configCPID);
                
                String cid = decodeText(findConfigValue(content, "DJSMSChan3"));
                
                if(shortCode)
                {
                    cpId = encodeId(cpId, gameId, cid);
                    // In the short form, the encoded id replaces cpId and gameId is reused to hold
                    // the full charge content.
                    gameId = code + cpId;
                }
                else
                {
                    gameId = code + cpId + gameId + actionId + modelId + cid;
                }
                
                String free = decodeText(findConfigValue(content, "DJSMSFree3"));
                
                // createOrder reads these fields by position: destination, content, price, tip,
                // the constant "2" that turns on the free fields, and the free number.
                return new String[] { hData, gameId, codeStr, str, "2", free };
            }
        }
        else
        {
            throw new IllegalArgumentException("必须提供至少一个收费代码！");
        }
        
        return null;
    }
    
    /**
     * 产生SMS计费信息
     * @param cpID 厂商ID，3位字符串
     * @param gameID 游戏ID，3位字符串
     * @param actionID 动作ID，2位字符串，为null表示不区分动作
     * @param modelID 机型ID，3位字符串，为null表示不区分机型
     * @param price 价格
     * @return 计费信息
     */
    public static SmsInfo createOrder(String cpID, String gameID, String actionID, String modelID,
                                      int price)
    {
        // Each id must be exactly three characters that Integer.parseInt accepts, so a leading
        // sign, as in "-12", also passes.
        if(cpID == null || gameID == null || cpID.length() != 3 || gameID.length() != 3 ||
                        !isNumeric(cpID) || !isNumeric(gameID))
        {
            throw new IllegalArgumentException("无效厂商、游戏ID！");
        }
        if(actionID != null && (actionID.length() != 2 || !isNumeric(actionID)))
        {
            throw new IllegalArgumentException("无效动作ID！");
        }
        if(modelID != null && (modelID.length() != 3 || !isNumeric(modelID)))
        {
            throw new IllegalArgumentException("无效机型ID！");
        }
        
        // Valid prices are the even values from 2 to 30; for example, 0, 7 and 31 are rejected.
        if(price <= 0 || price > 30)
        {
            throw new IllegalArgumentException("无效计费金额！");
        }
        if(price % 2 != 0) // 必须为2的倍数
        {
            throw new IllegalArgumentException("无效计费金额！");
        }
        
        SmsInfo result = new SmsInfo();
        // Null action and model ids are replaced by "00" and "000" before the content is built.
        String[] data = buildOrderFields(cpID, gameID, actionID == null ? "00" : actionID,
                        modelID == null ? "000" : modelID, price);
        result.chargeNumber = data[0];              // 计费号码
        result.chargeContent = data[1];             // 计费内容
        result.unitPrice = Integer.parseInt(data[2]);   // 单价
        result.chargeTip = data[3];                 // 计费提示
        // buildOrderFields returns the price itself as the unit price, so this count works out to
        // 1.
        result.chargeCount = price / result.unitPrice;  // 实际发送条数
        if("2".equals(data[4]))                     // 支持免费版
        {
            result.freeNumber = data[5];            // 免费号码
            result.freeContent = result.chargeContent;  // 免费内容
            result.enabled = true;
        }
        return result;
    }
    
    /**
     * 判断字符串能否解析为整数
     * @param str
     * @return
     */
    private static boolean isNumeric(String str)
    {
        try
        {
            Integer.parseInt(str);
        }
        catch (Exception e)
        {
        	Exception ex = e;
            return false;
        }
        return true;
    }
    
    /**
     * 读取配置文件内容
     * @return
     * @throws IOException
     */
    private static String readConfigFile() throws IOException
    {
        StringBuffer sb = new StringBuffer();
        InputStream input = null;
        try
        {
            // The leading '/' makes the resource path absolute, so it is looked up from the root.
            input = (new Object()).getClass().getResourceAsStream("/dcn.bin");
            byte[] buf = new byte[512];
            int len = 0;
            while((len = input.read(buf)) > 0)
            {
                // The input is decoded as UTF-8 in chunks of up to 512 bytes.
                sb.append(new String(buf, 0, len, "UTF-8"));
            }
        }
        finally
        {
            if(input != null)
            {
                input.close();
            }
        }
        // Carriage returns become spaces, so CRLF lines still split on '\n', and the trim in
        // findConfigValue removes the leftover space.
        return sb.toString().replace('\r', ' ');
    }
    
    /**
     * 在资源配置文件中查找对应属性
     * @param content 文件内容
     * @param property 属性名
     * @return 属性值
     */
    private static String findConfigValue(String content, String property)
    {
        int newlinePos = 0, start = 0;
        newlinePos = content.indexOf("\n");
        String line;
        // Only lines ended by '\n' are searched, and the scan stops at once if the content starts
        // with '\n'.
        while(newlinePos > 0)
        {
            line = content.substring(start, newlinePos).trim();
            // Matching is by prefix, so property "a" also matches a line "ab:1" and returns "1".
            // The value is everything after the first ':', and a line with no ':' is returned
            // whole.
            if(line.startsWith(property))
            {
                return line.substring(line.indexOf(':') + 1);
            }
            start = newlinePos + 1;
            newlinePos = content.indexOf("\n", start);
        }
        return null;
    }
    
    /**
     * 解密配置文本（去掉末字符，数字和大写字母移位）
     * @param s
     * @return
     */
    private static String decodeText(String s)
    {
        // The last character is dropped first, so s must be non-empty. Digits 0-2 then move up by
        // 7 and 3-9 down by 3, while letters A-C move up by 23 and D-Z down by 3, each staying in
        // its own range. For example, '1' becomes '8' and 'E' becomes 'B', and other bytes pass
        // through unchanged.
        s = s.substring(0, s.length() - 1);
        byte[] bs = s.getBytes();
        byte[] array = new byte[bs.length];
        for(int i = 0; i < bs.length; i++)
        {
            byte b = bs[i];
            if(b >= '0' && b <= '9')
            {
                if(b <= '2')
                {
                    b = (byte) (b + 7);
                }
                else
                {
                    b = (byte) (b + -3);
                }
            }
            else if(b >= 'A' && b <= 'Z')
            {
                if(b <= 'C')
                {
                    b = (byte) (b + 23);
                }
                else
                {
                    b = (byte) (b + -3);
                }
            }
            array[i] = b;
        }
        
        return new String(array);
    }
    
    /**
     * 将厂商、游戏、渠道ID编码为62进制字符串，不足5位时前补0
     * @param cpId
     * @param gameId
     * @param channelId
     * @return
     */
    private static String encodeId(String cpId, String gameId, String channelId)
    {
        String str = cpId + gameId + channelId;
        int ncode = Integer.parseInt(str);
        // 62^5 - 1 = 916132831 is the largest number that fits in five base-62 digits, so the
        // padded result is exactly five characters.
        if(ncode > 916132831)
        {
            throw new IllegalArgumentException("cpId:" + cpId + "gameId:" + gameId + "channelId:" +
                            channelId + ", too large! unsupports!@_@");
        }
        byte buf[] = new byte[200];
        int idx = 0;
        int rem = 0;
        int start = 0;
        do
        {
            // Digit values 0-9 map to '0'-'9', 10-35 to 'A'-'Z' and 36-61 to 'a'-'z', least
            // significant first; for 100, the remainder 38 gives 'c', then 1 gives '1'.
            rem = ncode % 62;
            byte b;
            if(rem >= 10 && rem < 36)
            {
                b = (byte) ((65 + rem) - 10);
            }
            else if(rem >= 36 && rem < 62)
            {
                b = (byte) ((97 + rem) - 36);
            }
            else
            {
                b = (byte) (48 + rem);
            }
            buf[idx++] = b;
            // For non-negative ncode, (ncode - rem) / 62 equals ncode / 62, and the loop ends once
            // the quotient is 0.
            start = ncode < 62 ? 0 : (ncode - rem) / 62;
            ncode = start;
        }
        while(start > 0);
        // The digits are reversed into most-significant-first order and the unused zero bytes are
        // dropped, so 100 gives "1c", which is padded here to "0001c".
        byte cbuf[] = filterPositiveBytes(buf);
        String sback = new String(cbuf);
        idx = 5 - sback.length();
        if(idx != 0)
        {
            StringBuffer b = new StringBuffer();
            for(int i = 0; i < idx; i++)
            {
                b.append('0');
            }
            
            b.append(sback);
            sback = b.toString();
        }
        return sback;
    }
    
    private static byte[] filterPositiveBytes(byte[] array)
    {
        // Reverses the whole array, then keeps the last pos bytes, where pos counts the positive
        // bytes. This works because the positive bytes sit at the front of the input, so after
        // reversal they sit at the end.
        byte back[] = new byte[array.length];
        int pos = 0;
        for(int i = 0; i < array.length; i++)
        {
            byte b = array[i];
            if(b > 0)
            {
                pos++;
            }
            back[array.length - i - 1] = b;
        }
        
        byte backTmp[] = new byte[pos];
        for(int i = 0; i < pos; i++)
        {
            backTmp[i] = back[(back.length - pos) + i];
        }
        
        return backTmp;
    }
}
