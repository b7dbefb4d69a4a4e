/**
 * Holds the game's mutable state in one object: player position, movement, health and attack
 * fields, boss and dragon fields, timers, and several int tables where each row is one entity and
 * each column one value. The constructor fills the dialogue and hint string arrays. Every other
 * field keeps its Java default or its initializer until a reset method runs. resetState rebuilds
 * the wide player state and the pit and boss-shot tables. resetTables and resetTileObjects size
 * their tables from monsterCount and tileObjectCount, so those counts must be set before the call.
 * resetPlayerState and resetForNewLevel each restore a narrower set of fields.
 */
public class GameState {
    boolean visitorShown = false;
    boolean bossBlink = false;
    byte visitorStep = 0;
    byte blinkTicks = 0;
    byte visitorLeaving = 0;
    byte dashCount = 0;
    boolean paused = false;
    int score = 0;
    int playerX;
    int playerY;
    int resetStageState;
    int tileRow;
    int facingDir;
    int onGround;
    int attackTimer;
    int rowOffset;
    byte moveSpeed;
    byte jumpStrength;
    byte speedLevel;
    int healthMax;
    int health;
    int healthLimit;
    byte lifeState;
    byte pitCount;
    byte keyCount;
    byte moveState;
    byte checkpointIndex = 0;
    byte attackMove;
    byte bossPhase;
    byte attackTicks;
    byte deathTicks;
    byte setPhaseDefaults;
    byte spitting;
    byte trapState;
    byte menuIndex = 0;
    byte moveTicks;
    byte skidTicks;
    byte crouching;
    byte slopeMode;
    byte musicOn;
    boolean falling;
    byte facing;
    byte slopeType;
    byte slopeDir;
    byte jumpTicks;
    boolean fullscreen;
    int dragonX;
    int dragonY;
    byte rewardCount;
    byte dragonState;
    byte saveSlot;
    byte healthBonus;
    byte crownWorn;
    byte walkFrame;
    byte slowFrame;
    byte menuCursor;
    byte monkeyForm;
    int frameCount2;
    byte playerWidth;
    byte playerHeight;
    byte jumpHeight;
    byte nextCrown = 1;
    byte gameOver = 0;
    byte pitLimit;
    /**
     * Stays null until resetState allocates it as pitLimit rows of 5 ints.
     */
    int[][] pits;
    byte bossState = 0;
    byte lastKey = 0;
    int dragonHitTicks = 0;
    int fallCount = 0;
    int bossWidth = 0;
    int bossHeight = 0;
    int bossHealth = 0;
    int bossStep = 0;
    int bossX;
    int bossY;
    byte dragonDir;
    byte dragonPower;
    boolean upPressed;
    byte flashFrame;
    byte flashTimer;
    boolean doorOpened;
    int activeLift;
    int cloudTicks;
    byte hurtTicks;
    byte bossDeathTimer;
    byte lastCrown;
    byte specialLevel;
    byte bossStrength;
    byte bossInterval;
    byte chanceMax;
    int tileCol;
    int colOffset;
    byte bossWalkDir = 0;
    byte loseFlag = 0;
    byte maxJumps = 2;
    byte burstRollFrom = 10;
    byte spawnFlag = 0;
    byte tileCols = 6;
    byte burstRollTo = 8;
    byte tileHeight = 10;
    /**
     * Read by resetState as the row count of bossShots, so a change here only takes effect at the
     * next resetState call.
     */
    byte bossShotLimit = 12;
    /**
     * Stays null until resetState runs; each row holds 6 ints.
     */
    int[][] bossShots;
    boolean bossDefeated = false;
    /**
     * Has no initializer, so it is 0 unless set; resetTables then builds an empty monsters table.
     */
    byte monsterCount;
    /**
     * Rows have 18 columns, but resetTables writes only columns 0 to 16, so column 17 keeps the
     * zero of a fresh Java array.
     */
    int[][] monsters;
    /**
     * Used by resetTables as the row count of monsterShots; with 10 the table gets 10 rows of 7
     * ints.
     */
    byte monsterShotLimit = 10;
    int[][] monsterShots;
    /**
     * Row count for tileObjects; it starts at 0, so resetTileObjects yields an empty table unless
     * this is set first.
     */
    int tileObjectCount = 0;
    int[][] tileObjects;
    boolean fireHeld = false;
    boolean musicLoaded;
    /**
     * The four long time fields and the second counters start at 0 and are changed by no method in
     * this class.
     */
    long startTime = 0;
    long currentTime = 0;
    int pausedSeconds = 0;
    String[] switchHint;
    String[] levelText;
    String[] hintText;
    boolean fireReleased = false;
    String[] tipText;
    long pauseStart = 0;
    long pauseEnd = 0;
    int elapsedSeconds = 0;
    boolean levelStarted = false;
    byte startTicks = 0;
    int peachesLeft = 0;
    byte skidLength = 8;
    String[] monkeyDialog;
    String[] peachHint;
    String[] monkeyLines;
    String[] leverHint;
    String[] attackHint;
    String[] cloudHint;
    String[] longCloudHint;
    String[] bossDialog;
    String[] bossReply;
    String[] pinkCloudHint;
    String[] cloudHintB;
    String[] longCloudHintB;
    String[] teacherDialog;
    String[] teacherReply;
    String[] staffHint;
    String[] staffDialog;
    String[] dragonDialog;
    String[] heavenDialog;
    String[] farewellDialog;
    String[] queenDialog;
    String[] peachRule;
    String[] queenTalk;
    String[] queenReply;
    String[] elderDialog;
    String[] elderFarewell;
    String[] tangDialog;
    String[] buddhaDialog;
    String[] endDialog;

