package unnamed;
import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;

// 游戏主画布：负责屏幕渲染、输入处理和状态管理
public final class GameCanvas extends FullCanvas implements HostCallback, Runnable {

    // ===== 单例与字体 =====
    public static GameCanvas instance;                             // 游戏画布单例
    private final Font font = KeyState.font;                       // 游戏字体
    private final int fontHeight = font.getHeight();               // 字体高度
    private final int chineseCharWidth = font.charWidth('\u4f60'); // 中文字符宽度

    // ===== 屏幕状态 =====
    public static byte screenState;                                // 当前屏幕状态码
    public static byte returnState;                                // 返回前的屏幕状态
    private byte lastState;

    // ===== 音乐 =====
    private static MusicPlayer musicPlayer;                        // 音乐播放器
    private String coverMusicPath = "/cover.mid";                  // 封面音乐路径
    private byte phase;
    private String[] recordNames = {"zsdhhAuto", "zsdhh0", "zsdhh1"}; // 存档记录名

    private boolean paused;
    private boolean applicationInitialized;

    // ===== 地图与镜头 =====
    private TileMap map;                                           // 地图渲染器
    private int cameraX;                                           // 镜头X偏移
    private int cameraY;                                           // 镜头Y偏移
    private int mapTileOffset;
    private ScriptInterpreter display;                             // 脚本解释器（控制场景演出流程）
    private byte cameraMode;                                       // 镜头移动方式（0=移向目标点,1=按步数平移）
    private int cameraMoveX;                                       // 镜头每帧X增量
    private int cameraMoveY;                                       // 镜头每帧Y增量
    private int cameraDestX;                                       // 镜头目标X
    private int cameraDestY;                                       // 镜头目标Y
    private int cameraX2;                                          // 保存的旧镜头X
    private int cameraY2;                                          // 保存的旧镜头Y
    private int cameraStep;                                        // 已平移步数
    private int cameraSteps;                                       // 平移总步数
    private boolean cameraLocked;                                  // 是否锁定镜头
    private int effectTimer;                                       // 屏幕特效计时
    private int effectDuration;                                    // 屏幕特效时长

    // ===== 演出精灵 =====
    private SpriteBase[] sprites;                                  // 当前参与演出的精灵

    // ===== 对话显示 =====
    private byte dialogMode;                                       // 对话模式（0=屏幕底部,1=居中）
    private ScrollingText activeDialog;                            // 当前对话框（滚动文本）
    private Vector dialogQueue = new Vector();                     // 对话队列
    private Vector dialogKindQueue = new Vector();                 // 对话类型队列
    private Vector dialogDelayQueue = new Vector();                // 对话延迟队列
    private long dialogDelay;                                      // 当前对话显示时长
    private long dialogElapsed;                                    // 已显示时长

    // ===== 地图脚本列表 =====
    private Vector animQueue = new Vector(5);

    // ===== 消息框 =====
    private ScrollingText messageBox;                              // 系统消息滚动条
    private String shopText;                                       // 消息框标题文本

    // ===== 商店 =====
    private int shopPage;
    private int shopIndex;
    private boolean atListEdge;
    private int comboCount;
    private int menuCursor;                                        // 商店菜单光标
    private int shopCursor;
    private int shopType;                                          // 商店类型（0=药品,1=装备,2=出售）
    private int detailWidth;
    private int cooldown;
    private int shopX;
    private int shopY;
    private boolean menuOpen;                                      // 商店主菜单是否打开

    // ===== 任务 =====
    private ItemData[] slots;                                      // 任务列表（最多5项）
    private int taskCount;                                         // 当前任务数

    private final int layoutX;
    private final int layoutY;
    private final int layoutWidth;
    private int menuButtonWidth;                                   // 菜单按钮宽度
    private String[] menuLabels = {"", "", "", ""};                // 菜单选项文字
    private byte buttonCount2;                                     // 菜单选项数量
    private Vector bagItems;                                       // 当前列出的物品
    private boolean sellMode;                                      // 是否处于出售模式

