/*
 * Runs one typing round game on a MIDP canvas as a state machine: update advances timers and moves
 * between the STATE_ values, paint draws what the current state needs, and onKey turns key presses
 * (op 0) and softkey commands (op 3) into typed digits or transitions. reset reads the level's
 * timings from LevelConfig through DCHead.itemOrder[DCHead.selectedItem] and calls the subclass's
 * onEnter; STATE_INTRO then loads one image per update before the READY message appears. Each
 * round passes through STATE_OUT_OF_TIME, which calls finishRound and clears typedText, then
 * STATE_TYPING, where input is compared with targetText and checkAnswer scores it and picks the
 * next state. timeRemaining drains while typing and is refilled from bonusFlash by updateBonus;
 * once it is below zero, the next STATE_OUT_OF_TIME ends the game. In bonus mode the digits come
 * from patternText instead of the keypad.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Subclasses supply the level's drawing and round content through the abstract hooks; most of the
 * rest is final. The STATE_ values are plain int labels compared with ==, so their numeric order
 * carries no meaning.
 */
public abstract class TypingGameScreen {

    public static final int STATE_INTRO = 0;
    public static final int STATE_READY = 1;
    public static final int STATE_COUNTDOWN = 2;
    public static final int STATE_ENDED = 3;
    public static final int STATE_OPTIONS = 5;
    public static final int STATE_TYPING = 11;
    public static final int STATE_PENALTY = 9;
    public static final int STATE_MENU = 6;
    public static final int STATE_QUIT = 7;
    public static final int STATE_HINT = 20;
    /**
     * update treats this state as the step between rounds: with timeRemaining at zero or above it
     * sets up the next round, and below zero it ends the game.
     */
    public static final int STATE_OUT_OF_TIME = 10;
    public static final int STATE_ABOUT = 14;
    public static final int STATE_CHAIN = 8;
    public static final int STATE_PAUSE = 12;
    public static final int STATE_FAILED = 13;
    public static final int STATE_GREAT = 15;
    public static final int STATE_HELP = 19;
    public static final int STATE_TABLE = 18;
    public static final int STATE_NEWLEVEL = 21;
    /**
     * Current state; each change goes through setState, which clears and re-adds the softkey
     * commands for the new state.
     */
    public int state;
    /**
     * Set when the options menu is wanted during typing; update then moves to STATE_OPTIONS. In
     * bonus mode it also lets key presses through onKey and keeps setState from replacing the
     * commands with the single demo-exit command.
     */
    public boolean menuOpen;
    /**
     * Demo mode, started by command 103: digits are typed from patternText on a timer, key presses
     * are ignored unless the menu is open, and command 5 ends it through reset().
     */
    public boolean bonusMode;
    /**
     * Shown centred at the top, outlined, on every screen but the options menu while bonusMode is
     * on.
     */
    public String bannerText;
    // Key codes that, typed in a row on the options screen, switch the cheats on.
    private final int[] secretCode;
    /**
     * Position reached in secretCode; secretTimer gives 1500 ms for each next key, and update
     * zeroes secretIndex when it runs out.
     */
    public int secretIndex;
    public int secretTimer;
    /**
     * Debug-only: while above zero, the typing screen prints typedText and targetText, and a
     * second debug key press grants a bonus. Cleared when the next round starts.
     */
    private int hintTimer;
    /**
     * Sixteen ids loaded into images[] by STATE_INTRO after the tiles. By their use below: 0 is a
     * 4 by 2 border sheet, 1 to 5 and 15 serve the penalty animation, 6 the timer handle, 7 and 8
     * the keypad and its key highlight, 9 to 14 the spinner frames.
     */
    private static final int[] imageIds = new int[] {
        720906, 786438, 786434, 786435, 786436, 786437, 786457, 851977, 851978, 852015, 
        852016, 852017, 852018, 852019, 917504, 917509
    };
    public Image images[];
    /**
     * Five level titles from game strings 161 to 165, rebuilt by reset() and indexed by
     * levelIndex.
     */
    private static String levelNames[];
    /**
     * Frames for the score table animation; set to null on entering STATE_TABLE so the next update
     * loads the row for levelIndex.
     */
    private Image spinFrames[];
    private int levelIndex;
    /**
     * Per levelIndex, the ms for one pass through the six spin frames; spinCycles below gives the
     * ms for the sprite to cross the panel, so higher levels animate and move faster.
     */
    private static final int spinDurations[] = {
        1300, 1100, 900, 800, 700
    };
    private static final int spinCycles[] = {
        13000, 9000, 4000, 2000, 1300
    };
    /**
     * One row of six frame ids for each levelIndex from 0 to 4.
     */
    private static final int spinImageIds[][] = {
        {
            786476, 786477, 786478, 786479, 786480, 786481
        }, {
            786482, 786483, 786484, 786485, 786486, 786487
        }, {
            851971, 851972, 851973, 851974, 851975, 851976
        }, {
            786470, 786471, 786472, 786473, 786474, 786475
        }, {
            786488, 786489, 786490, 851968, 851969, 851970
        }
    };
    /**
     * tileImages is sized from DCHead.progressMax after onEnter; tileIds must hold an id, or -1
     * for none, for every index below that size, since STATE_INTRO reads tileIds[progress] for
     * each.
     */
    public Image tileImages[];
    public int tileIds[];
    /**
     * attempts counts every checkAnswer call, right or wrong; matches counts only correct answers.
     * attempts & 3 also decides when setPattern inserts a stray digit.
     */
    public int attempts;
    public int matches;
    public String typedText;
    /**
     * Text the demo types, one character per charCooldownTime; it is targetText, sometimes with
     * one extra digit.
     */
    private String patternText;
    /**
     * Last character of targetText, taken only when a bonus round starts; in level 3 checkAnswer
     * picks the answer sound from it.
     */
    private char lastChar;
    public String targetText;
    /**
     * Result of the latest answer; chooses the penalty animation, the frame colour and the penalty
     * label.
     */
    public boolean lastCorrect;
    public int score;
    /**
     * Starts at maxTime and grows by each bonus; the end message shows it divided by 1000.
     */
    public int timeBonus;
    /**
     * Score step: a correct answer adds it, a wrong one takes half (5 for 10) and an empty one a
     * quarter (2 for 10).
     */
    public int hitReward;
    /**
     * Clock for drawSpinner, advanced on each draw; showMessage and addBonus restart it.
     */
    private int animTick;
    /**
     * When set, an answer is judged when typeTimer runs out rather than when its length matches,
     * and a clear key empties the input.
     */
    public boolean countdownMode;
    /**
     * Countdown per answer: set to targetText.length() times charTypeTime at round start, restored
     * to charTypeTime on each key, and only drained once something is typed.
     */
    public int typeTimer;
    public static int charTypeTime = 2000;
    /**
     * Demo typing clock in ticks: starts at typingTime when typing begins, then restarts at
     * charCooldownTime after each character.
     */
    private int charCooldown;
    /**
     * Next position in patternText; setState zeroes it each time STATE_TYPING or STATE_CHAIN is
     * entered.
     */
    private int charIndex;
    public int charCooldownTime;
    public int typingTime;
    /**
     * Countdown clock in ticks; 3450 is three steps of 1150, one for each number paintCountdown
     * shows.
     */
    public int introTicks;
    /**
     * Game time in ms; STATE_TYPING drains it with a floor of -1 and updateBonus refills it up to
     * maxTime.
     */
    public int timeRemaining;
    public static int maxTime = 0;
    /**
     * When set, each round starts in STATE_PAUSE for pauseTime ms before typing.
     */
    public boolean speedMode;
    public int pauseTicks;
    public static int pauseTime = 4000;
    /**
     * When set, a non-empty answer leads to STATE_PENALTY for penaltyTime ms before the next
     * round.
     */
    public boolean penaltyEnabled;
    public int penaltyTimer;
    public static int penaltyTime = 2000;
    /**
     * When set, each correct digit short of the full answer plays its tone and holds STATE_CHAIN
     * for chainTime ticks.
     */
    public boolean feedbackEnabled;
    public int chainTimer;
    public static int chainTime = 1000;
    /**
     * When set and no penalty applies, an answer leads to STATE_FAILED for blinkTime ms.
     */
    public boolean blinkOnFail;
    public int blinkTimer;
    public static int blinkTime = 1500;
    /**
     * Draws the panel frame and makes drawClippedSprite clip digits to the panel instead of the
     * screen.
     */
    public boolean panelVisible;
    /**
     * Bonus time still to be moved into timeRemaining; updateBonus moves 5 units per ms. It also
     * drives the timer handle's flashing.
     */
    public int bonusFlash;
    public MenuPanel messagePanel;
    public MenuPanel optionsMenu;
    /**
     * streak counts correct answers in a row and is zeroed by a miss; comboLevel rises at each
     * bonus and is zeroed only by reset().
     */
    public int streak;
    public int comboLevel;
    /**
     * Panel rectangle inside the border, set by layout() from the border sheet size.
     */
    public int originX;
    public int originY;
    public int panelWidth;
    public int panelHeight;
    /**
     * spinTime wraps at spinDurations[levelIndex] and selects the frame; spinCycle wraps at
     * spinCycles[levelIndex] and sets the horizontal position.
     */
    public int spinTime;
    public int spinCycle;
    /**
     * Copied from LevelConfig.levelAvailable in reset(); when set, the demo keypad is not drawn.
     */
    public boolean unavailable;
    /**
     * One entry per digit 0 to 9: set to 250 when the demo types that digit and drained by ticks;
     * the keypad highlights a digit while its entry is above zero.
     */
    public int keyFlash[] = new int[10];
    public DCHead host;

	/**
	 * Sets the text that is typed automatically in bonus mode; every fourth attempt a stray even digit
	 * is inserted at a random position.
	 */
	public final void setPattern(final String text) {
		// Clears every key highlight so the new round starts with none lit.
		int i;
		for (i = 0; i < keyFlash.length; i++) {
			keyFlash[i] = 0;
		}
		// attempts & 3 is 3 for attempts 3, 7, 11 and so on; other rounds use the text unchanged.
		int glitch = attempts & 3 ;
		if (glitch != 3) {
			patternText = text;
			       
        } else {
        	// Example: for text "135", slot 1 and digitPick 2 give "1" + "6" + "35", that is
        	// "1635". slot must lie from 0 to text.length() for the substring calls below.
        	int slot = host.nextRandom(text.length());
            final int digitPick = host.nextRandom(4);
            // "2" stays for digitPick 0 and for any value the switch does not match.
            String insert = "2";
            switch (digitPick) {
                case 1:
                    insert = "4";
                    break;

                case 2:
                    insert = "6";
                    break;

                case 3:
                    insert = "8";
                    break;
            }
            patternText = text.substring(0, slot) + insert + text.substring(slot, text.length());
        }
        
	}

