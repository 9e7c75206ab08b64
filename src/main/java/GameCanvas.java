/*
 * Drives a MIDP game as one Canvas whose static screenState picks the screen: logo and loading,
 * carousel menu, help or about text, options, the GMG item screen, the scenario player, a finish
 * screen and an error screen. paint and keyPressed both dispatch on that value, and most screen
 * changes start an AClosure with an action code and a target screen id. The scenario is a Vector
 * of ScenarioFrame objects parsed from a resource and walked by advanceFrame, with earlier choices
 * kept in frameStates. Texts and layout numbers come from key=value resources, and any failure
 * goes through showError. Drawing assumes a 130 by 130 area centred on 65.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas {
    /**
     * Raw key codes read from KEY_SOFTKEY1 and KEY_SOFTKEY2 in loadMenuTexts. getGameAction maps
     * the first to FIRE; the game and GMG key handlers compare against the second directly.
     */
    private static int softKey1Code;
    private static int softKey2Code;
    /**
     * Monitor that waitFor blocks on; the constructor points it at this canvas.
     */
    public GameCanvas lock = null;
    /**
     * Drawing positions of the six part images, indexed like bitMasks: when bit n of unlockedMask
     * is set, loadFrameImage draws /part(n+1).png at (partX[n], partY[n]).
     */
    private static final int[] partX = {11, 11, 11, 11, 11, 11};
    private static final int[] partY = {11, 11, 11, 11, 11, 11};
    private static int fillColor = 16777215;
    private static int strokeColor = 0;
    private static int highlightColor = 0;
    public static boolean settingsChanged = false;
    private Image selectorImage;
    private Image ballImage;
    private Image arrowImage;
    private Image overlayImage;
    /**
     * Current screen id as dispatched by paint and keyPressed: 1 logo, 3 carousel, 4 and 5 help
     * text, 6 options, 10 game, 12 GMG items, 89 finish, 99 error. It stays -1 from the static
     * block until the constructor finishes loading, and showError forces 99.
     */
    private static int screenState;
    /**
     * Screen ids to come back to. openPauseMenu, openHelp, openOptions and loadGmgItems push the
     * current id; FIRE on Continue, OK, the help text or the GMG screen pops one, so every push
     * needs one matching pop.
     */
    private Stack screenStack;
    /**
     * Set when phase 4 begins; the next non-forced advanceFrame clears it and redraws the scene
     * image before going on.
     */
    private boolean busy;
    /**
     * Key to string table used by readInt, readHexInt and readText; it has to hold the loaded
     * resource table before loadMenuTexts runs.
     */
    public Hashtable texts;
    /**
     * Scenario frames indexed by frame id. loadScenario grows the Vector to the highest id, so ids
     * that never appear leave null slots.
     */
    private Vector frames;
    /**
     * Last option taken in each frame, stored as option + 1 so that 0 means none. It is indexed by
     * frame id and sized to frames.size() when a game restarts.
     */
    private int[] frameStates;
    public static boolean waiting;
    public static int loadDelay;
    public static boolean logoReady;
    public static boolean logoDone;
    public int selectedIndex;
    public int previousIndex;
    private VectorFont currentFont;
    private VectorFont boldFont;
    private VectorFont titleFont;
    private VectorFont bodyFont;
    private VectorFont altFont;
    private TextLoader textLoader;
    /**
     * Single packed codes for the asterisk bold marker, the backslash line break and the space
     * word separator; wrap receives the last two.
     */
    private int boldCode;
    private int breakCode;
    private int spaceCode;
    private boolean showAtMenu;
    private boolean showAtStartup;
    private boolean disableLogo;
    private boolean disableButtons;
    /**
     * 0 means unset or invalid, 1 opens GMG-Link-URL in the platform browser, 2 and 3 open the GMG
     * image items; read from GMG-Menu-Mode only when the more-games entry is shown.
     */
    private int menuMode;
    private String linkUrl;
    /**
     * Re-entrance guards. painting skips a nested paint, handlingKey skips a nested key, and
     * transitioning is set by keyPressed and cleared at the end of paint, so at most one key is
     * handled per painted frame.
     */
    private boolean painting;
    private boolean handlingKey;
    private boolean transitioning;
    /**
     * Volume runs in steps from 1 to maxVolume; the player's VolumeControl receives volumeLevel *
     * 25, so the default maximum of 4 maps to level 100.
     */
    public static int maxVolume;
    public static int volumeLevel;
    /**
     * arcadeOffered selects the arcade variant of the main menu; savedFrame is the id of the first
     * 'A' frame reached in a run and -1 before any.
     */
    public static boolean arcadeOffered;
    public static int savedFrame;
    /**
     * Loading percentage from 0 to 100; paintLogo draws the bar from it and onLogoDone waits for
     * exactly 100.
     */
    private int loadProgress;
    private boolean logoLoaded;
    private Image logoImage;
    private Image titleImage;
    private static int delayMs;
    public static boolean musicEnabled;
    public static Player musicPlayer;
    /**
     * Index of the GMG item on screen. While loadGmgItems reads images it doubles as the count of
     * images found, then is reset to 0.
     */
    private int itemIndex;
    private Image[] gmgImages;
    private Image gmgiImage;
    private String[] itemDescs;
    private int[][][] itemLines;
    private String[] itemUrls;
    /**
     * GMG description scrolling: visibleLines is how many lines fit under the image, scrollRange
     * is the height in pixels of the lines that do not fit, and scrollOffset is clamped to plus or
     * minus half that range when drawn.
     */
    private int visibleLines;
    private int scrollRange;
    private int scrollOffset;
    private int gmgScrollStep;
    private int gmgScrollInterval;
    private static int[] loadingText;
    private static int[] pressText;
    private static int[] pressBarText;
    private static int barWidth;
    private static int barHeight;
    private static int menuFieldHeight;
    private static int menuBorderColor;
    private static int menuTextMargin;
    private static int menuIconsPosition;
    private static int menuAnimBaseInterval;
    private static int menuAnimOpenSpeed;
    private static int menuAnimCloseSpeed;
    private static int menuAnimOpenMinSpeed;
    private static int carouselVisible;
    private static int menuIconsWidth;
    private static int menuSpacing;
    private static int menuPadding;
    private static int arrowMovementSize;
    private static int arrowMovementStep;
    private static int arrowMargin;
    private static int[] startText;
    private static int[] instructionsText;
    private static int[] aboutText;
    private static int[] exitText;
    private static int[] continueText;
    private static int[] optionsText;
    private static int[] gotoMainText;
    private static int[] arcadeText;
    private static int[] fotoDebugText;
    private static int[] musicOnText;
    private static int[] musicOffText;
    private static int[] moreGamesText;
    /**
     * 1 main menu, 2 pause menu, 3 music question; mode 3 narrows the carousel's clip and makes
     * left and right move without animation.
     */
    private int layoutMode;
    private int transitionType;
    private Image currentScene;
    private Image backgroundImage;
    /**
     * selectionIndex is the carousel item shown and targetIndex the one keys aim at. Both may
     * leave the item range and are reduced with wrapIndex when used; FIRE acts only once they are
     * equal.
     */
    private int selectionIndex;
    private int targetIndex;
    /**
     * Item to preselect when a carousel opens, -1 for none. Read and written by outside code
     * through the accessors.
     */
    private int initialSelection;
    private int[][] menuItems;
    private int[][] carouselTitles;
    private int[][] carouselSubtitles;
    private int[] carouselIcons;
    private int[][] currentMenuItems;
    private int[] currentMenuIcons;
    /**
     * Half-height of the panel band around y = 65. beginPaint copies it into animHalfHeight each
     * frame and draws only the background while it is 0 or below.
     */
    private int animHeight;
    private int animHalfHeight;
    public static boolean inputLocked;
    public static boolean pendingInput;
    public static boolean quitRequested;
    /**
     * Horizontal gap in pixels between neighbouring carousel icons.
     */
    private int menuAnimOffset;
    private int scrollX;
    private int arrowOffset;
    private int arrowStep;
    private static int[][] mainMenuItems;
    private static int[] mainMenuIcons;
    private static int[][] arcadeMenuItems;
    private static int[] arcadeMenuIcons;
    private static int[][] continueMenuItems;
    private static int[] continueMenuIcons;
    private static int[][] musicMenuItems;
    private static int[] musicMenuIcons;
    private int menuCursor;
    private static int menuHeight;
    private static String musicLabel;
    private static String soundLabel;
    private static String okLabel;
    private static String yesLabel;
    private static String noLabel;
    private static String[] optionLabels;
    private int optionSpacing;
    /**
     * The options cursor colour starts at cursorBaseColor and is shifted by cursorColorDelta
     * through the accessors to make the cursor pulse.
     */
    public int cursorBaseColor;
    public int cursorColorStep;
    private int cursorColor;
    private int cursorColorDelta;
    public static int helpFieldHeight;
    public static int helpTextWidth;
    private static int lineSpacing;
    /**
     * Wrapped help and about text. currentLines points at whichever openHelp chose and scrollIndex
     * is the first line shown from it.
     */
    private int[][] helpLines;
    private int[][] aboutLines;
    private int[][] currentLines;
    private int scrollIndex;
    private int visibleLineCount;
    private int textPadding;
    private static int finishFieldHeight;
    private static int finishMargin;
    private static int[] finishText;
    public static int backgroundColor;
    public static int unselectedColor;
    public static int partialColor;
    public static int lockedColor;
    public static int boxColorStep;
    private static int[] arcadeParamText1;
    private static int[] arcadeParamText2;
    private static int arrowPadding;
    private static int boxArrowStep;
    private static int swipeStepMs;
    private static int arcadeArrowOffsetX;
    private static int arcadeArrowOffsetY;
    private static int arcadeArrowMovementSize;
    private static int arcadeArrowMovementSpeed;
    private static int arcadeArrowMovementStep;
    private static int winningAreaRadius;
    private static int savedProgress;
    /**
     * The text box arrow wobble is kept in hundredths of a pixel; paintGame divides by 100, so the
     * default step of 50 moves the arrows half a pixel per step.
     */
    private int boxArrowOffset;
    private int boxArrowDelta;
    public static boolean skipIntro;
    private int boxColor;
    private int boxColorDelta;
    /**
     * While dragging is true, outside code moves dragOffset; paintGame copies it to dragX in phase
     * 2 and to dragY in phase 3, and the win test compares both with winningAreaRadius.
     */
    private boolean dragging;
    private int dragOffset;
    private int dragX;
    private int dragY;
    private ScenarioFrame currentFrame;
    private int previousFrame;
    /**
     * 1 shows the current frame's labels, 2 its bodies, 0 draws no text box, and -1 marks a game
     * about to start.
     */
    private int stateMode;
    private int currentOption;
    private int[][][] optionLines;
    /**
     * choiceActive is true while an 'A' frame's choice runs. phase then steps 1 choosing, 5 chosen
     * label shown, 2 horizontal drag, 3 vertical drag, 4 result; it is -1 after a reset.
     */
    private boolean choiceActive;
    private boolean returning;
    private boolean winning;
    private int loadedImageId;
    private int phase;
    /**
     * Bits of the part images drawn over the scene. 'A' and 'C' frames set it from their targets,
     * and new games reset it to savedProgress.
     */
    private int unlockedMask;
    private boolean partsShown;
    /**
     * Index into currentFrame.targets that the next step follows instead of the selected option;
     * -1 or 0 means follow the option.
     */
    private int pendingFrame;
    private int boxHeight;
    /**
     * bitMasks[n] equals 1 << n, for the six part bits used here.
     */
    public static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Geometry of the bar drawn during a drag. Its distance from centre is dragX or dragY times
     * swipeScale, its length starts at swipeBase and swipeWidth is its thickness; the last
     * rectangle drawn is kept so the next paint can erase it with swipeColor.
     */
    private int swipeScale;
    private int swipeSign;
    private int swipeOffset;
    private int swipeBase;
    private int swipeWidth;
    /**
     * Set after a full game paint has drawn the bars; following paints then only erase and redraw
     * the bar. Cleared by hideNotify, showNotify and each full repaint.
     */
    public boolean swipeActive;
    private int swipeColor;
    private boolean swiping;
    private int swipeRectX;
    private int swipeRectY;
    private int swipeRectHeight;
    private int barRectX;
    private int barRectY;
    private int barRectWidth;
    /**
     * Index into hints drawn over the game screen, -1 for none.
     */
    private int pendingHint;
    /**
     * One flag per hint index; hints 0, 2 and 3 are shown once each, while hint 1 has its flag
     * cleared before every use.
     */
    public static boolean[] shownHints;
    private static int[][] hints;
   private String errorMessage;

    /**
     * Sets every instance field to its starting value, loads the three vector fonts and the
     * charset, extracts the space, break and bold codes, then reads the GMG-* flags. Only a full
     * success sets screenState to the logo screen and enters full-screen mode.
     */
    public GameCanvas() {
        this.selectorImage = null;
        this.ballImage = null;
        this.arrowImage = null;
        this.overlayImage = null;
       this.screenStack = new Stack();
        this.busy = false;
       this.texts = new Hashtable();
       this.frames = null;
        this.selectedIndex = -1;
        this.previousIndex = -1;
        this.showAtMenu = false;
        this.showAtStartup = false;
        this.disableLogo = false;
        this.disableButtons = false;
        this.menuMode = 0;
       this.linkUrl = null;
        this.painting = false;
        this.handlingKey = false;
        this.transitioning = false;
        this.loadProgress = 0;
        this.logoLoaded = false;
        this.logoImage = null;
        this.titleImage = null;
        this.itemIndex = 0;
        this.gmgImages = null;
        this.gmgiImage = null;
        this.itemDescs = null;
        this.itemLines = null;
        this.itemUrls = null;
        this.visibleLines = 0;
        this.scrollRange = 0;
        this.scrollOffset = 0;
        this.gmgScrollStep = 1;
        this.gmgScrollInterval = 4;
        this.layoutMode = 0;
        this.transitionType = 0;
        this.currentScene = null;
        this.backgroundImage = null;
        this.selectionIndex = 0;
        this.targetIndex = 0;
        this.initialSelection = -1;
        this.menuItems = null;
        this.carouselTitles = null;
        this.carouselSubtitles = null;
        this.carouselIcons = null;
        this.currentMenuItems = null;
        this.currentMenuIcons = null;
        this.animHeight = 0;
        this.animHalfHeight = 0;
        this.scrollX = 0;
        this.arrowOffset = 0;
        this.menuCursor = 0;
        this.cursorBaseColor = 2105376;
        this.cursorColorStep = 1052688;
        this.cursorColor = this.cursorBaseColor;
        this.cursorColorDelta = this.cursorColorStep;
        this.helpLines = null;
        this.aboutLines = null;
        this.currentLines = null;
        this.scrollIndex = 0;
        this.visibleLineCount = 0;
        this.textPadding = 1;
       this.boxArrowOffset = 0;
        this.dragging = false;
       // dragOffset, dragX and dragY start at -5, away from 0, before any drag has run.
       this.dragOffset = -5;
        this.dragX = -5;
        this.dragY = -5;
        this.currentFrame = null;
        this.previousFrame = 0;
        this.stateMode = 0;
        this.currentOption = 0;
        this.optionLines = null;
        this.choiceActive = false;
        this.returning = false;
        this.winning = false;
        this.loadedImageId = -1;
        this.phase = -1;
        this.partsShown = false;
        this.pendingFrame = -1;
        this.boxHeight = 0;
        this.swipeScale = 3;
        this.swipeSign = -1;
        this.swipeOffset = 1;
        this.swipeBase = 6;
        this.swipeWidth = 2;
        this.swipeActive = false;
        this.swipeColor = 65535;
        this.swiping = false;
        this.swipeRectX = 0;
        this.swipeRectY = 0;
        this.swipeRectHeight = 0;
        this.barRectX = 0;
        this.barRectY = 0;
        this.barRectWidth = 0;
        this.pendingHint = -1;
        this.errorMessage = null;
        // waitFor synchronizes on lock, so it must not be null before any wait.
        this.lock = this;

        try {
            this.bodyFont = new VectorFont("/ls_10.font");
            this.boldFont = new VectorFont("/ls_10_b.font");
            this.titleFont = new VectorFont("/ls_12_b.font");
            this.currentFont = this.bodyFont;
            this.altFont = this.boldFont;
            this.textLoader = new TextLoader("/charset.txt.JUTF", true);
            // encode packs several character codes into each int, lowest byte first, as these
            // shifts show: byte 0 is the space, byte 1 the backslash that every message in this
            // class uses as a line break, and byte 2 the asterisk bold marker.
            int[] specialCodes = this.textLoader.encode(" \\*");
            this.spaceCode = specialCodes[0] & 255;
            this.breakCode = specialCodes[0] >> 8 & 255;
            this.boldCode = specialCodes[0] >> 16 & 255;
        } catch (Exception e) {
            // If the TextLoader was not built, textLoader stays null and paintError falls back to
            // the system font; returning here leaves screenState at 99.
            this.showError("Can't load vector fonts!\\" + e.getMessage());
            System.out.println("Can't load vector fonts!");
            return;
        }

        // getAppProperty reads application descriptor attributes; only the exact string true turns
        // each flag on, anything else or a missing attribute leaves it off.
        if ("true".equals(Main.currentMidlet.getAppProperty("GMG-Show-At-Menu"))) {
            this.showAtMenu = true;
        }

        if ("true".equals(Main.currentMidlet.getAppProperty("GMG-Show-At-Startup"))) {
            this.showAtStartup = true;
        }

        if ("true".equals(Main.currentMidlet.getAppProperty("GMG-Disable-Logo"))) {
            this.disableLogo = true;
        }

        if ("true".equals(Main.currentMidlet.getAppProperty("GMG-Disable-Buttons"))) {
            this.disableButtons = true;
        }

        screenState = 1;
        this.setFullScreenMode(true);
    }

    /**
     * Reads layout numbers and menu texts and builds the four menu arrays. Needs texts filled and
     * arrowImage set, because the help and about wrap widths subtract part of the arrow width. A
     * missing or bad key shows the error screen but reading continues, so later errors replace
     * earlier messages.
     */
    public final void loadMenuTexts() {
        menuFieldHeight = this.readInt("MENU_FIELD_HEIGHT");
        menuBorderColor = this.readInt("MENU_FIELD_BORDER_COLOR");
        menuTextMargin = this.readInt("MENU_TEXT_MARGIN");
        menuIconsPosition = this.readInt("MENU_ICONS_POSITION");
        menuAnimBaseInterval = this.readInt("MENU_ANIMATION_BASE_INTERVAL");
        menuAnimOpenSpeed = this.readInt("MENU_ANIMATION_OPENING_SPEED");
        menuAnimCloseSpeed = this.readInt("MENU_ANIMATION_CLOSING_SPEED");
        menuAnimOpenMinSpeed = this.readInt("MENU_ANIMATION_OPENING_MIN_SPEED");
        menuIconsWidth = this.readInt("MENU_ICONS_WIDTH");
        // Result unused; the read still reports a missing key.
        readInt("MENU_ICONS_SMALL_WIDTH");
        arrowMovementSize = this.readInt("MENU_ARROW_MOVEMENT_SIZE");
        arrowMovementStep = this.readInt("MENU_ARROW_MOVEMENT_STEP");
        startText = this.textLoader.encode(this.readText("TEXT_MENU_MAIN_START"));
        instructionsText = this.textLoader.encode(this.readText("TEXT_MENU_INSTRUCTIONS"));
        aboutText = this.textLoader.encode(this.readText("TEXT_MENU_ABOUT"));
        exitText = this.textLoader.encode(this.readText("TEXT_MENU_EXIT"));
        continueText = this.textLoader.encode(this.readText("TEXT_MENU_CONTINUE"));
        optionsText = this.textLoader.encode(this.readText("TEXT_MENU_OPTIONS"));
        gotoMainText = this.textLoader.encode(this.readText("TEXT_MENU_GOTO_MAIN"));
        arcadeText = this.textLoader.encode(this.readText("TEXT_MENU_ARCADE"));
        fotoDebugText = this.textLoader.encode(this.readText("TEXT_MENU_FOTO_DEBUG"));
        musicOnText = this.textLoader.encode(this.readText("TEXT_MUSIC_ON"));
        musicOffText = this.textLoader.encode(this.readText("TEXT_MUSIC_OFF"));
        moreGamesText = this.textLoader.encode(this.readText("TEXT_MENU_GET_MORE_GAMES"));
        // Each menu is a pair of parallel arrays, item text and icon number at the same index.
        mainMenuItems = new int[][]{startText, optionsText, instructionsText, aboutText, exitText};
        mainMenuIcons = new int[]{0, 3, 1, 2, 5};
        arcadeMenuItems = new int[][]{arcadeText, startText, optionsText, instructionsText, aboutText, exitText};
        arcadeMenuIcons = new int[]{6, 0, 3, 1, 2, 5};
        continueMenuItems = new int[][]{continueText, optionsText, instructionsText, aboutText, gotoMainText};
        continueMenuIcons = new int[]{6, 3, 1, 2, 4};
        // Index 0 is music off and 1 is music on; openMusicQuestion preselects by this order.
        musicMenuItems = new int[][]{musicOffText, musicOnText};
        musicMenuIcons = new int[]{8, 7};
        if (this.showAtMenu) {
            // insert the "more games" entry just before the last menu item
            int[][] mainItems = new int[mainMenuItems.length + 1][];
            int[] mainIcons = new int[mainMenuItems.length + 1];

            // Copies every item but the last; the last is moved one slot down after the new entry.
            for (int index = 0; index < mainMenuItems.length - 1; ++index) {
                mainItems[index] = mainMenuItems[index];
                mainIcons[index] = mainMenuIcons[index];
            }

            // With the five-item main menu, items 0 to 3 stay, More games takes index 4 with icon
            // 9, and exit moves to index 5; the arcade menu grows from six to seven the same way.
            mainItems[mainItems.length - 2] = moreGamesText;
            mainIcons[mainIcons.length - 2] = 9;
            mainItems[mainItems.length - 1] = mainMenuItems[mainMenuItems.length - 1];
            mainIcons[mainIcons.length - 1] = mainMenuIcons[mainMenuIcons.length - 1];
            mainMenuItems = mainItems;
            mainMenuIcons = mainIcons;
            int[][] arcadeItems = new int[arcadeMenuItems.length + 1][];
            int[] arcadeIcons = new int[arcadeMenuItems.length + 1];

            for (int index = 0; index < arcadeMenuItems.length - 1; ++index) {
                arcadeItems[index] = arcadeMenuItems[index];
                arcadeIcons[index] = arcadeMenuIcons[index];
            }

            arcadeItems[arcadeItems.length - 2] = moreGamesText;
            arcadeIcons[arcadeIcons.length - 2] = 9;
            arcadeItems[arcadeItems.length - 1] = arcadeMenuItems[arcadeMenuItems.length - 1];
            arcadeIcons[arcadeIcons.length - 1] = arcadeMenuIcons[arcadeMenuIcons.length - 1];
            arcadeMenuItems = arcadeItems;
            arcadeMenuIcons = arcadeIcons;
            String menuModeProperty;
            // Link maps to 1, Image to 2, Full to 3; any other value or a missing attribute leaves
            // 0, which stops loading with an error.
            if ((menuModeProperty = Main.currentMidlet.getAppProperty("GMG-Menu-Mode")) != null) {
                if (menuModeProperty.equals("Link")) {
                    this.menuMode = 1;
                } else if (menuModeProperty.equals("Image")) {
                    this.menuMode = 2;
                } else if (menuModeProperty.equals("Full")) {
                    this.menuMode = 3;
                } else {
                    this.menuMode = 0;
                }
            } else {
                this.menuMode = 0;
            }

            if (this.menuMode == 0) {
                this.showError("GMG-Menu-Mode error.\\Unknown mode: " + menuModeProperty);
                return;
            }

            if (this.menuMode == 1) {
                String linkProperty;
                if ((linkProperty = Main.currentMidlet.getAppProperty("GMG-Link-URL")) == null || !linkProperty.startsWith("http://")) {
                    this.showError("GMG-Link-URL error.\\Empty or incorect URL.\\" + linkProperty);
                    return;
                }

                this.linkUrl = linkProperty;
            }
        }

        musicLabel = this.readText("OPTION_TEXT_MUSIC");
        // Unused reads that still report missing keys.
        this.readText("OPTION_TEXT_SOUND");
        soundLabel = this.readText("OPTION_TEXT_ENABLE_SOUND");
        okLabel = this.readText("OPTION_TEXT_OK");
        this.readText("OPTION_TEXT_OFF");
        yesLabel = this.readText("OPTION_TEXT_YES");
        noLabel = this.readText("OPTION_TEXT_NO");
        // paintOptions draws index 0 lowest, so OK sits at the bottom and music volume at the top.
        optionLabels = new String[]{okLabel, soundLabel, musicLabel};
        this.optionSpacing = 6;
        // Half-height of the options panel. With a 12-pixel title font and spacing 6: (3 * 18 +
        // 12) / 2 = 33.
        menuHeight = (optionLabels.length * (this.titleFont.lineHeight + this.optionSpacing) + this.optionSpacing * 2) / 2;
        helpFieldHeight = this.readInt("HELP_FIELD_HEIGHT");
        helpTextWidth = this.readInt("HELP_TEXT_WIDTH");
        // Wrap width is helpTextWidth percent of 130 minus half the arrow width: 80 percent and a
        // 20-pixel arrow image give 104 - 10 = 94.
        this.helpLines = this.currentFont.wrap(this.textLoader.encode(this.readText("help.text")), 130 * helpTextWidth / 100 - this.arrowImage.getWidth() / 2, this.spaceCode, this.breakCode);
        // HELP_FIELD_HEIGHT is a half-height, so twice it divided by line pitch gives the lines
        // shown: 40 with a 10-pixel pitch gives 8.
        this.visibleLineCount = helpFieldHeight * 2 / (this.currentFont.lineHeight + lineSpacing);
        // Snaps the half-height to whole lines plus padding: 8 lines of 10 with padding 1 give (80
        // + 2 + 1) / 2 + 1 = 42.
        helpFieldHeight = ((this.currentFont.lineHeight + lineSpacing) * this.visibleLineCount + this.textPadding * 2 + 1) / 2 + 1;
        this.aboutLines = this.currentFont.wrap(this.textLoader.encode(this.readText("ABOUT_TEXT")), 130 * helpTextWidth / 100 - this.arrowImage.getWidth() / 2, this.spaceCode, this.breakCode);
        this.readInt("ABOUT_FIELD_HEIGHT");
        arcadeArrowOffsetX = this.readInt("ARCADE_ARROW_OFFSET_X");
        arcadeArrowOffsetY = this.readInt("ARCADE_ARROW_OFFSET_Y");
        arcadeArrowMovementSize = this.readInt("ARCADE_ARROW_MOVEMENT_SIZE");
        arcadeArrowMovementSpeed = this.readInt("ARCADE_ARROW_MOVEMENT_SPEED");
        arcadeArrowMovementStep = this.readInt("ARCADE_ARROW_MOVEMENT_STEP");
        winningAreaRadius = this.readInt("WINNING_AREA_RADIUS");
        arcadeParamText1 = this.textLoader.encode(this.readText("ARCADE_PARAM_TEXT_1"));
        arcadeParamText2 = this.textLoader.encode(this.readText("ARCADE_PARAM_TEXT_2"));
        int hintCount;
        // Hints are read as HINT_TEXT_0 up to HINT_TEXT_(count - 1); paintGame and advanceFrame
        // use indices 0 to 3.
        hints = new int[hintCount = this.readInt("HINTS_COUNT")][];

        for (int index = 0; index < hintCount; ++index) {
            hints[index] = this.textLoader.encode(this.readText("HINT_TEXT_" + index));
        }

        finishFieldHeight = this.readInt("FINISH_FIELD_HEIGHT");
        finishMargin = this.readInt("FINISH_MARGIN");
        finishText = this.textLoader.encode(this.readText("FINISH_END_TEXT"));
        loadingText = this.textLoader.encode(this.readText("LOGO_TEXT_LOADING"));
        int[][] pressLines;
        // The key prompt is wrapped at 123 pixels; the first line goes to pressText and a second,
        // if any, to pressBarText.
        pressText = (pressLines = this.currentFont.wrap(this.textLoader.encode(this.readText("LOGO_TEXT_PRESS")), 123, this.spaceCode, this.breakCode))[0];
        if (pressLines.length > 1) {
            pressBarText = pressLines[1];
        } else {
            // Read only when the prompt fits on one line; the value is not kept.
            this.readHexInt("LOGO_BAR_COLOR");
        }

        // Bar half-width and height used by paintLogo's progress bar.
        barWidth = this.readInt("LOGO_BAR_WIDTH");
        barHeight = this.readInt("LOGO_BAR_HEIGHT");
        this.readInt("LOGO_BAR_POS");
        this.readInt("LOGO_TEXT_POS");
        // KEY_SOFTKEY3 is read and dropped, so a missing key still reports.
        softKey1Code = this.readInt("KEY_SOFTKEY1");
        softKey2Code = this.readInt("KEY_SOFTKEY2");
        this.readInt("KEY_SOFTKEY3");
    }

    /**
     * Dispatches on screenState; ids with no case draw nothing. Ending a paint clears
     * transitioning, which is what allows keyPressed to take the next key.
     */
    public final void paint(Graphics graphics) {
        if (this.painting) {
            return;
        }

        this.painting = true;
        // Screens 4 and 5 share one painter and key handler; currentLines decides what text they
        // show.
        switch(screenState) {
            case 1:
                this.paintLogo(graphics);
                break;
            case 3:
                this.paintCarousel(graphics);
                break;
            case 4:
                this.paintHelp(graphics);
                break;
            case 5:
                this.paintHelp(graphics);
                break;
            case 6:
                this.paintOptions(graphics);
                break;
            case 10:
                this.paintGame(graphics);
                break;
            case 12:
                this.paintGmg(graphics);
                break;
            case 89:
                this.paintFinish(graphics);
                break;
            case 99:
                this.paintError(graphics);
        }

        this.painting = false;
        this.transitioning = false;
    }

    public final void keyPressed(int keyCode) {
        // inputLocked drops keys outright; a key that arrives before the previous one has been
        // followed by a paint is dropped too.
        if (this.transitioning || inputLocked) {
            return;
        }

        this.transitioning = true;
        if (this.handlingKey) {
            return;
        }

        this.handlingKey = true;
        switch(screenState) {
            case 1:
                // On the logo screen any key tries onLogoDone, which acts only after loading has
                // finished.
                this.onLogoDone();
                break;
            case 3:
                this.handleCarouselKey(keyCode);
                break;
            case 4:
                this.handleHelpKey(keyCode);
                break;
            case 5:
                this.handleHelpKey(keyCode);
                break;
            case 6:
                this.handleOptionsKey(keyCode);
                break;
            case 10:
                this.handleGameKey(keyCode);
                break;
            case 12:
                this.handleGmgKey(keyCode);
                break;
            case 89:
                this.handleFinishKey(keyCode);
                break;
            case 99:
                // Any key on the error screen ends the application.
                exitApp();
        }

       this.handlingKey = false;
    }

    /**
     * Returns FIRE for the first soft key, otherwise the platform mapping.
     */
    public final int getGameAction(int keyCode) {
        if (keyCode == softKey1Code) {
            return FIRE;
        }

        try {
            return super.getGameAction(keyCode);
        } catch (IllegalArgumentException ignored) {
            return 0;
        }
    }

    /**
     * Reads the music flag then the volume level from record 1 of the Settings store, in the order
     * saveSettings writes them. A missing store makes openRecordStore with false throw, and the
     * defaults apply: music on, half of maxVolume, arcade offer and saved frame cleared.
     */
    public static void loadSettings() {
        try {
            RecordStore store;
            byte[] record = (store = RecordStore.openRecordStore("Settings", false)).getRecord(1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataStream;
            musicEnabled = (dataStream = new DataInputStream(byteStream)).readBoolean();
            volumeLevel = dataStream.readInt();
            dataStream.close();
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            musicEnabled = true;
            arcadeOffered = false;
            savedFrame = -1;
            volumeLevel = maxVolume / 2;
        } catch (IOException e) {
            // An IO failure keeps whatever fields were read before it.
            e.printStackTrace();
        }

    }

    /**
     * Deletes and recreates the Settings store, so the single record is the first added to a fresh
     * store and gets id 1, where loadSettings reads it. A failed delete, as on the first save, is
     * only printed.
     */
    public static void saveSettings() {
        try {
            RecordStore.deleteRecordStore("Settings");
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

        try {
            RecordStore store = RecordStore.openRecordStore("Settings", true);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream;
            (dataStream = new DataOutputStream(byteStream)).writeBoolean(musicEnabled);
            dataStream.writeInt(volumeLevel);
            dataStream.flush();
            store.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            dataStream.close();
            store.closeRecordStore();
        } catch (RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

   public final void startLoading() {
     (new AClosure(this, 1)).start();
   }

   /**
    * Merges three resources into one table; a key in a later file replaces the same key from an
    * earlier one, so conf can override lang. The value is everything after the first '=': the
    * entry A=b=c stores key A with value b=c. Entries without '=' are skipped.
    */
   public final Hashtable loadStrings() {
      DataInputStream stream = null;
      Hashtable table = new Hashtable();
      String[] files = new String[]{"/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"};

      for(int fileIndex = 0; fileIndex < files.length; ++fileIndex) {
         try {
            stream = new DataInputStream(this.getClass().getResourceAsStream(files[fileIndex]));

            // entries are "key=value"; reading stops at end of file
            String entry;
            try {
               while((entry = stream.readUTF()) != null) {
                  if (entry.length() > 0 && entry.indexOf('=') >= 0) {
                     table.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
                  }
               }
            } catch (EOFException ignored) {
            }

            // A read error other than end of file skips to the next file without closing this one.
            stream.close();
         } catch (IOException ignored) {
         }
      }

      return table;
   }

   /**
    * Returns the decimal value for key, or 0 after switching to the error screen when the key is
    * missing or not a number; parseInt of a null string throws as well.
    */
   private int readInt(Object key) {
      try {
         return Integer.parseInt((String)this.texts.get(key));
      } catch (Exception e) {
         this.showError("Can't read " + key);
         return 0;
      }
   }

   /**
    * Same as readInt but parses base 16.
    */
   private int readHexInt(Object key) {
      try {
         return Integer.parseInt((String)this.texts.get(key), 16);
      } catch (Exception e) {
         this.showError("Can't read " + key);
         return 0;
      }
   }

   /**
    * Returns null, not an empty string, for a missing key, after switching to the error screen.
    */
   private String readText(Object key) {
      String value;
      if ((value = (String)this.texts.get(key)) == null) {
         this.showError("Can't read '" + key);
         return null;
      } else {
         return value;
      }
   }

    /**
     * Parses frames from UTF records: one header record, then one record per text. Reading ends at
     * end of data, at a repeated frame id, or at the first malformed header, whose text is added
     * to the error message. The stream is closed in every case.
     */
    public final void loadScenario() {
        InputStream input;
        if ((input = this.getClass().getResourceAsStream("scenario.txt.JUTF")) == null) {
            this.showError("Scenario file missing!");
            return;
        } else {
            DataInputStream stream = new DataInputStream(input);
            this.frames = new Vector(100);
            String header = null;

            String textLine;
            try {
                while (true) {
                    // empty lines are skipped
                    if ((header = stream.readUTF()).length() == 0) {
                        continue;
                    }

                    // Header layout by position: chars 1 to 3 the frame id, 5 the image id, 6 the
                    // kind letter, 8 a one-digit text count N, from 10 two flag letters per text,
                    // then each target as three digits every fourth char.
                    int frameId = Integer.parseInt(header.substring(1, 4));
                    // A second header with an id already stored stops parsing with an error.
                    if (this.frames.size() > frameId && this.frames.elementAt(frameId) != null) {
                        this.showError("Frame " + frameId + " already exists!");
                        break;
                    }

                    char imageId = header.charAt(5);
                    char kind = header.charAt(6);
                    // From the base count N: kind 'A' gets N + 2 texts and 2N + 1 targets, 'C' N
                    // texts and N + 1 targets, 'J' N + 1 texts and N + 2 targets, other kinds N of
                    // each.
                    int textCount = header.charAt(8) - '0';
                    int targetCount = textCount;
                    if (kind == 'A') {
                        targetCount = 2 * textCount + 1;
                        textCount += 2;
                    } else if (kind == 'C') {
                        targetCount = textCount + 1;
                    } else if (kind == 'J') {
                        targetCount += 2;
                        ++textCount;
                    }

                    ScenarioFrame frame = new ScenarioFrame(frameId, imageId, kind, textCount, targetCount);

                    int index;
                    for(index = 0; index < textCount * 2; ++index) {
                        // Flags are letters counted from 'A', so 'A' is 0 and 'C' is 2; characters
                        // below 'A' give negative flags. The first count flags go with the labels
                        // and the next count with the bodies.
                        frame.flags[index] = header.charAt(10 + index) - 'A';
                    }

                    for(index = 0; index < targetCount; ++index) {
                        // With two texts the flags fill chars 10 to 13, so targets start at 2 * 2
                        // + 11 = 15: chars 15 to 17, then 19 to 21.
                        frame.targets[index] = Integer.parseInt(header.substring(textCount * 2 + 11 + index * 4, textCount * 2 + 14 + index * 4));
                    }

                    for(index = 0; index < textCount; ++index) {
                        textLine = stream.readUTF();
                        // 'I' frames hold the whole record as a label and have no body.
                        if (kind == 'I') {
                            frame.labels[index] = this.bodyFont.wrap(this.textLoader.encode(textLine), 114, this.spaceCode, this.breakCode);
                        } else {
                            int labelWidth = 114;
                            // Frames that can show several options get side arrows, so their
                            // labels wrap narrower: a 20-pixel-wide arrow image gives 130 - 20 -
                            // 12 = 98 instead of 114.
                            if (textCount > 1 && (kind == 'D' || kind == 'C' || kind == 'J' || kind == 'V') || textCount > 3 && kind == 'A') {
                                labelWidth = 130 - this.arrowImage.getWidth() - 12;
                            }

                            // label and body are separated by '#'
                            int[] labelCodes = this.textLoader.encode(textLine.substring(0, textLine.indexOf('#')));
                            int[] bodyCodes = this.textLoader.encode(textLine.substring(textLine.indexOf('#') + 1));
                            frame.labels[index] = this.bodyFont.wrap(labelCodes, labelWidth, this.spaceCode, this.breakCode);
                            frame.bodies[index] = this.bodyFont.wrap(bodyCodes, 114, this.spaceCode, this.breakCode);
                        }
                    }

                    // Frames may appear in any order; the Vector grows to fit the largest id seen.
                    if (this.frames.size() < frameId + 1) {
                        this.frames.setSize(frameId + 1);
                    }

                    this.frames.setElementAt(frame, frameId);
                }
            } catch (EOFException e) {
               // end of the scenario data
            } catch (NumberFormatException e) {
                e.printStackTrace();
                this.showError("Can't parse some numbers at\\" + header);
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                this.showError("Can't parse header at\\" + header);
            } catch (IOException e) {
                e.printStackTrace();
                this.showError("Can't read frame at\\" + header);
            } catch (Exception e) {
                e.printStackTrace();
                this.showError("Unknown error.\\" + e.getMessage());
            } finally {
                try {
                    stream.close();
                } catch (IOException ignored) {
                }
            }

        }
    }

    /**
     * Loads up to five /gmg_N.png images from N = 1 until one fails, builds each item's wrapped
     * description and URL from GMG-Item-N-Desc and GMG-Item-N-URL, then starts an AClosure for
     * screen 12. After the logo screen it pushes the current screen first, so FIRE on the item
     * screen returns there.
     */
    private void loadGmgItems() {
        this.loadProgress = 0;
        this.itemIndex = 0;
        this.gmgImages = new Image[5];

        boolean done = false;
        while (!done) {
            try {
                // A sixth image would land past the five slots; that exception is caught like a
                // missing file, so the count never exceeds five.
                this.gmgImages[this.itemIndex] = Image.createImage("/gmg_" + (this.itemIndex + 1) + ".png");
                ++this.itemIndex;
            } catch (Throwable e) {
                done = true;
            }
        }

        if (this.itemIndex == 0) {
            this.showError("GMG Error.\\No GMG images.");
        } else {
            // arrowImage may already be set by outside code; it is loaded here only when still
            // null.
            if (this.arrowImage == null) {
                try {
                    this.arrowImage = Image.createImage("/arrows.png");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                this.gmgiImage = Image.createImage("/gmgi.png");
            } catch (IOException e) {
                e.printStackTrace();
            }

            (new AClosure(this, 5)).start();
            this.itemDescs = new String[this.itemIndex];
            this.itemLines = new int[this.itemIndex][][];
            this.itemUrls = new String[this.itemIndex];

            int index;
            for(index = 0; index < this.itemIndex; ++index) {
                this.itemDescs[index] = Main.currentMidlet.getAppProperty("GMG-Item-" + (index + 1) + "-Desc");
                this.itemUrls[index] = Main.currentMidlet.getAppProperty("GMG-Item-" + (index + 1) + "-URL");
                if (this.itemDescs[index] == null) {
                    // A missing description becomes a single space, so encode and wrap never see
                    // null.
                    this.itemDescs[index] = " ";
                }

                // Wrap width leaves room for one and a half button widths: a 20-pixel gmgi sprite
                // gives 130 - 30 = 100.
                this.itemLines[index] = this.altFont.wrap(this.textLoader.encode(this.itemDescs[index]), 130 - 3 * this.gmgiImage.getWidth() / 2, this.spaceCode, this.breakCode);
            }

            // Loading is done; the item index restarts at the first item and the progress is
            // marked complete.
            this.itemIndex = 0;
            this.loadProgress = 100;
            // Screen 1 is the logo; coming from there nothing is pushed, which handleGmgKey reads
            // as the startup path.
            if (screenState > 1) {
                this.screenStack.addElement(new Integer(screenState));
            }

            this.updateScrollLimits();
            (new AClosure(this, 4, 12)).start();
        }
    }

    /**
     * Recomputes scrolling for the current item. With a 50-pixel image and 10-pixel lines, 3 * 80
     * / 4 / 10 = 6 lines are visible; nine lines leave a range of 30 and an offset start of -15 -
     * 40 = -55.
     */
    private void updateScrollLimits() {
        this.visibleLines = 3 * (130 - this.gmgImages[this.itemIndex].getHeight()) / 4 / this.altFont.lineHeight;
        this.scrollRange = this.altFont.lineHeight * Math.max(this.itemLines[this.itemIndex].length - this.visibleLines, 0);
        // Starts four lines below the lower clamp that paintGmg applies, so while scrollOffset is
        // raised step by step the text holds still at its top for four lines' worth of steps.
        this.scrollOffset = -this.scrollRange / 2 - this.altFont.lineHeight * 4;
    }

    /**
     * Draws the item image in the upper part of the panel with a one-pixel frame, the side arrows
     * when there are several items, the gmgi buttons, and the scrolled description clipped to the
     * space below the image.
     */
    private void paintGmg(Graphics graphics) {
        if (!this.beginPaint(graphics)) {
            return;
        }

        // Anchor 17 is top and horizontal centre. The image sits a quarter of the free height
        // down: a 50-pixel image starts at y = 20.
        graphics.drawImage(this.gmgImages[this.itemIndex], 65, (130 - this.gmgImages[this.itemIndex].getHeight()) / 4, 17);
        graphics.setColor(0);
        graphics.drawRect(65 - this.gmgImages[this.itemIndex].getWidth() / 2 - 1, (130 - this.gmgImages[this.itemIndex].getHeight()) / 4 - 1, this.gmgImages[this.itemIndex].getWidth() + 1, this.gmgImages[this.itemIndex].getHeight() + 1);
        if (this.itemDescs.length > 1) {
            // arrowImage holds four cells: left and right on top, up and down below, each half its
            // width and height; the GMG arrows use the top two.
            drawClipped(graphics, this.arrowImage, 0 + arrowMargin + this.arrowOffset, 65 - this.altFont.lineHeight, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
            drawClipped(graphics, this.arrowImage, 130 - arrowMargin - this.arrowOffset - this.arrowImage.getWidth() / 2, 65 - this.altFont.lineHeight, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, 0);
        }

        if (!this.disableButtons) {
            // gmgi holds two buttons side by side; the left one is always drawn and the right one
            // only when the item has a URL.
            drawClipped(graphics, this.gmgiImage, 2, 130 - this.gmgiImage.getHeight() - 2, this.gmgiImage.getWidth() / 2, this.gmgiImage.getHeight(), 0, 0);
            if (this.itemUrls[this.itemIndex] != null && !this.itemUrls[this.itemIndex].equals("")) {
                drawClipped(graphics, this.gmgiImage, 130 - this.gmgiImage.getWidth() / 2 - 2, 130 - this.gmgiImage.getHeight() - 2, this.gmgiImage.getWidth() / 2, this.gmgiImage.getHeight(), this.gmgiImage.getWidth() / 2, 0);
            }
        }

        // Text area: from the image bottom to the screen bottom and three quarters of the free
        // height tall; for a 50-pixel image that is y 70 to 130.
        graphics.clipRect(this.gmgiImage.getWidth() / 2 + 4, (130 - this.gmgImages[this.itemIndex].getHeight()) / 4 + this.gmgImages[this.itemIndex].getHeight(), 130 - 2 * (this.gmgiImage.getWidth() / 2 + 4), 3 * (130 - this.gmgImages[this.itemIndex].getHeight()) / 4);
        // (650 + 3h) / 8 is the middle of that text area: h = 50 gives 100, halfway between 70 and
        // 130. The clamped scroll offset then shifts the centred block.
        drawLines(graphics, this.itemLines[this.itemIndex], 65, (650 + 3 * this.gmgImages[this.itemIndex].getHeight()) / 8 - Math.min(Math.max(this.scrollOffset, -this.scrollRange / 2), this.scrollRange / 2), this.altFont, true, 0);
        paintBorders(graphics);
    }

    /**
     * The second soft key opens the current item's URL; FIRE leaves the screen; left and right
     * step through items with wrap-around.
     */
    private void handleGmgKey(int keyCode) {
        if (keyCode == softKey2Code || this.getGameAction(keyCode) == softKey2Code) {
            // platformRequest runs on its own thread so key handling returns at once. Security and
            // missing-connection exceptions are ignored; anything else shows the error screen.
            new Thread() {
                public final void run() {
                    try {
                        Main.currentMidlet.platformRequest(GameCanvas.this.itemUrls[GameCanvas.this.itemIndex]);
                    } catch (SecurityException ignored) {
                    } catch (ConnectionNotFoundException ignored) {
                    } catch (Throwable e) {
                        GameCanvas.this.showError("Error launching WAP browser.\\ \\" + e.getMessage() + "\\" + e.toString());
                    }

                }
            }.start();
        }

        if (this.getGameAction(keyCode) == FIRE) {
            // An empty stack means the screen was reached from startup, so FIRE continues to the
            // music question over the title image.
            if (this.screenStack.empty()) {
                this.backgroundImage = this.titleImage;
                this.openMusicQuestion();
            } else {
                (new AClosure(this, 4, ((Integer)this.screenStack.pop()).intValue())).start();
            }
        } else if (this.getGameAction(keyCode) == LEFT) {
            // Stepping left from item 0 wraps to the last item.
            --this.itemIndex;
            if (this.itemIndex < 0) {
                this.itemIndex = this.itemDescs.length - 1;
            }

            this.updateScrollLimits();
            this.repaint();
        } else if (this.getGameAction(keyCode) == RIGHT) {
            ++this.itemIndex;
            if (this.itemIndex > this.itemDescs.length - 1) {
                this.itemIndex = 0;
            }

            this.updateScrollLimits();
            this.repaint();
        }
    }

    /**
     * Opens linkUrl with platformRequest on a separate thread, swallowing security and connection
     * errors and showing the error screen for anything else.
     */
    private void openPlatformLink() {
        new Thread() {
            public final void run() {
                try {
                    Main.currentMidlet.platformRequest(GameCanvas.this.linkUrl);
                } catch (SecurityException ignored) {
                } catch (ConnectionNotFoundException ignored) {
                } catch (Throwable e) {
                    e.printStackTrace();
                    GameCanvas.this.showError(e.getMessage());
                }

            }
        }.start();
    }

    public final void resumeMusic() {
      (new AClosure(this, 10)).start();
   }

   public final void pauseMusic() {
      (new AClosure(this, 11)).start();
   }

    /**
     * Loads /melody.mid as MIDI, realizes it and sets the loop count to -1, which in MMAPI means
     * endless looping, then applies volumeLevel * 25. A null player turns music off instead.
     */
    public final void createMusicPlayer() {
        try {
            musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream("/melody.mid"), "audio/midi");
            if (musicPlayer == null) {
                musicEnabled = false;
                return;
            } else {
                musicPlayer.realize();
                musicPlayer.setLoopCount(-1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.showError("Can't load music file!\\" + e.getMessage());
            return;
        }

        ((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volumeLevel * 25);
    }

    /**
     * Before both the logo and title are loaded it shows only the logo, if any. Afterwards it
     * draws the title with either a loading bar while progress is under 100, or the press-a-key
     * prompt once logoReady is set.
     */
    private void paintLogo(Graphics graphics) {
        // Collects garbage on every logo frame while large images are being loaded.
        System.gc();
        if (!this.logoLoaded || this.titleImage == null) {
            // The logo is skipped only when both GMG-Show-At-Startup and GMG-Disable-Logo are
            // true.
            if ((!this.showAtStartup || !this.disableLogo) && this.logoImage != null) {
                graphics.setColor(fillColor);
                graphics.fillRect(0, 0, 130, 130);
                graphics.drawImage(this.logoImage, 65, 65, 3);
            }

            return;
        }

        graphics.drawImage(this.titleImage, 65, 65, 3);
        if (this.loadProgress < 100) {
            graphics.setColor(fillColor);
            drawOutlinedText(graphics, loadingText, 65, 65, 33, strokeColor, this.currentFont);
            graphics.setColor(strokeColor);
            // The bar is 2 * barWidth wide with two outlines; barWidth 40 and progress 50 fill 50
            // * 2 * 40 / 100 = 40 of 80 pixels.
            graphics.drawRect(65 - barWidth - 1, 65 + barHeight + 1, 2 * (barWidth + 2) - 3, barHeight + 1);
            graphics.setColor(fillColor);
            graphics.drawRect(65 - barWidth - 2, 65 + barHeight - 1 + 1, 2 * (barWidth + 2) - 1, barHeight + 3);
            graphics.fillRect(65 - barWidth, 65 + barHeight - 1 + 2 + 1, this.loadProgress * 2 * barWidth / 100, barHeight);
        } else if (logoReady) {
            graphics.setColor(fillColor);
            // A one-line prompt is centred on 65; a two-line prompt puts its halves just above and
            // at 65.
            if (pressBarText == null || pressBarText.length == 0) {
                drawOutlinedText(graphics, pressText, 65, 65 - this.bodyFont.lineHeight / 2 + 1, 17, strokeColor, this.currentFont);
                return;
            }

            drawOutlinedText(graphics, pressText, 65, 65 - this.bodyFont.lineHeight + 1, 17, strokeColor, this.currentFont);
            drawOutlinedText(graphics, pressBarText, 65, 65 + 1, 17, strokeColor, this.currentFont);
        }

    }

    /**
     * Acts only when loading is complete and the logo is loaded, so early keys on the logo screen
     * do nothing. It drops the logo image, uses the title as the backdrop, and goes on to the GMG
     * items or the music question.
     */
    private void onLogoDone() {
        if (this.loadProgress == 100 && this.logoLoaded) {
            logoDone = true;
            this.logoImage = null;
            this.currentScene = this.titleImage;
            this.backgroundImage = this.titleImage;
            if ("true".equals(Main.currentMidlet.getAppProperty("GMG-Show-At-Startup"))) {
                this.loadGmgItems();
                return;
            }

            this.openMusicQuestion();
        }
    }

    /**
     * Shows the main or arcade menu over the title image and starts an AClosure for screen 3. With
     * resetSelection the first item is preselected.
     */
    private void enterMainMenu(boolean resetSelection) {
        this.transitioning = true;
        // The already-loaded title image is used once and then dropped; later calls load
        // /title.png again.
        if (this.titleImage != null) {
            this.backgroundImage = this.titleImage;
            this.titleImage = null;
        } else {
            try {
                this.backgroundImage = Image.createImage("/title.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        this.layoutMode = 1;
        if (arcadeOffered) {
            this.currentMenuItems = arcadeMenuItems;
            this.currentMenuIcons = arcadeMenuIcons;
        } else {
            this.currentMenuItems = mainMenuItems;
            this.currentMenuIcons = mainMenuIcons;
        }

        // Spreads the visible icons evenly: icons 32 pixels wide with three visible give (130 -
        // 96) / 3 = 11 pixels between them.
        this.menuAnimOffset = (130 - menuIconsWidth * carouselVisible) / carouselVisible;
        if (resetSelection) {
            this.initialSelection = 0;
        }

        (new AClosure(this, 4, 3)).start();
        this.transitioning = false;
    }

    /**
     * Saves the game screen on the stack so Continue can return to it, then shows the pause menu
     * items.
     */
    private void openPauseMenu(boolean resetSelection) {
        this.screenStack.addElement(new Integer(screenState));
        if (resetSelection) {
            this.initialSelection = 0;
        }

        this.layoutMode = 2;
        this.currentMenuItems = continueMenuItems;
        this.currentMenuIcons = continueMenuIcons;
        skipIntro = true;
        (new AClosure(this, 4, 3)).start();
    }

    /**
     * Shows the two-item music question with the current setting preselected, index 1 when music
     * is on.
     */
    private void openMusicQuestion() {
        if (musicEnabled) {
            this.initialSelection = 1;
        } else {
            this.initialSelection = 0;
        }

        this.layoutMode = 3;
        this.currentMenuItems = musicMenuItems;
        this.currentMenuIcons = musicMenuIcons;
        // This layout spaces icons by the selector image height rather than menuIconsWidth.
        this.menuAnimOffset = (130 - this.selectorImage.getHeight() * carouselVisible) / carouselVisible;
        (new AClosure(this, 4, 3)).start();
    }

    /**
     * Draws the icon strip scrolled by scrollX, a double frame round the centre icon, the title
     * and subtitle of targetIndex, and the side arrows. The icon strip and texts read menuItems,
     * carouselIcons and carouselSubtitles, which outside code sets through the accessors.
     */
    private void paintCarousel(Graphics graphics) {
        if (!this.beginPaint(graphics)) {
            return;
        }

        int iconX = 65 - menuIconsWidth / 2;
        int iconY = 65 - menuFieldHeight + menuIconsPosition;
        if (this.layoutMode == 3) {
            // In the music question the icons are clipped to the centre box, and to the band while
            // it is still opening.
            graphics.setClip(iconX - 2, Math.max(iconY - 2, 65 - this.animHalfHeight + 1), menuIconsWidth + 4, Math.min(this.selectorImage.getHeight() + 4, 2 * this.animHalfHeight - 1));
        }

        // Draws one extra slot on each side: with three visible, slots -2 to 2, so icons sliding
        // in from the edges are already drawn.
        for(int slot = -(carouselVisible / 2) - 1; slot <= carouselVisible / 2 + 1; ++slot) {
            // Each slot shows the icon of item selectionIndex + slot, reduced with wrapIndex; icon
            // number k is the cell starting at k * menuIconsWidth in selectorImage.
            drawClipped(graphics, this.selectorImage, iconX + slot * (menuIconsWidth + this.menuAnimOffset) - this.scrollX, iconY, menuIconsWidth, this.selectorImage.getHeight(), this.carouselIcons[wrapIndex(slot + this.selectionIndex, this.menuItems.length)] * menuIconsWidth, 0);
        }

        if (this.layoutMode == 3) {
            graphics.setClip(0, 65 - this.animHalfHeight + 1, 130, 2 * this.animHalfHeight - 1);
        }

        graphics.drawRect(iconX - 4, iconY - 4, menuIconsWidth + 7, this.selectorImage.getHeight() + 7);
        graphics.drawRect(iconX - 3, iconY - 3, menuIconsWidth + 5, this.selectorImage.getHeight() + 5);
        // Anchor 33 is bottom and horizontal centre, so textY is the text baseline area near the
        // bottom of the field.
        int textY = 65 + menuFieldHeight - menuTextMargin;
        // With a subtitle the two lines sit half a line above and below textY; otherwise the title
        // alone sits at textY.
        if (this.carouselSubtitles[wrapIndex(this.targetIndex, this.menuItems.length)] != null && this.carouselSubtitles[wrapIndex(this.targetIndex, this.menuItems.length)].length != 0) {
            this.titleFont.drawText(graphics, this.menuItems[wrapIndex(this.targetIndex, this.menuItems.length)], 65, textY - this.titleFont.lineHeight / 2, 33);
            this.titleFont.drawText(graphics, this.carouselSubtitles[wrapIndex(this.targetIndex, this.menuItems.length)], 65, textY + this.titleFont.lineHeight / 2, 33);
        } else {
            this.titleFont.drawText(graphics, this.menuItems[wrapIndex(this.targetIndex, this.menuItems.length)], 65, textY, 33);
        }

        int arrowY = textY - (this.titleFont.lineHeight / 2 + this.arrowImage.getHeight() / 4);
        drawClipped(graphics, this.arrowImage, 0 + arrowMargin + this.arrowOffset, arrowY, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
        drawClipped(graphics, this.arrowImage, 130 - arrowMargin - this.arrowOffset - this.arrowImage.getWidth() / 2, arrowY, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, 0);
        paintBorders(graphics);
    }

   /**
    * Draws the backdrop, then, if the panel is open, clips to the band 65 plus or minus animHeight
    * and fills it; returns false while the panel is closed so the caller draws nothing more.
    */
   private boolean beginPaint(Graphics graphics) {
      if (this.backgroundImage != null) {
         graphics.drawImage(this.backgroundImage, 0, 0, 20);
      }

      if (this.animHeight <= 0) {
         return false;
      } else {
         graphics.setColor(menuBorderColor);
         this.animHalfHeight = this.animHeight;
         int top = 65 - this.animHalfHeight;
         int bottom = 65 + this.animHalfHeight;
         graphics.setClip(0, top, this.getWidth(), 2 * this.animHalfHeight);
         graphics.setColor(14540287);
         graphics.fillRect(0, top, this.getWidth(), bottom);
         graphics.setColor(strokeColor);
         return true;
      }
   }

   /**
    * Resets the clip to the whole canvas and draws the band's top and bottom edges.
    */
   private void paintBorders(Graphics graphics) {
      graphics.setClip(0, 0, this.getWidth(), this.getHeight());
      graphics.setColor(0);
      int top = 65 - this.animHalfHeight;
      int bottom = 65 + this.animHalfHeight;
      graphics.drawLine(0, top, this.getWidth(), top);
      graphics.drawLine(0, bottom - 1, this.getWidth(), bottom - 1);
   }

   /**
    * Moves the carousel target with left and right and acts on FIRE once the carousel has stopped
    * on an item.
    */
   private void handleCarouselKey(int keyCode) {
      if (inputLocked) {
         return;
      }

      // Stops the target running a full lap ahead: with five items, keys are dropped once
      // targetIndex is five steps from selectionIndex until selectionIndex catches up.
      if (Math.abs(this.selectionIndex - this.targetIndex) >= this.menuItems.length) {
         return;
      }

      switch(this.getGameAction(keyCode)) {
         case LEFT:
            // In the music question both indices move together, so the change shows at once.
            if (this.layoutMode == 3) {
               this.targetIndex = --this.selectionIndex;
            } else {
               --this.targetIndex;
            }
            break;
         case RIGHT:
            if (this.layoutMode == 3) {
               this.targetIndex = ++this.selectionIndex;
            } else {
               ++this.targetIndex;
            }
            break;
         case FIRE:
            // FIRE is ignored while the carousel is still moving; once settled both indices are
            // folded back into range.
            if (this.selectionIndex == this.targetIndex) {
               this.selectionIndex = this.targetIndex = wrapIndex(this.selectionIndex, this.menuItems.length);
               // Items are matched by reference to the arrays built in loadMenuTexts, so
               // carouselTitles must hold those same array objects.
               if (this.carouselTitles[this.selectionIndex] == startText) {
                  this.startGame(true);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == arcadeText) {
                  this.startLevel(savedFrame);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == fotoDebugText) {
                  this.startLevel(33);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == continueText) {
                  (new AClosure(this, 4, ((Integer)this.screenStack.pop()).intValue())).start();
                  (new AClosure(this, 6)).start();
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == aboutText) {
                  this.openHelp(4);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == instructionsText) {
                  this.openHelp(5);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == optionsText) {
                  this.openOptions();
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == gotoMainText) {
                  // Returning to the main menu clears the running game, the arcade offer and the
                  // saved frame, and restores unlockedMask to savedProgress.
                  skipIntro = true;
                  this.currentFrame = null;
                  this.loadedImageId = -1;
                  this.choiceActive = false;
                  this.stateMode = -1;
                  this.phase = -1;
                  this.unlockedMask = savedProgress;
                  this.pendingFrame = -1;
                  this.currentOption = 0;
                  this.partsShown = false;
                  arcadeOffered = false;
                  savedFrame = -1;
                  this.enterMainMenu(true);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == exitText) {
                  // Exit waits 50 ms, then starts the AClosure with code 99.
                  quitRequested = true;
                  this.waitFor(50);
                  (new AClosure(this, 99)).start();
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == musicOffText) {
                  // Choosing a music answer marks the settings as changed, which hideNotify and
                  // showNotify need before they touch the player.
                  musicEnabled = false;
                  settingsChanged = true;
                  this.enterMainMenu(true);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == musicOnText) {
                  musicEnabled = true;
                  settingsChanged = true;
                  (new AClosure(this, 10)).start();
                  this.enterMainMenu(true);
                  return;
               }

               if (this.carouselTitles[this.selectionIndex] == moreGamesText) {
                  // More games opens the link in mode 1, does nothing in mode 0, and loads the GMG
                  // items in modes 2 and 3.
                  if (this.menuMode == 1) {
                     this.openPlatformLink();
                     return;
                  }

                  if (this.menuMode != 2 && this.menuMode != 3) {
                     return;
                  }

                  this.loadGmgItems();
               }
            }
      }

   }

   /**
    * Opens the options screen with the cursor on OK, saving the current screen to return to.
    */
   private void openOptions() {
      this.menuCursor = 0;
      this.screenStack.push(new Integer(screenState));
      (new AClosure(this, 4, 6)).start();
      (new AClosure(this, 9)).start();
   }

   /**
    * Draws each option row from the bottom up with its current value, plus a pulsing double frame
    * and side arrows on the cursor row.
    */
   private void paintOptions(Graphics graphics) {
      if (!this.beginPaint(graphics)) {
         return;
      }

      for(int index = 0; index < optionLabels.length; ++index) {
         // With menuHeight 33, spacing 6 and 12-pixel lines, the top row starts at 65 - 33 + 9 - 1
         // = 40 and each lower index sits 18 pixels down: music 40, sound 58, OK 76.
         int rowY = 65 - menuHeight + 3 * this.optionSpacing / 2 - 1 + (optionLabels.length - 1 - index) * (this.titleFont.lineHeight + this.optionSpacing);
         String label = optionLabels[index];
         // Labels are matched by reference; the music row shows the volume step and the sound row
         // the yes or no text.
         if (optionLabels[index] == musicLabel) {
            label = label + ": " + volumeLevel;
         } else if (optionLabels[index] == soundLabel) {
            if (musicEnabled) {
               label = label + ": " + yesLabel;
            } else {
               label = label + ": " + noLabel;
            }
         }

         this.titleFont.drawText(graphics, textLoader.encode(label), 65, rowY, 17);
         if (this.menuCursor == index) {
            graphics.setColor(this.cursorColor);
            graphics.drawRect(2, rowY, 125, this.titleFont.lineHeight + 1);
            graphics.drawRect(1, rowY - 1, 127, this.titleFont.lineHeight + 3);
            // Only the sound and music rows take left and right, so only they get arrows.
            if (this.menuCursor > 0) {
               drawClipped(graphics, this.arrowImage, arrowMargin + this.arrowOffset / 2, rowY + 1 + this.titleFont.lineHeight / 2 - this.arrowImage.getHeight() / 4, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
               drawClipped(graphics, this.arrowImage, 130 - arrowMargin - this.arrowOffset / 2 - this.arrowImage.getWidth() / 2, rowY + 1 + this.titleFont.lineHeight / 2 - this.arrowImage.getHeight() / 4, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, 0);
            }

            graphics.setColor(0);
         }
      }

      paintBorders(graphics);
   }

   /**
    * Up and down move the cursor with wrap-around; left and right change the volume or toggle
    * music; FIRE on OK returns to the saved screen.
    */
   private void handleOptionsKey(int keyCode) {
      if (inputLocked) {
         return;
      }

      switch(this.getGameAction(keyCode)) {
         case UP:
            // Up raises the index because higher indices are drawn higher on screen.
            this.menuCursor = wrapIndex(++this.menuCursor, optionLabels.length);
            this.repaint();
            break;
         case LEFT:
            // Volume stays between 1 and maxVolume; left stops at 1, so the lowest setting is
            // never silent.
            if (optionLabels[this.menuCursor] == musicLabel && volumeLevel > 1) {
               --volumeLevel;
            }

            if (optionLabels[this.menuCursor] == soundLabel) {
               // Either direction toggles music and starts the AClosure with code 10 when turning
               // on and 11 when turning off.
               musicEnabled = !musicEnabled;
               if (musicEnabled) {
                  (new AClosure(this, 10)).start();
               } else {
                   (new AClosure(this, 11)).start();
               }
            }

            this.repaint();
            break;
         case RIGHT:
            if (optionLabels[this.menuCursor] == musicLabel && volumeLevel < maxVolume) {
               ++volumeLevel;
            }

            if (optionLabels[this.menuCursor] == soundLabel) {
               musicEnabled = !musicEnabled;
               if (musicEnabled) {
                  (new AClosure(this, 10)).start();
               } else {
                   (new AClosure(this, 11)).start();
               }
            }

            this.repaint();
            break;
         case DOWN:
            this.menuCursor = wrapIndex(--this.menuCursor, optionLabels.length);
            this.repaint();
            break;
         case FIRE:
            if (optionLabels[this.menuCursor] == okLabel) {
                (new AClosure(this, 4, ((Integer)this.screenStack.pop()).intValue())).start();
            }
      }

      // Any left or right while music is on re-applies the volume; failures, including a null
      // player, are ignored.
      if (musicEnabled) {
         switch(this.getGameAction(keyCode)) {
            case LEFT:
            case RIGHT:
               try {
                  VolumeControl control;
                  if ((control = (VolumeControl)musicPlayer.getControl("VolumeControl")) != null) {
                     control.setLevel(volumeLevel * 25);
                  }
               } catch (Exception ignored) {
               }
         }
      }

   }

   /**
    * Shows the help text for 5 and the about text otherwise, from the top, saving the current
    * screen to return to. Both texts are opened under screen id 5.
    */
   private void openHelp(int screen) {
      this.screenStack.addElement(new Integer(screenState));
      this.currentLines = screen == 5 ? this.helpLines : this.aboutLines;
      this.scrollIndex = 0;
      (new AClosure(this, 4, 5)).start();
   }

    /**
     * Draws the lines from scrollIndex onward, switching to the bold font for marked lines, then
     * an up arrow when lines are hidden above and a down arrow when lines are hidden below.
     */
    private void paintHelp(Graphics graphics) {
        if (!this.beginPaint(graphics)) {
            return;
        }

        graphics.setColor(0);

        for(int row = 0; row < this.visibleLineCount && row < this.currentLines.length; ++row) {
            VectorFont font;
            int[] line;
            // a line starting with the marker code is drawn bold without the marker
            if ((line = this.currentLines[row + this.scrollIndex]) != null && line.length > 0 && (line[0] & 255) == this.boldCode) {
                line = VectorFont.skipCodes(line, 1);
                font = this.boldFont;
            } else {
                font = this.currentFont;
            }

            int lineY;
            // A line is drawn only if it overlaps the open band, so text does not spill outside
            // the panel while it is still opening.
            if ((lineY = 65 - helpFieldHeight + this.textPadding + row * (this.currentFont.lineHeight + lineSpacing)) + this.currentFont.lineHeight > 65 - this.animHalfHeight && lineY < 65 + this.animHalfHeight) {
                // Text is centred a quarter arrow width left of centre to leave room for the
                // arrows on the right.
                font.drawText(graphics, line, 65 - this.arrowImage.getWidth() / 4, lineY, 17);
            }
        }

        if (this.scrollIndex > 0) {
            drawClipped(graphics, this.arrowImage, 130 - this.arrowImage.getWidth() / 2 - 2, 65 - helpFieldHeight + this.arrowOffset / 2, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, this.arrowImage.getHeight() / 2);
        }

        if (this.scrollIndex < this.currentLines.length - this.visibleLineCount) {
            drawClipped(graphics, this.arrowImage, 130 - this.arrowImage.getWidth() / 2 - 2, 65 + helpFieldHeight - this.arrowImage.getHeight() / 2 - this.arrowOffset / 2, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2);
        }

        paintBorders(graphics);
    }

    /**
     * Up and down scroll by one line inside the allowed range; FIRE returns to the saved screen.
     */
    private void handleHelpKey(int keyCode) {
        if (inputLocked) {
            return;
        }

        switch(this.getGameAction(keyCode)) {
            case UP:
                if (this.scrollIndex > 0) {
                    --this.scrollIndex;
                }

                this.repaint();
                return;
            case DOWN:
                // The last start line is length minus visibleLineCount: 20 lines with 8 visible
                // allow scrollIndex 0 to 12.
                if (this.scrollIndex < this.currentLines.length - this.visibleLineCount) {
                    ++this.scrollIndex;
                }

                this.repaint();
                return;
            case FIRE:
                (new AClosure(this, 4, ((Integer)this.screenStack.pop()).intValue())).start();
           default:
        }
    }

    /**
     * Shows the final frame's first body line as a heading above the finish text, unless that line
     * is the "(-)" marker, in which case the finish text alone is centred.
     */
    private void paintFinish(Graphics graphics) {
        if (!this.beginPaint(graphics)) {
            return;
        }

        int titleY = 65 - finishFieldHeight + finishMargin;
        int textY;
        // Only the first packed int is compared, which covers the first characters of the marker.
        if (this.currentFrame != null && this.currentFrame.bodies[0][0][0] != this.textLoader.encode("(-)")[0]) {
            this.titleFont.drawText(graphics, this.currentFrame.bodies[0][0], 65, titleY, 17);
            textY = 65 + finishFieldHeight - finishMargin;
        } else {
            textY = 65 + this.titleFont.lineHeight / 2;
        }

        this.titleFont.drawText(graphics, finishText, 65, textY, 33);
        paintBorders(graphics);
    }

    /**
     * FIRE clears the finished game, restores unlockedMask to savedProgress and returns to the
     * main menu with the first item selected.
     */
    private void handleFinishKey(int keyCode) {
        if (inputLocked) {
            return;
        }

        switch(this.getGameAction(keyCode)) {
            case FIRE:
                skipIntro = true;
                this.currentFrame = null;
                this.partsShown = false;
                this.unlockedMask = savedProgress;
                this.currentScene = null;
                System.gc();
                this.enterMainMenu(true);
           default:
        }
    }

    /**
     * Called when the canvas leaves the display; pauses music only when settingsChanged is set,
     * music is on and the player is in the STARTED state.
     */
    public final void hideNotify() {
        this.swipeActive = false;
        if (settingsChanged && musicEnabled && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
            this.pauseMusic();
        }

    }

    /**
     * Called when the canvas is shown again; resumes music under the same conditions, for a player
     * not in the STARTED state.
     */
    public final void showNotify() {
        this.swipeActive = false;
        if (settingsChanged && musicEnabled && musicPlayer != null && musicPlayer.getState() != Player.STARTED) {
            this.resumeMusic();
        }

    }

    /**
     * Resets the text box animation, clears the arcade offer and switches to screen 10. With
     * restart it also forgets the current frame and allocates fresh frameStates; then it advances
     * into the first or target frame and starts the AClosure with code 6.
     */
    private void startGame(boolean restart) {
        this.boxColorDelta = boxColorStep;
        this.boxColor = backgroundColor;
        this.boxArrowDelta = boxArrowStep;
        this.boxArrowOffset = 0;
        this.unlockedMask = savedProgress;
        arcadeOffered = false;
        savedFrame = -1;
        this.busy = false;
        (new AClosure(this, 4, 10)).start();
        if (restart) {
            this.currentFrame = null;
            this.stateMode = -1;
            this.loadedImageId = 0;
            this.frameStates = null;
            System.gc();
            // One state slot per frame id; the old array is dropped and collected first.
            this.frameStates = new int[this.frames.size()];
        }

        this.updateFrame(false);
        (new AClosure(this, 6)).start();
    }

    /**
     * Jumps into the game at targetFrame through a one-option 'I' frame whose only target is that
     * frame, so the next advance enters it. States of 'V' frames are reset to 0 while the rest are
     * kept, so frameStates must already exist.
     */
    private void startLevel(int targetFrame) {
        this.currentFrame = new ScenarioFrame(0, '\0', 'I', 1, 1);
        this.currentFrame.targets[0] = targetFrame;
        this.loadedImageId = -1;

        for(int index = 0; index < this.frames.size(); ++index) {
            if (((ScenarioFrame) this.frames.elementAt(index)).kind == 'V') {
                this.frameStates[index] = 0;
            }
        }

        this.startGame(false);
    }

    private void paintGame(Graphics graphics) {
        // Skipped while a key is being handled, so a paint never sees half-updated frame state.
        if (this.handlingKey) {
            return;
        }

        // The live drag value feeds dragX in the horizontal phase and dragY in the vertical one.
        if (this.dragging && this.phase == 2) {
            this.dragX = this.dragOffset;
        } else if (this.dragging && this.phase == 3) {
            this.dragY = this.dragOffset;
        }

        // while an arrow moves only its bar is erased and redrawn
        if (this.swipeActive && (this.phase == 2 || this.phase == 3)) {
            // swiping tells outside code a bar redraw is in progress.
            this.swiping = true;
            if (this.phase == 2) {
                graphics.setColor(this.swipeColor);
                graphics.fillRect(this.swipeRectX, this.swipeRectY, this.swipeWidth, this.swipeRectHeight);
                if (this.dragX != 0) {
                    // The bar moves swipeScale pixels per drag step: with the defaults dragX 4
                    // gives 65 - 1 + 1 + 12 = 77 and dragX -4 gives 65 - 1 - 1 - 12 = 51, before
                    // the arcade offset.
                    this.swipeRectX = 65 - this.swipeOffset - this.swipeSign * (this.dragX / Math.abs(this.dragX)) + this.dragX * this.swipeScale + arcadeArrowOffsetX;
                } else {
                    this.swipeRectX = 65 + this.swipeOffset + arcadeArrowOffsetX;
                }

                // The bar grows by 2 every two steps: dragX 4 gives 6 + 2 = 8, dragX 5 gives 6 + 4
                // = 10, and dragX 0 gives 6 - 2 = 4 because -1 >> 1 is -1.
                this.swipeRectHeight = this.swipeBase + (Math.abs(this.dragX) - 1 >> 1 << 1);
                this.swipeRectY = 65 - (this.swipeRectHeight >> 1) + arcadeArrowOffsetY;
                graphics.setColor(highlightColor);
                graphics.fillRect(this.swipeRectX, this.swipeRectY, this.swipeWidth, this.swipeRectHeight);
            }

            if (this.phase == 3) {
                graphics.setColor(this.swipeColor);
                graphics.fillRect(this.barRectX, this.barRectY, this.barRectWidth, this.swipeWidth);
                if (this.dragY != 0) {
                    this.barRectY = 65 - this.swipeOffset - this.swipeSign * (this.dragY / Math.abs(this.dragY)) + this.dragY * this.swipeScale + arcadeArrowOffsetY;
                } else {
                    this.barRectY = 65 + this.swipeOffset + arcadeArrowOffsetY;
                }

                // Width rule for the vertical bar: dragY 4 gives 6 + 2 = 8, dragY 0 gives 6 + 0 =
                // 6.
                this.barRectWidth = this.swipeBase + 2 * ((Math.abs(this.dragY) - 1) / 2);
                this.barRectX = 65 - this.barRectWidth / 2 + arcadeArrowOffsetX;
                graphics.setColor(highlightColor);
                graphics.fillRect(this.barRectX, this.barRectY, this.barRectWidth, this.swipeWidth);
            }

            this.swiping = false;
            return;
        }

        // A full repaint redraws the offscreen scene, so the fast path is turned off until the
        // bars are drawn again.
        this.swipeActive = false;
        graphics.drawImage(this.backgroundImage, 0, 0, 20);
        if (this.optionLines != null) {
            // The box fits the current option's lines plus 5 pixels: three 10-pixel lines give 35
            // and a box top of 95.
            this.boxHeight = this.optionLines[this.currentOption].length * this.bodyFont.lineHeight + 5;
        } else {
            this.boxHeight = 0;
        }

        int boxTop = 130 - this.boxHeight;
        int showArrows;
        // The bars are drawn only while no hint covers the screen.
        if (this.choiceActive && this.pendingHint < 0) {
            if (this.phase == 2 || this.phase == 3) {
                if (this.dragX != 0) {
                    this.swipeRectX = 65 - this.swipeOffset - this.swipeSign * (this.dragX / Math.abs(this.dragX)) + this.dragX * this.swipeScale + arcadeArrowOffsetX;
                } else {
                    this.swipeRectX = 65 - this.swipeOffset + arcadeArrowOffsetX;
                }

                this.swipeRectHeight = this.swipeBase + (Math.abs(this.dragX) - 1 >> 1 << 1);
                this.swipeRectY = 65 - (this.swipeRectHeight >> 1) + arcadeArrowOffsetY;
                graphics.setColor(highlightColor);
                graphics.fillRect(this.swipeRectX, this.swipeRectY, this.swipeWidth, this.swipeRectHeight);
                // After this full frame, following paints in phase 2 or 3 take the fast path
                // above.
                if (this.pendingHint < 0) {
                    this.swipeActive = true;
                }
            }

            if (this.phase == 3) {
                if (this.dragY != 0) {
                    this.barRectY = 65 - this.swipeOffset - this.swipeSign * (this.dragY / Math.abs(this.dragY)) + this.dragY * this.swipeScale + arcadeArrowOffsetY;
                } else {
                    this.barRectY = 65 - this.swipeOffset + arcadeArrowOffsetY;
                }

                this.barRectWidth = this.swipeBase + 2 * ((Math.abs(this.dragY) - 1) / 2);
                this.barRectX = 65 - this.barRectWidth / 2 + arcadeArrowOffsetX;
                graphics.setColor(highlightColor);
                graphics.fillRect(this.barRectX, this.barRectY, this.barRectWidth, this.swipeWidth);
            }
        }

        // No text box during either drag phase or when stateMode is 0.
        if (this.phase != 2 && this.phase != 3 && this.stateMode != 0) {
            showArrows = 0;
            // Arrows show when the labels offer several options in 'D', 'C', 'J' or 'V' frames, or
            // more than three texts in an 'A' frame's choosing phase; 'J' and 'V' frames then have
            // them turned off again.
            if ((this.stateMode == 1 && (this.currentFrame.kind == 'D' || this.currentFrame.kind == 'C' || this.currentFrame.kind == 'J' || this.currentFrame.kind == 'V') && this.currentFrame.count > 1) || this.stateMode == 1 && this.phase == 1 && this.currentFrame.count > 3) {
                showArrows = 1;
            }

            if (this.stateMode == 1 && (this.currentFrame.kind == 'J' || this.currentFrame.kind == 'V')) {
                showArrows = 0;
            }

            if (this.stateMode == 1) {
                if (this.currentFrame.flags[this.currentOption] >= 0) {
                    // The ball sprite has square cells as wide as the image is tall; flag 2
                    // selects the cell starting at twice that height. Negative flags draw no ball.
                    drawClipped(graphics, this.ballImage, 5, boxTop - 1 - this.ballImage.getHeight(), this.ballImage.getHeight(), this.ballImage.getHeight(), this.ballImage.getHeight() * this.currentFrame.flags[this.currentOption], 0);
                }

                if (showArrows != 0) {
                    graphics.setColor(this.boxColor);
                } else if (this.currentFrame.flags[this.currentOption] >= 0) {
                    graphics.setColor(unselectedColor);
                } else {
                   graphics.setColor(lockedColor);
                }
            } else if (this.stateMode == 2) {
                // In body mode the flags are read from the second half, offset by count.
                if (this.currentFrame.flags[this.currentOption + this.currentFrame.count] >= 0) {
                    drawClipped(graphics, this.ballImage, 5, boxTop - 1 - this.ballImage.getHeight(), this.ballImage.getHeight(), this.ballImage.getHeight(), this.ballImage.getHeight() * this.currentFrame.flags[this.currentOption + this.currentFrame.count], 0);
                }
            }

            // Flag 0 uses the pulsing box colour when arrows show or the unselected colour
            // otherwise, flags 1 to 3 the partial colour, and anything else, including negative
            // flags, the locked colour.
            switch(this.currentFrame.flags[this.currentOption + (this.stateMode == 2 ? this.currentFrame.count : 0)]) {
                case 0:
                    if (showArrows != 0) {
                        graphics.setColor(this.boxColor);
                    } else {
                       graphics.setColor(unselectedColor);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                   graphics.setColor(partialColor);
                    break;
                default:
                   graphics.setColor(lockedColor);
            }

            // The box spans from boxTop - 1 to the bottom edge with a light outer and dark inner
            // rounded outline.
            graphics.fillRoundRect(0, boxTop - 1, 129, 130 - boxTop, 12, 12);
            graphics.setColor(fillColor);
            graphics.drawRoundRect(0, boxTop - 1, 129, 130 - boxTop, 12, 12);
            graphics.setColor(strokeColor);
            graphics.drawRoundRect(1, boxTop, 127, 130 - boxTop - 2, 12, 12);
            graphics.setColor(strokeColor);
            if (this.optionLines != null) {
                drawLines(graphics, this.optionLines[this.currentOption], 65, (130 + boxTop - 1) / 2, this.bodyFont, true, 0);
            }

            if (showArrows != 0) {
                // boxArrowOffset is in hundredths, so an offset of 250 moves each arrow 2 pixels
                // inward.
                drawClipped(graphics, this.arrowImage, arrowPadding + this.boxArrowOffset / 100 + 1, (130 + boxTop) / 2 - this.arrowImage.getHeight() / 4 - 1, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, 0, 0);
                drawClipped(graphics, this.arrowImage, 130 - arrowPadding - this.arrowImage.getWidth() / 2 - this.boxArrowOffset / 100, (130 + boxTop) / 2 - this.arrowImage.getHeight() / 4 - 1, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight() / 2, this.arrowImage.getWidth() / 2, 0);
            }
        }

        this.drawHintText(graphics, this.pendingHint);
    }

    /**
     * Wraps the hint at 117 pixels on every call and centres the block vertically on 65 with
     * outlined text; a negative index draws nothing.
     */
    private void drawHintText(Graphics graphics, int hintIndex) {
        if (hintIndex >= 0) {
            int[][] lines = this.bodyFont.wrap(hints[hintIndex], 117, this.spaceCode, this.breakCode);

            for(int row = 0; row < lines.length; ++row) {
                graphics.setColor(fillColor);
                drawOutlinedText(graphics, lines[row], 65, 65 - lines.length * this.bodyFont.lineHeight / 2 + row * this.bodyFont.lineHeight, 17, strokeColor, this.currentFont);
            }
        }

    }

    /**
     * Dismisses a hint, opens the pause menu, advances on FIRE, or cycles options; keys that fit
     * none of these show hint 1.
     */
    private void handleGameKey(int keyCode) {
        // Dismissing the drag hint starts the drag just outside the winning area, redraws the
        // scene and begins dragging, without advancing.
        if (this.pendingHint == 3) {
            this.dragOffset = -winningAreaRadius - 1;
            this.pendingHint = -1;
            this.loadFrameImage(this.currentFrame.imageId, true);
            this.dragging = true;
            return;
        }

        this.pendingHint = -1;
        // The second soft key opens the pause menu; its negated code is accepted as well.
        if (keyCode != softKey2Code && keyCode != -softKey2Code) {
            if (this.getGameAction(keyCode) == FIRE) {
                this.updateFrame(false);
                return;
            }

            // Option counts: 'D' and 'C' frames use all labels while labels show; 'A' frames in
            // phase 1 exclude the two extra texts, so N options for N + 2 texts.
            int optionCount = -1;
            if ((this.currentFrame.kind == 'D' || this.currentFrame.kind == 'C') && this.stateMode == 1) {
                optionCount = this.currentFrame.count;
            }

            if (this.currentFrame.kind == 'A' && this.phase == 1 && this.stateMode == 1) {
                optionCount = this.currentFrame.count - 2;
            }

            if (optionCount > 0) {
                switch(this.getGameAction(keyCode)) {
                    case LEFT:
                        // Left from option 0 wraps to the last option.
                        this.currentOption = wrapIndex(--this.currentOption, optionCount);
                        this.repaint();
                        return;
                    case RIGHT:
                        this.currentOption = wrapIndex(++this.currentOption, optionCount);
                        this.repaint();
                        return;
                }
            }

            // In 'A' frames any other key is ignored.
            if (this.currentFrame.kind == 'A') {
                return;
            }

            int action = this.getGameAction(keyCode);
            if (action == UP || action == DOWN || action == LEFT || action == RIGHT) {
                return;
            }

            // Frames offering several labels ignore other keys; single-label frames show hint 1
            // each time.
            if (this.stateMode == 1 && this.currentFrame.labels.length > 1) {
                return;
            }

            shownHints[1] = false;
            this.pendingHint = 1;
            this.repaint();
        } else {
            this.openPauseMenu(true);
        }

    }

    /**
     * Advances one step, then keeps advancing with force while the newly shown option is the "(-)"
     * marker, so such options are never displayed. 'E' frames outside label mode stop after one
     * step.
     */
    private void updateFrame(boolean force) {
        this.advanceFrame(force);
        if (this.currentFrame.kind == 'E' && this.stateMode != 1) {
            return;
        }

        // options whose text is "(-)" are skipped
        if (this.optionLines != null && this.phase != 2 && this.phase != 3 && this.optionLines[this.currentOption][0][0] == this.textLoader.encode("(-)")[0]) {
            // Forced steps skip the busy redraw; each recursion skips one marked option.
            this.updateFrame(true);
            return;
        }

    }

    /**
     * One FIRE step of the scenario. It first flips labels to bodies, then runs the 'A' choice
     * through phases 1, 5, 2, 3 and 4, and otherwise follows the selected option, a pending target
     * or a 'J' lookup into the next frame and prepares its labels, hints and image.
     */
    private void advanceFrame(boolean force) {
        // During a drag a step is taken only while dragging is on, so the key that dismisses the
        // drag hint does not also stop the drag.
        if (this.phase == 2 || this.phase == 3) {
            if (!this.dragging) {
                return;
            }
        }

        // After a drag result the next normal step redraws the scene before anything else.
        if (this.busy && !force) {
            this.busy = false;
            this.loadFrameImage(this.loadedImageId, true);
        }

        // The first FIRE on a frame shows the bodies of the current option; 'E' frames and the
        // phase 5 label skip this.
        if (this.stateMode == 1 && this.phase != 5 && this.currentFrame.kind != 'E') {
            this.stateMode = 2;
            this.optionLines = this.currentFrame.bodies;
            this.repaint();
            return;
        }

        if (this.choiceActive) {
            // Records the choice: for option 1, targets[3] becomes unlockedMask and targets[4] the
            // pending destination, and frameStates stores 2. Showing labels.length - 2, the first
            // extra text, confirms it.
            if (this.phase == 1) {
                this.phase = 5;
                this.stateMode = 1;
                this.optionLines = this.currentFrame.labels;
                this.unlockedMask = this.currentFrame.targets[2 * this.currentOption + 1];
                this.frameStates[this.currentFrame.id] = this.currentOption + 1;
                this.pendingFrame = 2 * this.currentOption + 2;
                this.currentOption = this.optionLines.length - 2;
                this.loadFrameImage(this.currentFrame.imageId, true);
                this.repaint();
                return;
            }

            // Starts the horizontal drag. The first time ever, hint 3 is shown and dragging waits
            // until a key dismisses it.
            if (this.phase == 5) {
                this.phase = 2;
                this.dragging = true;
                if (!shownHints[3]) {
                    this.pendingHint = 3;
                    shownHints[3] = true;
                    this.dragging = false;
                }

                this.stateMode = 2;
                this.optionLines = this.currentFrame.bodies;
                this.loadFrameImage(this.currentFrame.imageId, true);
                this.repaint();
                return;
            }

            // Stops the horizontal bar, forces an immediate paint, pauses 700 ms, then starts the
            // vertical drag from the current drag value.
            if (this.phase == 2) {
                this.dragging = false;
                this.repaint();
                this.serviceRepaints();
                this.stateMode = 2;
                this.swipeActive = false;
                this.waitFor(700);
                this.phase = 3;
                this.dragY = this.dragOffset;
                this.loadFrameImage(this.currentFrame.imageId, false);
                this.dragging = true;
                return;
            }

            if (this.phase == 3) {
                this.dragging = false;
                this.repaint();
                this.serviceRepaints();
                this.waitFor(350);
                // Both offsets must be within the radius: with radius 3, dragX -2 and dragY 4
                // lose.
                if (Math.abs(this.dragX) <= winningAreaRadius && Math.abs(this.dragY) <= winningAreaRadius) {
                    this.winning = true;
                } else {
                    this.winning = false;
                }

                // Shows the result body at index count - 2 and marks the scene for a redraw on the
                // next step.
                this.phase = 4;
                this.busy = true;
                this.stateMode = 2;
                this.currentOption = this.currentFrame.count - 2;
                this.optionLines = this.currentFrame.bodies;
                this.loadFrameImage(this.currentFrame.imageId, true);
                this.repaint();
                return;
            }

            if (this.phase == 4) {
                // A win shows the last label and ends the choice; pendingFrame still holds the
                // chosen option's destination, which a later step follows.
                if (this.winning) {
                    this.currentOption = this.currentFrame.count - 1;
                    this.stateMode = 1;
                    this.optionLines = this.currentFrame.labels;
                    this.choiceActive = false;
                    arcadeOffered = false;
                    this.repaint();
                    return;
                }

                // A loss ends the choice and falls through to follow target 0 of this frame.
                this.choiceActive = false;
                if (this.winning) {
                    this.phase = -1;
                }

                this.pendingFrame = -1;
                arcadeOffered = false;
                this.currentOption = 0;
                this.stateMode = 1;
            }
        }

        // The first step of a new game starts at the first frame in the Vector.
        if (this.currentFrame == null) {
            this.currentFrame = (ScenarioFrame)this.frames.firstElement();
            this.stateMode = 1;
        } else if (!this.choiceActive) {
            // 'E' frames end the game on the finish screen, offering the arcade menu when an 'A'
            // frame was reached.
            if (this.currentFrame.kind == 'E') {
                this.optionLines = this.currentFrame.bodies;
                this.stateMode = 2;
                arcadeOffered = savedFrame >= 0;
                (new AClosure(this, 4, 89)).start();
                return;
            }

            if (this.currentFrame.kind == 'J') {
                // 'J' frames branch on another frame's stored choice: if frame targets[0] stored
                // 0, target 1 is taken; if option 1 was chosen there, stored as 2, target 3 is
                // taken.
                this.pendingFrame = this.frameStates[this.currentFrame.targets[0]] + 1;
            }

            // A pending target wins over the selected option; after it is used it is cleared.
            if (this.pendingFrame > 0) {
                this.enterFrame(this.currentFrame.targets[this.pendingFrame]);
                this.pendingFrame = -1;
                // Leaving an 'A' frame's result phase resets phase, unless the new frame is also
                // an 'A' frame.
                if (this.currentFrame.kind != 'A' && this.phase == 4) {
                    this.phase = -1;
                }
            } else {
                if (!this.choiceActive && this.currentFrame.kind != 'A' && this.phase == 4) {
                    this.phase = -1;
                }

                this.enterFrame(this.currentFrame.targets[this.currentOption]);
            }

            // After a 999 return: an 'A' frame restarts its choice with the old option selected,
            // and the recursive call goes straight into the phase 1 step; other frames move on
            // again through targets[currentOption] of the frame returned to.
            if (this.returning) {
                this.returning = false;
                if (this.currentFrame.kind == 'A') {
                    this.choiceActive = true;
                    this.stateMode = 2;
                    this.phase = 1;
                    if (this.frameStates[this.currentFrame.id] > 0) {
                        this.currentOption = this.frameStates[this.currentFrame.id] - 1;
                    }

                    this.updateFrame(false);
                    return;
                }

                this.currentFrame = (ScenarioFrame)this.frames.elementAt(this.currentFrame.targets[this.currentOption]);
            }
        }

        // Prepares the newly entered frame: label mode, first-time hints, choice start for 'A'
        // frames, the starting option and 'C' unlocks.
        if (!this.choiceActive) {
            this.stateMode = 1;
            if (this.currentFrame.kind != 'J' && this.currentFrame.kind != 'V') {
                // Hint 2 is shown once for the first frame offering several labels; hint 0 once
                // for the first 'J' or 'V' frame.
                if (!shownHints[2] && this.currentFrame.labels.length > 1) {
                    this.pendingHint = 2;
                    shownHints[2] = true;
                }
            } else if (!shownHints[0]) {
                this.pendingHint = 0;
                shownHints[0] = true;
            }

            if (this.currentFrame.kind == 'A') {
                this.choiceActive = true;
                this.phase = 1;
                this.stateMode = 1;
                this.partsShown = true;
                // The first 'A' frame reached is remembered for the arcade menu; savedProgress
                // becomes 1 if the current mask is below 16, otherwise 16.
                if (savedFrame < 0) {
                    savedFrame = this.currentFrame.id;
                    if (this.unlockedMask < 16) {
                        savedProgress = 1;
                    } else {
                        savedProgress = 16;
                    }

                    arcadeOffered = false;
                }
            }

            // 'J' frames open on the option stored for frame targets[0]; 'V' frames on their own
            // stored option, clamped so a stored 5 in a three-option frame gives 2.
            if (this.currentFrame.kind == 'J') {
                this.currentOption = this.frameStates[this.currentFrame.targets[0]];
            } else if (this.currentFrame.kind == 'V') {
                this.currentOption = this.frameStates[this.currentFrame.id];
                if (this.currentOption >= this.currentFrame.count) {
                    this.currentOption = this.currentFrame.count - 1;
                }
            } else {
                this.currentOption = 0;
            }

            if (this.currentFrame.kind == 'C') {
                // 'C' frames have one extra target, used as the mask: targets[count].
                this.unlockedMask = this.currentFrame.targets[this.currentFrame.count];
                this.partsShown = true;
                this.loadFrameImage(this.currentFrame.imageId, true);
            }
        }

        // The labels are shown and the image is refreshed only if its id changed.
        this.optionLines = this.currentFrame.labels;
        this.loadFrameImage(this.currentFrame.imageId, false);
        this.repaint();
    }

    /**
     * Leaves the current frame for frameId, remembering it for a later 999 return. Non-'A' frames
     * store the option taken, as option + 1, for later 'J' and 'V' frames to read.
     */
    private void enterFrame(int frameId) {
        if (this.currentFrame.kind != 'A') {
            this.frameStates[this.currentFrame.id] = this.currentOption + 1;
        }

        // 999 returns to the previous frame
        if (frameId == 999) {
            frameId = this.previousFrame;
            this.returning = true;
        }

        this.previousFrame = this.currentFrame.id;
        this.currentFrame = (ScenarioFrame)this.frames.elementAt(frameId);
        // A new image id hides the part overlays until something sets partsShown again.
        if (this.currentFrame.imageId != this.loadedImageId) {
            this.partsShown = false;
        }

    }

    /**
     * Renders the frame's scene into the mutable 130 by 130 offscreen image: the scene, then any
     * unlocked part images and the drag overlay. The scene file is reloaded only when the image id
     * changes, which also forces the redraw.
     */
    private void loadFrameImage(int imageId, boolean redraw) {
       // Images loaded from resources cannot be drawn on, so a blank mutable one replaces them.
       if (this.backgroundImage == null || !this.backgroundImage.isMutable()) {
          this.backgroundImage = Image.createImage(130, 130);
       }

        // '@' keeps the current image
        int resolvedId;
        if (imageId == '@') {
            resolvedId = this.loadedImageId;
        } else {
            resolvedId = imageId;
        }

        // Image ids are single characters: id '7' loads /7.png. A load failure shows the error
        // screen and leaves the old image id.
        if (this.loadedImageId != resolvedId) {
            this.currentScene = null;
            redraw = true;
            System.gc();
            try {
                this.currentScene = Image.createImage("/" + (char)resolvedId + ".png");
            } catch (IOException e) {
                e.printStackTrace();
                this.showError("Cant load /" + (char)resolvedId + ".png");
                return;
            }

            this.loadedImageId = this.currentFrame.imageId;
        }

        Graphics sceneGraphics = this.backgroundImage.getGraphics();
        if (redraw) {
            sceneGraphics.drawImage(this.currentScene, 0, 0, 0);
            // Parts are drawn from 6 down to 1, so lower-numbered parts end on top: mask 5 draws
            // part3 and then part1.
            if (this.phase == 4 || this.phase == 2 || this.phase == 3 || this.phase == 1 || this.phase == 5 || this.partsShown) {
                for(int part = 5; part >= 0; --part) {
                    if ((this.unlockedMask & bitMasks[part]) > 0) {
                        try {
                            sceneGraphics.drawImage(Image.createImage("/part" + (part + 1) + ".png"), partX[part], partY[part], 0);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // The overlay appears only during a drag with no hint showing.
            if (this.choiceActive && (this.phase == 2 || this.phase == 3) && this.overlayImage != null && this.pendingHint < 0) {
                sceneGraphics.drawImage(this.overlayImage, 65, 65, 3);
            }
        }

        if ((this.phase == 2 || this.phase == 3) && this.pendingHint < 0) {
            int[] paramText = null;
            VectorFont font = this.boldFont;
            if (this.phase == 2) {
               paramText = arcadeParamText1;
            } else if (this.phase == 3) {
               paramText = arcadeParamText2;
            }

            int textWidth = font.textWidth(paramText);
            int lineHeight = font.lineHeight;
            sceneGraphics.setClip(2, 127 - lineHeight - 1, textWidth + 2, lineHeight + 2);
            sceneGraphics.drawImage(this.currentScene, 0, 0, 0);
            sceneGraphics.setColor(65535);
            sceneGraphics.setColor(0);
            // The clip on the offscreen image is restored to the full area for later drawing.
            sceneGraphics.setClip(0, 0, 130, 130);
        }

    }

   /**
    * Switches to the error screen with message and repaints; keys then exit the application.
    */
   private void showError(String message) {
      screenState = 99;
      this.errorMessage = message;
      repaint();
   }

   /**
    * Clears the screen and shows errorMessage, split into lines at each backslash.
    */
   private void paintError(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, 130, 130);
      graphics.setColor(0);
      if (this.textLoader == null) {
         // the fonts or the charset did not load: the phone's own font draws the message, a line at each '\\'
         String message = this.errorMessage + "\\";
         int top = 2;
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         // The trailing backslash added above makes the last line print: "A" backslash "B" draws
         // A, then B one font height lower.
         for (int start = 0, end; (end = message.indexOf('\\', start)) >= 0; start = end + 1) {
            graphics.drawString(message.substring(start, end), 2, top, 20);
            top += graphics.getFont().getHeight();
         }
         return;
      }

      // With the vector fonts available the message is wrapped at 117 pixels and centred on 65.
      int[][] lines = this.bodyFont.wrap(textLoader.encode(this.errorMessage), 117, this.spaceCode, this.breakCode);
      drawLines(graphics, lines, 65, 65, this.bodyFont, true, 0);
   }

   private static void exitApp() {
      // destroyApp(true) is called on the current MIDlet.
      Main.currentMidlet.destroyApp(true);
   }

   // draws the region (offsetX, offsetY, width, height) of the image at (x, y)
   private static void drawClipped(Graphics graphics, Image image, int x, int y, int width, int height, int offsetX, int offsetY) {
      // Draws the region named in the note above only where it overlaps the current clip and the
      // canvas, then restores the caller's clip. Example: x 10, width 20 and a clip from 0 to 25
      // draw only columns 10 to 24.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int left = Math.max(x, clipX);
      int top = Math.max(y, clipY);
      int right = Math.min(x + width, clipX + clipWidth);
      int bottom = Math.min(y + height, clipY + clipHeight);
      graphics.setClip(left, top, right - left, bottom - top);
      // An empty or off-canvas overlap draws nothing but still restores the clip.
      if (left >= 0 && top >= 0 && right - left > 0 && bottom - top > 0) {
         graphics.clipRect(left, top, right - left, bottom - top);
         graphics.drawImage(image, x - offsetX, y - offsetY, 20);
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      } else {
         graphics.setClip(clipX, clipY, clipWidth, clipHeight);
         graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
      }

   }

   /**
    * Draws each line top-centred at x; with centered, the block's middle is at y: three 10-pixel
    * lines with no spacing start at y - 15.
    */
   private static void drawLines(Graphics graphics, int[][] lines, int x, int y, VectorFont font, boolean centered, int spacing) {
      int startY;
      if (centered) {
         startY = y - lines.length * (font.lineHeight + spacing) / 2;
      } else {
         startY = y;
      }

      for(int row = 0; row < lines.length; ++row) {
         font.drawText(graphics, lines[row], x, startY + row * (font.lineHeight + spacing), 17);
      }

   }

   /**
    * Folds any int into 0 to size - 1; size must be positive. -1 with size 5 gives (-1 + 5) % 5 =
    * 4, and -7 gives (-7 + 10) % 5 = 3.
    */
   public static int wrapIndex(int value, int size) {
      return value >= 0 ? value % size : (value + (-value / size + 1) * size) % size;
   }

   /**
    * Draws text in outlineColor shifted one pixel in each direction, then once in the caller's
    * colour on top, restoring that colour.
    */
   private static void drawOutlinedText(Graphics graphics, int[] text, int x, int y, int anchor, int outlineColor, VectorFont font) {
      int color = graphics.getColor();
      graphics.setColor(outlineColor);
      font.drawText(graphics, text, x + 1, y + 1, anchor);
      font.drawText(graphics, text, x - 1, y, anchor);
      font.drawText(graphics, text, x + 1, y, anchor);
      font.drawText(graphics, text, x, y - 1, anchor);
      font.drawText(graphics, text, x, y + 1, anchor);
      font.drawText(graphics, text, x - 1, y - 1, anchor);
      font.drawText(graphics, text, x - 1, y + 1, anchor);
      font.drawText(graphics, text, x + 1, y - 1, anchor);
      font.drawText(graphics, text, x + 1, y + 1, anchor);
      graphics.setColor(color);
      font.drawText(graphics, text, x, y, anchor);
   }

   /**
    * Blocks the calling thread for about delay milliseconds by starting the AClosure with code 8
    * and waiting on lock until waiting is false. Nothing in this class clears waiting, so the wait
    * ends only when other code does and notifies lock. A call made while another wait runs returns
    * at once.
    */
   private void waitFor(int delay) {
      if (waiting) {
         return;
      }

      synchronized(this.lock) {
         waiting = true;
         (new AClosure(this, 8, delay)).start();

          try {
             while (waiting) {
                this.lock.wait();
             }
          } catch (Exception e) {
              e.printStackTrace();
          }

      }
   }

   // static accessors for code outside this class

   public static String[] getItemUrls(GameCanvas canvas) {
      // These accessors read and write private state without any checks or repaint.
      return canvas.itemUrls;
   }

   public static int getItemIndex(GameCanvas canvas) {
      return canvas.itemIndex;
   }

   public static void reportError(GameCanvas canvas, String message) {
      canvas.showError(message);
   }

   public static String getLinkUrl(GameCanvas canvas) {
      return canvas.linkUrl;
   }

   public static int getAnimHeight(GameCanvas canvas) {
      return canvas.animHeight;
   }

   public static int getMenuFieldHeight() {
      return menuFieldHeight;
   }

   public static int getMenuHeight() {
      return menuHeight;
   }

   public static int getFinishFieldHeight() {
      return finishFieldHeight;
   }

   public static Image setLogoImage(GameCanvas canvas, Image image) {
      canvas.logoImage = image;
      return image;
   }

   public static Image setArrowImage(GameCanvas canvas, Image image) {
      canvas.arrowImage = image;
      return image;
   }

   public static Image setTitleImage(GameCanvas canvas, Image image) {
      canvas.titleImage = image;
      return image;
   }

   public static boolean isShowAtStartup(GameCanvas canvas) {
      return canvas.showAtStartup;
   }

   public static boolean isDisableLogo(GameCanvas canvas) {
      return canvas.disableLogo;
   }

   /**
    * Changes the screen id without repainting or touching the screen stack.
    */
   public static int setScreenState(int state) {
      screenState = state;
      return state;
   }

   public static void openGmgItems(GameCanvas canvas) {
      canvas.loadGmgItems();
   }

   public static int setLoadProgress(GameCanvas canvas, int progress) {
      canvas.loadProgress = progress;
      return progress;
   }

   public static int[] setFrameStates(GameCanvas canvas, int[] states) {
      // The array needs one slot per frame id, since enterFrame and advanceFrame index it by id.
      canvas.frameStates = states;
      return states;
   }

   public static Vector getFrames(GameCanvas canvas) {
      return canvas.frames;
   }

   public static Image setBallImage(GameCanvas canvas, Image image) {
      canvas.ballImage = image;
      return image;
   }

   public static Image setSelectorImage(GameCanvas canvas, Image image) {
      canvas.selectorImage = image;
      return image;
   }

   public static Image setOverlayImage(GameCanvas canvas, Image image) {
      canvas.overlayImage = image;
      return image;
   }

   public static int getLoadProgress(GameCanvas canvas) {
      return canvas.loadProgress;
   }

   public static int getDelayMs() {
      return delayMs;
   }

   public static boolean setLogoLoaded(GameCanvas canvas, boolean loaded) {
      canvas.logoLoaded = loaded;
      return loaded;
   }

   public static int getScreenState() {
      return screenState;
   }

   public static Image setGmgiImage(GameCanvas canvas, Image image) {
      canvas.gmgiImage = image;
      return image;
   }

   public static Image[] getGmgImages(GameCanvas canvas) {
      return canvas.gmgImages;
   }

   public static Image[] setGmgImages(GameCanvas canvas, Image[] images) {
      canvas.gmgImages = images;
      return images;
   }

   public static int getInitialSelection(GameCanvas canvas) {
      return canvas.initialSelection;
   }

   public static int setSelectionIndex(GameCanvas canvas, int index) {
      canvas.selectionIndex = index;
      return index;
   }

   public static int setTargetIndex(GameCanvas canvas, int index) {
      canvas.targetIndex = index;
      return index;
   }

   public static int setInitialSelection(GameCanvas canvas, int index) {
      canvas.initialSelection = index;
      return index;
   }

   public static int[][] getCurrentMenuItems(GameCanvas canvas) {
      return canvas.currentMenuItems;
   }

   public static int[][] setMenuItems(GameCanvas canvas, int[][] items) {
      canvas.menuItems = items;
      return items;
   }

   public static int[][] setCarouselSubtitles(GameCanvas canvas, int[][] subtitles) {
      canvas.carouselSubtitles = subtitles;
      return subtitles;
   }

   public static int getArrowMovementSize() {
      return arrowMovementSize;
   }

   public static int getArrowMargin() {
      return arrowMargin;
   }

   public static Image getArrowImage(GameCanvas canvas) {
      return canvas.arrowImage;
   }

   public static int getSpaceCode(GameCanvas canvas) {
      return canvas.spaceCode;
   }

   public static int getBreakCode(GameCanvas canvas) {
      return canvas.breakCode;
   }

   public static VectorFont getTitleFont(GameCanvas canvas) {
      return canvas.titleFont;
   }

   public static int[][] getMenuItems(GameCanvas canvas) {
      return canvas.menuItems;
   }

   public static int[][] getCarouselSubtitles(GameCanvas canvas) {
      return canvas.carouselSubtitles;
   }

   public static int[][] setCarouselTitles(GameCanvas canvas, int[][] titles) {
      canvas.carouselTitles = titles;
      return titles;
   }

   public static int[] setCarouselIcons(GameCanvas canvas, int[] icons) {
      canvas.carouselIcons = icons;
      return icons;
   }

   public static int[] getCurrentMenuIcons(GameCanvas canvas) {
      return canvas.currentMenuIcons;
   }

   public static int setLayoutMode(GameCanvas canvas, int mode) {
      canvas.layoutMode = mode;
      return mode;
   }

   public static int getTransitionType(GameCanvas canvas) {
      return canvas.transitionType;
   }

   public static int setArrowStep(GameCanvas canvas, int step) {
      canvas.arrowStep = step;
      return step;
   }

   public static int getArrowMovementStep() {
      return arrowMovementStep;
   }

   public static int setArrowOffset(GameCanvas canvas, int offset) {
      canvas.arrowOffset = offset;
      return offset;
   }

   public static int getTargetIndex(GameCanvas canvas) {
      return canvas.targetIndex;
   }

   public static int getSelectionIndex(GameCanvas canvas) {
      return canvas.selectionIndex;
   }

   public static int getScrollX(GameCanvas canvas) {
      return canvas.scrollX;
   }

   public static int getMenuIconsWidth() {
      return menuIconsWidth;
   }

   public static int getMenuAnimOffset(GameCanvas canvas) {
      return canvas.menuAnimOffset;
   }

   public static int getMenuSpacing() {
      return menuSpacing;
   }

   public static int getMenuPadding() {
      return menuPadding;
   }

   public static int addScrollX(GameCanvas canvas, int amount) {
      // The add and subtract helpers return the new value.
      return canvas.scrollX += amount;
   }

   public static int addSelectionIndex(GameCanvas canvas, int amount) {
      return canvas.selectionIndex += amount;
   }

   public static int subtractScrollX(GameCanvas canvas, int amount) {
      return canvas.scrollX -= amount;
   }

   public static int setScrollX(GameCanvas canvas, int value) {
      canvas.scrollX = value;
      return value;
   }

   public static int addArrowOffset(GameCanvas canvas, int amount) {
      return canvas.arrowOffset += amount;
   }

   public static int getArrowStep(GameCanvas canvas) {
      return canvas.arrowStep;
   }

   public static int addCursorColor(GameCanvas canvas, int amount) {
      return canvas.cursorColor += amount;
   }

   public static int getCursorColorDelta(GameCanvas canvas) {
      return canvas.cursorColorDelta;
   }

   public static int getArrowOffset(GameCanvas canvas) {
      return canvas.arrowOffset;
   }

   public static int setCursorColorDelta(GameCanvas canvas, int delta) {
      canvas.cursorColorDelta = delta;
      return delta;
   }

   public static int addScrollOffset(GameCanvas canvas, int amount) {
      return canvas.scrollOffset += amount;
   }

   public static int getGmgScrollStep(GameCanvas canvas) {
      return canvas.gmgScrollStep;
   }

   public static int getScrollOffset(GameCanvas canvas) {
      return canvas.scrollOffset;
   }

   public static int getScrollRange(GameCanvas canvas) {
      return canvas.scrollRange;
   }

   public static int getGmgScrollInterval(GameCanvas canvas) {
      return canvas.gmgScrollInterval;
   }

   public static VectorFont getAltFont(GameCanvas canvas) {
      return canvas.altFont;
   }

   public static int setScrollOffset(GameCanvas canvas, int value) {
      canvas.scrollOffset = value;
      return value;
   }

   public static int getMenuAnimBaseInterval() {
      return menuAnimBaseInterval;
   }

   public static int getPhase(GameCanvas canvas) {
      return canvas.phase;
   }

   public static int getMenuAnimOpenSpeed() {
      return menuAnimOpenSpeed;
   }

   public static int getMenuAnimOpenMinSpeed() {
      return menuAnimOpenMinSpeed;
   }

   public static int addAnimHeight(GameCanvas canvas, int amount) {
      // A positive animHeight opens the panel band in beginPaint; 0 or below hides everything but
      // the background.
      return canvas.animHeight += amount;
   }

   public static int setAnimHeight(GameCanvas canvas, int height) {
      canvas.animHeight = height;
      return height;
   }

   public static int getMenuAnimCloseSpeed() {
      return menuAnimCloseSpeed;
   }

   public static int subtractAnimHeight(GameCanvas canvas, int amount) {
      return canvas.animHeight -= amount;
   }

   public static int getStateMode(GameCanvas canvas) {
      return canvas.stateMode;
   }

   public static int addBoxColor(GameCanvas canvas, int amount) {
      return canvas.boxColor += amount;
   }

   public static int getBoxColorDelta(GameCanvas canvas) {
      return canvas.boxColorDelta;
   }

   public static int getBoxColor(GameCanvas canvas) {
      return canvas.boxColor;
   }

   public static int setBoxColor(GameCanvas canvas, int color) {
      canvas.boxColor = color;
      return color;
   }

   public static int setBoxColorDelta(GameCanvas canvas, int delta) {
      canvas.boxColorDelta = delta;
      return delta;
   }

   public static int addBoxArrowOffset(GameCanvas canvas, int amount) {
      return canvas.boxArrowOffset += amount;
   }

   public static int getBoxArrowDelta(GameCanvas canvas) {
      return canvas.boxArrowDelta;
   }

   public static int getBoxArrowOffset(GameCanvas canvas) {
      return canvas.boxArrowOffset;
   }

   public static int setBoxArrowOffset(GameCanvas canvas, int value) {
      canvas.boxArrowOffset = value;
      return value;
   }

   public static int setBoxArrowDelta(GameCanvas canvas, int value) {
      canvas.boxArrowDelta = value;
      return value;
   }

   public static int getSwipeStepMs() {
      return swipeStepMs;
   }

   public static boolean isSwiping(GameCanvas canvas) {
      return canvas.swiping;
   }

   public static int getArcadeArrowMovementStep() {
      return arcadeArrowMovementStep;
   }

   public static int getArcadeArrowMovementSize() {
      return arcadeArrowMovementSize;
   }

   public static int setDragOffset(GameCanvas canvas, int offset) {
      // Only read by paintGame while dragging is true.
      canvas.dragOffset = offset;
      return offset;
   }

   public static int getDragOffset(GameCanvas canvas) {
      return canvas.dragOffset;
   }

   public static int getArcadeArrowMovementSpeed() {
      return arcadeArrowMovementSpeed;
   }

   static {
      // Defaults before loadSettings runs; loadSettings turns music on when no settings are
      // stored.
      screenState = -1;
      waiting = false;
      loadDelay = 750;
      logoReady = false;
      logoDone = false;
      maxVolume = 4;
      // Half of the default maximum of 4, so step 2.
      volumeLevel = maxVolume / 2;
      arcadeOffered = false;
      savedFrame = -1;
      delayMs = 1500;
      musicEnabled = false;
      musicPlayer = null;
      inputLocked = false;
      pendingInput = false;
      quitRequested = false;
      lineSpacing = 0;
      arrowPadding = 1;
      // Box arrow step in hundredths of a pixel, half a pixel per step.
      boxArrowStep = 50;
      swipeStepMs = 500;
      savedProgress = 0;
      skipIntro = false;
      // Room for ten hint flags, more than the four indices used here.
      shownHints = new boolean[10];
      pressText = null;
      pressBarText = null;
      // Three carousel icons are visible at once; paintCarousel draws two more beyond the edges.
      carouselVisible = 3;
      menuSpacing = 6;
      menuPadding = 4;
      arrowMargin = 3;
      backgroundColor = 16777215;
      unselectedColor = 13421823;
      partialColor = 16764108;
      lockedColor = 16777215;
      boxColorStep = 328960;
   }
}