    /**
     * Fills each text array with fixed lines, in the order they are stored. Every field not set
     * here keeps its Java default, so the tables stay null until the reset methods run. Most
     * dialogue lines start with a speaker name and a colon.
     */
    GameState() {
        this.switchHint = new String[]{"机关打开了,你可以触发机关，打开石门。"};
        this.levelText = new String[]{"这块不起眼的石头里，孕育着一只无法无天的猴子。左右键让它滚动，找到闪电将它劈开。"};
        this.hintText = new String[]{"冲上斜坡后，在此处立即按向上键，就能利用滚动的力量跳起来。"};
        this.tipText = new String[]{"滚动到闪电下方，让闪电劈打石头。"};
        this.peachHint = new String[]{"一路上有不少上等蟠桃，吃了益血延年，桃核还可以吐出去伤人。按向上键可以跳跃。"};
        monkeyDialog = new String[]{"石猴：哎哟哟，吓我一跳！找人要先敲门，难道你连基本礼貌都没有吗？", "猴王：你……大胆泼猴，饶你石缝里迸出来，却不懂人间规矩，见我猴王，还不磕头？", "石猴：切！", "猴王：哇靠，猴王的威胁都不怕？你……算你狠！", "石猴：这就对了。你妈贵姓？府上何处？一定要请我吃大餐哦！", "猴王：爱服了右！我闪……", "石猴：咦，说闪就闪，果然神虫见尾不见首。前面山清水秀，且去探探！"};
        monkeyLines = new String[]{"石猴：终于又跳进来了……咦，我为什么要说'又'呢？", "画外音：是我让你说'又'的，不服吗？", "石猴：神仙？妖怪？谢谢！", "画外音：……被你打败了！", "石猴：有无二手衣服鞋帽、兵器盔甲，赊我两件？", "画外音：晕，我还是匿了算！", "石猴：正解！"};
        leverHint = new String[]{"找到机关,按‘5’扳动机关,即可打开石门！"};
        attackHint = new String[]{"遇到敌人时按‘5’可以吐出桃核可作为攻击的武器！"};
        cloudHint = new String[]{"可以站在浮云上，但是站立太久浮云将消失。"};
        longCloudHint = new String[]{"朵状浮云可以带你到更高的山上。"};
        bossDialog = new String[]{"猴王:哪里来的小猴，敢在我家门口撒野？", "石猴:是你家猴爷爷！！！"};
        bossReply = new String[]{"猴王:果然厉害，以后你就是新猴王了。", "石猴:哈哈哈，我美猴王又回来啦!"};
        pinkCloudHint = new String[]{"站在粉色浮云上可以带你越过悬崖。"};
        cloudHintB = new String[]{"可以站在浮云上，但是站立太久浮云将消失。"};
        longCloudHintB = new String[]{"朵状浮云可以带你到更高的山上。"};
        teacherDialog = new String[]{"石猴：灯光！美工！摄像注意来个特写，特写！把花篮摆近一点啊，说你呢，死跑龙套的。", "菩提祖师：猴头，你到底有没有把为师的放在眼里？", "石猴：啊，师父，你知道我一向把你老人家放在心里。", "菩提祖师：少油嘴滑舌，这样就想出师？你还有最后一关没有过呢。", "石猴：啊，一时大意，忘了找枪手了……好吧，师父你请出题，十八年后，又是一条好猴。", "菩提祖师：接下我三招，我放你过关。"};
        teacherReply = new String[]{"石猴：师父，别说三招，三十招也有了吧？", "菩提祖师：好了好了，放你出关，以后别给我丢人。"};
        staffHint = new String[]{"戴上紫金冠后可以按‘5’使用金箍棒，长按‘5’可以喷出威力巨大的火龙。"};
        staffDialog = new String[]{"悟空：快使用金箍棒，哼哼哈嘿！快使用金箍棒，哼哼哈嘿！", "龙王：抓贼！抓贼！抓偷金箍棒的贼呀！", "悟空：FT！金箍棒你又拿不动，放在海底不会升值的好不好？", "龙王：少说废话，看打！"};
        dragonDialog = new String[]{"龙王：猴头，有种你别跑！", "悟空：好啊，我还没打够呢……咦？人呢？"};
        heavenDialog = new String[]{"天王：大胆猴头，竟敢擅闯天宫。找死！！", "悟空：一看就知道你很欠揍，来，让猴爷爷教教你怎么做猴！！"};
        farewellDialog = new String[]{"悟空：我要这天，再遮不住我眼，要这地，再埋不了我心，要这众生，都明白我意，要那诸佛，都烟消云散！！！！！", "天王：咔！药嗑多了你？", "悟空：我这种高处不胜寒的寂寞，不是你这种俗人明白的。", "天王：完了，看来这猴子脑子坏掉了，我还是走先吧，免得……"};
        queenDialog = new String[]{"王母召开蟠桃大会，准备了丰盛的蟠桃给众位神仙。猴头却不请自到，捷足先登。要想办法吃掉所有的蟠桃，一个也不能少!"};
        peachRule = new String[]{"要吃掉所有的蟠桃才能打开机关！"};
        queenTalk = new String[]{"悟空：欧巴桑，请问这桃子多少钱一斤？", "王母：我不是什么欧巴桑，我是王母！！！", "悟空：王母……王母……请问和王八他老母有什么关系？", "王母：我是堂堂西王母！你－－－", "悟空：（撇嘴）无所谓了，称呼不过是一个代号而已……请问西王母，这蟠桃多少钱一斤捏？麻烦给我秤五斤，谢谢。", "王母：我－不是－卖桃子的！你找死！！！"};
        queenReply = new String[]{"王母：你厉害，桃子给你了。有种就别走，看我找人来收拾你。", "悟空：别急着走啊，坐下来一起吃个桃吧..."};
        elderDialog = new String[]{"悟空：我的儿，我的儿，你是烧窑的还是卖炭的，真是黑的有型，黑的俊俏。", "老君：这是什么世道，一只猴子也嘲笑我的长相！", "悟空：长得丑不是你的错，大哥，可是出来吓人就是你的不对了……", "老君：你你你……是你逼我出绝～招的！"};
        elderFarewell = new String[]{"老君：罢了罢了，年纪大了不中用，我不拦你了。你去吧。", "悟空：再见了，老大哥！"};
        tangDialog = new String[]{"悟空：我要这天，再遮不住我眼，要这地，再埋不了我心，要这众生，都明白我意，要那诸佛，都烟消云散！！！！！", "唐僧：真是受不了，下翻键都按烂了还是这一句。这猴头典型的妄想狂，你要什么就是什么啊，道歉有用的话要佛祖干吗？", "悟空：苍天，给我一个知音吧！不是这个鸡婆啊。", "唐僧：你要知音，找我做什么？", "悟空：你以为我想啊，在花果山的时候，哪怕路上有一只狗，我也会和他打招呼的。", "唐僧：好罗嗦的一只苍蝇，我打死你！！！"};
        buddhaDialog = new String[]{"唐僧：这猴子越来越厉害了，还是让如来佛祖来收拾他吧。", "悟空：大事不好，说佛祖，佛祖就到了！", "如来：悟空，我只是让你看看你五百年后师父的样子。", "悟空：启禀如来我佛，其实--我更想看我五年后老婆的样子。", "如来：晕倒……真是对猴弹琴。"};
        endDialog = new String[]{"如来：真是五百年佛东，五百年佛西。算了，我还是回我的灵山安度晚年吧。", "（通关，故事完）"};
    }