    /**
     * Returns the next character of patternText and moves charIndex past it. It returns "" when
     * the pattern is used up or isAllowed rejects the character; a rejected character is still
     * consumed, so it is skipped for good.
     */
    private String nextTypedChar() {
        String ret = "";
        if (charIndex < patternText.length()){
        	ret = ret + patternText.charAt(charIndex++);  	
	        if (isAllowed(ret)) { 
    			return ret; 
    		}
        }
        return "";
    }

    /**
     * Draws the demo keypad sheet in the panel's lower-left corner and overlays images[8] on each
     * digit whose keyFlash is above zero. Digit 0 sits in the middle column of the bottom row; 1
     * to 9 form a 3 by 3 grid above it.
     */
    private void drawKeyboardLower(final Graphics g) {
        if (unavailable) {
            return;
        }
        final int ox = originX + 4 + 1;
        final int oy = originY + panelHeight;
        
        final Image sheet = images[7];
        
        g.drawImage(sheet, ox, oy, Graphics.BOTTOM | Graphics.LEFT);
        // Cell pitch is the highlight size plus one pixel of gap.
        final int mw = images[8].getWidth() + 1;
        final int mh = images[8].getHeight() + 1;
        for (int j = 0; j < keyFlash.length; j++) {
            if (keyFlash[j] > 0) {
	            if (j == 0) {
	                g.drawImage(images[8], ox + mw, oy, Graphics.BOTTOM | Graphics.LEFT);
	            } else {
	                // Trace: digit 1 gives column 0 and y = oy - 3*mh, the top row; digit 9 gives
	                // column 2 and y = oy - mh, the row just above 0.
	                g.drawImage(images[8], ox + mw * ((j - 1) % 3), oy - mh * (2 - (j - 1) / 3 + 1), Graphics.BOTTOM | Graphics.LEFT);
	            }
            }
        }
        
    }

    /**
     * Same keypad drawing as drawKeyboardLower but 50 pixels higher; paint uses it for level 3.
     */
    private  void drawKeyboardUpper(final Graphics g) {
        if (unavailable) {
            return;
        }
        final int ox = originX + 4 + 1;
        final int oy = originY + panelHeight - 50;
        
        final Image sheet = images[7];
        
        g.drawImage(sheet, ox, oy, Graphics.BOTTOM | Graphics.LEFT);
        final int mw = images[8].getWidth() + 1;
        final int mh = images[8].getHeight() + 1;
        for (int j = 0; j < keyFlash.length; j++) {
            if (keyFlash[j] > 0) {
	            if (j == 0) {
	                g.drawImage(images[8], ox + mw, oy, Graphics.BOTTOM | Graphics.LEFT);
	            } else {
	                g.drawImage(images[8], ox + mw * ((j - 1) % 3), oy - mh * (2 - (j - 1) / 3 + 1), Graphics.BOTTOM | Graphics.LEFT);
	            }
            }
        }
        
    }

    /**
     * Sets defaults and then calls reset(), which loads the level configuration and starts
     * STATE_INTRO; fields given values here and again in reset() end up with reset()'s values.
     */
    public TypingGameScreen(final DCHead host) {
        menuOpen = false;
        bonusMode = false;
        bannerText = "";
        secretCode = new int[] {
            52, 51, 50, 51, 55, 54, 54, 54
        };
        secretIndex = 0;
        secretTimer = 1500;
        hintTimer = 0;
        state = 0;
        targetText = "";
        lastCorrect = false;
        score = 0;
        timeBonus = 0;
        hitReward = 10;
        animTick = 0;
        countdownMode = false;
     
        speedMode = false;
        pauseTicks = 0;
   
        penaltyEnabled = false;
        penaltyTimer = 0;
       
        feedbackEnabled = false;
        chainTimer = 0;
     
        blinkOnFail = false;
        blinkTimer = 0;
       
        panelVisible = false;
        bonusFlash = 0;
        streak = 0;
        comboLevel = 0;
        originX = 2;
        originY = 2;
        panelWidth = 0;
        panelHeight = 0;
        spinTime = 0;
        spinCycle = 0;
        charCooldown = 0;
        charIndex = 0;
      
        // Defaults for the demo timing; reset() replaces both from LevelConfig.
        charCooldownTime = 500;
      
        typingTime = 800;
    
        unavailable = false;
        // host must be set before reset(), which calls host.setProgress.
        this.host = host;
        reset();
    }

    /**
     * Restarts the current level from scratch: configuration, counters, flags, panels and image
     * loading. Called by the constructor, when leaving through the options menu and when a demo
     * ends; afterwards update runs STATE_INTRO until all images are loaded.
     */
    public final void reset() {
        int i;
        bonusMode = false;
        // Undoes the tripling applied when a demo starts, since penaltyTime is static.
        penaltyTime = 2000;
        host.setProgress(0);
        // STATE_INTRO has no case in setState, so this only clears the softkey commands.
        setState(STATE_INTRO);
        introTicks = 0;
        bonusFlash = 0;
        // Per-level values come from LevelConfig tables indexed by
        // DCHead.itemOrder[DCHead.selectedItem], the same index every level check in this class
        // uses.
        pauseTime = LevelConfig.pauseTimes[DCHead.itemOrder[DCHead.selectedItem]];
        maxTime = LevelConfig.maxTimes[DCHead.itemOrder[DCHead.selectedItem]];
        // The game starts with a full timer; timeBonus starts at the same value and only grows.
        timeRemaining = maxTime;
        timeBonus = timeRemaining;
        attempts = 0;
        score = 0;
        matches = 0;
        streak = 0;
        comboLevel = 0;
        typedText = "";
        DCHead.progress = 0;
        penaltyEnabled = false;
        countdownMode = false;
        speedMode = false;
        blinkOnFail = false;
        feedbackEnabled = false;
        panelVisible = false;
        i = DCHead.itemOrder[DCHead.selectedItem];
        typingTime = LevelConfig.typingTimes[i];
        charCooldownTime = LevelConfig.charCooldownTimes[i];
        unavailable = !LevelConfig.levelAvailable[i];
        // The subclass hook runs after every counter and flag above is reset, so it sees a fresh
        // round state.
        onEnter();
        // onEnter() has already run, so whatever it leaves in DCHead.progressMax sets the tile
        // count. The +16 then makes room for the fixed images[] at the end of the loading range
        // used by STATE_INTRO.
        tileImages = new Image[DCHead.progressMax];
        DCHead.progressMax += imageIds.length;
        images = new Image[imageIds.length];
        messagePanel = new MenuPanel();
        messagePanel.setup(2, 1, 5 * DCHead.screenWidth / 6, 14 * DCHead.screenHeight / 15 - 80, 0, -1);
        // A fresh options menu is built on each reset so its sound and music labels match the
        // current settings.
        buildButtons();
        levelNames = (new String[] {
            Engine.gameString(161), Engine.gameString(162), Engine.gameString(163), Engine.gameString(164), Engine.gameString(165)
        });
        Engine.clearCommands();
    }

    /**
     * Rebuilds optionsMenu with four entries whose codes update's STATE_OPTIONS case acts on: 14
     * judges the current answer, 6 leaves and resets, 16 toggles sound and 17 toggles music. It
     * runs again after each toggle so the label shows the new setting.
     */
    public final void buildButtons() {
        optionsMenu = new MenuPanel();
        
        
        optionsMenu.setup(0, 4, DCHead.screenWidth, DCHead.screenHeight, 0, -1);
        optionsMenu.setHeader(Engine.gameString(35), null, Graphics.HCENTER);
        optionsMenu.addItem(0, 0, Engine.gameString(36), 852008, 14);
       optionsMenu.addItem(1, 0, Engine.gameString(69), 852005, 6);
    	// The sound entry shows string 125 with one icon when sound is on and 126 with another
    	// when it is off; the music entry below follows the same rule with 127 and 128.
    	if(Engine.getSoundState()!= 0)
        optionsMenu.addItem(2, 0, Engine.gameString(125), 851997, 16);
       else if(Engine.getSoundState()== 0)
     optionsMenu.addItem(2, 0, Engine.gameString(126), 851998, 16);
       if(Engine.isMusicOn())
       optionsMenu.addItem(3, 0, Engine.gameString(127), 851999, 17);
       else if(!Engine.isMusicOn())
      optionsMenu.addItem(3, 0, Engine.gameString(128), 852000, 17);
        // 13 is the code update handles when the menu reports a result whose first entry is 0.
        optionsMenu.setSelection(13, 1);
    }

    public abstract void onEnter();

