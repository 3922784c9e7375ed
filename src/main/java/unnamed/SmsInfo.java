package unnamed;

/**
 * 短信开关信息
 *
 */
public final class SmsInfo {
    /**
     * Controls whether the remaining fields are saved: they are stored only when this is below the
     * version passed to save and load.
     */
    public int version = 0;
    public int status = 0;
    public long timestamp;

    public int unitPrice;
    
    public boolean enabled;

    // 免费短信
    public String freeNumber = "";
    public String freeContent = "";

    // 收费短信
    public String chargeNumber = "";
    public String chargeContent = "";
    public String chargeTip = "";
    public int chargeCount;

    public final String toString(){
        StringBuffer buff=new StringBuffer();
        buff.append("免费号码:").append(freeNumber).append("\n");
        buff.append("免费内容:").append(freeContent).append("\n");
        buff.append("收费号码:").append(chargeNumber).append("\n");
        buff.append("收费内容:").append(chargeContent).append("\n");
        buff.append("收费条数:").append(chargeCount).append("\n");
        buff.append("收费单价:").append(unitPrice).append("\n");
        buff.append("收费提示语:").append((chargeTip)).append("\n\n");
        return buff.toString();
    }
}