    /**
     * Restores movement, attack, boss-phase, dragon and display fields, then reallocates the pit
     * and boss-shot tables, dropping any earlier rows. It leaves score, monkeyForm,
     * checkpointIndex, the monster and tile-object tables and the boss size and health untouched.
     * Those keep their values across this call.
     */
    public void resetState() {
        this.facing = 2;
        this.playerX = 0;
        this.playerY = 0;
        this.resetStageState = 0;
        this.tileRow = 0;
        this.facingDir = 0;
        this.onGround = 0;
        this.attackTimer = 0;
        this.rowOffset = 0;
        // Movement speed and jump strength both start at 6 here, while resetForNewLevel sets
        // jumpStrength to 8.
        this.moveSpeed = 6;
        this.jumpStrength = 6;
        this.speedLevel = 1;
        // healthMax is set to 0 while health and healthLimit both start at 100.
        this.healthMax = 0;
        this.health = 100;
        this.healthLimit = 100;
        this.lifeState = 0;
        this.pitCount = 0;
        this.keyCount = 0;
        // 开局时先从空中落下
        this.moveState = 1;
        this.slopeMode = 0;
        this.musicOn = 0;
        this.falling = true;
        this.moveTicks = 0;
        this.skidTicks = 0;
        this.crouching = 0;
        this.facing = 2;
        this.slopeType = 0;
        this.slopeDir = 0;
        this.jumpTicks = 0;
        this.fullscreen = false;
        this.attackMove = 0;
        this.bossPhase = 0;
        this.attackTicks = 0;
        this.deathTicks = 0;
        this.setPhaseDefaults = 0;
        this.spitting = 0;
        this.trapState = 0;
        this.dragonX = 0;
        this.dragonY = 0;
        this.rewardCount = 0;
        this.dragonState = 0;
        this.saveSlot = 0;
        this.healthBonus = 0;
        this.crownWorn = 0;
        this.walkFrame = 0;
        this.slowFrame = 0;
        this.playerWidth = 16;
        this.playerHeight = 22;
        this.jumpHeight = 0;
        // pitLimit must be set before the allocation below, because it is the row count; with 8
        // the table gets 8 rows of 5 ints.
        this.pitLimit = 8;
        this.pits = new int[this.pitLimit][5];
        for (int i = 0; i < this.pitLimit; i++) {
            this.pits[i][0] = 0;
            this.pits[i][1] = 0;
            this.pits[i][2] = 0;
            this.pits[i][3] = 0;
            this.pits[i][4] = 0;
        }
        // Uses bossShotLimit as it stands at call time; with the default 12 the table gets 12 rows
        // of 6 ints.
        this.bossShots = new int[this.bossShotLimit][6];
        for (int i = 0; i < this.bossShotLimit; i++) {
            this.bossShots[i][0] = 0;
            this.bossShots[i][1] = 0;
            this.bossShots[i][2] = 0;
            this.bossShots[i][3] = 0;
            this.bossShots[i][4] = 0;
            this.bossShots[i][5] = 0;
        }
    }