    /**
     * Advances the game by one frame. ticks drives the panels and the countdown, chain, spin and
     * demo clocks, while ms drives game time, pause, penalty, blink and the secret-code window.
     * State logic runs first and the subclass tick hook last, except when STATE_OUT_OF_TIME ends
     * the game and the method returns before it.
     */
    public final void update(final int ticks, final int ms) {
        // A pending menu request during typing, or during a speed-mode pause, opens the options
        // menu; outside bonus mode the request is consumed here.
        if (menuOpen && (state == STATE_TYPING || state == STATE_PAUSE && speedMode)) {
            if (!bonusMode) {
                setState(STATE_OPTIONS);
                menuOpen = false;
            } else {
                setState(STATE_OPTIONS);
            }
        }
        // Demo clocks only run in bonus mode; keyFlash entries below zero simply count as unlit.
        if (bonusMode) {
        	charCooldown -= ticks;
            for (int i = 0; i < keyFlash.length; i++) {
                keyFlash[i] -= ticks;
            }//end for loop
        }
        // The secret sequence must continue within 1500 ms of the last matching key, or it starts
        // over.
        if (secretIndex > 0) {
        	secretTimer -= ms;
            if (secretTimer < 0) {
                secretIndex = 0;
                secretTimer = 1500;
            }
        }//end if
        switch (state) {
            case STATE_INTRO: //0

               menuOpen = false;
               // Exactly one image is loaded per update, so the loading screen keeps redrawing.
               // Indexes below progressMax - 16 are tiles. The last 16 map onto images[]: with
               // progressMax 40, index 24 gives j 0 and index 39 gives j 15. An id of -1 leaves
               // that slot null.
               if (DCHead.progress < DCHead.progressMax - imageIds.length) {
                    if (tileIds[DCHead.progress] != -1) {
                        tileImages[DCHead.progress] = Engine.loadImage(tileIds[DCHead.progress]);
                    } //end if
                    DCHead.progress++;
                } else
               if (DCHead.progress < DCHead.progressMax) {
                   final int j = (DCHead.progress + imageIds.length) - DCHead.progressMax;
                    if (imageIds[j] != -1) {
                        images[j] = Engine.loadImage(imageIds[j]);
                    } //end if
                    DCHead.progress++;
                } else {
                    // layout() needs images[0], so it runs only once every image is loaded.
                    layout();
                    setState(STATE_READY);
                }
                break;

            case STATE_READY: //1
                int panelResult[];
                // A null result or a first entry other than 0 means no choice this frame. A choice
                // of 1 starts the countdown and 14 opens the new-level screen.
                if ((panelResult = messagePanel.tick(ticks)) == null
                        || panelResult[0] != 0) {
                    menuOpen = false;
                } else {
                    // Starting play marks the stage as cleared. The next READY screen then skips
                    // the stage instructions unless debugMode is on.
                    if (panelResult[1] == 1) {
                        host.playSound(65538, 1, 2);
                        setState(STATE_COUNTDOWN);
                        host.itemDone[DCHead.selectedItem] = true;
                    } //end if
                    if (panelResult[1] == 14) {
                        setState(STATE_NEWLEVEL);
                    }
                }//end else if
                break;

            case STATE_COUNTDOWN: //2
                introTicks += ticks;
                // After 3450 ticks the countdown hands over to STATE_OUT_OF_TIME, which, with
                // timeRemaining still at maxTime, sets up the first round.
                if (introTicks > 3450) {
                    setState(STATE_OUT_OF_TIME);
                } //end if
                break;

            case STATE_ENDED: //3
               menuOpen = false;
                // Only the message panel runs here; onKey moves on to the score table.
                messagePanel.tick(ticks);
                break;

            case STATE_OPTIONS: //5
                final int menuResult[] = optionsMenu.tick(ticks);
                // null means the menu made no choice this frame.
                if (menuResult == null) {
                    if (!bonusMode) {
                        menuOpen = false;
                    }
                    break;
                }
                if (menuResult[0] == 1) {
                    if (menuResult[1] == 6) {
                        // reset() itself switches to STATE_INTRO and reloads every image, so
                        // STATE_MENU is left at once.
                        setState(STATE_MENU);
                        reset();
                    } else if (menuResult[1] == 14) {
                        // checkAnswer scores the empty input as a miss, taking a quarter of
                        // hitReward, and chooses the next state itself, so STATE_ABOUT does not
                        // stay.
                        setState(STATE_ABOUT);
                        typedText = "";
                        checkAnswer();
                    } else
                    if (menuResult[1] == 16) {
                        // Stops sounds, flips the sound setting, copies it to DCHead.soundOn and
                        // saves. buildButtons replaces optionsMenu, so the reset and highlight
                        // below act on the new menu and keep the cursor on the toggled entry.
                        Engine.stopSounds();
                        DCHead.setSoundState(Engine.getSoundState() == 0);
                        DCHead.soundOn = Engine.getSoundState() != 0;
                        host.saveState();
                        buildButtons();                        
                        if (DCHead.screens != null) {
                            host.buildScreen(8);
                           
                            
                        }
                        optionsMenu.reset();
                        optionsMenu.highlight(2);
                    } else
                       if (menuResult[1] == 17) {
                    	   Engine.setMusicOn(!Engine.isMusicOn());
                           host.musicEnabled = Engine.isMusicOn();
                           host.saveState();
                           buildButtons();                        
                       if (DCHead.screens != null) {
                           host.buildScreen(8);
                         }
                       optionsMenu.reset();
                           optionsMenu.highlight(3);
                       }
                   
                } else
                if (menuResult[0] == 0 && menuResult[1] == 13) {
                    if (bonusMode) {
                        if (DCHead.selectMode == 2) {
                            setState(STATE_NEWLEVEL);
                        } else {
                            setState(STATE_HELP);
                            showMessage(Engine.gameString(232), -1);
                        }
                    } else {
                        setState(STATE_HELP);
                        showMessage(Engine.gameString(232), -1);
                    } //end else if
                } //end if
                // In bonus mode menuOpen is dropped after every menu frame, so the demo's later
                // setState calls replace the commands again.
                if (bonusMode) {
                   menuOpen = false;
                } //end if
                break;

            // typedText is kept, so typing continues where it stopped once the chain pause ends.
            case STATE_CHAIN: //8
               chainTimer -= ticks;
                if (chainTimer < 0) {
                    setState(STATE_TYPING);
                } //end if
                break;

            case STATE_PENALTY: //9
                penaltyTimer -= ms;
                // Level 3 drains the penalty faster: 3.5 times ms per update in bonus mode and
                // 1.75 times otherwise. Example: with ms 100 outside bonus mode, penaltyTimer
                // drops 175 per update, so 2000 lasts 12 updates.
                if (DCHead.itemOrder[DCHead.selectedItem]==3){
                    if(bonusMode){
                       penaltyTimer -= 5 * ms /2;
                    } else {
                         penaltyTimer -= 3*ms/4;
                    }
                 }
                // The bonus keeps flowing into timeRemaining during the penalty.
                updateBonus(ms);
                if (penaltyTimer < 0) {
                    penaltyTimer = -1;
                    setState(STATE_OUT_OF_TIME);
                } //end if
                break;

            case STATE_OUT_OF_TIME: //10
                // Game over: a demo just resets the level; otherwise the result message lists
                // matches, attempts and timeBonus in seconds.
                if (timeRemaining < 0) {
                    if (bonusMode) {
                        setState(STATE_MENU);
                        reset();
                        return;
                    } //end if
                   
                    String s = Engine.formatString(Engine.gameString(34), new String[] {
                        (matches) + "", attempts + "", timeBonus / 1000 + ""
                    });
                    
                 
                  // Level scaling: a multiplier of 9 keeps the score and 18 doubles it; the result
                  // then passes through DCHead.mapValue. Example: score 120 with multiplier 6
                  // gives 80 before mapValue.
                  score = score *LevelConfig.scoreMultipliers[DCHead.itemOrder[DCHead.selectedItem]]/9;
                   score = DCHead.mapValue(score); 
                   // The score line is left out when DCHead.selectMode is 1.
                   if (DCHead.selectMode != 1) {
                    s = s + Engine.formatString(Engine.gameString(67), new String[] {
                        DCHead.formatScore(score)
                    });
                    }
                    showMessage(s, -1);
                    setState(STATE_ENDED);
                    if (host.vibrationOn) {
                        Engine.vibrate(1000);
                    }
                    return;
                }
                // Next round: the debug hint is hidden, the panel is laid out again and the
                // subclass's finishRound runs before the input is cleared.
                hintTimer = 0;
                layout();
                updateBonus(ms);
                finishRound();
                typedText = "";
                
                if (bonusMode) {
                
                    setPattern(targetText);
                    // In bonus mode targetText must be non-empty here, since its last character is
                    // read.
                    lastChar = targetText.charAt(targetText.length() - 1);
                }
                // Example: a 4-character target with charTypeTime 2000 gets 8000 ticks.
                if (countdownMode) {
                    typeTimer = targetText.length() * charTypeTime;
                }
                // pauseTicks is set after setState(STATE_PAUSE), which does not touch it.
                if (speedMode) {
                    setState(STATE_PAUSE);
                    pauseTicks = pauseTime;
                } else {
                    setState(STATE_TYPING);
                }
                break;

            case STATE_TYPING: //11
                // The demo types one character each time its clock drops below zero; a single
                // character parses to 0 to 9, so k stays inside keyFlash.
                if (bonusMode && charCooldown < 0) {
                    final String s1 = nextTypedChar();
                    typedText += s1;
                    charCooldown = charCooldownTime;
                    final int k = parseDigits(s1);
                    if (k < 10) {
                       keyFlash[k] = 250;
                    }
                }
                // The answer clock only runs once the first character is in.
                if (!typedText.equals("") && countdownMode) {
                  typeTimer -= ticks;
                }
                if (countdownMode && typeTimer < 0) {
                  checkAnswer();
                }
                // Without countdownMode the answer is judged as soon as it is full length or stops
                // matching. Example: target "472" with input "48" fails at once, because "47"
                // differs from "48".
                if (!countdownMode) {
                    if (targetText.length() == typedText.length()) {
                        checkAnswer();
                    } else if (!targetText.substring(0, typedText.length()).equals(typedText)) {
                       checkAnswer();
                    }
                }
                // The floor of -1 keeps the value from running far below zero while the
                // STATE_OUT_OF_TIME test still sees it as spent.
                timeRemaining = Math.max(-1, timeRemaining - ms);
                updateBonus(ms);
                break;

            case STATE_PAUSE: //12
                // The pause ends once pauseTicks drops below zero; the bonus keeps flowing
                // meanwhile.
                pauseTicks -= ms;
                updateBonus(ms);
                messagePanel.tick(ticks);
                if (pauseTicks < 0) {
                    setState(STATE_TYPING);
                } //end if
                break;

            case STATE_FAILED: //13
                // The blink runs for blinkTime ms, then the next round starts.
                blinkTimer -= ms;
                if (blinkTimer < 0) {
                    setState(STATE_OUT_OF_TIME);
                } //end if
                break;

            case STATE_GREAT: //15
        	   menuOpen = false;
                messagePanel.tick(ticks);
                break;

            // Both clocks wrap to zero at their level's limits; the frames load on the first
            // update after entering, and command 1 is shown only once they are in.
            case STATE_TABLE: //18
                spinTime += ticks;
                spinCycle += ticks;
                if (spinTime >= spinDurations[levelIndex]) {
                   spinTime = 0;
                } //end if
                if (spinCycle >= spinCycles[levelIndex]) {
                   spinCycle = 0;
                }
                if (spinFrames == null) {
                    Engine.clearCommands();
                    loadSpinFrames();
                    Engine.showCommand(1, 0);
                }
                break;

            case STATE_HELP: //19
                messagePanel.tick(ticks);
                break;

            case STATE_NEWLEVEL: //21
               messagePanel.tick(ticks);
                break;

            default:
                break;
        } //end switch
        // Subclass hook, given the same ticks and ms as this update.
        tick(ticks, ms);
    }

