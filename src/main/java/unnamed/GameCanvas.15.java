package unnamed;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements HostCallback, Runnable
{
    public static GameCanvas instance;
    public static byte screenState;
    private static MusicPlayer musicPlayer;
    public static boolean soundOn;
    private static SpriteInfo[] buffs;
    private static Region[] debuffs;
    static ItemDescriptor[] equipTemplates;
    static ItemName[] bossTypes;
    public static int globalScore;
    private static boolean hasSaveRecord;

    private final Font font = UiResources.defaultFont;
    private final int fontHeight = font.getHeight();
    private final int chineseCharWidth = font.charWidth('你');
    private byte mode;
    private Image bgImage2;
    private final byte[] levelPercents = new byte[]
    {
        0, 25, 50, 75, 100
    };
    private ScrollingText scrollText;
    private String[] saveSlotInfo = new String[]
    {
        "", "", ""
    };
    private int[] saveSlotIds = new int[]
    {
        -1, -1, -1
    };
    private String[] saveSlotNames2 = new String[]
    {
        "zsdhhAuto", "zsdhh0", "zsdhh1"
    };
    private boolean paused;
    private boolean cursorMoved;
    private int cameraX2;
    private int columnCount;
    byte displayMode;
    private int cameraShift;
    private int pageIndex;
    private int cursorOffset;
    private int cameraX3;
    private int agility;
    private ScrollingText[] buttons = new ScrollingText[3];
    private int[][] counters = new int[2][3];
    private int gridSpacing = 35;
    private String[] lines;
    private int charPixelsShown = 0;
    private int lineIndex = 0;
    private boolean autoClose;
    private int bossX;
    private int bossY;
    private int ammo;
    private int detailWidth;
    private ItemData[] slots;
    private int taskCount;
    private final int boardSize;
    private Vector actorList = new Vector(100, 20);
    private Vector actionList = new Vector(5, 1);
    private int cameraX;
    public PlayerRole player;
    public boolean exitRequested;
    private int gridSize;
    private int rowHeight = 11;
    private int mapLevel = 2;
    private int bagOffset;
    private byte pressAnim;
    private byte armorLevel;
    private int lastIndex;

    private static int currentYear()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(1);
    }

    private static int currentMonth()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Calendar field 2 is MONTH, which counts from 0, hence the +1.
        return calendar.get(2) + 1;
    }

    private static int currentDay()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(5);
    }

    private static int currentHour()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Field 11 is HOUR_OF_DAY, a 0 to 23 hour.
        return calendar.get(11);
    }

    private static int currentMinute()
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        return calendar.get(12);
    }

    private void sendCommand3(int v, int c, int a)
    {
        this.player.commandQueue.add(new Gem(v, c, a));
    }

    private void sendAction(int action, int target)
    {
        this.player.commandQueue.add(new ItemCount(action, target));
    }

    private boolean isSetupDone()
    {
        // Without a save record the score is reset and setup runs. The flag is read again
        // afterwards, so setup can change the result.
        if (!GameCanvas.hasSaveRecord)
        {
            GameCanvas.globalScore = 0;
            this.initSetup();
        }
        return GameCanvas.hasSaveRecord;
    }

    private void readRecordNames(final String name)
    {
        try
        {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
                return;

            // Layout is the three slot strings as UTF, then the three slot ids as single bytes,
            // the same order writeRecordNames uses. An empty store leaves the defaults untouched.
            final ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
            final DataInputStream dis = new DataInputStream(in);
            for (int j = 0, count = this.saveSlotInfo.length; j < count; ++j)
                this.saveSlotInfo[j] = dis.readUTF();

            for (int j = 0, count = this.saveSlotIds.length; j < count; ++j)
                this.saveSlotIds[j] = dis.readByte();

            dis.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("readRecordNames");
            return;
        }
    }

    private void writeRecordNames(final String name)
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(out);
            for (int i = 0; i < this.saveSlotInfo.length; ++i)
                dos.writeUTF(this.saveSlotInfo[i]);

            for (int i = 0; i < this.saveSlotIds.length; ++i)
                dos.writeByte(this.saveSlotIds[i]);

            final byte[] data = out.toByteArray();
            // Record id 1 is the only record ever used: the first save adds it and later saves
            // overwrite it.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            dos.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void readSaveRecord(final String name)
    {
        try
        {
            final RecordStore store;
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0)
                return;

            // Fields are read in exactly the order writeSaveRecord writes them. Any change to one
            // side must be mirrored in the other, or every later field is misread.
            final ByteArrayInputStream in = new ByteArrayInputStream(store.getRecord(1));
            final DataInputStream dis = new DataInputStream(in);
            this.player = PlayerRole.read(dis);
            final int globalCount = dis.readInt();
            for (int i = 0; i < globalCount; ++i)
            {
                final String key = dis.readUTF();
                final int value = dis.readInt();
                ScriptInterpreter.putGlobal(key, new IntValue(value));
            }
            final int count = dis.readInt();
            if (this.slots == null)
                this.initSlots();
            // taskCount comes straight from the record, so slots must hold at least count entries.
            // Existing ItemData objects are replaced rather than updated.
            this.taskCount = count;
            for (int i = 0; i < count; ++i)
                this.slots[i] = new ItemData();

            for (int i = 0; i < count; ++i)
            {
                this.slots[i].count = dis.readInt();
                this.slots[i].enabled = dis.readBoolean();
                this.slots[i].code = dis.readUTF();
                this.slots[i].title = dis.readUTF();
                this.slots[i].description = dis.readUTF();
                this.slots[i].locked = dis.readBoolean();
            }
            this.readExtra(dis);
            // These three trail the extra block, so readExtra must consume exactly what writeExtra
            // wrote.
            this.ammo = dis.readInt();
            this.pressAnim = dis.readByte();
            this.armorLevel = dis.readByte();
            dis.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private void writeSaveRecord(final String name)
    {
        try
        {
            final RecordStore store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream bos = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(bos);
            this.player.write(dos);
            // globals come as alternating key / value entries
            final Object[] globals;
            // Entries alternate key, value, so the pair count is half the length: 6 entries give 3
            // pairs, with keys at 0, 2, 4 and values at 1, 3, 5.
            final int count = (globals = ScriptInterpreter.dumpGlobals()).length >> 1;
            dos.writeInt(count);
            for (int j = 0; j < count; ++j)
            {
                dos.writeUTF((String) globals[j << 1]);
                final IntValue v;
                // Every value must be an IntValue or the cast throws and nothing is saved. The
                // reader restores each one as an IntValue.
                dos.writeInt((v = (IntValue) globals[(j << 1) + 1]).value);
            }
            // The reader takes this count as the number of slot entries that follow, so it must
            // equal the taskCount used as the loop bound below.
            dos.writeInt(this.countTasks());
            for (int j = 0; j < this.taskCount; ++j)
            {
                dos.writeInt(this.slots[j].count);
                dos.writeBoolean(this.slots[j].enabled);
                dos.writeUTF(this.slots[j].code);
                dos.writeUTF(this.slots[j].title);
                dos.writeUTF(this.slots[j].description);
                dos.writeBoolean(this.slots[j].locked);
            }
            this.writeExtra(dos);
            dos.writeInt(this.ammo);
            dos.writeByte(this.pressAnim);
            dos.writeByte(this.armorLevel);
            final byte[] data = bos.toByteArray();
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);

            dos.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return;
        }
    }

    private static void loadItemDefs(final String path)
    {
        try
        {
            // Loaded once per run. Later calls return at once even if the path differs.
            if (GameCanvas.buffs != null)
                return;

            final String s = "";
            final InputStream in;
            final DataInputStream dis = new DataInputStream(in = s.getClass().getResourceAsStream(path));
            int slashCount;
            GameCanvas.buffs = new SpriteInfo[slashCount = dis.readInt()];
            for (int i = 0; i < slashCount; ++i)
            {
                GameCanvas.buffs[i] = new SpriteInfo();
                GameCanvas.buffs[i].code = dis.readShort();
                GameCanvas.buffs[i].name = dis.readUTF();
                GameCanvas.buffs[i].label = dis.readUTF();
                final String[] var = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.buffs[i].frameNames = new String[var.length];
                GameCanvas.buffs[i].soundNames = new String[var.length];
                // Each ';' part is "frame" or "frame,sound". A part with no sound gets "0", so
                // "walk,3;idle" gives frames {walk, idle} and sounds {3, "0"}.
                for (int j = 0; j < var.length; ++j)
                {
                    final String[] g = GameUtil.splitString(var[j], ',');
                    GameCanvas.buffs[i].frameNames[j] = g[0];
                    if (g.length > 1)
                        GameCanvas.buffs[i].soundNames[j] = g[1];
                    else
                        GameCanvas.buffs[i].soundNames[j] = "0";
                }
                GameCanvas.buffs[i].kind = dis.readByte();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void loadItemData(final String path)
    {
        try
        {
            if (GameCanvas.debuffs != null)
                return;

            // region entries reuse the sprite entries starting at the one with code 200
            int index = 0;
            // If no sprite entry has code 200, index stays 0 and regions copy from the first
            // entries. Either way buffs must already be loaded and hold an entry at index + j for
            // every region.
            for (int i = 0; i < GameCanvas.buffs.length; ++i)
            {
                if (GameCanvas.buffs[i].code == 200)
                {
                    index = i;
                    break;
                }
            }
            final String xx = "";
            final InputStream in;
            final DataInputStream dis = new DataInputStream(in = xx.getClass().getResourceAsStream(path));
            int slashCount;
            GameCanvas.debuffs = new Region[slashCount = dis.readInt()];
            for (int j = 0; j < slashCount; ++j)
            {
                GameCanvas.debuffs[j] = new Region();
                GameCanvas.debuffs[j].code = dis.readShort();
                GameCanvas.debuffs[j].name = GameCanvas.buffs[index + j].name;
                GameCanvas.debuffs[j].label = GameCanvas.buffs[index + j].label;
                GameCanvas.debuffs[j].frameNames = GameCanvas.buffs[index + j].frameNames;
                GameCanvas.debuffs[j].soundNames = GameCanvas.buffs[index + j].soundNames;
                GameCanvas.debuffs[j].kind = GameCanvas.buffs[index + j].kind;
                final String[] var = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.debuffs[j].hp = Integer.parseInt(var[0]);
                // The second comma field is optional. Without it, the paired field keeps its
                // default.
                if (var.length > 1)
                    GameCanvas.debuffs[j].width = Short.parseShort(var[1]);

                GameCanvas.debuffs[j].level = dis.readByte();
                final String[] h = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.debuffs[j].speed = Integer.parseInt(h[0]);
                if (h.length > 1)
                    GameCanvas.debuffs[j].moveRange = Short.parseShort(h[1]);

                final String[] y = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.debuffs[j].defense = Integer.parseInt(y[0]);
                if (y.length > 1)
                    GameCanvas.debuffs[j].attackRange = Short.parseShort(y[1]);

                final String[] z = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.debuffs[j].exp = Integer.parseInt(z[0]);
                if (z.length > 1)
                    GameCanvas.debuffs[j].hitRate = Short.parseShort(z[1]);

                final String[] a = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.debuffs[j].animTimings = new short[a.length];
                GameCanvas.debuffs[j].skillIds = new byte[a.length];
                GameCanvas.debuffs[j].dropChances = new byte[a.length];
                for (int k = 0; k < a.length; ++k)
                {
                    // Empty ';' parts leave zeros in the arrays, which are still sized to include
                    // them. Non-empty parts must have three comma fields here and two in the drop
                    // list.
                    if (a[k].length() > 0)
                    {
                        final String[] temp = GameUtil.splitString(a[k], ',');
                        GameCanvas.debuffs[j].animTimings[k] = Short.parseShort(temp[0]);
                        GameCanvas.debuffs[j].skillIds[k] = Byte.parseByte(temp[1]);
                        GameCanvas.debuffs[j].dropChances[k] = Byte.parseByte(temp[2]);
                    }
                }

                final String[] b = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.debuffs[j].dropItemIds = new int[b.length];
                GameCanvas.debuffs[j].frameIndexes = new short[b.length];
                for (int k = 0; k < b.length; ++k)
                {
                    if (b[k].length() > 0)
                    {
                        final String[] m = GameUtil.splitString(b[k], ',');
                        GameCanvas.debuffs[j].dropItemIds[k] = Integer.parseInt(m[0]);
                        GameCanvas.debuffs[j].frameIndexes[k] = Short.parseShort(m[1]);
                    }
                }

                final String[] n = GameUtil.splitString(dis.readUTF(), ';');
                GameCanvas.debuffs[j].animFrames = new short[n.length];
                for (int k = 0; k < n.length; ++k)
                    GameCanvas.debuffs[j].animFrames[k] = Short.parseShort(n[k]);

                final String[] o = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.debuffs[j].attack = Integer.parseInt(o[0]);
                GameCanvas.debuffs[j].frameCount = Short.parseShort(o[1]);
                GameCanvas.debuffs[j].dodgeRate = dis.readShort();
                GameCanvas.debuffs[j].aiType = dis.readByte();
                GameCanvas.debuffs[j].boss = (dis.readByte() == 1);
                GameCanvas.debuffs[j].sizeClass = dis.readByte();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void loadSkillDefs(final String path)
    {
        try
        {
            if (GameCanvas.equipTemplates != null)
                return;

            final String f = "";
            final DataInputStream dis = new DataInputStream(f.getClass().getResourceAsStream(path));
            GameCanvas.equipTemplates = new ItemDescriptor[dis.readInt()];
            for (int i = 0; i < GameCanvas.equipTemplates.length; ++i)
            {
                GameCanvas.equipTemplates[i] = new ItemDescriptor();
                GameCanvas.equipTemplates[i].kind = dis.readByte();
                GameCanvas.equipTemplates[i].name = dis.readUTF();
                GameCanvas.equipTemplates[i].level = dis.readByte();
                GameCanvas.equipTemplates[i].tag = dis.readUTF();
                final ItemDescriptor g;
                (g = GameCanvas.equipTemplates[i]).iconPath = dis.readUTF();
                GameCanvas.equipTemplates[i].rarity = dis.readByte();
                GameCanvas.equipTemplates[i].price = dis.readInt();
                GameCanvas.equipTemplates[i].statOne = dis.readShort();
                GameCanvas.equipTemplates[i].statTwo = dis.readShort();
                final String[] s;
                // statThree and statFour are set only when the first field is non-empty. The next
                // field has no such check and must start with a number.
                if ((s = GameUtil.splitString(dis.readUTF(), ','))[0].length() > 0)
                {
                    GameCanvas.equipTemplates[i].statThree = Short.parseShort(s[0]);
                    if (s.length > 1)
                        GameCanvas.equipTemplates[i].statFour = Short.parseShort(s[1]);
                }
                final String[] s2 = GameUtil.splitString(dis.readUTF(), ',');
                GameCanvas.equipTemplates[i].statFive = Short.parseShort(s2[0]);
                if (s2.length > 1)
                    GameCanvas.equipTemplates[i].statSix = Short.parseShort(s2[1]);

                if (s2.length > 2)
                    GameCanvas.equipTemplates[i].statSeven = Short.parseShort(s2[2]);

                if (s2.length > 3)
                    GameCanvas.equipTemplates[i].statEight = Short.parseShort(s2[3]);

                GameCanvas.equipTemplates[i].statNine = dis.readShort();
                GameCanvas.equipTemplates[i].statTen = dis.readShort();
                GameCanvas.equipTemplates[i].statEleven = dis.readShort();
                GameCanvas.equipTemplates[i].subKind = dis.readByte();
            }
            dis.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static void loadNpcDefs(final String path)
    {
        try
        {
            if (GameCanvas.bossTypes != null)
                return;

            final String str = "";
            final DataInputStream in = new DataInputStream(str.getClass().getResourceAsStream(path));
            GameCanvas.bossTypes = new ItemName[in.readInt()];
            for (int i = 0; i < GameCanvas.bossTypes.length; ++i)
            {
                GameCanvas.bossTypes[i] = new ItemName();
                GameCanvas.bossTypes[i].type = in.readByte();
                GameCanvas.bossTypes[i].name = in.readUTF();
                GameCanvas.bossTypes[i].grade = in.readByte();
                GameCanvas.bossTypes[i].description = in.readUTF();
                GameCanvas.bossTypes[i].value = in.readInt();
                GameCanvas.bossTypes[i].weight = in.readInt();
                GameCanvas.bossTypes[i].maxStack = in.readInt();
                GameCanvas.bossTypes[i].subType = in.readByte();
            }
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public final void addTask(final Actor actor)
    {
        this.actorList.addElement(actor);
    }

    public final void showMessage(final String str)
    {
        // shift older messages down one slot
        for (int i = 1; i >= 0; --i)
        {
            if (this.counters[1][i] > 0)
            {
                final ScrollingText g = this.buttons[i + 1];
                this.buttons[i + 1] = this.buttons[i];
                this.buttons[i] = g;
                final int[] array = this.counters[0];
                final int n = i + 1;
                array[n] = this.counters[0][i];
                final int[] array2 = this.counters[1];
                final int n2 = i + 1;
                array2[n2] = this.counters[1][i];
            }
        }
        this.buttons[0].layout("<c=-1,0,1>" + str);
        final ScrollingText scrollingText;
        // A new message starts one line height above its rest position with a timer of gridSpacing
        // (35).
        this.counters[0][0] = -(scrollingText = this.buttons[0]).lineHeight;
        this.counters[1][0] = this.gridSpacing;
    }

    private void addRewards(final EnemySprite v)
    {
        // No drops at all while this task check holds.
        if (this.checkTask(true, 0))
            return;

        final int a;
        // One roll a drives every chance below, so the drops are linked. With a < 4, both kind 1
        // and kind 2 drop, and the per-type a < 30 drops happen only when the kind 0 drop (a > 30)
        // does not.
        if ((a = GameUtil.randomBelow(100, true)) > 30)
            this.actionList.addElement(new Ripple(0, 0, v.rollDefense(), v.xOffset, v.yOffset));
        if (a < 5)
            this.actionList.addElement(new Ripple(1, 0, 1, v.xOffset, v.yOffset));
        if (a < 4)
            this.actionList.addElement(new Ripple(2, 0, 1, v.xOffset, v.yOffset));
        // Keyed on the killed sprite's yPos. Codes not listed drop only the generic items above.
        switch (v.yPos)
        {
            case 200:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 14, 1, v.xOffset, v.yOffset));
                return;
            }
            case 201:
            case 204:
            case 205:
            case 207:
            case 213:
            case 214:
            case 217:
            {
                return;
            }
            case 202:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 4, 1, v.xOffset, v.yOffset));
                if (a < 5)
                    this.actionList.addElement(new Ripple(3, 5, 1, v.xOffset, v.yOffset));
                return;
            }
            case 203:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 4, 1, v.xOffset, v.yOffset));
                return;
            }
            case 206:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 2, 1, v.xOffset, v.yOffset));
                if (this.isEventReady(false, 3))
                {
                    // The counter stops at 10. While the event stays ready, completeTask runs
                    // again on every later kill of this type.
                    if (this.pressAnim < 10)
                        ++this.pressAnim;
                    if (this.pressAnim == 10)
                        this.completeTask(false, 3);
                }
                return;
            }
            case 208:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 11, 1, v.xOffset, v.yOffset));
                if (this.isEventReady(false, 8))
                {
                    // Same capped-at-10 rule as above, for event 8 and armorLevel. Both counters
                    // are saved as single bytes.
                    if (this.armorLevel < 10)
                        ++this.armorLevel;
                    if (this.armorLevel == 10)
                        this.completeTask(false, 8);
                }
                return;
            }
            // Fixed drops that ignore the roll. They add to any generic drops from above.
            case 209:
            case 211:
            {
                this.actionList.addElement(new Ripple(1, 1, 1, v.xOffset, v.yOffset));
                this.actionList.addElement(new Ripple(2, 1, 1, v.xOffset, v.yOffset));
                this.actionList.addElement(new Ripple(0, 0, 5000, v.xOffset, v.yOffset));
                return;
            }
            case 210:
            {
                // The resource is granted only while event 6 is ready, and completing the event
                // stops it repeating.
                if (this.isEventReady(false, 6))
                {
                    this.player.commandQueue.add(new Resource(7, 1));
                    this.completeTask(false, 6);
                    this.showMessage("得到1个育母蜘蛛丝");
                }
                this.actionList.addElement(new Ripple(1, 1, 1, v.xOffset, v.yOffset));
                this.actionList.addElement(new Ripple(2, 0, 1, v.xOffset, v.yOffset));
                this.actionList.addElement(new Ripple(0, 0, 1000, v.xOffset, v.yOffset));
                return;
            }
            case 212:
            {
                this.actionList.addElement(new Ripple(1, 1, 1, v.xOffset, v.yOffset));
                this.actionList.addElement(new Ripple(2, 1, 1, v.xOffset, v.yOffset));
                this.actionList.addElement(new Ripple(0, 0, 10000, v.xOffset, v.yOffset));
                return;
            }
            case 215:
            {
                // Mutually exclusive: below 30 drops one item, 30 to 59 the other, 60 and up
                // neither.
                if (a < 30)
                {
                    this.actionList.addElement(new Ripple(3, 9, 1, v.xOffset, v.yOffset));
                    return;
                }
                if (a < 60)
                {
                    this.actionList.addElement(new Ripple(3, 12, 1, v.xOffset, v.yOffset));
                    return;
                }
                return;
            }
            case 216:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 6, 1, v.xOffset, v.yOffset));
                return;
            }
            case 218:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 8, 1, v.xOffset, v.yOffset));
                return;
            }
            case 219:
            {
                if (a < 30)
                    this.actionList.addElement(new Ripple(3, 15, 1, v.xOffset, v.yOffset));
                return;
            }
            default:
                break;
        }
    }

    final void startGame()
    {
        this.player.removable = true;
        GameCanvas.soundOn = true;
        this.bossX = 0;
        this.bossY = 10;
        GameCanvas.screenState = 22;
    }

    private void drawLines(final Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Halves the whole difference, because >> binds looser than subtraction, so the block sits
        // vertically centred: 4 lines at fontHeight 16 give (320 - 64) >> 1 = 128.
        final int y = 320 - this.lines.length * this.fontHeight >> 1;
        for (int i = 0; i < this.lines.length; ++i)
        {
            // Lines before lineIndex get a full-width clip and the current line is clipped to the
            // pixels revealed so far. Lines after it set no clip, so they keep the current line's
            // clip at a different y and draw nothing. Once lineIndex passes the end, every line
            // gets its own full clip.
            if (i < this.lineIndex)
                g.setClip(10, y + this.fontHeight * i, 220, this.fontHeight);
            else if (i == this.lineIndex)
                g.setClip(10, y + this.fontHeight * i, this.charPixelsShown, this.fontHeight);

            g.setColor(-1);
            g.drawString(this.lines[i], 10, y + this.fontHeight * i, 0);
        }
    }

    private void updateLines()
    {
        if (this.lineIndex < this.lines.length)
        {
            // Reveals 2 pixels per call. It moves to the next line once the whole string width is
            // shown or more than 216 pixels are out, so long lines stop near the 220-pixel clip.
            if (this.charPixelsShown <= 216 && this.charPixelsShown < this.font.stringWidth(this.lines[this.lineIndex]))
                this.charPixelsShown += 2;
            else
            {
                ++this.lineIndex;
                this.charPixelsShown = 0;
            }
        }
        else
        {
            // Runs on every call after the last line is done, not just once, so these flags are
            // set again each frame.
            if (this.autoClose)
                GameCanvas.screenState = 12;
            if (this.displayMode == 2)
                this.exitRequested = true;
        }
    }

    private void drawDialog(final Graphics g)
    {
        GameUtil.resetClip(g, 240, 320);
        final int n;
        // The panel is four font heights tall and starts two above y = 160, so it is centred on a
        // 320-pixel screen.
        GameUtil.drawPanel(g, 0, n = 160 - this.fontHeight - this.fontHeight, 240, this.fontHeight << 2);
        g.setColor(-1);
        g.drawString("原地复活", 120, n + 2, 17);
        g.drawString("需5000金钱", 120, n + (this.fontHeight + 3), 17);
        // Anchors 17, 20 and 24 are HCENTER|TOP, TOP|LEFT and TOP|RIGHT, so the two options sit at
        // the left and right edges.
        g.drawString("确定", 0, n + (this.fontHeight + 3) * 2, 20);
        g.drawString("返回", 237, n + (this.fontHeight + 3) * 2, 24);
    }
}
