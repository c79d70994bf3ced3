package unnamed;

/**
 * The game's fixed text tables. Sizes and lengths follow the places the canvas draws them.
 */
public class GameText {

    /** Command titles [group][entry] of the city command menu (screen 6), drawn by drawTitle at the top. */
    public static String[][] titles = {
        {"移动", "出征", "征兵", "输送"},
        {"搜索", "招降", "犒赏", "任命"},
        {"开发农业", "发展工业", "治水防灾", "巡视安民"},
        {"同盟", "离间", "招揽", "侦察"},
        {"交易", "购买兵器", "出售兵器", "购买宝物"},
        {"存储记录", "读取记录", "系统设定", "退出游戏"}
    };

    /** Troop types 1..3 beside each general on the recruit screen (x=80); index 0 is unused. */
    public static String[] classNames = {"", "步兵", "骑兵", "弓兵"};

    /** Search results on screen 11 (one line at y=108); types 1 and 2 get resultValue appended. */
    public static String[] resultTexts = {
        "什么也没有找到...",
        "找到金子:",
        "找到粮食:",
        "发现人才,加入我军!",
        "发现人才,但其不愿出仕",
        "找到宝物一件!"
    };

    /** Dialog after the enemy general fell in a duel, indexed by resolveDuel(). */
    public static String[] duelMessages = {
        "敌将被我军俘虏!",
        "敌将伤重,阵亡了!",
        "敌将负伤逃回本阵!",
        "敌军主将阵亡,敌军溃散!"
    };

    /** Field battle event dialogs by eventType 1..8; types above 4 get " 体力减少N" appended. */
    public static String[] eventMessages = {
        "",
        "敌军部队全灭!",
        "我军部队全灭!",
        "敌军主将败退!",
        "我军主将败退!",
        "敌军主将中箭受伤",
        "我军主将中箭受伤",
        "敌军主将遭我军围攻",
        "我军主将遭敌军围攻"
    };

    /** Field battle formations (pickedGold >> 4, pickedFood >> 4) under the side names, 3 chars at most. */
    public static String[] formationNames = {"鱼鳞阵", "锋矢阵", "鹤翼阵", "长蛇阵", "方圆阵", "守城阵"};

    /** Row orders of the field battle at x=125; 4 (only row 0) opens the tactic panel. */
    public static String[] resourceNames = {"待命", "前进", "射箭", "后退", "计策"};

    /** Field battle tactic names (panel centre and neighbours; the first 2 chars go into "计策[xx]"). */
    public static String[] tacticNames = {"火攻", "劝降", "鼓舞", "混乱", "伏兵", "单挑"};

    /** Field battle tactic descriptions, wrapped in the tactic panel above "剩余计策点". */
    public static String[] tacticHelp = {
        "火烧敌阵,使敌军各队兵力受损。",
        "劝说敌军投降,成功则此战获胜。",
        "激励我军士气,提升我军攻击力。",
        "扰乱敌阵,使敌军暂时无法行动。",
        "伏兵突击敌军侧翼,使敌军兵力受损。",
        "主将出阵,向敌将发起单挑。"
    };

    /** Battle map tactic names (tactic panel, "使用计策: " status), 0..getMovePoints-1 (at most 16); 11 is the ambush. */
    public static String[] mapTacticNames = {
        "火计", "混乱", "落石", "伪报", "劫粮", "乱箭", "水攻", "陷阱",
        "烈火", "夜袭", "内讧", "埋伏", "连环", "火海", "攻心", "奇袭"
    };

    /** Battle map tactic descriptions, wrapped in the tactic panel. */
    public static String[] mapTacticHelp = {
        "放火焚烧敌军,使敌军兵力受损。",
        "扰乱敌军阵脚,中计的敌将暂时无法行动。",
        "推下山石砸击敌军,须在山地附近使用。",
        "谎报军情,使敌军机动力减少。",
        "偷袭敌军粮草,使敌军粮食减少。",
        "万箭齐发射向敌军,使敌军兵力受损。",
        "引水冲击敌军,须在河流附近使用。",
        "设下陷阱困住敌将,使其无法行动且兵力受损。",
        "猛烈的火攻,使敌军兵力大减。",
        "趁夜偷袭敌营,使敌军兵力受损。",
        "挑拨敌军内斗,使敌军兵力受损。",
        "在可藏兵处埋下伏兵(需士兵一百),敌军经过时将遭伏击。",
        "连环之计,使敌将兵力大减并无法行动。",
        "燃起冲天大火,使敌军兵力遭受重创。",
        "动摇敌军军心,使敌军士兵大量逃散。",
        "精兵突袭敌将,使其兵力与体力大减。"
    };

    /** Story screen 23: appended to the lord's name; 0 the ending after unification, 1 a one-key announcement, 2 the opening. */
    public static String[] eventTexts = {
        " 终于统一了天下!",
        " 起兵了!",
        " 起兵,誓要平定乱世、一统天下!"
    };

    /** Surname parts of generated enemy leaders in the deployment status "初始位置(敌:...)". */
    public static String[] firstNames = {"张", "王", "李", "赵", "陈", "杨", "黄", "周", "吴", "徐", "高", "郭"};

    /** Given-name parts of generated enemy leaders, joined after firstNames. */
    public static String[] lastNames = {"武", "勇", "忠", "成", "平", "威", "达", "豹", "虎", "雄", "烈", "昌"};

    /** Settings rows (screen 24, x=25, 2 chars before the switches at x=60). */
    public static String[] settingNames = {"音乐", "音效", "音量"};

    /** On/off labels of the two settings switches at x=60 and x=90. */
    public static String[] switchNames = {"开", "关"};

    /** Volume levels 0..4 of the settings screen, 20 px apart. */
    public static String[] levelNames = {"1", "2", "3", "4", "5"};

    /** Appended after each save slot label on screen 18: network archive, phone storage, memory. */
    public static String[] slotLabels = {"(网络)", "(手机)", "(内存)"};

    /** Duel dialog when a ruler (loyalty 100) chooses to surrender. */
    public static String maxLoyaltyText = "君主不可投降!";

    /** General list status line for command 7. */
    public static String commandPrompt = "请选择要招降的俘虏";

    /** General list status line for command 22. */
    public static String strategyPrompt = "请选择武将";

    /** General list status line for command 112 (custom ruler setup: the custom generals). */
    public static String attackPrompt = "请选择自建武将";

    /** General list status line for command 111 (custom ruler setup: the ruler). */
    public static String defendPrompt = "请选择担任君主的武将";

    /** General list status line for command 113 (delete custom generals). */
    public static String supportPrompt = "请选择要删除的武将";

    /** Map status line for command 22 on an empty cell. */
    public static String targetCityPrompt = "请选择我方城池";

    /** Map status line for command 111 on an empty cell (choose the capital). */
    public static String capitalCityPrompt = "请选择建都的空城";

    /** Battle day label at the top left of the battle map; the canvas caps day at 30. */
    public static String battleDayText(int day) {
        if (day < 1) {
            return "开战";
        }
        return "第" + day + "天";
    }
}