    /**
     * Loads the six frames for levelIndex in one go, reporting i * 100 / 6 after frame i: 0, 16,
     * 33, 50, 66 and 83.
     */
    private void loadSpinFrames() {
        spinFrames = new Image[spinImageIds[levelIndex].length];
        for (int i = 0; i < spinFrames.length; i++) {
            spinFrames[i] = Engine.loadImage(spinImageIds[levelIndex][i]);
            host.setProgress(i * 100 / spinFrames.length);
        }

    }

    /**
     * Draws the message and spinner, then a spin frame sliding across the panel from right to
     * left.
     */
    private void paintSpin(final Graphics g) {
                paintHud(g);
       // The frame follows spinTime: with a duration of 1300 and six frames, spinTime 650 gives
       // index 3.
       int idx = (spinTime * spinFrames.length) / spinDurations[levelIndex];
        // The clamp keeps the index on the last frame should spinTime reach the full duration.
        if (idx >= spinFrames.length) {
           idx = spinFrames.length - 1;
        } //end if
        final int fw = spinFrames[0].getWidth();
        // full shrinks from panelWidth + fw to 0 over one cycle, so cx runs from panelWidth down
        // to -fw. Example: panelWidth 200, fw 40, cycle 13000 and spinCycle 6500 give full 120 and
        // cx 80.
        final int full = (panelWidth + fw) * (spinCycles[levelIndex] - spinCycle) / spinCycles[levelIndex];
        final int cx = -fw + full;
        final int cy = 80 + messagePanel.height / 2;
        
        // The frame is clipped to the message panel's width so it slides in and out at its edges;
        // the full-screen clip is restored afterwards.
        g.setClip((DCHead.screenWidth - messagePanel.width) / 2, 0, messagePanel.width, DCHead.screenHeight);
        g.drawImage(spinFrames[idx], originX + cx, cy, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight); 
        
        
    }

    /**
     * Starts a bonus of the given amount: plays the bonus sound, restarts the spinner and adds the
     * amount to timeBonus. bonusFlash is replaced, not added to.
     */
    public final void addBonus(final int ticks) {
        host.playSound(65545, 1, 2);
        animTick = 0;
        bonusFlash = ticks;
        timeBonus += ticks;
        
    }

     /**
      * Moves bonus time into the game clock at 5 units per ms, capped at maxTime. Example:
      * bonusFlash 3000 with ms 100 moves 500 per call and is used up after six calls. The amount
      * added is always 5 times ms, even on the last step.
      */
     public final void updateBonus(final int ms) {
        if (bonusFlash > 0) {
            bonusFlash -= ms*5;
             timeRemaining += ms*5;
             timeRemaining = Math.min(timeRemaining, maxTime);
        }
        if (bonusFlash < 0) {
            bonusFlash = 0;
         }
    }

    /**
     * Derives the panel from the 4 by 2 border sheet: one cell width plus 2 on each side, half the
     * sheet height plus 9 at the top, and the softkey bar taken off the bottom. Example: a 64 by
     * 32 sheet on a 240 by 320 screen gives originX 18, panelWidth 204, originY 25 and panelHeight
     * 295 less the softkey height.
     */
    public final void layout() {
        // Without a border sheet, fixed margins of 4 and 9 are used.
        if (images[0] == null) {
           originX = 4;
        } else {
          originX = (images[0].getWidth() / 4) + 2;
       }
       panelWidth = DCHead.screenWidth - (2 * originX);
       originY = 9;
       if (images[0] != null) {
            originY += images[0].getHeight() / 2;
       }
       panelHeight = DCHead.screenHeight - originY;
        panelHeight -= Engine.getSoftkeyHeight();
     }

     /**
      * Draws the panel frame when visible and the remaining-time bar along the top border, with
      * the handle image at the bar's end. maxTime must not be 0 here.
      */
     public final void paintPanel(final Graphics g) {
        if (panelVisible) {
            drawRoundedFrame(g, originX, originY, panelWidth, panelHeight, true, false, -1);
        } //end if
       int midY = 4;
       int edgeX = 4;
       if(imageIds[0]!= -1){
        	edgeX += images[0].getWidth()/4;
        	midY += images[0].getHeight()/2;
    	}
       int barW = DCHead.screenWidth - 2 * edgeX;
       if(imageIds[6]!= -1) {
        	barW -= images[6].getWidth()/2;
       }
        
    	// Example: barW 202 with half the time left gives availX 100.
    	int availX = (barW - 2) * timeRemaining / maxTime;
       g.setColor(12237498);
       if(imageIds[6]!= -1) {
       	g.setClip(edgeX+ availX , midY-4, images[6].getWidth()/2, images[6].getHeight());
          	// While bonusFlash % 900 is above 300 the handle is drawn shifted left by half its
          	// width, so the clip shows its right half instead of its left; as bonus flows this
          	// alternates the two halves, and the bar takes the second colour too.
          	if ( bonusFlash%900 > 300) {
           	g.setColor(65280);
        	g.drawImage(images[6], edgeX+ availX -images[6].getWidth()/2, midY-4,  Graphics.TOP | Graphics.LEFT );
        }else {
        	g.drawImage(images[6], edgeX+ availX , midY-4,  Graphics.TOP | Graphics.LEFT );
        }
    	// The full clip is restored before the bar fill, which would otherwise be cut to the
    	// handle's clip.
    	g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
        }
        g.fillRect(edgeX, midY , availX, 4); 
        
    	
     }

    /**
     * Judges typedText against targetText, updates counters, score and sounds, reports to the
     * subclass through onAnswered and then chooses the next state. It is called from update, from
     * onKey's give-up command and from the options menu.
     */
    public final void checkAnswer() {
        attempts++;
        // An empty target never counts as correct.
        if (targetText.equals(typedText) && targetText.length() != 0) {
            matches++;
            streak++;
            final int bonusCount = LevelConfig.bonusIntervals[DCHead.itemOrder[DCHead.selectedItem]];
            // Every bonusCount-th hit in a row raises comboLevel and grants (streak / bonusCount)
            // * maxTime / (4 + 2 * comboLevel). Example: bonusCount 5 and maxTime 60000: hit 5 at
            // comboLevel 1 gives 10000, hit 10 at level 2 gives 15000, hit 15 at level 3 gives
            // 18000.
            if (streak % bonusCount == 0) {
                comboLevel++;
                addBonus((streak / bonusCount) * maxTime / (4 + 2 * comboLevel));
                score += comboLevel * 10;

             
                // At three bonuses' worth the streak drops back to two, so streak / bonusCount
                // stays at most 3 and another bonus comes every bonusCount hits.
                if (streak == 3 * bonusCount) {
                   streak = 2 * bonusCount;
                }
            } else
            if (DCHead.itemOrder[DCHead.selectedItem] != 3) {
                host.playSound(65541, 1, 2);
            } else {
                switch (parseDigits(lastChar + "")) {
                    case 1:
                        host.playSound(131072, 1, 2);
                        break;

                    case 2:
                        host.playSound(196608, 1, 2);
                        break;

                    case 3:
                        host.playSound(262144, 1, 2);
                        break;

                    case 4:
                        host.playSound(327680, 1, 2);
                        break;

                    case 5:
                        host.playSound(393216, 1, 2);
                        break;

                    case 6:
                        host.playSound(458752, 1, 2);
                        break;

                    case 7:
                        host.playSound(524288, 1, 2);
                        break;

                    case 8:
                       host.playSound(589824, 1, 2);
                        break;

                    case 9:
                       host.playSound(655360, 1, 2);
                        break;
                } //end case
            } //end else if
            score += hitReward;
            // onAnswered runs before lastCorrect is updated, so during the call it still holds the
            // previous result.
            onAnswered(true);
            lastCorrect = true;
        } else {
           streak = 0;
            // An empty answer, as from a timeout or the give-up command, costs less and plays no
            // sound.
            if (typedText.equals("")) {
                score -= hitReward / 4;
            } else {
                if (DCHead.itemOrder[DCHead.selectedItem] != 3) {
                    host.playSound(65542, 1, 2);
                } else {
                    switch (parseDigits(lastChar + "")) {
                        case 1:
                            host.playSound(131072, 1, 2);
                            break;

                        case 2:
                            host.playSound(196608, 1, 2);
                            break;

                        case 3:
                           host.playSound(262144, 1, 2);
                            break;

                        case 4:
                            host.playSound(327680, 1, 2);
                            break;

                        case 5:
                            host.playSound(393216, 1, 2);
                            break;

                        case 6:
                            host.playSound(458752, 1, 2);
                            break;

                        case 7:
                            host.playSound(524288, 1, 2);
                            break;

                        case 8:
                            host.playSound(589824, 1, 2);
                            break;

                        case 9:
                            host.playSound(655360, 1, 2);
                            break;
                    } //end case
                }
                score -= hitReward / 2;
            }//end else
            onAnswered(false);
            lastCorrect = false;
        } //end else if
        // The score is clamped at zero after each answer.
        score = Math.max(0, score);
        // The first bonus outside bonus mode shows a one-time message. host.hintShown keeps it
        // from appearing again.
        if (!host.hintShown && bonusFlash > 0 && !bonusMode) {
            setState(STATE_GREAT);
            host.hintShown = true;
            showMessage(Engine.gameString(94), -1);
            return;
        } //end if
        // The penalty needs something typed; otherwise the blink or the next round follows.
        if (penaltyEnabled && !typedText.equals("")) {
            setState(STATE_PENALTY);           
           penaltyTimer = penaltyTime;
        } else if (blinkOnFail) {
           blinkTimer = blinkTime;
            setState(STATE_FAILED);
        } else {
            setState(STATE_OUT_OF_TIME);
         } //end else 
    }