    /**
     * Allocates fresh tables, so any monster or shot rows from before are dropped. monsterCount is
     * a byte, so it caps the table at 127 rows, and a negative count makes the allocation throw
     * NegativeArraySizeException. With monsterCount 5 the monsters table gets 5 rows of 18 ints.
     */
    public void resetTables() {
        this.monsters = new int[this.monsterCount][18];
        for (int i = 0; i < this.monsterCount; i++) {
            this.monsters[i][0] = 0;
            this.monsters[i][1] = 0;
            this.monsters[i][2] = 0;
            this.monsters[i][3] = 0;
            this.monsters[i][4] = 0;
            this.monsters[i][5] = 0;
            this.monsters[i][6] = 0;
            this.monsters[i][7] = 0;
            this.monsters[i][8] = 0;
            this.monsters[i][9] = 0;
            this.monsters[i][10] = 0;
            // Column 11 is the only monster column that starts at 1; every other column written
            // here starts at 0.
            this.monsters[i][11] = 1;
            this.monsters[i][12] = 0;
            this.monsters[i][13] = 0;
            this.monsters[i][14] = 0;
            this.monsters[i][15] = 0;
            this.monsters[i][16] = 0;
        }
        // The shot table is sized from monsterShotLimit, not from monsterCount, so the number of
        // shots does not depend on the number of monsters.
        this.monsterShots = new int[this.monsterShotLimit][7];
        for (int i = 0; i < this.monsterShotLimit; i++) {
            this.monsterShots[i][0] = 0;
            this.monsterShots[i][1] = 0;
            this.monsterShots[i][2] = 0;
            this.monsterShots[i][3] = 0;
            this.monsterShots[i][4] = 0;
            this.monsterShots[i][5] = 0;
            this.monsterShots[i][6] = 0;
        }
    }