    // ===== 数据表 =====
    static SkillData[] skillTable;
    static ItemDescriptor[] equipTemplates;                        // 装备模板
    static StackableItem[] bossTypes;                              // 可堆叠物品模板
    private int selectedIndex;
    public PlayerRole player;                                      // 玩家角色数据
    /**
     * These are hex RGB strings used inside <c=...> text tags. Index 3 colours amounts, and index
     * 5 colours item names.
     */
    public static final String[] colorCodes = {"ffffff", "d7143b", "4eb2ff", "7DCE08", "ff6c00", "d70369"};
    static final String[] eventKeys = {"event", "stageID"};        // 全局变量名

    // ===== 商品网格 =====
    private byte gridCols;                                         // 网格列数
    private byte gridRows2;                                        // 网格行数
    private int gridSize;                                          // 网格格子总数
    private final int noSaveTextWidth = font.stringWidth("\u6682\u65e0\u5b58\u6863");
    private int rowHeight = 11;
    private int listY = 60;
    private int bagOffset;                                         // 按玩家等级的药品档次
    private int equipOffset;                                       // 按玩家等级的装备档次
    private long flashCounter;                                     // 空闲计时
    private boolean awaitingConfirm;                               // 等待确认标志
    private int waitFrames;
    private boolean inPickMode;
    private boolean inUpgradeMode;
    private int[][] gridBuffer;                                    // 精灵偏移记录：精灵编号, 偏移, 类型
    private int mapEventCount;                                     // gridBuffer 中的记录数