  /**
   * Changes state, first setting up the new state's message and softkey commands; the cases read
   * other fields but not state, which is only assigned after the switch.
   */
  public final void setState(final int i) {
    	// Every transition clears the softkey commands first, whatever the target state.
    	Engine.clearCommands();
        switch (i) {
            case STATE_READY:           
        		String prefix="";
                boolean getReady = false;
                // In DCHead.selectMode 2 the message starts with the name of the current entry.
                if (DCHead.selectMode == 2) {
                    prefix = host.entryNames[host.choicesMade] + "\\n";
                } 
                String s = prefix + Engine.gameString(40);  
                // The level instructions, bonus interval and countdown note are added only until
                // the level is first started, or always in debug mode.
                if (DCHead.debugMode || !host.itemDone[DCHead.selectedItem]) {
                    getReady = true;
                    s = s + "\\n\\n" +
                            Engine.gameString(DCHead.itemDescKeys[DCHead.itemOrder[DCHead.selectedItem]]);
                    s = s + "\\n\\n" +
                            Engine.formatString(Engine.gameString(65), new String[] {
                                "" + LevelConfig.bonusIntervals[DCHead.itemOrder[DCHead.selectedItem]]
                            });
                    if (countdownMode) {
                         s = s + "\\n\\n" +
                                 Engine.gameString(68);
                    }
                } // end primary if block
                // An illustration comes only with the instructions: level 2 has one image, level 7
                // one per language index 0 to 4, all but index 1 also requiring game string 169 to
                // read a given word.
                if (getReady && DCHead.itemOrder[DCHead.selectedItem] == 2) {
                    showMessage(s, 851979);
                } else if (getReady && DCHead.itemOrder[DCHead.selectedItem] == 7 && Engine.gameString(169).equals("blue") && Engine.getLanguageIndex() == 0) {
                    showMessage(s, 851980);
                } else if (getReady && DCHead.itemOrder[DCHead.selectedItem] == 7 && Engine.getLanguageIndex() == 1) {
                    System.out.println("We are here in GAME_COLOR_STACK");
                    System.out.println("French image");
                    showMessage(s, 851981);
                } else if (getReady && DCHead.itemOrder[DCHead.selectedItem] == 7 && Engine.gameString(169).equals("blu") && Engine.getLanguageIndex() == 2) {
                    showMessage(s, 851984);
                } else if (getReady && DCHead.itemOrder[DCHead.selectedItem] == 7 && Engine.gameString(169).equals("blau") && Engine.getLanguageIndex() == 3) {
                    showMessage(s, 851982);
                } else if (getReady && DCHead.itemOrder[DCHead.selectedItem] == 7 && Engine.gameString(169).equals("azul") && Engine.getLanguageIndex() == 4) {
                    showMessage(s, 851983);
                } else {
                    showMessage(s, -1);
                }
                messagePanel.reset();
                // Command 103 is the one onKey answers by starting the demo.
                Engine.showCommand(103, 0);
                break;
                    
            
            // Command 1 is how onKey leaves these screens: ENDED to the score table, GREAT to the
            // next round, TABLE onward.
            case STATE_TABLE: //18
            case STATE_GREAT: //15
            case STATE_ENDED: //3
                Engine.showCommand(1, 0);
                break;

            case STATE_OPTIONS: //5
                optionsMenu.reset();
                break;

            // Each entry restarts the demo from the pattern's start after a typingTime delay and
            // offers commands 9 (options) and 104 (give up), both handled in onKey.
            case STATE_CHAIN: //8
            case STATE_TYPING: //11
                charCooldown = typingTime;
                charIndex = 0;
                Engine.showCommand(9, 0);
                Engine.showCommand(104, 0);
                break;

            // The options command is offered during pause and penalty only outside bonus mode.
            case STATE_PAUSE: //12
            case STATE_PENALTY: //9
                if (!bonusMode) {
                    Engine.showCommand(9, 0);
                }
                break;

            // onKey quits on command 2 and opens the options menu on command 7.
            case STATE_HELP: //19
                Engine.showCommand(2, 0);
                Engine.showCommand(7, 0);
                break;

            // Same commands as help, but outside bonus mode command 7 returns to the READY screen.
            case STATE_NEWLEVEL: //21
               showMessage(Engine.gameString(233), -1);
                Engine.showCommand(2, 0);
                Engine.showCommand(7, 0);
                break;

            case STATE_FAILED: //13
            case STATE_HINT: //20
                break;
        } //end switch
        state = i;
       // In bonus mode without an open menu, every state's commands are replaced by command 5
       // alone, which onKey uses to end the demo.
       if (bonusMode && !menuOpen) {
           Engine.clearCommands();
           Engine.showCommand(5, 0);
       } //end if
    }

    /**
     * Called at the end of update with the same ticks and ms.
     */
    public abstract void tick(int ticks, int ms);

    /**
     * Draws the level's play area: while typing, during the penalty, between rounds once an answer
     * exists, and in the first half of the fail blink.
     */
    public abstract void paintLayer(Graphics g);

    /**
     * Draws the play area during the speed-mode pause, under the timer ring.
     */
    public abstract void paintPause(Graphics g);

    /**
     * Receives each answer's result from checkAnswer, after score and streak are updated.
     */
    public abstract void onAnswered(boolean correct);

    /**
     * Prepares the next round, before typedText is cleared and targetText is read.
     */
    public abstract void finishRound();

    /**
     * Draws the background during STATE_CHAIN.
     */
    public abstract void paintMenuBack(Graphics g);

