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

    /** Dialog after the enemy general fell in a duel, indexed by resolveDuel(): 0 killed, 1 taken. */
    public static String[] duelMessages = {
        "敌将阵亡了!",
        "敌将被我军俘虏!"
    };

    /**
     * Field battle event dialogs by eventType 1..6: troops routed, the generals meet (a duel), time up,
     * a general hit by troops (5 and 6 get " 体力减少N" appended).
     */
    public static String[] eventMessages = {
        "",
        "敌军部队全灭!",
        "我军部队全灭!",
        "两军主将相遇,展开单挑!",
        "天色已晚,两军收兵。",
        "我军主将遭敌兵围攻!",
        "敌军主将遭我军围攻!"
    };

    /** Field battle formations 0..3 (ownFormationCode >> 4, enemyFormationCode >> 4) under the side names, 3 chars at most. */
    public static String[] formationNames = {"鱼鳞阵", "锋矢阵", "鹤翼阵", "方圆阵"};

    /** Row orders of the field battle at x=125: hold, advance, charge, fall back; 4 (only row 0) opens the tactic panel. */
    public static String[] orderNames = {"待命", "前进", "突击", "后退", "计策"};

    /** Field battle tactic names (panel centre and neighbours; the first 2 chars go into "计策[xx]"). */
    public static String[] tacticNames = {"乱箭", "撤兵", "鼓舞", "混乱", "落石", "火牛"};

    /** Field battle tactic descriptions, wrapped in the tactic panel above "剩余计策点". */
    public static String[] tacticHelp = {
        "万箭齐发,敌军各队兵力受损。",
        "收兵回营,结束这场交战。",
        "激励士气,我军攻击力一时大增。",
        "扰乱敌阵,敌军一时无法行动。",
        "推下滚石,砸向我军主将同排的敌军。",
        "放出火牛,稍后冲向我军主将同排的敌军。"
    };

    /** Battle map tactic names (tactic panel, "使用计策: " status), 0..countKnownTactics-1 (12 at most); 11 is the ambush. */
    public static String[] mapTacticNames = {
        "火计", "混乱", "劫粮", "落石", "陷阱", "劫营",
        "焚林", "烧粮", "水攻", "八阵", "天火", "埋伏"
    };

    /** Battle map tactic descriptions, wrapped in the tactic panel. */
    public static String[] mapTacticHelp = {
        "放火烧敌,使敌军兵力受损。",
        "扰乱敌军,中计的敌将一回合无法行动。",
        "偷袭敌军粮草,使敌军粮食减少。",
        "推下山石,重创山地上的敌军。",
        "设下陷阱,困住敌将两回合。",
        "偷袭敌营,夺取敌军的金子。",
        "火烧树林,重创林中的敌军。",
        "焚烧敌军粮草,使敌军粮食大减。",
        "引水冲击,重创河中的敌军。",
        "布下阵法,困住敌将三回合。",
        "天降大火,使敌军兵力大减。",
        "在树林中埋下伏兵(需士兵一百),敌军经过时遭伏击。"
    };

    /** Story screen 23: appended to the lord's name; 0 the ending after unification, 1 a one-key announcement, 2 the opening. */
    public static String[] eventTexts = {
        " 终于统一了天下!",
        " 起兵了!",
        " 起兵,誓要平定乱世、一统天下!"
    };

    /**
     * Surnames of the scenario's generals: the deployment status "初始位置(敌:...)" names the enemy army
     * by its lord's surname (leaderFirst; 0 when his name begins with none).
     */
    public static String[] surnames = {
        "", "曹", "夏侯", "乐", "李", "戏", "卫", "于", "荀", "程", "刘", "关", "张", "简", "田", "孙", "黄",
        "韩", "祖", "朱", "吴", "袁", "颜", "文", "沮", "审", "许", "逢", "郭", "高", "淳于", "麴", "蒋",
        "董", "吕", "樊", "华", "徐", "牛", "胡", "贾", "段", "纪", "桥", "雷", "陈", "杨", "阎", "蒯",
        "蔡", "王", "伊", "苏", "典", "满", "赵", "糜", "周", "鲁", "甘", "太史", "凌", "潘", "庞", "马",
        "成", "梁", "公孙", "严", "单", "鲜于", "陶", "臧", "孔", "笮", "薛", "法", "孟", "泠", "邓", "诸葛",
        "魏", "霍", "廖", "裴", "管", "何", "鲍", "乔", "司马", "钟", "毛", "崔", "郝", "姜", "陆", "丁",
        "虞", "顾", "祝", "兀", "木", "阿", "朵"
    };

    /** Joined after a name from surnames (leaderLast is 0): the enemy lord's army. */
    public static String[] armySuffixes = {"军"};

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
    public static String customGeneralsPrompt = "请选择自建武将";

    /** General list status line for command 111 (custom ruler setup: the ruler). */
    public static String rulerPrompt = "请选择担任君主的武将";

    /** General list status line for command 113 (delete custom generals). */
    public static String deleteGeneralsPrompt = "请选择要删除的武将";

    /** Map status line for command 22 on an empty cell. */
    public static String targetCityPrompt = "请选择我方城池";

    /** Map status line for command 111 on an empty cell (choose the capital). */
    public static String capitalCityPrompt = "请选择建都的空城";

    /** Battle day label at the top left of the battle map; the canvas caps day at 30. */
    public static String battleDayText(int day) {
        // Any day below 1, zero or negative, gets the fixed opening label, so "第0天" and "第-1天"
        // never appear.
        if (day < 1) {
            // The label is two characters wide, like the short "第N天" labels, so it fits the same
            // corner of the battle map.
            return "开战";
        }
        // The day is joined in decimal with no padding and no upper clamp here: day 3 gives "第3天"
        // and day 30 gives "第30天", one character wider.
        return "第" + day + "天";
    }
}