    // 加载地图（先释放旧地图）
    private void loadMap(String name) {
        // The old map's references are dropped and collection is requested before the new TileMap
        // is built. This way both maps' tile data need not be held at once.
        if (this.map != null) {
            TileMap oldMap;
            (oldMap = this.map).tileData = null;
            this.map = null;
            System.gc();
            try {
                // An interrupt during the pause is only printed, and loading continues.
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        this.map = new TileMap(240, 320);
        TileMap newMap = this.map;
        String path = "/map" + name;
        System.out.println("Load Map = " + path);
        try {
            // Any load failure is only printed. this.map still points at the new TileMap in
            // whatever state load left it.
            newMap.load(MapDecoder.decode(StreamReader.read(newMap.getClass().getResourceAsStream(path))));
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    // 显示带标题的消息框
    private void showTitledMessage(String title, String body) {
        shopText = title;
        messageBox = new ScrollingText(body, 210, 2, font, font.getHeight(), null, 16);
        screenState = 14;
        if (display != null) display.pause();
    }

    // 显示底部对话并暂停脚本
    private void showNotice(String text) {
        showDialog(text, 0, (byte) 0);
        display.pause();
    }

    private void refreshView() {
        startLoading();
    }

    // 创建滚动文本并入队或立即显示
    final void showDialog(String text, int timeoutFrames, byte position) {
        int MAX_FRAME = 270;
        ScrollingText box = null;

        if (position == 0) {
            box = new ScrollingText(text,
                240 - 20,
                MAX_FRAME,
                font.getHeight() / 10,
                font.getHeight(), font);

        } else if (position == 1) {
            box = new ScrollingText(text,
                240 - 20,
                MAX_FRAME = 106,
                font.getHeight() / 10,
                font.getHeight(), font);

            // A single-line box is centred horizontally. For example, width 220 and lastLineWidth
            // 100 give offsetX (220-100)>>1 = 60.
            if (box.lineCount <= 1) {
                box.offsetX = (box.width - box.lastLineWidth) >> 1;
            }
        }

        // A new box shows at once only when no dialog is active. Otherwise it waits in three
        // parallel queues, which must stay the same length and in the same order.
        if (activeDialog == null) {
            activeDialog = box;
            dialogMode = position;
            dialogDelay = timeoutFrames;
            dialogElapsed = 0L;
        } else {
            dialogQueue.addElement(box);
            dialogKindQueue.addElement(new Byte(position));
            dialogDelayQueue.addElement(new Integer(timeoutFrames));
        }

        // Only a non-dialog state is remembered. While dialogs are queued, returnState keeps the
        // state that was active before the first one, not 17.
        if (screenState != 17) {
            returnState = screenState;
        }

        screenState = 17;
    }

    // 停止并释放音乐
    private void stopMusic() {
        // Music is released only when phase is positive.
        if (phase > 0 && musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    // 设置或清除地图格子的阻挡标志（位 8）
    private void setTileFlag(int x, int y, boolean clearFlag) {
        if (map != null) {
            if (clearFlag) {
                // Only the bit with value 8 changes; the other flag bits stay as they were.
                map.tileFlags[x][y] = (byte) (map.tileFlags[x][y] & ~8);
            } else {
                map.tileFlags[x][y] |= 8;
            }
        }
    }

    // 增减金钱，并可显示提示
    private void changeMoney(int amount, boolean showMessage) {
        addMoney(amount);
        if (showMessage) {
            if (amount > 0) {
                // Zero takes the second branch. The amount is inserted as given, so a loss of 50
                // shows with its minus sign.
                showDialog("\u5f97\u5230  <c=" + colorCodes[3] + ",0,1>" + amount + "\u91d1\u5e01", 0, (byte) 1);
            } else {
                showDialog("\u5931\u53bb  <c=" + colorCodes[3] + ",0,1>" + amount + "\u91d1\u5e01", 0, (byte) 1);
            }
            // display must be set whenever showMessage is true.
            display.pause();
        }
    }

    // 增加金钱
    private final void addMoney(int amount) {
        player.bag.addAmount(amount);
    }

    // 获得物品（添加到背包并显示提示）
    private void giveItem(int itemIndex, boolean showMessage) {
        player.bag.addBuff(new Buff(equipTemplates[itemIndex]));
        if (showMessage) {
            showDialog("\u5f97\u5230 <c=" + colorCodes[3] + ",0,1>" + equipTemplates[itemIndex].name, 0, (byte) 1);
        }
    }

    // 移除物品（从背包的 items 向量中移除）
    private void removeItem(int itemIndex) {
        Bag bag = player.bag;
        ItemDescriptor template = equipTemplates[itemIndex];
        // Matching is by template kind, and at most one item is removed per call.
        for (int i = 0; i < bag.items.size(); i++) {
            Object item = bag.items.elementAt(i);
            if (item instanceof Buff && ((Buff) item).template.kind == template.kind) {
                bag.items.removeElementAt(i);
                break;
            }
        }
    }

    // 装备物品（负数表示卸下 0 号槽）
    private void equipItem(int itemIndex) {
        // Any negative index clears slot 0 only.
        if (itemIndex < 0) {
            player.setEquip(0, null);
            return;
        }
        Buff candidate = null;
        for (int i = 0; i < player.bag.items.size(); i++) {
            Object item = player.bag.items.elementAt(i);
            // Here kind is compared with the index itself. The slot comes from that template's
            // level.
            if (item instanceof Buff && ((Buff) item).template.kind == itemIndex) {
                candidate = (Buff) item;
                break;
            }
        }
        // If the bag has no matching item, the equipment is left unchanged.
        if (candidate != null) {
            player.setEquip(equipTemplates[itemIndex].level, candidate);
        }
    }

    // 卸下装备（清空指定装备槽）
    private void unequipSlot(int slotIndex) {
        if (player.equipped[slotIndex] != null) {
            player.setEquip(slotIndex, null);
        }
    }

    // 批量添加可堆叠物品到背包
    private void giveEquipment(int kindIndex, int quantity, boolean showMessage) {
        player.bag.addStack(bossTypes[kindIndex], quantity);
        adjustSlotCount(bossTypes[kindIndex], quantity, true);
        if (showMessage) {
            showDialog("\u5f97\u5230 <c=" + colorCodes[3] + ",-1,1>" + quantity + "</c>\u4e2a"
                + "<c=" + colorCodes[5] + ",-1,1>" + bossTypes[kindIndex].name + "!", 0, (byte) 1);
            if (display != null) display.pause();
        }
    }

    // 设置空闲时间（帧数）
    private void setIdleTime(int frames) {
        flashCounter = frames;
    }

    private void showMessage2(String message) {
        showMessage(message);
    }

    // 设置精灵的 clipWidth
    private void setActorLevel(int spriteIndex, int level) {
        SpriteBase sprite;
        if ((sprite = findSprite(spriteIndex)) != null) {
            sprite.clipWidth = level;
        }
    }

    // 镜头移向指定坐标
    private void panCameraTo(int x, int y, int speed, boolean saveCurrent) {
        cameraMode = 0;
        // The destination is the top-left corner that centres (x,y). For example, (500,400) gives
        // (380,240).
        cameraDestX = x - 120;
        cameraDestY = y - 160;
        cameraMoveX = speed;
        cameraMoveY = speed;
        // The saved position is what panCameraBack returns to.
        if (saveCurrent) {
            cameraX2 = cameraX;
            cameraY2 = cameraY;
        }
        screenState = 13;
        display.pause();
    }

    // 镜头移回保存的位置
    private void panCameraBack(int speed, boolean saveCurrent) {
        cameraMode = 0;
        // The destination is read from cameraX2/cameraY2 before saveCurrent overwrites them.
        // Passing true therefore swaps positions, so a later call pans back here.
        cameraDestX = cameraX2;
        cameraDestY = cameraY2;
        cameraMoveX = speed;
        cameraMoveY = speed;
        if (saveCurrent) {
            cameraX2 = cameraX;
            cameraY2 = cameraY;
        }
        screenState = 13;
        display.pause();
    }

    // 镜头按偏移量平移，步数由较大的偏移决定
    private void scrollCamera(int dx, int dy, int speed, boolean saveCurrent) {
        cameraMode = 1;
        // An axis with zero offset gets zero movement.
        cameraMoveX = dx > 0 ? speed : -speed;
        if (dx == 0) {
            cameraMoveX = 0;
        }
        cameraMoveY = dy > 0 ? speed : -speed;
        if (dy == 0) {
            cameraMoveY = 0;
        }
        // speed must be non-zero, because integer division by zero throws ArithmeticException. The
        // step count comes from the larger absolute offset and drops any remainder. For example,
        // dx=100, dy=30, speed=8 gives 100/8 = 12 steps.
        cameraSteps = Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) / speed : Math.abs(dy) / speed;
        cameraStep = 0;
        if (saveCurrent) {
            cameraX2 = cameraX;
            cameraY2 = cameraY;
        }
        screenState = 13;
        display.pause();
    }

    // 开始屏幕特效
    private void startScreenEffect(int duration) {
        // The guard keeps a running effect from restarting and from overwriting returnState with
        // 19.
        if (screenState != 19) {
            effectTimer = 0;
            this.effectDuration = duration;
            returnState = screenState;
            screenState = 19;
            display.pause();
        }
    }

    // 移动镜头到指定坐标（记录当前镜头位置为旧镜头，再设新位置）
    private void moveCameraTo(int x, int y) {
        cameraX2 = cameraX;
        cameraY2 = cameraY;
        // This centres the 240×320 screen on (x,y). The stored camera may go negative, but the map
        // scroll is clamped at 0. For example, x=50 gives cameraX -70 and scroll 0.
        cameraX = x - 240 / 2;
        cameraY = y - 320 / 2;
        map.setScroll(cameraX < 0 ? 0 : cameraX, cameraY < 0 ? 0 : cameraY);
    }

    // 锁定或解锁镜头
    private void setCameraLocked(boolean locked) {
        cameraLocked = locked;
    }

    // 更新地图某格子的瓦片（x 为 -1 时使用固定值）
    public final void setMapCell(int x, int y, int tileId) {
        if (map != null) {
            if (x == -1) {
                // x == -1 passes a fixed column value. Otherwise x is divided by 100, so 350
                // becomes 3. Only the low 8 bits of tileId are kept, so 300 becomes 44.
                map.setTile(10000000, y, tileId & 0xFF);
                return;
            }
            map.setTile(x / 100, y, tileId & 0xFF);
        }
    }

    // 重置地图滚动步数
    private void resetMapState() {
        if (map != null) {
            map.scrollSteps = 0;
        }
    }

    // 设置地图格子上的脚本（空脚本表示移除）
    private void setMapScript(int sprite, int mapIndex, String script) {
        // A null script is treated as empty, which removes the entry.
        if (script == null) script = "";
        boolean updated = false;

        // Entries are keyed by the (low, high) pair, so there is at most one script per pair. An
        // empty script deletes the entry.
        for (int i = 0; i < animQueue.size(); i++) {
            LabeledRange range = (LabeledRange) animQueue.elementAt(i);
            if (range.low == sprite && range.high == mapIndex) {
                updated = true;
                if (script.length() == 0) {
                    animQueue.removeElementAt(i);
                } else {
                    range.label = script;
                }
                break;
            }
        }

        if (!updated && script.length() > 0) {
            System.out.println("mapScript=" + script);
            animQueue.addElement(new LabeledRange(sprite, mapIndex, script));
        }
    }

    // 移除所有指定内容的地图脚本
    private void removeMapScript(String script) {
        int i = 0;
        // The index is not advanced after a removal, because the next element has moved into
        // position i.
        while (i < animQueue.size()) {
            LabeledRange range = (LabeledRange) animQueue.elementAt(i);
            if (range.label.equals(script)) {
                animQueue.removeElementAt(i);
                System.out.println("mapScripts=" + script);
            } else {
                i++;
            }
        }
    }

    // 激活单位并放入第一个空槽
    private void activateSkill(int skillId) {
        PlayerRole p = player;
        // A unit is activated only once. If all eight slots hold a non-negative id, it still
        // becomes acted at level 1 but gets no slot.
        if (!PlayerRole.unitStats[skillId].acted) {
            PlayerRole.unitStats[skillId].acted = true;
            PlayerRole.unitStats[skillId].level = 1;
            for (byte slot = 0; slot < 8; ++slot) {
                if (p.equipSlots[slot] < 0) {
                    PlayerRole.unitStats[skillId].targetIndex = slot;
                    p.equipSlots[slot] = skillId;
                    p.slotUsed[slot] = true;
                    p.placeSlot(slot, skillId);
                    return;
                }
            }
        }
    }

    // 重置单位并清空其所在的槽
    private void deactivateSkill(int skillId) {
        // The stats are reset only when skillId is in 0..17. Every slot holding skillId is
        // cleared, not just the first.
        for (int k = 0; k < 18; ++k) {
            if (k == skillId) {
                PlayerRole.unitStats[k].reset();
                break;
            }
        }
        for (int i = 0; i < 8; ++i) {
            if (player.equipSlots[i] == skillId) {
                clearSlot(i);
            }
        }
    }

    private void selectSkill(int skillId) {
        player.dirty = true;
        PlayerRole p = player;
        int placeId = skillId;
        p.dirty = true;
        if (p.dirty) {
            p.selectedSkill = placeId;
            // The page number is the skill cost offset by 12.
            p.selectPage(PlayerRole.skillCost(placeId) + 12);
        }
        display.pause();
    }

    // 让单个精灵开始演出
    private void prepareActor(int spriteType, int frameCount, boolean looping, boolean freeze, int actionType) {
        sprites = new SpriteBase[1];
        // findSprite must find the sprite, or the following field writes throw
        // NullPointerException.
        sprites[0] = findSprite(spriteType);
        sprites[0].tickCount = frameCount;
        // Type 213 keeps frameCount as its zOrder. Other types use a quarter of it, so frameCount
        // 20 gives 5. For those types, the attack index is therefore set only from 20 frames
        // upward.
        if (spriteType == 213) {
            sprites[0].zOrder = frameCount;
        } else {
            sprites[0].zOrder = frameCount >> 2;
        }
        sprites[0].looping = looping;
        sprites[0].lastTick = 0;
        sprites[0].flipped = true;
        // Sprite types 9 and 10 are cast to EnemySprite here.
        if (actionType >= 0
            && (sprites[0].type == 10 || sprites[0].type == 9)
            && sprites[0].zOrder >= 5) {
            ((EnemySprite) sprites[0]).setAttackIndex(actionType);
        }
        if (freeze) {
            sprites[0].paused = true;
        }
        display.pause();
    }

    private void useItem(int itemType) {
        player.selectPage(itemType);
        display.pause();
    }

    // 让多个精灵同时开始演出（参数为脚本数组）
    private void prepareActors(ArrayValue typesArr, ArrayValue framesArr, ArrayValue loopArr, ArrayValue actionArr) {
        // All four arrays are indexed by the length of typesArr. Their elements must be IntValue
        // or BoolValue as cast.
        int count = typesArr.elements.length;
        sprites = new SpriteBase[count];
        for (int i = 0; i < count; i++) {
            sprites[i] = findSprite(((IntValue) typesArr.elements[i]).value);
            sprites[i].tickCount = ((IntValue) framesArr.elements[i]).value;
            sprites[i].looping = ((BoolValue) loopArr.elements[i]).value;
            sprites[i].lastTick = 0;
            sprites[i].flipped = true;
            int actionIdx = ((IntValue) actionArr.elements[i]).value;
            if (actionIdx >= 0) {
                if (sprites[i].type == 10 || sprites[i].type == 9) {
                    ((EnemySprite) sprites[i]).setAttackIndex(actionIdx);
                }
            } else {
                sprites[i].paused = true;
            }
        }
        display.pause();
    }

    // 停止精灵演出
    private void stopActor(int spriteIndex) {
        SpriteBase sprite = findSprite(spriteIndex);
        sprite.looping = false;
        sprite.paused = false;
        sprite.flipped = false;
        sprite.update();
    }

    private void startWaitSprite(int spriteIndex) {
        SpriteBase sprite = findSprite(spriteIndex);
        sprite.setAction(4);
    }

    // 设置精灵可见性
    private void setActorVisible(int spriteIndex, boolean visible) {
        SpriteBase sprite = findSprite(spriteIndex);
        sprite.visible = visible;
        if (visible) {
            sprite.update();
        }
    }

    // 打开商店（0=药品,2=出售,其余=装备）
    private void openShop(int type) {
        shopType = type;
        menuOpen = false;
        shopCursor = 0;

        // The medicine tier steps every 5 levels from level 10 and is clamped to 0..12. For
        // example, level 37 gives 37/5-2 = 5, and level 80 gives 14, which clamps to 12.
        int lvlIndex = player.playerLevel / 5 - 2;
        if (lvlIndex < 0) lvlIndex = 0;
        if (lvlIndex > 12) lvlIndex = 12;
        bagOffset = lvlIndex;

        // The equipment tier steps every 10 levels and is clamped to 0..5. For example, level 37
        // gives 37/10-1 = 2.
        equipOffset = player.playerLevel / 10 - 1;
        if (equipOffset < 0) equipOffset = 0;
        if (equipOffset > 5) equipOffset = 5;

        // The state to return to is saved before the shop state is set. Any path that leaves the
        // shop relies on it.
        returnState = screenState;
        screenState = 15;

        if (type == 2) {
            if (player.bag.items.size() <= 0) {
                // The state is switched to 12 before showDialog runs, so the dialog records 12,
                // not 15, as the state to return to.
                screenState = 12;
                showDialog("\u65e0\u7269\u54c1\u53ef\u5356", 0, (byte) 1);
                return;
            }
            shopIndex = 0;
            atListEdge = false;
            comboCount = 0;
            sellMode = true;
            showShopItems(player.bag.items);
            return;
        }
        if (type == 0) {
            gridCols = 6;
            gridRows2 = 4;
        } else {
            gridCols = 3;
            gridRows2 = 3;
        }
        // Medicine uses a 6×4 grid of 24 cells. Other shop types use a 3×3 grid of 9 cells.
        gridSize = gridCols * gridRows2;
        buildItemList();
    }

    // 打开商店主菜单
    private void openBuyMenu() {
        menuOpen = true;
        menuCursor = 0;
        cooldown = 120;
        detailWidth = 100;

        returnState = screenState;
        screenState = 15;

        menuLabels[0] = "\u4e70\u836f\u54c1";
        menuLabels[1] = "\u4e70\u88c5\u5907";
        menuLabels[2] = "\u5356\u7269\u54c1";
        menuLabels[3] = "\u53d6\u6d88";
        buttonCount2 = 4;
        awaitingConfirm = true;
        // The button width follows the first label plus 6 pixels.
        menuButtonWidth = font.stringWidth(menuLabels[0]) + 6;
    }

    private void openEquipMenu() {
        inPickMode = false;
        menuOpen = false;
        shopIndex = comboCount = 0;
        atListEdge = false;

        refreshShop();
        // With an empty list the screen state stays unchanged.
        if (bagItems.size() == 0) return; // 空列表则提前返回
        screenState = 25;
    }

    private void openItemMenu() {
        inUpgradeMode = false;
        menuOpen = false;
        shopIndex = comboCount = 0;
        atListEdge = false;

        refreshShop();
        if (bagItems.size() == 0) return; // 空列表则提前返回
        screenState = 26;
    }

    // 设置精灵偏移，并在 gridBuffer 中记录（offsetY<0）或移除（offsetY>=0）
    private void setActorOffset(int spriteIndex, int offsetX, int offsetY) {
        SpriteBase sprite = findSprite(spriteIndex);
        sprite.posA = offsetX;
        sprite.posB = offsetY;

        int EFFECT_TYPE = 102;
        // A negative offsetY records the sprite with type 102, and each sprite has at most one
        // such row. Appending needs a free row at mapEventCount.
        if (offsetY < 0) {
            // 已有记录则更新，否则追加
            for (int i = 0; i < mapEventCount; i++) {
                if (gridBuffer[i][0] == spriteIndex && gridBuffer[i][2] == EFFECT_TYPE) {
                    gridBuffer[i][1] = offsetX;
                    return;
                }
            }
            gridBuffer[mapEventCount][0] = spriteIndex;
            gridBuffer[mapEventCount][1] = offsetX;
            gridBuffer[mapEventCount][2] = EFFECT_TYPE;
            mapEventCount++;
        } else {
            // 从记录中移除
            for (int i = 0; i < mapEventCount; i++) {
                if (gridBuffer[i][0] == spriteIndex && gridBuffer[i][2] == EFFECT_TYPE) {
                    // Later rows shift up by one, so the rest of the rows keep their order.
                    for (int j = i; j < mapEventCount - 1; j++) {
                        gridBuffer[j][0] = gridBuffer[j + 1][0];
                        gridBuffer[j][1] = gridBuffer[j + 1][1];
                        gridBuffer[j][2] = gridBuffer[j + 1][2];
                    }
                    mapEventCount--;
                    return;
                }
            }
        }
    }

    // 检查主线/支线任务是否尚可进行
    private static boolean checkTask(boolean main, int taskId) {
        IntValue taskVal;
        if (main) {
            taskVal = ScriptInterpreter.getGlobal(eventKeys[0]);
            // A main task is still open while the event counter is at most taskId*100. For taskId
            // 3, a value of 300 passes, but 301 (after addTask) or 400 (after completeTask) fails.
            return taskVal.value <= taskId * 100;
        }
        taskVal = ScriptInterpreter.getGlobal("zhi" + taskId);
        // A side task is open only while its counter is 0. addTask raises it to 1, and
        // completeTask sets it to 10000.
        return taskVal.value == 0;
    }

    // 推进任务进度并加入任务列表
    private void addTask(boolean main, int taskId, String title, String desc, String reward) {
        IntValue taskVal;
        if (main) {
            taskVal = ScriptInterpreter.getGlobal(eventKeys[0]);
            ScriptInterpreter.putGlobal(eventKeys[0], new IntValue(taskVal.value + 1));
        } else {
            taskVal = ScriptInterpreter.getGlobal("zhi" + taskId);
            ScriptInterpreter.putGlobal("zhi" + taskId, new IntValue(taskVal.value + 1));
        }
        insertTask(main, taskId, title, desc, reward);
    }

    // 加入任务列表，列表已满时替换已完成的任务
    private final void insertTask(boolean main, int taskId, String title, String desc, String reward) {
        // When the list is full, the first completed (locked) entry is replaced. If none is
        // locked, the new task is dropped, but the update text is still shown.
        if (countTasks() < 5) {
            for (int i = 0; i < 5; i++) {
                if (slots[i] == null) {
                    slots[i] = new ItemData(title, desc, reward, main, taskId);
                    break;
                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                if (slots[i].locked) {
                    slots[i] = null;
                    slots[i] = new ItemData(title, desc, reward, main, taskId);
                    break;
                }
            }
        }
        taskCount = countTasks();
        showText("\u5f53\u524d\u4efb\u52a1\u5df2\u66f4\u65b0");
    }

    // 完成任务：更新全局进度，处理相关角色，并标记任务列表中的项
    final void completeTask(boolean main, int taskId) {
        int actor;
        if (main) {
            // Finishing main task n moves the counter to the next hundred. For example, task 4
            // sets it to 500, which closes checkTask for every id below 5.
            ScriptInterpreter.putGlobal(eventKeys[0], new IntValue((taskId + 1) * 100));
        } else {
            ScriptInterpreter.putGlobal("zhi" + taskId, new IntValue(10000));
        }

        int i = taskId;
        if (main) {
            switch (i) {
                case 2: case 15: case 16: case 17:
                    actor = 132; break;
                case 5: case 8: case 9: case 10:
                case 11: case 12: case 13: case 14:
                    actor = 167; break;
                case 6:
                    actor = 138; break;
                default:
                    actor = -1; break;
            }
        } else {
            switch (i) {
                case 0:
                    actor = 132; break;
                case 1: case 12:
                    actor = 137; break;
                case 2: case 11: case 13:
                    actor = 134; break;
                case 3:
                    actor = 167; break;
                case 4: case 9: case 14:
                    actor = 138; break;
                case 5: case 6: case 7: case 10:
                    actor = 140; break;
                case 8:
                    actor = 160; break;
                default:
                    actor = -1; break;
            }
        }

        // -1 means no actor is tied to this task.
        if (actor >= 0) {
            placeActor(actor, 0, 102);
        }

        // Only the first matching entry is marked. The entry is matched on count against taskId
        // and enabled against main.
        for (i = 0; i < 5; i++) {
            if (slots[i].count == taskId && slots[i].enabled == main) {
                slots[i].locked = true;
                break;
            }
        }
        taskCount = countTasks();
    }

}