    /**
     * Draws the current state's frame, then the border over everything except the options menu and
     * the loading bar, then the demo banner.
     */
    public final void paint(final Graphics g) {
        switch (state) {
       
            case STATE_HINT: //20
            case STATE_HELP: //19
            case STATE_NEWLEVEL: //21
            case STATE_ENDED: //3
            case STATE_READY: //1
                paintHud(g);
                break;

            case STATE_COUNTDOWN: //2
                paintCountdown(g);
                break;

            case STATE_OPTIONS: //5
              MenuPanel.drawBackground(g, 0, 0, DCHead.screenWidth, DCHead.screenHeight, 9025292, 11528463, 4);
              optionsMenu.draw(g, 0, 0);
                break;

            case STATE_CHAIN: //8
                paintMenuBack(g);
                paintPanel(g);
                break;

            case STATE_PENALTY: //9
                paintLayer(g);
                paintPanel(g);
                paintPenaltyBar(g);
                // The demo keypad sits higher in level 3 than in the other levels.
                if (bonusMode && DCHead.itemOrder[DCHead.selectedItem] != 3) {
                    drawKeyboardLower(g);
                } else
                if (bonusMode && DCHead.itemOrder[DCHead.selectedItem] == 3) {
                    drawKeyboardUpper(g);
                }
                break;

            case STATE_TYPING: //11
                paintLayer(g);
                paintPanel(g);
                if (bonusMode && DCHead.itemOrder[DCHead.selectedItem] != 3) {
                    drawKeyboardLower(g);
                } else
                if (bonusMode && DCHead.itemOrder[DCHead.selectedItem] == 3) {
                    drawKeyboardUpper(g);
                }
                if (hintTimer > 0) {
                    g.setColor(0);
                    g.setFont(host.smallFont);
                    g.drawString(typedText, 2 + originX, originY, Graphics.TOP | Graphics.LEFT);
                    g.drawString(targetText, 2 + originX, originY + 1 + host.smallFont.getHeight(), Graphics.TOP | Graphics.LEFT);
                } //end if
                break;

            case STATE_OUT_OF_TIME: //10
                // Before the first answer no play area is drawn between rounds, only the panel.
                if (attempts != 0) {
                   paintLayer(g);
                }
                paintPanel(g);
                break;

            case STATE_PAUSE: //12
                paintPause(g);
                paintTimerRing(g);
                paintPanel(g);
                break;

            case STATE_FAILED: //13
                paintFailFlash(g);
                paintPanel(g);
                break;

            case STATE_INTRO: //0
                DCHead.drawProgressBar(g);
                break;

        case STATE_GREAT: //15
                paintHud(g);
                paintPanel(g);
                break;


            case STATE_TABLE: //18
                paintSpin(g);
                break;

            default:
                break;
        } //end switch
        if (state != STATE_OPTIONS && state != STATE_INTRO) {
           paintBorder(g);
        } //end if
      // The banner is drawn four times one pixel off in one colour and once on top in black,
      // giving outlined text.
      if (bonusMode && state != STATE_OPTIONS) {
            g.setFont(host.boldFont);
        g.setColor(16777138);

            g.drawString(bannerText, DCHead.screenWidth / 2 + 1, 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(bannerText, DCHead.screenWidth / 2 - 1, 1, Graphics.HCENTER | Graphics.TOP);
            g.drawString(bannerText, DCHead.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            g.drawString(bannerText, DCHead.screenWidth / 2, 2, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0);
            g.drawString(bannerText, DCHead.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
        }//end if
    }

    /**
     * Draws the pause timer as a disc near the bottom centre of the panel, with a wedge that grows
     * clockwise from the top as pauseTicks falls.
     */
    public final void paintTimerRing(final Graphics g) {
        g.setColor(6863584);
       // The radius is a twentieth of the shorter screen side, at least 4.
       final int sy = Math.max(4, Math.min(DCHead.screenWidth, DCHead.screenHeight) / 20);
       g.fillArc(DCHead.screenWidth / 2 - sy, originY + panelHeight - 2 * sy, 2 * sy, 2 * sy, 0, 360);
        g.setColor(29094);
        // k is 0 at pauseTicks = pauseTime and 360 at 200, capped there. Example: pauseTime 4000
        // and pauseTicks 2100 give 180. The start angle 90 - k, kept within 0 to 359, makes the
        // arc end at 90 degrees, the top.
        final int k = Math.min(360, 360 - (360 * (pauseTicks - 200)) / (pauseTime - 200));
        g.fillArc(DCHead.screenWidth / 2 - sy, originY + panelHeight - 2 * sy, 2 * sy, 2 * sy, ((450 - k) % 360), k);
    }

    /**
     * Draws the answer typed so far in a field along the bottom of the panel; returns the field's
     * top.
     */
    public final int drawAnswerField(final Graphics g) {
        final Font f = host.boldFont;
        // The box is font height plus 6 tall and starts font height plus 10 above the panel
        // bottom, leaving 4 pixels below it and 8 on each side.
        final int top = originY + panelHeight - f.getHeight() - 10;
        g.setColor(0xffffff);
        g.fillRoundRect(originX + 8, top, panelWidth - 16, f.getHeight() + 6, 8, 8);
        g.setColor(0x004387);
        g.drawRoundRect(originX + 8, top, panelWidth - 16, f.getHeight() + 6, 8, 8);
        g.setFont(f);
        g.setColor(0);
        // The input is prefixed with "? " and centred in the box.
        g.drawString("? " + typedText, originX + panelWidth / 2, top + 3, Graphics.HCENTER | Graphics.TOP);
        return top;
    }

/**
 * Draws four bars that close in from the panel edges and open again over blinkTime. Their depth is
 * blinkTime/2 - |blinkTime/2 - blinkTimer|, scaled by panel size over blinkTime: 0 at both ends,
 * half the panel at the middle. Example: blinkTime 1500, blinkTimer 1125 and panelWidth 200 give
 * sx 50. In the first half the play area is drawn under black bars; in the second the bars use the
 * other colour alone.
 */
public void paintFailFlash(final Graphics g) {
    g.setColor(16777138);
    if (blinkTimer > blinkTime / 2) {
    	paintLayer(g);
        g.setColor(0);
    } //end if
   final int sx = (((blinkTime / 2) - Math.abs((blinkTime / 2) - (blinkTimer))) * (panelWidth)) / (blinkTime);
   final int sy = (((blinkTime / 2) - Math.abs((blinkTime / 2) - (blinkTimer))) * (panelHeight)) / (blinkTime);
    g.fillRect(originX, originY, panelWidth, sy);
   g.fillRect(originX, originY, sx, panelHeight);
   g.fillRect((originX + panelWidth) - sx, originY, sx, panelHeight);
   g.fillRect(originX, (originY + panelHeight) - sy, panelWidth, sy);
}
    /**
     * Draws a dial that sweeps once per 1150 ticks with the number 3, 2 or 1 in the middle.
     */
    public final void paintCountdown(final Graphics g) {
        final Font ft = host.boldFont;
       int deg = 360 * (introTicks % 1150) / 1150;
        int size = Math.min(DCHead.screenWidth, DCHead.screenHeight) / 3;
       // Rounds size up to the next multiple of 10: 73 becomes 80, and so does 70.
       size = (1 + (size / 10)) * 10;
       // Once the countdown is over the wedge has zero width.
       if (introTicks > 3450) {
            deg = 0;
        } //end if
       g.setColor(12444145);
        g.fillArc(DCHead.screenWidth / 2 - size / 2, DCHead.screenHeight / 2 - size / 2, size, size, 0, 360);
       g.setColor(6863584);
        g.fillArc(DCHead.screenWidth / 2 - size / 2, DCHead.screenHeight / 2 - size / 2, size, size, 90 - deg, deg);
       g.setColor(4823743);
        g.drawLine(DCHead.screenWidth / 2 - size / 2, DCHead.screenHeight / 2, DCHead.screenWidth / 2 + size / 2, DCHead.screenHeight / 2);
        g.drawLine(DCHead.screenWidth / 2, DCHead.screenHeight / 2 - size / 2, DCHead.screenWidth / 2, DCHead.screenHeight / 2 + size / 2);
       g.setColor(16773874);
        g.drawArc(DCHead.screenWidth / 2 - (2 * size) / 5, DCHead.screenHeight / 2 - (2 * size) / 5, (4 * size) / 5, (4 * size) / 5, 0, 360);
       g.setColor(855309);
        g.setFont(ft);
        g.drawString("" + (3 - introTicks / 1150), DCHead.screenWidth / 2, DCHead.screenHeight / 2 - ft.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Tiles the screen edges and corners from the 4 by 2 sheet in images[0], each cell w by h.
     * Each pass clips to one cell and offsets the sheet so the wanted cell lands there: the top,
     * bottom, left and right edges use columns 0 to 3 of the bottom row, and the top-left,
     * top-right, bottom-left and bottom-right corners columns 0 to 3 of the top row.
     */
    public final void paintBorder(final Graphics g) {
        if (images[0] == null) {
            return;
        } //end if
        int sx = 0;
        int sy = 0;
        final int w = images[0].getWidth() / 4;
        final int h = images[0].getHeight() / 2;
        for (int i = 0; i < DCHead.screenWidth; i += w) {
            g.setClip(i, 0, w, h);
            g.drawImage(images[0], i, -h, Graphics.TOP | Graphics.LEFT);
        }
       for (int i = 0; i < DCHead.screenWidth; i += w) {
            g.setClip(i, DCHead.screenHeight - h, w, h);
            g.drawImage(images[0], i - w, DCHead.screenHeight - 2 * h, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < DCHead.screenHeight; i += h) {
            g.setClip(0, i, images[0].getWidth() / 4, h);
            g.drawImage(images[0], (0 - (2 * w)), i - h, Graphics.TOP | Graphics.LEFT);
        }
        for (int i = 0; i < DCHead.screenHeight; i += h) {
           g.setClip(DCHead.screenWidth - w, i, w, h);
            g.drawImage(images[0], DCHead.screenWidth - (4 * w), i - h, Graphics.TOP | Graphics.LEFT);
       }
        // Corners go last so they cover the ends of the edge tiles.
        g.setClip(0, 0, w, h);
        g.drawImage(images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(DCHead.screenWidth - w, 0, w, h);
        g.drawImage(images[0], DCHead.screenWidth - (2 * w), 0, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, DCHead.screenHeight - h, w, h);
        g.drawImage(images[0], (0 - (2 * w)), DCHead.screenHeight - h, Graphics.TOP | Graphics.LEFT);
        g.setClip(DCHead.screenWidth - w, DCHead.screenHeight - h, w, h);
        g.drawImage(images[0], DCHead.screenWidth - (4 * w), DCHead.screenHeight - h, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
    }

    /**
     * Draws the penalty animation: a line traced across images[2] and images[3] after a correct
     * answer, or images[4] and images[5] after a wrong one, with the marker images[1] at its tip.
     */
    public final void paintPenaltyBar(final Graphics g) {
        // barLen reaches 100 after four fifths of penaltyTime. Example: penaltyTime 2000 and
        // penaltyTimer 1200 give 100 * 800 / 1600 = 50.
        final int barLen = (100 * (penaltyTime - penaltyTimer)) / ((4 * penaltyTime) / 5);
        if(imageIds[1]!= -1)
        {
            // With the backdrop image present the base line moves from three fifths to two thirds
            // of the screen height.
            int baseY=3*DCHead.screenHeight/5;
            if(images[15]!=null){
                baseY=2*DCHead.screenHeight/3;
                g.drawImage(images[15], DCHead.screenWidth/2-41, baseY-65, Graphics.TOP | Graphics.LEFT); 
            }
            
            // curPos is capped at 100, so the last fifth of the penalty shows the finished
            // drawing.
            final int curPos = Math.min(100,barLen);
            if(lastCorrect){
                int endX=0;
                int endY=0;
                // Correct answer: in the first half images[2] is revealed from its top-left corner
                // towards the screen centre, the tip moving down and right; then images[3] is
                // revealed from the centre, growing up and right.
                if (curPos < 50) {
                    final int gw = images[2].getWidth();
                    final int gh = images[2].getHeight();
                    g.setClip((DCHead.screenWidth/2 -gw), baseY-gh, (gw*curPos)/50, (gh*curPos)/50);
                    g.drawImage(images[2], DCHead.screenWidth/2-gw, baseY-gh, Graphics.TOP | Graphics.LEFT);
                    endX = DCHead.screenWidth/2-gw+gw*curPos/50;
                    endY = baseY-gh+gh*curPos/50;
                } 
                else {
                    final int gw = images[2].getWidth();
                    final int gh = images[2].getHeight();
                    g.drawImage(images[2], DCHead.screenWidth/2-gw, baseY-gh, Graphics.TOP | Graphics.LEFT);
                    final int rw= images[3].getWidth();
                    final int rh= images[3].getHeight();
                    g.setClip(DCHead.screenWidth/2 , baseY-(rh*(curPos-50)/50), rw*(curPos-50)/50, rh*(curPos-50)/50);
                    g.drawImage(images[3], DCHead.screenWidth/2, baseY, Graphics.BOTTOM | Graphics.LEFT);
                    endX = DCHead.screenWidth/2+rw*(curPos-50)/50;
                    endY = baseY-(rh*(curPos-50)/50);
                }
                // The marker disappears for the last tenth of the penalty, or the last fifth in
                // level 3.
                if(penaltyTimer>penaltyTime/10 && DCHead.itemOrder[DCHead.selectedItem]!=3){
                    g.setClip(endX, endY-images[1].getHeight(), images[1].getWidth()/2, images[1].getHeight());
                    g.drawImage(images[1], endX, endY-images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                    g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
               }
               else if(DCHead.itemOrder[DCHead.selectedItem]==3 && penaltyTimer>penaltyTime/5){
                   g.setClip(endX, endY-images[1].getHeight(), images[1].getWidth()/2, images[1].getHeight());
                   g.drawImage(images[1], endX, endY-images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
                   g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
               }
            }
            else if(!lastCorrect){
               int endX=0;
               int endY=0;
               // Wrong answer: images[4] is revealed diagonally up to 45, the tip then slides left
               // along the base line up to 55, and images[5] grows up and right from there.
               if (curPos < 45) {
                    final int gw = images[4].getWidth();
                    final int gh = images[4].getHeight();
                    g.setClip((DCHead.screenWidth/2 -gw/2), baseY-gh, (gw*curPos)/45, (gh*curPos)/45);
                    g.drawImage(images[4], DCHead.screenWidth/2-gw/2, baseY-gh, Graphics.TOP | Graphics.LEFT);
                    endX = DCHead.screenWidth/2-gw/2+gw*curPos/45;
                    endY = baseY-gh+gh*curPos/45;
                } else if(curPos < 55){
                    final int rw= images[4].getWidth();
                    final int rh= images[4].getHeight();
                    g.drawImage(images[4], DCHead.screenWidth/2-rw/2, baseY-rh, Graphics.TOP | Graphics.LEFT);
                    endX = DCHead.screenWidth/2+rw/2-rw*(curPos-45)/10;
                    endY = baseY;
                }
               else {
                    final int rw= images[4].getWidth();
                    final int rh= images[4].getHeight();
                    g.drawImage(images[4], DCHead.screenWidth/2-rw/2, baseY-rh, Graphics.TOP | Graphics.LEFT);
                    final int gw = images[5].getWidth();
                    final int gh = images[5].getHeight();
                    g.setClip(DCHead.screenWidth/2-gw/2 , baseY-gh*(curPos-55)/45, gw*(curPos-55)/45, gh*(curPos-55)/45);
                    g.drawImage(images[5], DCHead.screenWidth/2-gw/2, baseY-gh, Graphics.TOP | Graphics.LEFT);
                    endX = DCHead.screenWidth/2-gw/2+gw*(curPos-55)/45;
                    endY = baseY-gh*(curPos-55)/45;
                }
                
               // Unlike the correct branch, which shows the marker's left half, this shows its
               // right half, with the marker centred on the tip.
               g.setClip(endX, endY-images[1].getHeight(), images[1].getWidth()/2, images[1].getHeight());
               g.drawImage(images[1], endX-images[1].getWidth()/2, endY-images[1].getHeight(), Graphics.TOP | Graphics.LEFT);
               g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
            }
            return;
        }
        // Text form: string 38 after a correct answer, 39 otherwise, boxed below the panel's
        // middle once barLen passes 15, or 50 in bonus mode.
        String text = "";
        if (barLen > 15 && !bonusMode || bonusMode && barLen > 50) {
            text = Engine.gameString(39);
            if(lastCorrect)text = Engine.gameString(38);
            final Font ft = host.boldFont;
            g.setColor(15790320);
            g.fillRect(DCHead.screenWidth / 2 - ft.stringWidth(text) / 2 - 8, panelHeight / 2 + 4, ft.stringWidth(text) + 16, ft.getHeight() + 8);
            g.setColor(16711680);
            if(lastCorrect)g.setColor(65280);
            g.setFont(ft);
            g.drawString(text, DCHead.screenWidth / 2, panelHeight / 2 + 8, Graphics.HCENTER | Graphics.TOP);
            g.drawRect(DCHead.screenWidth / 2 - ft.stringWidth(text) / 2 - 8, panelHeight / 2 + 4, ft.stringWidth(text) + 16, ft.getHeight() + 8);
         }
    }

    /**
     * Maps a final score to a title index from 0 to 4: below 2500 gives 0, then one step per
     * 5000/3 points. Example: 2500 gives 1, 4167 gives 2, and 7500 or more gives 4.
     */
    private static int levelForScore(final int score) {
        if (score < 2500) {
            return 0;
        } //end if
        final int j = 1 + (((score - 2500) * 3) / 5000);
        return Math.min(j, 4);
    }

    /**
     * Handles input. op 0 is a key press, also mapped through Engine.mapKey for the mapped-key
     * checks; op 3 carries a softkey command id in keyCode, the ids passed to Engine.showCommand.
     * Commands that apply in any state come first, then the state switch.
     */
    public final void onKey(int keyCode, final int op) {
        int key = 0;
        if (op == 0) {
            key = Engine.mapKey(keyCode);
        }
        // During a demo, key presses only count while the menu is open.
        if (op == 0 && bonusMode && !menuOpen) {
            return;
        } //end if
        if (bonusMode && op == 3 && keyCode == 5) {
            setState(STATE_MENU);
            reset();
            return;
        } //end if
        // Debug key 35 while typing: the first press shows the answer, and a press while it is
        // shown also grants 10000 of bonus. The bonus check comes first, so a single press never
        // grants it.
        if (DCHead.debugMode && op == 0 && key == 35 && state == STATE_TYPING && hintTimer > 0) { 
            addBonus(10000);
        } //end if
      if (DCHead.debugMode && op == 0 && key == 35 && state == STATE_TYPING) {
            hintTimer = 10;
        }
        // Opening the options costs 500 ms of game time when more than 2000 are left.
        if (op == 3 && keyCode == 9) { 
           if (timeRemaining > 2000) {
                timeRemaining -= 500;
           } //end if
           setState(STATE_OPTIONS);
            return;
        } //end if
        // Give up: same time cost, then the empty answer is judged; checkAnswer replaces
        // STATE_FAILED with whichever state it picks.
        if (op == 3 && keyCode == 104) {
        	if (timeRemaining > 2000) {
                timeRemaining -= 500;
           } // end second if block
           setState(STATE_FAILED);
            if (host.vibrationOn) {
                Engine.vibrate(400);
            } //end if
           typedText="";
            checkAnswer();
            return;
        }
        // Starts the demo: the between-rounds state is set while bonusMode is still off, and the
        // next update builds a round with the pattern set up. Countdown is switched off for the
        // demo.
        if (op == 3 && keyCode == 103 ) {
        	setState(STATE_OUT_OF_TIME);

            bonusMode = true;
            bannerText = Engine.gameString(155);
            countdownMode = false;
        	// penaltyTime is static; reset() restores it when the demo ends.
        	penaltyTime *=3;
        	return;
        }
       // Command 14 on the READY screen quits unless DCHead.selectMode is 2; the switch below then
       // finds no case for STATE_QUIT.
       if (op == 3 && keyCode == 14 && state==STATE_READY && DCHead.selectMode!=2) {
            setState(STATE_QUIT);
      }
        switch (state) {
            case STATE_READY: //1
                messagePanel.onKey(keyCode, op);
                return;

            case STATE_ENDED: //3
                // Command 1 or mapped key 53 leaves the results for the score table: the spin
                // clocks and frames are cleared and the title comes from levelForScore.
                if (op == 3 && keyCode == 1 || op == 0 && key == 53) {
                    setState(STATE_TABLE);
                    spinTime = 0;
                    spinCycle = 0;
                    spinFrames = null;
                    levelIndex = levelForScore(score);
                    levelIndex = Math.min(levelIndex, levelNames.length - 1);
                    showMessage(Engine.formatString(Engine.gameString(166), new String[] {
                        levelNames[levelIndex]
                    }), -1);
                    return;
                } //end if
                messagePanel.onKey(keyCode, op);
                return;

            case STATE_GREAT: //15
                if (op == 3 && keyCode == 1) {
                    setState(STATE_OUT_OF_TIME);
                    return;
                } //end if
                messagePanel.onKey(keyCode, op);
                return;

            case STATE_OPTIONS: //5

                // Debug key 42 here sets the time left to 1500 ms.
                if (DCHead.debugMode && op == 0 && key == 42) {
                   timeRemaining = 1500;
                }
                // The secret sequence compares the raw keyCode, whatever op is; a key off the
                // sequence starts it over. Completing it turns on debug mode, rebuilds screens 13
                // and 4 with progress shown at 25, 75 and 100, and resets the menu.
                if (secretTimer > 0 && keyCode == secretCode[secretIndex]) {
                   secretIndex++;
                    secretTimer = 1500;
                    if (secretIndex == secretCode.length) {
                       DCHead.debugMode = true;
                        host.setProgress(1 * 100 / 4);
                        host.buildScreen(13);
                        host.setProgress(3 * 100 / 4);
                        host.buildScreen(4);
                        host.setProgress(4 * 100 / 4);
                        optionsMenu.reset();
                       secretIndex = 0;
                   }
               } else {
                  secretIndex = 0;
                  secretTimer = 1500;
               }
              // Every key also reaches the options menu, whether or not it matched the sequence.
              optionsMenu.onKey(keyCode, op);
                return;

            case STATE_TYPING: //11
                if (state != STATE_TYPING) {
                    break;
                } //end if
                // Once the input is full, further keys are ignored until it is judged.
                if (typedText.length() >= targetText.length()) { 
                    break;
                } //end if
                // In countdown mode the clear keys, keyCode -8 or mapped key 42, also restart the
                // answer clock at charTypeTime.
                if (countdownMode) {
                   if (op == 0 && (keyCode == -8 || key == 42)) { // clears the whole input
                       typedText = "";
                       typeTimer = charTypeTime;
                       return;
                    }
                }
                // Every key, accepted or not, restores the full per-character time.
                typeTimer = charTypeTime;
                  String s = keyToDigit(keyCode, op, key);
                if (s.length() == 0) {
                    return;
                }
                typedText += s;
                // A full answer in countdown mode is judged 200 ticks later instead of after the
                // full per-character time.
                if (countdownMode && typedText.length() == targetText.length()) { 
                  typeTimer = 200;
                } //end if
                // Chain feedback: a correct digit short of the full answer plays its tone and
                // pauses in STATE_CHAIN; 0 has no tone.
                if (feedbackEnabled && typedText.length() < targetText.length() && targetText.substring(0, typedText.length()).equals(typedText)) {
                    if (typedText.substring(typedText.length() - 1).equals("1")) {
                        host.playSound(131072, 1, 2);
                    } 
                    if (typedText.substring(typedText.length() - 1).equals("2")) {
                        host.playSound(196608, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("3")) {
                        host.playSound(262144, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("4")) {
                        host.playSound(327680, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("5")) {
                        host.playSound(393216, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("6")) {
                        host.playSound(458752, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("7")) {
                        host.playSound(524288, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("8")) {
                        host.playSound(589824, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("9")) {
                        host.playSound(655360, 1, 2);
                    }
                    setState(STATE_CHAIN);
                    chainTimer = chainTime;
                } //end if
                // Outside countdown mode each digit that keeps the input a prefix of the target
                // adds 1 to score and plays its tone.
                if (!countdownMode && targetText.substring(0, typedText.length()).equals(typedText)) { 
                    score++;
                    if (typedText.substring(typedText.length() - 1).equals("1")) {
                        host.playSound(131072, 1, 2);
                    } 
                    if (typedText.substring(typedText.length() - 1).equals("2")) {
                        host.playSound(196608, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("3")) {
                        host.playSound(262144, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("4")) {
                        host.playSound(327680, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("5")) {
                        host.playSound(393216, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("6")) {
                        host.playSound(458752, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("7")) {
                        host.playSound(524288, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("8")) {
                        host.playSound(589824, 1, 2);
                    }
                    if (typedText.substring(typedText.length() - 1).equals("9")) {
                        host.playSound(655360, 1, 2);
                        return;
                    }
                }//end if
                break;

            case STATE_PAUSE: //12
                // Key presses during the pause only reach the message panel.
                if (op == 0) {
                   messagePanel.onKey(keyCode, op);
                }
                break;

            case STATE_TABLE: //18
                if (op == 3 && keyCode == 1 || op == 0 && key == 53) {
                    // Leaves the score table by switching to state 4.
                    setState(4);
                    return;
                } //end if
                messagePanel.onKey(keyCode, op);
                return;

            case STATE_NEWLEVEL: //21
                if (op == 3 && keyCode == 2) {
                    setState(STATE_QUIT);
                    return;
                } //end if
                // Command 7 opens the options with menuOpen set during a demo, so setState keeps
                // the menu's commands; otherwise it returns to READY.
                if (op == 3 && keyCode == 7) {
                    if (bonusMode) {
                        menuOpen = true;
                        setState(STATE_OPTIONS);
                        return;
                    }
                    setState(STATE_READY);
                    return;
                }
                if (op == 0) {
                   messagePanel.onKey(keyCode, op);
                    return;
                } //end if
                if (op == 3 && keyCode == 14) {
                   setState(STATE_QUIT);
                    return;
                } //end if
                break;

            case STATE_HELP: //19
                if (op == 3 && keyCode == 2) { 
                   setState(STATE_QUIT);
                    return;
                } //end if
                if (op == 3 && keyCode == 7) {
                    if (bonusMode) {
                        menuOpen = true;
                    } //end if
                    setState(STATE_OPTIONS);
                    return;
                } //end if
                // Mapped key 53 quits, and the key still reaches the panel.
                if (op == 0) {
                    if (key == 53) {
                        setState(STATE_QUIT);
                    } //end if
                   messagePanel.onKey(keyCode, op);
                    return;
                } //end if
                if (op == 3 && keyCode == 14) {
                    setState(STATE_QUIT);
                    return;
                } //end if
                break;

            default:
                break;
        } //end switch
    }

    /**
     * Turns a key press into a one-digit string: key codes 48 to 57 give "0" to "9", and in levels
     * 1, 5 and 7 mapped keys 50, 52, 54 and 56 also give even digits. Commands, other keys and
     * digits that isAllowed rejects give "".
     */
    public final String keyToDigit(int keyCode, int op, int key) {
        String res = "";

        if (op == 0) {
            switch(keyCode){
            case 48:
                res = "0";
                break;
            case 49:
                res = "1";
                break;
            case 50:
                res = "2";
                break;
            case 51:
                res = "3";
                break;
            case 52:
                res = "4";
                break;
            case 53:
                res = "5";
                break;
            case 54:
                res = "6";
                break;
            case 55:
                res = "7";
                break;
            case 56:
                res = "8";
                break;
            case 57:
                res = "9";
                break;
            default:
                // some levels also accept the mapped direction keys as even digits
                if (DCHead.itemOrder[DCHead.selectedItem]==5 || DCHead.itemOrder[DCHead.selectedItem]==1 || DCHead.itemOrder[DCHead.selectedItem]==7){
                      switch(key){
                          case 50:
                                  res = "2";
                                  break;
                          case 52:
                              res = "4";
                                  break;
                          case 54:
                              res = "6";
                                  break;
                          case 56:
                              res = "8";
                                  break;
                          }
                  }
            }
        }

        if (!res.equals("") && isAllowed(res)) {
            return res;
        }
        return "";
    }

    /**
     * Lets subclasses reject characters; every character is accepted here.
     */
    public boolean isAllowed(final String res) {
        return true;
    }

    /**
     * Draws one cell of a 5 by 2 sheet with its top-left at (ox, oy): column digit % 5, row digit
     * / 5. Example: digit 7 is column 2 of the lower row.
     */
    public final void drawSpriteCell(final Graphics g, final int digit, final Image sheet, final int ox, final int oy) {
    	
    		g.setClip(ox, oy, sheet.getWidth() / 5, sheet.getHeight() / 2);
    		g.drawImage(sheet, ox - digit % 5 * sheet.getWidth() / 5, oy - digit / 5 * sheet.getHeight() / 2,
                        Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
    	
    }

    /**
     * Reads text as a decimal number; a character that is not a digit counts as 0 in its place, so
     * "4a2" gives 402, and "" gives 0. Strings of ten or more digits can pass the int range and
     * wrap.
     */
    public static int parseDigits(final String text) {
        int val = 0;
        final int len = text.length();
        for (int i = 0; i < len; i++) {
            int c = 0;
            for (int j = 0; j < 10; j++) {
                if ("0123456789".charAt(j) == text.charAt(i)) {
                  c = j;
               }
           }
            // Scales the digit by 10 for each character after it: in "305" the 3 becomes 300.
            for (int k = 0; k < (len - i) - 1; k++) {
                c *= 10;
            }
            val += c;
        } //end for
        return val;
    }

    /**
     * Activates the message panel with one text item and the given icon id, and restarts the
     * spinner animation.
     */
    public final void showMessage(final String text, final int icon) {
        messagePanel.activate();
        messagePanel.addItem(0, 1, text, icon, -1);
        animTick = 0;
    }

    /**
     * Draws the message panel centred horizontally at y 80 and the spinner at the panel's top, its
     * right edge on the panel's right edge.
     */
    public final void paintHud(final Graphics g) {
        
        messagePanel.draw(g, (DCHead.screenWidth - messagePanel.width) / 2, 80);
        drawSpinner(g, originX + panelWidth - images[9].getWidth() / 2, originY);
    }

    /**
     * Picks a spinner frame from animTick: frames 0 to 5 once over the first 1800, frames 3 to 5
     * looping until 6900, frame 2 until 7200, then frames 1 and 0 alternating every 1200. Example:
     * animTick 2100 gives 3 + 7 % 3 = 4. The clock advances by DCHead.tickMs per draw, so its pace
     * follows painting, and wraps at 300000 back to the start.
     */
    public final void drawSpinner(final Graphics g, final int ox, final int oy) {
       int frame = 0;
        if (animTick < 1800) {
           frame = animTick / 300;
        } else
        if (animTick < 6900) {
             frame = 3 + (animTick / 300) % 3;
        } else
        if (animTick < 7200) {
             frame = 2;
        } else
        {
           frame = ((animTick % 2400) < 1200) ? 1 : 0; //flash on/off
        }
        g.drawImage(images[9 + frame], ox, oy, Graphics.HCENTER | Graphics.TOP);
       animTick += DCHead.tickMs;
       animTick %= 300000;
    }

    /**
     * Draws a rounded band delta wide just outside the rectangle: four bars plus a quarter disc at
     * each corner. During the first 1000 ms of a penalty a bordered frame takes the answer's
     * colour and pulses, 16 wide when the elapsed time % 500 is above 300 (elapsed 400 gives 16)
     * and 4 otherwise; alert halves the width with a floor of 4, and fill, unless -1, sets the
     * colour.
     */
    public final void drawRoundedFrame(final Graphics g, int x, int y, int w, int h, boolean border, boolean alert, int fill) {
        g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
        g.setColor(17287);
        int delta = 8;
        int penalty = penaltyTime - penaltyTimer;
      if ((state == STATE_PENALTY) && border && (penalty <= 1000)) {
           if(lastCorrect)g.setColor(7264008);
           else g.setColor(16711680);
           if(penalty % 500 > 300)delta = 16;
           else delta = 4;
      }
        if (alert) {
           delta = Math.max(4, delta / 2);
       }

        if (fill != -1) {
            g.setColor(fill);
       }
       g.fillRect(x - delta, y, delta, h);
       g.fillRect(x + w, y, delta, h);
        g.fillRect(x, y - delta, w, delta);
        g.fillRect(x, y + h, w, delta);
        g.fillArc(x - delta, y - delta, 2 * delta, 2 * delta, 90, 90);
        g.fillArc((x + w) - delta, y - delta, 2 * delta, 2 * delta, 0, 90);
        g.fillArc(x - delta, (y + h) - delta, 2 * delta, 2 * delta, 180, 90);
        g.fillArc((x + w) - delta, (y + h) - delta, 2 * delta, 2 * delta, 270, 90);
    }

    /**
     * Draws num centred on x and y: with the system font when no sprite sheet is given, otherwise
     * with digits from a 5 by 2 sheet, each cell a fifth of its width. Three digits put the middle
     * one centred on x, two sit either side of x, and one is centred.
     */
    public final void drawNumberText(final Graphics g, final Image font, final int num, final int x, int y, Font fft, int col) {
        if (font == null && fft != null) {
            g.setFont(fft);
            g.setColor(col);
            g.drawString(num + "", x, y - fft.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
            return;
        } //end if
        if (font != null) {            
            // Larger numbers are split into hundreds and the last two digits: 1234 becomes 12,
            // drawn recursively, and 34, drawn as two digits so that 1205 keeps its 0.
            if (num > 999) { 
                drawNumberText(g, font, num / 100, x - font.getWidth() / 5 - 1, y, fft, col);
                drawClippedSprite(g, (num % 100) / 10, font, x, y - font.getHeight() / 4, 5, 2, true);
                drawClippedSprite(g, num % 10, font, x + font.getWidth() / 5 + 2, y - font.getHeight() / 4, 5, 2, true);
            }
            else if (num > 99) {
                drawClippedSprite(g, num / 100, font, x - (3 * font.getWidth()) / 10 - 2, y - font.getHeight() / 4, 5, 2, true);
                drawClippedSprite(g, (num % 100) / 10, font, x - font.getWidth() / 10, y - font.getHeight() / 4, 5, 2, true);
                drawClippedSprite(g, num % 10, font, x + font.getWidth() / 10 + 2, y - font.getHeight() / 4, 5, 2, true);
            } //end if
            else if (num > 9) {
                drawClippedSprite(g, num / 10, font, x - font.getWidth() / 5 - 1, y - font.getHeight() / 4, 5, 2, true);
                drawClippedSprite(g, num % 10, font, x + 1, y - font.getHeight() / 4, 5, 2, true);
            } //end if
            else {
                drawClippedSprite(g, num, font, x - font.getWidth() / 10, y - font.getHeight() / 4, 5, 2, true);
            }
        } //end if
    }

    /**
     * Draws one cell of a cols by rows sheet at (ox, oy), with the clip trimmed to the panel when
     * it is visible and clipToPanel is set, or else to the screen less a 1 pixel margin. Example:
     * a 20 pixel cell at ox = originX - 5 keeps a 15 pixel clip starting at originX. A cell wholly
     * outside gets a clip width or height of zero or less.
     */
    public final void drawClippedSprite(final Graphics g, final int digit, final Image sheet, int ox, int oy, final int cols, final int rows, final boolean clipToPanel) {
        int capX = ox;
        int capY = oy;
        int capSX = sheet.getWidth() / cols;
        int capSY = sheet.getHeight() / rows;
        if(panelVisible && clipToPanel){
            if (capX < originX) {
                capSX -= originX - capX;
                capX = originX;
           }
           if (capY < originY) {
                capSY -= originY - capY;
                capY = originY;
            }
            if (capX + capSX > originX + panelWidth) {
               capSX = (originX + panelWidth) - capX;
           }
           if (capY + capSY > originY + panelHeight) {
               capSY = (originY + panelHeight) - capY;
            }
        }
        else{
            if (capX < 1) {
                capSX -= 1 - capX;
                capX = 1;
            }
           if (capY < 1) {
                capSY -= 1 - capY;
               capY = 1;
            }
            if (capX + capSX > DCHead.screenWidth-1) {
                capSX = ((DCHead.screenWidth-1) - capX);
            }
            if (capY + capSY > DCHead.screenHeight-1) {
                capSY = ((DCHead.screenHeight-1) - capY);
           }   
        }

        g.setClip(capX, capY, capSX, capSY);
        g.drawImage(sheet, ox - digit % cols * sheet.getWidth() / cols, oy - digit / cols * sheet.getHeight() / rows,
                    Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, DCHead.screenWidth, DCHead.screenHeight);
    }
}
