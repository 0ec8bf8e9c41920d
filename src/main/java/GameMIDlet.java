/*
 * Runs a MIDlet that owns a menu screen and a game screen and drives both from one background
 * thread. The constructor breaks every message into space-separated 12-character pieces, builds
 * the help text, opens the hall of fame and wires the two screens together. startApp, pauseApp and
 * destroyApp start, clear or join that thread. run calls the current screen's runLoop on each pass
 * and turns a finished screen into a pending action that swaps screens. currentState,
 * pendingAction and the paused, quit and stop flags are shared between the platform callbacks and
 * that thread.
 */
import com.prilaria.utils.KUtils;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {
    private Display display;

    private GameScreen gameScreen;
    private TitleScreen menuScreen;

    private boolean firstStart = true;
    /**
     * -1 until the first startApp sets it; after that 0 means the menu screen is current and 1
     * means the game screen is.
     */
    private int currentState = -1;
    private boolean quitRequested = false;
    private boolean loopFinished = false;
    /**
     * Read by enterGameScreen: true restarts the game with fresh setup, false continues or
     * restarts the existing one.
     */
    private boolean newGame;
    private Thread gameThread;
    /**
     * Null when its construction threw; later uses check for null, except save, whose failure is
     * ignored.
     */
    public HallOfFameRecords hallOfFame;
    /**
     * Looked up by fixed index, so entries must keep their positions; from index 20 onward the
     * entries are also served as help lines, and the constructor rewrites every entry in place.
     */
    public static String[] messages ={
            "继续游戏",   //0
            "游戏指南",
            "高分排行",
            "退出",   //3
            "存档",
            "返回",
            "选择级别",    //6
            "高分",
            "输入姓名：",
            "级别",    //9
            "开始新游戏",
            "关于",
            "开",     //12
            "关",
            "音效：",
            "震动：",    //15
            "刷新",
            "请稍候，正在接受数据……",
            "菜单",
            "选择",
            "岛屿",
            "拜托！我受伤了！",
            "没问题！老爸。",
            "好，我会照着做的，老爸！",
            "级别",
            "游戏结束",
            "小丹：啊，我们这是在哪里呢？",
            "葛利：我可不知道！这个岛和我们平时见到的都不太一样！",
            "要是爸爸在就好啦，就能帮到我们了呀！这有电话！我们可以用数字键“2、4、6、8”移动过去哦。",
            "国王：孩子们！你们现在没事吧？你们被抓到了危险的浮岛上，唯一的办法就是打碎岛上的守护水晶，并且消除它们的魔力，这样你们才能逃出来。",
            "还好，你们都已经做好冒险的准备了！小丹，你的冰冻爆破枪准备好了吗？",
            "哈哈，准备好了，它会把所有的小生物变成冰块的！",
            "好样的！葛利，你把坚石手套带在身边了吗？",
            "恩，等我想打碎大石头的时候我就把它带上好了。",
            "太棒了！我相信你们一定能找到所有岛上的守护水晶。你们要是找到了电话，就可以打电话给我，我会给你们更多建议。孩子们，祝你们好运！",
            "你们必须一起靠近守护水晶后才能摧毁它们。按下数字键“0”来改变控制的角色。",
            "这里没有宝藏，不过你可以收集硬币来得到奖励分。在浮岛沉没以前，你只有三分钟时间，切记！",
            "葛利，按数字“5”就可以造出或是消除石块。你可以在冰盾旁按“5”或者对着障碍物把石块推出去。",
            "前面有一些蹦蹦怪哦，不过他们很弱，就是摆个样子吓吓你们而已。",
            "小丹！你可以使用数字“5”对蹦蹦怪设计，并且把它们给冻住。然后你可以把这些冰块推到沟里当桥使。",
            "冰块一旦碰到这些黄色的发热地板就会被融化哦。",
            "现在情况有了些变化，这个岛的守卫有锋利的牙齿，你要是碰到了，可是要受伤的哦！",
            "看来现在你必须先做出个冰块，然后利用附近的石块挡住它，然后把它往南推，否则你没办法做出一座桥来！",
            "哇，我们到了另一个浮岛群了！",
            "葛利，现在要想再前进可就难多了哦。看起来有人故意把机器人布置在了这里。它们的使命就是阻止任何人逃离此岛，记得千万小心一点！",
            "葛利，你必须在机器人巡逻的平地中间用石块当做阻挡。要是想做个冰块再推进沟里，这是唯一办法了。",
            "你可以利用传送带把冰块给送到岛的另一边去。不过你得把冰块准确的从传送带入口推进去。",
            "恩~我们走得已经够远了。我有点担心这里是不是有什么新的危险……",
            "别担心，小丹。在这些浮岛上可能被放置了一些砖孔机，不过可以试着找出它们的规律。勇敢一点，你应该非常靠近浮岛的边缘了！",
            "孩子们，干得好！最后的守护水晶也摧毁了，现在你们有足够的魔力返回我们的王国了。这些浮岛将永远沉没，不会再成为陷阱出现了。",
            "我们回到家啦！！！",
            "这真是一个疯狂的冒险！",
            "葛利，小丹，你们都证明了自己的能力！改天我们会向你们解释为什么你们会被困在那群岛上。现在是休息时间，做个好梦吧~",
            "时间耗光！",
            "按“5”重试",
            "时间：",
            "硬币：",
            "生命：",
            "总分：",
            "本关通过！",
            "分数：",
            "新的高分记录！",
            "检查认证",
            "检查认证中……",
            "建议与意见：",
            "获得认证",
            "",
            "认证获得中……",
            "认证失败",
            "认证检查失败！"
    };
    
    /**
     * Returns the text after the constructor's 12-character splitting; an index outside the array
     * throws ArrayIndexOutOfBoundsException.
     */
    public String getMessage(int num){
      return GameMIDlet.messages[num];
    }
    
    public static String getHelpLine(int num){
      return GameMIDlet.messages[20+num];
    }
    
    public static int getHelpLineCount(){
      return GameMIDlet.messages.length-20;
    }
    
    public GameMIDlet() {
        try
        {
            // Break each message into 12-character pieces separated by spaces
            for(int i=0, j=messages.length; i<j;i++){                   
                String _srcString = messages[i];
                String destString = new String(); 
                int loc = 12;
                int start = 0;
                boolean flag = true;
                // start stays 0 because the remainder is cut off after each chunk; for example, a
                // 25-character string becomes 12 chars, space, 12 chars, space, 1 char, while a
                // string of 12 or fewer characters, including an empty one, is left unchanged.
                do{
                    if (loc < _srcString.length())
                    {
                        String chunk = _srcString.substring(start, loc);
                        destString = destString + chunk + " ";
                        _srcString = _srcString.substring(loc,_srcString.length());
                    }else{
                        if(flag){
                            destString = destString + _srcString.substring(0, _srcString.length());
                            flag = false;
                        }
                    }
                }while(flag);  
                messages[i] = destString;
            }
            
        	// helpTexts is set by a field initializer, and those initializers run before this
        	// constructor body, so the array is already filled here.
        	String fullTextHelp = "";
        	for(int i=0, j=helpTexts.length; i<j; i++){
        		fullTextHelp += helpTexts[i];	
        	}
            try {
				// Any Throwable, not only an Exception, is caught here so the app can still start
				// without a hall of fame.
				hallOfFame = new HallOfFameRecords("HallOfFame", "-.-.-", 0, 1, 6, true);
			} catch (Throwable e) {
				hallOfFame = null;
			}
            display = Display.getDisplay(this);
            menuScreen = new TitleScreen();
            menuScreen.setMidlet(this);
            menuScreen.setText(fullTextHelp);
            menuScreen.setHallOfFame(hallOfFame);
            menuScreen.init(null);
            menuScreen.setCommandListener(menuScreen);
            GameLogic gameLogic = new GameLogic();
            gameScreen = new GameScreen();
            gameScreen.setMidlet(this);
            gameScreen.init(gameLogic);
            gameScreen.setCommandListener(menuScreen);
            menuScreen.setGame(gameScreen);
            // The menu's continue option starts out matching whether the game screen has an active
            // game.
            MenuGameCanvas.setContinueEnabled(gameScreen.isActive());
        }
        catch (Exception x)
        {
            // Any setup failure ends the app through quitApp instead of leaving half-wired
            // screens.
            x.printStackTrace();
            quitApp();
        }
    }

    public void startApp() {
        System.out.println("GameMIDlet::startApp");
        try
        {
            // A new thread is only started when gameThread is null. pauseApp clears it, and
            // setting paused, or a new gameThread, makes the old thread's loop end. run is
            // synchronized, so the new loop starts only once the old one has returned.
            threadStopping = paused = loopFinished = false;
            // firstStart only becomes false in enterGameScreen, so resuming before any game has
            // been entered repeats this menu start.
            if (firstStart)
            {
                menuScreen.startGame();
                Placeholders.idle();
                display.setCurrent(menuScreen);
                // Drops any action queued before the first start.
                pendingAction = -1;
                currentState = 0;

            } else if (currentState == 0)
            {
                menuScreen.resumeGame();
            }else
            {
                gameScreen.resumeGame();
            }
            if (gameThread == null)
            {
                gameThread = new Thread(this);
                gameThread.start();
            }

        } catch (Exception x)
        {
            x.printStackTrace();
            quitApp();
        }

    }

    public void pauseApp() {
        // run sees paused, leaves its loop and pauses the current screen; clearing gameThread lets
        // the next startApp create a fresh thread.
        paused = true;
        gameThread = null;
    }

    public void destroyApp(boolean flag) {
        quitRequested = true;
        try {
            if (gameThread != null) {
                // With threadStopping set, run() skips quitApp on its way out, because the
                // platform is already destroying the app. join returns once the loop sees
                // quitRequested and sets loopFinished.
                threadStopping = true;
                gameThread.join();
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * The switch itself happens later on the game thread, when run next calls runPendingAction.
     */
    public void setNewGame(boolean flag) {
        newGame = flag;
        // pendingAction -1 means no action, 0 means switch to the menu through enterMenuScreen(),
        // and 1 means switch to the game screen.
        pendingAction = 1;
    }

    private void enterMenuScreen() {
    	// Already on the menu, so a repeated request does nothing.
    	if (currentState == 0)
    		return;
        currentState = 0;
        int i = 0;
        // A finished game with no active state is stopped outright; otherwise the game is paused
        // if it isn't already, so the menu can offer to continue it.
        if(gameScreen.isFinished() && !gameScreen.isActive() ){
        	gameScreen.stopGame();
        	MenuGameCanvas.setContinueEnabled(gameScreen.isActive());
        }else{
            if(!gameScreen.isPaused()){
            	gameScreen.pauseGame();
            	MenuGameCanvas.setContinueEnabled(gameScreen.isActive());
            }else
            	MenuGameCanvas.setContinueEnabled(gameScreen.isActive());
        }
        menuScreen.startGame();
        menuScreen.clearTimer();
        // Adds the run's score to table 0, then clears the flag; the loop repeats only while
        // isFirstRun stays true.
        while(gameScreen.isFirstRun()){
	        if (hallOfFame != null) {
	            hallOfFame.addRecord(0, gameScreen.getDateString(), gameScreen.getScore());
	        }
	        gameScreen.clearFirstRun();
        }
        try
        {
        	// Save failures are ignored so the switch to the menu still completes.
        	hallOfFame.save(); 
        } catch (Exception ignored) {

        }
        if (gameScreen.isReady()) {
            menuScreen.skipSplash();
        }
        else{
            display.setCurrent(menuScreen);
        }
    }

    /**
     * Values other than 0 and 1 do nothing; resetting to -1 afterwards makes each queued action
     * run once.
     */
    private void runPendingAction() {
        switch (pendingAction) {
            case 0:
                enterMenuScreen();
                break;
            case 1:
                enterGameScreen();
                break;
        }
        pendingAction = -1;
    }

    public void requestQuit() {
        // The flag is checked at the end of the next loop pass in run, which then stops the
        // current screen and quits.
        quitRequested = true;
    }

    private void enterGameScreen() {
    	MenuGameCanvas.setContinueEnabled(true);
        menuScreen.stopGame();
        currentState = 1;
        if (this.newGame) {
            // A new game stops any unfinished previous game, except on the very first start when
            // none has run yet.
            if (!gameScreen.isFinished() && !firstStart)
                gameScreen.stopGame();
            gameScreen.repaint();
            if(hallOfFame!=null){
            	// The game screen is ticked with entry (0, 0) of the hall of fame, or with 0 when
            	// there is no hall of fame.
            	gameScreen.onTick(hallOfFame.getValue(0, 0));
            }else{
            	gameScreen.onTick(0);
            }
            gameScreen.startGame();
            display.setCurrent(gameScreen);
        } else {
            // A finished game is restarted; otherwise the paused game is resumed.
            if (gameScreen.isFinished())
                gameScreen.startGame();
            else
                gameScreen.resumeGame();
            display.setCurrent(gameScreen);
        }
        // From here on startApp resumes the saved state instead of restarting the menu.
        firstStart = false;
    }
    /**
     * Only one thread can run this method at a time, so a thread started after a pause waits until
     * the old loop has exited.
     */
    public synchronized void run() 
    {
    	// The continue command is updated only when the game screen's active state changes, not on
    	// every pass.
    	boolean wasActive = gameScreen.isActive();
        // The loop also ends when gameThread has been cleared or replaced, so an old thread exits
        // rather than running beside a new one.
        while (!loopFinished && !paused && gameThread == Thread.currentThread()) 
        {
        	boolean done = false;
        	if(currentState == 0)
        	{
        		menuScreen.runLoop();
        		done = menuScreen.isFinished();
        		// The screen signals that it is done through isFinished. A switch is queued only
        		// when no other action is already waiting.
        		if(done && pendingAction == -1)
        		{
        			pendingAction = 1;
        		}
        	}else if(currentState == 1)
        	{
        		gameScreen.runLoop();
        		done = gameScreen.isFinished();
        		if(done && pendingAction == -1)
        		{
        			pendingAction = 0;
        		}                
        	}
            // A queued action takes priority over the continue-command refresh for this pass.
            if (done || pendingAction != -1)
            {
                runPendingAction();
            }else if(wasActive!=gameScreen.isActive()) {
            	wasActive = gameScreen.isActive();
            	MenuGameCanvas.setContinueEnabled(wasActive);
            }
            
            if (quitRequested) 
            {
                // Only the screen that is current gets stopped; loopFinished then ends the loop.
                if (currentState == 0)
                {
                    menuScreen.stopGame();
                }else
                {
                	gameScreen.stopGame();
                }
                loopFinished = true;
            }
        }
        // Both screens are idled on a normal quit; a pause skips this block and only pauses the
        // current screen below.
        if (loopFinished) 
        {
        	gameScreen.onIdle();
        	menuScreen.onIdle();
            // When the app is being destroyed by the platform, quitApp is not called.
            if (!threadStopping) {
                quitApp();
            }
        }
        if (paused) 
        {
            if (currentState == 0)
            	menuScreen.pauseGame();
            else
                gameScreen.pauseGame();
        }
    }

    public int getState() {
        return currentState;
    }

    // Reads a UTF-16 resource (BOM FE FF) of "key#$value$#" entries; values may span lines, lines starting with '#' are skipped
    private void loadStrings(String name) {
        strings = new Hashtable();
        DataInputStream din = null;
        try {
            din = new DataInputStream(getClass().getResourceAsStream(name));
            // Only a file starting with the bytes FE FF is read; anything else, or a missing
            // resource, leaves the table empty.
            if((din.read() & 0xff) != 0xfe || (din.read() & 0xff) !=0xff)
            {
                din.close();
                return;
            }
        } catch(Exception ignored) {
            try { din.close(); } catch(Exception e) { }
            return;
        }
        String line = readLine(din);
        String key = null;
        String value = null;
        String fullText = "";
        while(line != null)
        {
            // Blank lines are skipped as well as comment lines.
            if(line == null || line.trim().equals("") || line.trim().charAt(0) == (char)35)
            {
                line = readLine(din);
                System.out.println("line::" + line);
                continue;
            }
            line = line.trim();
            // An empty fullText means a new entry starts here: the key is the text before the
            // first '#', and the value is everything after the first '$'.
            if(fullText.equals(""))
            {
                key = line.substring(0,line.indexOf("#"));
                key = key.trim();
                value = line.substring(line.indexOf("$") + 1,line.length()); //　　去掉＃＄
            } else
            {
                value = line;
            }
            // Example: "title#$Hello$#" stores "Hello" under "title", while "k#$first" followed by
            // "second$#" stores "first\nsecond" under "k".
            if(value.endsWith("$#"))
            {
                value = value.substring(0,value.length() - 2);
                value = fullText + value;
                strings.put(key, value);
                fullText = "";
            } else
            {
                fullText += value;
                fullText += "\n";
            }
            line = readLine(din);
            System.out.println("line::" + line);
        }
        try
        {
            din.close();
        } catch(Exception ignored) { }
    }

    /**
     * Reads UTF-16 chars up to and including '\r', then reads and discards one more char; the
     * returned line keeps its '\r', which loadStrings removes with trim.
     */
    private String readLine(DataInput din) 
    {
        StringBuffer buffer = new StringBuffer();
        try 
        {
            char c;
            do 
            {
                c = din.readChar();
                buffer.append(c);
            } while(c != '\r');
            if(c == '\r')
                din.readChar();
        } 
        catch (IOException ignored) 
        {
            // At end of stream a partly read last line is still returned, and null is returned
            // only when no char was read.
            if(buffer.length() == 0)
                return null;
        }
        return buffer.toString();
    }

    public String getString(String key) {
        String text = (String)strings.get(key);
        // A missing key yields an empty string rather than null.
        return text == null ? "" : text;
    }

    public void quitApp() 
    {
    	KUtils.gotoURL(this);
    }
    
    private Hashtable strings = new Hashtable();
    /**
     * Written by setNewGame and by run, and executed only on the game thread through
     * runPendingAction.
     */
    private int pendingAction = -1;
    /**
     * Set only by destroyApp, so that run does not call quitApp while the platform is already
     * destroying the app.
     */
    private boolean threadStopping = false;
    /**
     * Set by pauseApp and cleared by startApp, and also one of the conditions that end run's loop.
     */
    private boolean paused = false;
    /**
     * Joined in order into one string in the constructor and given to the menu screen as its help
     * text.
     */
    String[] helpTexts ={
        "按键说明：\n",  //0
        "2/方向键上：向上移动\n",
        "4/方向键左：向左移动\n", 
        "6/方向键右：向右移动\n",
        "8/方向键下：向下移动\n",
        "5/方向键：射出冰冻豆豆弹（小丹）；放置或消去石块（葛利）\n",
        "0-角色控制更换\n",
        "游戏介绍：\n",                             //7
        "一对孪生熊宝宝，葛利和小丹，将在您的控制下，逃离恐怖浮岛群。将熊宝宝们移动到这个岛屿的守护水晶旁边便可以击碎它，进而到达另一岛屿。在游戏中您将学会使用葛利和小丹的特殊能力。",
        "在大多数的岛屿上您能找到硬币来增加您的积分；而对于岛屿上的敌人您可以选择躲避甚至利用它们来完成您的冒险。还有就是千万不要把探索时间拖得太长哦，因为每个岛屿都只有三分钟的时间，之后将会下沉。",  //9
        "祝愿您能顺利的把熊宝宝们救出来~~一路顺风~~"};

}