    /**
     * Replaces tileObjects with tileObjectCount rows of 9 zeroed ints. A count of 0 gives an empty
     * array, and a negative count makes the allocation throw NegativeArraySizeException.
     */
    public void resetTileObjects() {
        this.tileObjects = new int[this.tileObjectCount][9];
        for (int i = 0; i < this.tileObjectCount; i++) {
            this.tileObjects[i][0] = 0;
            this.tileObjects[i][1] = 0;
            this.tileObjects[i][2] = 0;
            this.tileObjects[i][3] = 0;
            this.tileObjects[i][4] = 0;
            this.tileObjects[i][5] = 0;
            this.tileObjects[i][6] = 0;
            this.tileObjects[i][7] = 0;
            this.tileObjects[i][8] = 0;
        }
    }

    /**
     * Changes only facing, form, crouch flag and health, and leaves position, speed and the tables
     * as they are. It sets monkeyForm 0 and crouching 1, the reverse of resetForNewLevel, which
     * sets 1 and 0.
     */
    public void resetPlayerState() {
        this.facing = 2;
        this.monkeyForm = 0;
        this.crouching = 1;
        this.health = 100;
        this.healthLimit = 100;
    }

    /**
     * Puts the player back at position 0,0 with full health and the movement values of resetState,
     * except that jumpStrength becomes 8 instead of 6. It does not touch moveState, falling or any
     * table, so those keep their values from before the call.
     */
    public void resetForNewLevel() {
        this.facing = 2;
        this.monkeyForm = 1;
        this.crouching = 0;
        this.playerX = 0;
        this.playerY = 0;
        this.resetStageState = 0;
        this.tileRow = 0;
        this.facingDir = 0;
        this.onGround = 0;
        this.attackTimer = 0;
        this.rowOffset = 0;
        this.moveSpeed = 6;
        this.jumpStrength = 8;
        this.speedLevel = 1;
        this.health = 100;
        this.healthLimit = 100;
    }


}
