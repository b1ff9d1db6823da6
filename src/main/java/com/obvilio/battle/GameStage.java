/*
 * Runs the game's screens as a state machine. The static field state chooses what render draws
 * each frame. updateState and handleInput carry out the two answers of each prompt for the current
 * state. Scene.m_nStage is reused inside each screen as a step counter for slide animations,
 * staged loading and the campaign map sequence, and subState picks the sub-screen of states 17 and
 * 21. Loading (state 4) hands over to play (state 5) a few frames later through nextStateIndex and
 * switchSceneCounter, and entering play at mLevel 5 or above without a fee record switches to the
 * payment screen (state 29). Sprite sets are static and are created by loadHudSprites or
 * loadBattleSprites before the screens that draw them, then dropped by releaseHud or
 * releaseBattle.
 */
package com.obvilio.battle;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.obvilio.engine.AnimationData;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.MapCache;
import com.obvilio.http.OrderClient;
import com.obvilio.pager.PagedTextScreen;
import com.obvilio.ui.ListPanel;
import com.obvilio.util.DrawUtil;
import com.obvilio.util.ImageLoader;
import com.obvilio.util.MenuBox;
import com.obvilio.util.RecordFile;
import com.obvilio.util.SaveData;
import com.obvilio.util.SoundPlayer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The engine builds one stage object; most screen state is static, so Scene and other classes read
 * and set it directly.
 */
public final class GameStage {
	/**
	 * Record store named "fee"; onPayResult writes record 1 on a successful payment, and the
	 * loading screen reads it before play on mLevel 5 or above.
	 */
	private RecordFile feeStore;

	/**
	 * Text pager shown in state 29; enterOrExit resets it, and showMessage and onPayResult push
	 * text into it.
	 */
	private PagedTextScreen payScreen;

	/**
	 * Source for MESG_TITLES, copied by loadResources; index 4 is the sound prompt (state 14),
	 * index 5 the overwrite prompt (state 15) and index 6 the empty-save notice (state 27).
	 */
	private String[] titles = { "是", "否", "继续", "返回", "是否开启声音？", "是否覆盖存档？", "暂无存档" };

	/**
	 * Pause menu labels shown by drawMenuBar; their order must match the case numbers in
	 * moveMenuCursor and selectMenuItem.
	 */
	private String[] menuItems = { "继续游戏", "游戏选项", "游戏帮助", "返回菜单", "退出游戏" };

	private int menuCount = menuItems.length;

	private int menuSelected = 0;

	/**
	 * Set to 57 in loadResources; it bounds the level picker of state 16 to 0..56.
	 */
	private int levelCount;

	/**
	 * Current level index; computeLevel moves it to the first level of the next campaign stage,
	 * and Scene.load is called with it.
	 */
	public static int mLevel;

	/**
	 * Campaign stage 0..8 set by computeLevel; it indexes m_UnitPositions, citySprites and
	 * m_RouteSprites on the map screens.
	 */
	public static int stage;

	/**
	 * True once a level has been set up by state 4; the next load uses it to decide between
	 * resuming and freeing the old level.
	 */
	private boolean bIsPlaying;

	/**
	 * Selected title menu slot, kept in 0..slotCount-1 and used as an index into BLOCK_FRAMES and
	 * FRAMES2.
	 */
	private int cursor;

	private int frameCount;

	/**
	 * Set to 7 on the title screen, which matches the seven entries of BLOCK_FRAMES and FRAMES2.
	 */
	private int slotCount;

	/**
	 * Text of the help page being shown in states 10 and 11; handleInput clears it on leaving.
	 */
	private String mesgString;

	/**
	 * Paging offset for DrawUtil.drawPage; updateState moves it forward by opInfoIDs[1] and sets
	 * it back to 0 once the end was reached.
	 */
	private int mesgStatus;

	/**
	 * Result of the last DrawUtil.drawPage call, true when the current offset shows the end of the
	 * text.
	 */
	private boolean mesgEnd;

	/**
	 * Main screen code read by render, updateState and handleInput; see the switch cases there for
	 * each value.
	 */
	public static int state;

	/**
	 * Raised by one per render call; many screens use its remainder to blink text.
	 */
	public static int counter;

	/**
	 * Owning engine; supplies key state, fonts, shared images and the MIDlet.
	 */
	protected GameEngine gameCanvas;

	private Scene scene;

	public static SoundPlayer soundPlayer;
	public SaveData saveData;

	/**
	 * Prompt titles; loadResources sizes this array from config data, so that count must not
	 * exceed the seven entries of titles.
	 */
	private static String[] MESG_TITLES;

	/**
	 * Filled by ImageLoader.loadMessage; elements 1 to 4 go to DrawUtil.drawPage, and element 1 is
	 * also the step added to mesgStatus per page.
	 */
	private static int[] opInfoIDs = new int[5];

	/**
	 * Selector sprite shared by drawSelector; it is created once, from the first loaded scene or
	 * from Scene.spritePools[42][0] in the opening sequence.
	 */
	private static Sprite sFrame;

	/**
	 * Animation action per title slot while the slot is idle or sliding, indexed by cursor.
	 */
	private static final int[] BLOCK_FRAMES = { 0, 2, 17, 4, 6, 8, 10 };

	/**
	 * Animation action per title slot played once when the slot is confirmed in state 25.
	 */
	private static final int[] FRAMES2 = { 1, 3, 18, 5, 7, 9, 11 };

	/**
	 * Glyph rows scrolled across the intro; rows 0 to 4 hold ten glyphs, row 5 six and row 6 four,
	 * and drawIntro spaces the short rows so each glyph lines up with a column of the full rows.
	 */
	private static final String[][] POEM = {
			{ "\u90fd", "\u53e4", "\u4e00", "\u60ef", "\u767d", "\u51e0", "\u9752", "\u662f", "\u6d6a", "\u6eda" },
			{ "\u4ed8", "\u4eca", "\u58f6", "\u770b", "\u53d1", "\u5ea6", "\u5c71", "\u975e", "\u82b1", "\u6eda" },
			{ "\u7b11", "\u591a", "\u6d4a", "\u79cb", "\u6e14", "\u5915", "\u4f9d", "\u6210", "\u6dd8", "\u957f" },
			{ "\u8c08", "\u5c11", "\u9152", "\u6708", "\u6a35", "\u9633", "\u65e7", "\u8d25", "\u5c3d", "\u6c5f" },
			{ "\u4e2d", "\u4e8b", "\u559c", "\u6625", "\u6c5f", "\u7ea2", "\u5728", "\u8f6c", "\u82f1", "\u4e1c" },
			{ "\u76f8", "\u98ce", "\u6e1a", "\u5934", "\u96c4", "\u901d" },
			{ "\u9022", "\u4e0a", "\u7a7a", "\u6c34" } };

	/**
	 * Left edges of the five intro background copies; initIntro resets them and drawIntro moves
	 * each one pixel left per frame.
	 */
	private static int offset_x1 = 0;
	private static int offset_x2 = 144;
	private static int offset_x3 = 240;
	private static int offset_x4 = 240;
	private static int offset_x5;
	/**
	 * Leading x of the intro text, moved two pixels right per frame.
	 */
	private static int offset_y = -192;

	/**
	 * Step of the intro fade-out, an index into darkColors.
	 */
	private static int fadeIndex;

	/**
	 * Set by key 16 during the intro (state 26) to start the fade at once.
	 */
	private static boolean skipIntro = false;

	/**
	 * Each row lists three m_UnitPositions indices, one per army sprite, for one step of the
	 * opening map sequence: row 0 at setup, row 1 at step -4 and row 2 at step -5.
	 */
	private static final int[][] SQUARE_POS = { { 2, 5, 8 }, { 1, 4, 7 }, { 3, 6, 9 } };

	/**
	 * ARGB fills of rising alpha for the intro fade; the last entry has alpha 0, so the final
	 * frame adds no darkening before the fade ends.
	 */
	private final int[] darkColors;

	public static boolean bInitFinished;

	public static boolean bSoundOn;
	private long current;
	private long start;
	/**
	 * List panel shared by the guard list (a GeneralRow) and the shop (a SkillRow); each screen
	 * replaces it, so its selectedIndex belongs to whichever screen built it last.
	 */
	private static ListPanel m_DefaultDialog;

	/**
	 * Sub-screen of states 17 and 21: -1 stats, 0 equipment, 1 guards, 2 battle tally, 3 shop, 4
	 * campaign map.
	 */
	public int subState;
	/**
	 * Shutter progress in updateShutter; 0 or more while closing, -1 while opening.
	 */
	private int partition_x;
	/**
	 * Opening countdown of the shutter, running from 11 down to 0.
	 */
	private int loopCounter;
	public static Sprite menuSprite;
	/**
	 * Set when loading ends; it makes state 4 draw menuSprite frame 1 until the deferred switch
	 * happens.
	 */
	private static boolean nextStateFlag;

	/**
	 * Frames left before the loading screen switches to nextStateIndex; it is decremented every
	 * frame on the loading screen.
	 */
	private static byte switchSceneCounter;
	/**
	 * Target state after loading, or -1 when no switch is pending.
	 */
	private static int nextStateIndex = -1;
	/**
	 * Seconds left on the defeat screen, recomputed each frame from aniStartTimer.
	 */
	private int secondCounter;
	/**
	 * Time the defeat countdown started, set by startCountdown.
	 */
	private long aniStartTimer;

	/**
	 * Upward scroll of the credit lines in pixels, reset once it passes eight font heights.
	 */
	private static int offset_scroller = 0;

	/**
	 * Frames the victory message has been shown; after 20 the game goes back to the title.
	 */
	private int winCounter = 0;

	/**
	 * Credit lines scrolled by drawCredits, one per font height.
	 */
	private static final String[] creditTxt = { "\u697c\u6851\u7384\u5fb7\u672c\u7687\u5b59",
			"\u4e49\u7ed3\u5173\u5f20\u613f\u6276\u4e3b", "\u4e1c\u897f\u5954\u8d70\u6068\u65e0\u5bb6",
			"\u5c06\u5be1\u5175\u5fae\u4e8b\u96be\u6210", "\u5357\u9633\u4e09\u987e\u60c5\u4f55\u6df1",
			"\u5367\u9f99\u4e00\u89c1\u5206\u5bf0\u5b87" };

	/**
	 * Cursor index: 0..2 picks a stat on the stats screen, 3..14 a bag slot on the equipment
	 * screen.
	 */
	public static int m_nCharIdx = 0;

	/**
	 * Position at which drawEquipment draws its cursor box; this class does not change it.
	 */
	public static int m_nCharPosX = -100;

	public static int m_nCharPosY = -100;

	/**
	 * Size of an item cell in pixels; cells are laid out at a pitch of m_nChar_w + 1, which is 23.
	 */
	private static int m_nChar_w = 22;

	/**
	 * True while a confirm popup is open; handleMenuKeys then routes keys to DrawUtil.confirmIndex
	 * instead of the screen below.
	 */
	public boolean showTopScreen;

	/**
	 * Bag slot or list index that the open popup will act on.
	 */
	private int popupButtonPos;

	/**
	 * Labels of the open popup, rebuilt each time a popup opens.
	 */
	private String[] popupOptions;

	private MenuBox m_TopDialog = new MenuBox();

	/**
	 * Per stat, 1 when drawCharacterStats saw a change since saveStats or the previous frame; it
	 * drives the highlight colour.
	 */
	private static int[] raisedFlags = { 0, 0, 0 };
	/**
	 * Last seen stat values, compared each frame by drawCharacterStats.
	 */
	private static int lastStrength;
	private static int lastVitality;
	private static int lastIntellect;

	/**
	 * Shop offers as GeneralEntry objects sorted by price; it matches the rows of m_DefaultDialog
	 * while the shop is open.
	 */
	public Vector items;

	/**
	 * Frames left for the shop alert; set to 6 and counted down through countDownRetry.
	 */
	private byte alertTimer;

	private String alertText;

	/**
	 * True when a prompt or help page was opened from the pause menu, so leaving it returns to
	 * play rather than the title.
	 */
	private boolean isContinue;

	/**
	 * Tally targets set by computeRank: hp left, kills and reward points.
	 */
	private int m_BodyStrongTotal;

	private int m_KillTotal;

	private int m_RankRewardTotal;

	/**
	 * Tally values currently shown, counted up toward the targets each frame.
	 */
	private int m_BodyStrongNum;

	private int m_KillNum;

	private int m_RankRewardNum;

	/**
	 * Amount added to the matching tally value per frame.
	 */
	private int bodyDiv = 10;

	private int killsDiv = 10;

	private int rewardDiv = 100;

	/**
	 * Tally rows appear in order: hp after kills is done, reward after hp is done.
	 */
	private boolean m_IsKillNumDone = false;

	private boolean m_IsRewardDone = false;

	private boolean m_IsBodyTotalDone = false;

	public final static String[] rankNames = { "偏将军", "伏波将军", "武威将军", "荡寇将军", "扬威将军", "镇北将军", "骠骑将军", "大将军  " };

	/**
	 * Map entry per city as {action, x, y}, with x and y in screen pixels that are shifted left by
	 * 10 to get sprite coordinates; it holds 15 entries and runs parallel to CITY_NAMES.
	 */
	private static short[][] m_UnitPositions = { { 3, 71, 171 }, { 3, 96, 188 }, { 3, 92, 148 }, { 3, 126, 165 }, { 3, 124, 130 }, { 3, 104, 117 }, { 3, 101, 93 }, { 3, 69, 119 }, { 3, 90, 67 }, { 2, 194, 100 }, { 0, 173, 111 }, { 0, 156, 97 }, { 5, 135, 115 }, { 5, 129, 85 }, { 5, 53, 136 } };

	private static String[] CITY_NAMES = { "新 野", "零 陵", "武 陵", "徐 州", "赤 壁", "荆 州", "襄 阳", "江 陵", "许 昌", " 吴", "江 夏", "夏 口", "山洞1", "山洞2", "山洞3" };

	private static Sprite bgSprite;

	private static Sprite blockSprite;

	private static Sprite textSprite;

	private static Sprite[] citySprites;

	private static Sprite[] m_RouteSprites;

	private static Sprite[] armySprites;

	private static Image endImg;

	/**
	 * Top of the campaign map image on screen.
	 */
	private static byte mapOffsetY = 55;
	/**
	 * City index that drawMap outlines and labels; set to the current stage when a city falls.
	 */
	private byte targetIndex;
	private Image logoImage;
	/**
	 * State to go back to when leaving the pause screen (33).
	 */
	private int returnState;

	/**
	 * Music id replayed when leaving pause, or -1 for none.
	 */
	public static int m_nSound = -1;

	/**
	 * Sets the splash state and opens the fee record store; GameEngine.textFont must exist before
	 * this, since the pay screen is built with it.
	 */
	public GameStage(GameEngine engine) {

		this.darkColors = new int[] { 0x0F000000, 0x4F000000, 0x8F000000, 0xCF000000, 0xFF000000, 0x00000000 };
		this.gameCanvas = engine;
		GameStage.state = 0;
		this.feeStore = new RecordFile("fee", 1);
		this.payScreen = new PagedTextScreen(this, GameEngine.textFont, 240, 320, "开启完整版：一次付费10元，即可畅玩后续全部关卡。按确定购买，按返回回到主菜单。", "正在联网，请稍候...");
	}

	public final GameEngine getEngine() {
		return this.gameCanvas;
	}

	/**
	 * Clears the hero's combo, hurt, push, effect and invincibility state and the scene's
	 * transition, flash, slow-motion and timer values, so nothing carries over into the next
	 * loaded level.
	 */
	public final void resetGame() {
		Sprite.hero.comboCount = 0;
		Sprite.hero.comboTimer = 0;
		Sprite.hero.hurt = false;
		for (int j = 0; j < Sprite.hero.effects.length; j++) {
			if (Sprite.hero.effects[j] != null) {
				Sprite.hero.effects[j] = null;
			}
		}
		Sprite.hero.levelCleared = false;

		Scene.transitionPhase = 0;
		Scene.flashFrames = 0;
		Scene.slowFrames = 0;
		Scene.targetMonster = null;
		this.subState = -1;
		Sprite.hero.pushX = 0;
		Sprite.hero.pushY = 0;

		Scene.timedMode = false;
		Scene.countdownSeconds = 0;
		Sprite.hero.invincible = false;
	}

	/**
	 * Loads the intro strip into images[2], places the five copies off to the right except the
	 * first two, and starts the intro music when sound is on.
	 */
	private void initIntro() {
		GameEngine.images[2] = ImageLoader.loadImage("/res/sptpng2.bin", 8);
		GameStage.offset_x1 = 0;
		GameStage.offset_x2 = 144;
		GameStage.offset_x3 = 240;
		GameStage.offset_x4 = 240;
		GameStage.offset_x5 = 240;
		GameStage.offset_y = 0;
		GameStage.fadeIndex = 0;
		skipIntro = false;
		if (GameStage.bSoundOn) {
			soundPlayer.setPlaying(false);
			soundPlayer.play(Scene.musicForLevel(-2), -1);
		}
	}

	/**
	 * Draws one intro frame and advances it; once the fade has finished it frees the strip and
	 * sets up the opening map sequence in state 21.
	 */
	private void drawIntro(final Graphics g) {
		DirectGraphics dg = DirectUtils.getDirectGraphics(g);

		// Each copy is drawn only until its left edge passes -144, and copies alternate between
		// plain and mirrored.
		if (GameStage.offset_x1 >= -144) {
			dg.drawImage(GameEngine.images[2], GameStage.offset_x1, 89, 0, 0);
			GameStage.offset_x1--;
		}
		if (GameStage.offset_x2 >= -144) {
			dg.drawImage(GameEngine.images[2], GameStage.offset_x2, 89, 0, DirectGraphics.FLIP_HORIZONTAL);
			GameStage.offset_x2--;
		}

		// A copy starts only after the one before it reaches x 96; copy 2 starts at 144, so copy 3
		// starts moving 48 frames in.
		if (GameStage.offset_x2 <= 96 && GameStage.offset_x3 >= -144) {
			dg.drawImage(GameEngine.images[2], GameStage.offset_x3, 89, 0, 0);
			GameStage.offset_x3--;
		}
		if (GameStage.offset_x3 <= 96 && GameStage.offset_x4 >= -144) {
			dg.drawImage(GameEngine.images[2], GameStage.offset_x4, 89, 0, DirectGraphics.FLIP_HORIZONTAL);
			GameStage.offset_x4--;
		}
		if (GameStage.offset_x4 <= 96 && GameStage.offset_x5 >= -144) {
			dg.drawImage(GameEngine.images[2], GameStage.offset_x5, 89, 0, 0);
			GameStage.offset_x5--;
		}

		GameStage.offset_y += 2;

		// r_w is the spacing between glyphs along a row and r_h the spacing between rows.
		int r_w = (GameEngine.fontHeight + 5);
		int r_h = (GameEngine.fontHeight - 2);

		// In a full row, glyph j is drawn (length - 1 - j) steps of r_w left of offset_y, so the
		// last glyph leads; for example, glyph 0 of a ten-glyph row trails by 9 steps.
		for (int i = 0; i < 5; i++)
			for (int j = GameStage.POEM[i].length - 1; j >= 0; j--)
				DrawUtil.drawOutlined(g, GameStage.POEM[i][j], GameStage.offset_y - r_w * (GameStage.POEM[i].length - 1 - j), 93 + r_h * i, 0, 16711600,
						6899638);
		// Row 5 draws its last three glyphs at steps 0 to 2 and the first three at 7 - j, i.e.
		// steps 7, 6 and 5, leaving steps 3 and 4 empty.
		for (int i = 5; i < 6; i++) {
			for (int j = GameStage.POEM[i].length - 1; j >= GameStage.POEM[i].length - 3; j--)
				DrawUtil.drawOutlined(g, GameStage.POEM[i][j], GameStage.offset_y - r_w * (GameStage.POEM[i].length - 1 - j), 93 + r_h * i, 0, 16711600,
						6899638);
			for (int j = GameStage.POEM[i].length - 4; j >= 0; j--)
				DrawUtil.drawOutlined(g, GameStage.POEM[i][j], GameStage.offset_y - r_w * (7 - j), 93 + r_h * i, 0, 16711600, 6899638);
		}
		// Row 6 puts its four glyphs at steps 0, 2, 5 and 7.
		for (int i = 6; i < 7; i++) {
			DrawUtil.drawOutlined(g, GameStage.POEM[6][GameStage.POEM[6].length - 1], GameStage.offset_y - 0, 93 + r_h * 6, 0, 16711600, 6899638);
			DrawUtil.drawOutlined(g, GameStage.POEM[6][GameStage.POEM[6].length - 2], GameStage.offset_y - (r_w << 1), 93 + r_h * 6, 0, 16711600, 6899638);
			DrawUtil.drawOutlined(g, GameStage.POEM[6][GameStage.POEM[6].length - 3], GameStage.offset_y - r_w * 5, 93 + r_h * 6, 0, 16711600, 6899638);
			DrawUtil.drawOutlined(g, GameStage.POEM[6][GameStage.POEM[6].length - 4], GameStage.offset_y - r_w * 7, 93 + r_h * 6, 0, 16711600, 6899638);
		}

		// Bands of tiled background above y 88 and below y 232 are drawn over the text, so the
		// text shows only in the middle strip.
		Scene.tileBackground(g, 0, 0, 240, 88);
		g.setColor(6898220);
		g.drawLine(0, 88, 240, 88);
		Scene.tileBackground(g, 0, 232, 240, 88);
		g.setColor(6898220);
		g.drawLine(0, 231, 240, 231);

		// The skip hint is left out on every tenth frame to make it blink.
		if (counter % 10 != 0)
			DrawUtil.drawOutlined(g, "按5键跳过", 120, 318, Graphics.HCENTER | Graphics.BOTTOM, 0, 16755234);

		// The fade starts when the leading x passes 240 plus ten glyph steps, which puts even a
		// trailing glyph off screen, or at once after a skip.
		if (GameStage.offset_y > 240 + r_w * 10 || GameStage.skipIntro) {
			DrawUtil.fillAlpha(g, 0, 0, 240, 320, this.darkColors[GameStage.fadeIndex]);
			GameStage.fadeIndex++;
		}
		// fadeIndex reaches the length of darkColors in the same frame the last fill was drawn, so
		// the set-up below runs right after it.
		if (GameStage.fadeIndex == this.darkColors.length) {
			GameEngine.images[2] = null;
			if (GameStage.bSoundOn) {
				soundPlayer.setPlaying(false);
			}
			// Level 0 makes computeLevel give stage 0, so loadBattleSprites creates three army
			// sprites for the opening sequence.
			mLevel = 0;

			state = 21;
			computeLevel();
			loadBattleSprites();
			for (int i = 0; i < armySprites.length; i++) {
				armySprites[i].setAction(6);
				armySprites[i].x = m_UnitPositions[SQUARE_POS[0][i]][1] << 10;
				armySprites[i].y = m_UnitPositions[SQUARE_POS[0][i]][2] << 10;
			}
			for (int i = 0; i < citySprites.length; i++)
				if (citySprites[i] != null) {
					// Cities 12 to 14 take their stored action; the other cities start at action
					// 0.
					if (i > 11)
						citySprites[i].setAction(m_UnitPositions[i][0]);
					else
						citySprites[i].setAction(0);
					citySprites[i].x = m_UnitPositions[i][1] << 10;
					citySprites[i].y = m_UnitPositions[i][2] << 10;
				}
			this.start = System.currentTimeMillis();
			// subState 4 with m_nStage -4 makes state 21 run drawBattle from the start of the
			// opening sequence.
			this.subState = 4;
			Scene.m_nStage = -4;
			if (GameStage.bSoundOn) {
				soundPlayer.setPlaying(false);
				soundPlayer.play(Scene.musicForLevel(-1), -1);
			}
			DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
			return;
		}
	}

	/**
	 * Draws the bottom bar with the selected pause label centred in its 32 pixels; for fontHeight
	 * 17 the text top is 288 + (32 - 16) / 2 = 296.
	 */
	public final void drawMenuBar(final Graphics g) {
		Scene.tileBackground(g, 0, 288, 240, 32);
		g.setColor(6898220);
		g.drawLine(0, 288, 240, 288);
		drawSprite(2, 120, 298, g, GameStage.menuSprite);
		g.setColor(12945233);
		DrawUtil.drawOutlined(g, this.menuItems[this.menuSelected], 120, 288 + (32 - (GameEngine.fontHeight - 1)) / 2, Graphics.TOP | Graphics.HCENTER, 0, 12945233);
	}

	/**
	 * Starts the staged loader of state 4 from step 0, after stopping the music and clearing
	 * per-level state.
	 */
	public final void startLoading() {

		Scene.m_nStage = 0;
		GameStage.state = 4;

		if (GameStage.bSoundOn) {
			soundPlayer.setPlaying(false);
		}
		resetGame();
	}

	/**
	 * Keeps the sound flag and the value stored through saveData.set(149, 1, ...) in step, 1 for
	 * on and 0 for off.
	 */
	public final void setSoundEnabled(final boolean b) {
		if (b) {
			GameStage.bSoundOn = true;
			this.saveData.set(149, 1, 1);
		} else {
			GameStage.bSoundOn = false;
			this.saveData.set(149, 1, 0);
		}
	}

	/**
	 * Carries out one of the two answers for the current screen; handleInput carries out the
	 * other. In state 14 this one turns sound on, and in state 15 it accepts overwriting the save
	 * and starts the intro.
	 */
	public final void updateState() {
		switch (GameStage.state) {
		case 5:
			this.selectMenuItem();

			this.gameCanvas.resetKeys();

			break;
		// Help pages advance by one page step, and after the end they start again at offset 0.
		case 10:
		case 11:
			if (this.mesgEnd) {
				this.mesgStatus = 0;
			} else {
				this.mesgStatus += opInfoIDs[1];
			}

			break;
		// Sound is turned on here; handleInput's branch for state 14 turns it off, and both leave
		// the prompt the same way.
		case 14:

			if (this.isContinue) {
				this.isContinue = false;
				GameStage.state = 5;
			} else {
				GameStage.state = 2;
				Scene.m_nStage = 0;
			}
			GameStage.bSoundOn = true;

			this.saveData.set(149, 1, 1);
			this.gameCanvas.resetKeys();
			break;
		case 15:
			releaseHud();

			GameStage.state = 26;
			this.initIntro();

			break;
		// Cycles the character screens -1, 0, 1 and back to -1; entering 1 rebuilds the shared
		// list as the guard list sized by the hero's guard count.
		case 17:
			this.subState++;
			if (this.subState > 1) {
				this.subState = -1;
			}
			switch (this.subState) {
			case -1:
				this.showTopScreen = false;
				GameStage.m_nCharIdx = 0;
				break;
			case 0:
				this.showTopScreen = false;
				GameStage.m_nCharIdx = 3;
				break;
			case 1:
				this.showTopScreen = false;

				GameStage.m_DefaultDialog = new GeneralRow(this);

				GameStage.m_DefaultDialog.setup(16, 140, 211, 50, Sprite.hero.guardCount(), 211, GameEngine.fontHeight);
				break;
			}
			break;
		// Retry after defeat: reloads the saved game and starts loading.
		case 19:

			this.saveData.load();

			this.startLoading();

			this.gameCanvas.resetKeys();
			break;
		// Asks the platform to open the link; with notifyDestroy true, openUrl always ends the
		// MIDlet.
		case 30:

			this.openUrl(true, "http://games.portal.example/gamecms/go/jpgd");
			return;
		// Stops any music and moves from the exit prompt to the closing logo screen.
		case 31:
			if (GameStage.soundPlayer != null) {
				soundPlayer.setPlaying(false);
			}
			GameStage.state = 30;
			break;
		// Returning to the title frees the current scene and map cache and reloads the title
		// sprites, with cursor 1 preselected.
		case 32:
			scene.dispose();
			MapCache.data = null;
			state = 2;
			Scene.m_nStage = 0;
			this.frameCount = 0;
			this.cursor = 1;
			loadHudSprites();
			break;
		default:
			break;
		}
	}

	/**
	 * Carries out the other answer paired with updateState for the current screen, mostly cancel
	 * or back.
	 */
	public final void handleInput() {
		switch (GameStage.state) {
		case 3:

			Scene.state = 0;
			GameStage.state = 5;
			this.gameCanvas.resetKeys();
			break;
		// In play with the pause menu open (Scene.state 4) it closes the menu; in plain play it
		// opens the character screens and snapshots the stats so that changes made there are
		// highlighted.
		case 5:
			if (Scene.state == 4) {
				Scene.state = 0;
				GameStage.state = 5;
				this.gameCanvas.resetKeys();
			} else if (Scene.state == 0) {
				GameStage.state = 17;
				this.subState = -1;
				GameStage.m_nCharIdx = 0;

				saveStats();

				this.showTopScreen = false;

				this.gameCanvas.resetKeys();

			}
			break;
		// Leaving a help page, the overwrite prompt or the empty-save notice: back to play when
		// opened from the pause menu, else to the title from step 0.
		case 10:
		case 11:
		case 15:
		case 27:
			GameStage.state = 10;
			if (this.isContinue) {
				this.isContinue = false;
				GameStage.state = 5;
			} else {
				Scene.m_nStage = 0;
				GameStage.state = 2;
			}
			this.mesgStatus = 0;
			this.mesgString = null;
			this.gameCanvas.resetKeys();
			break;
		// Sound is turned off here and the music stopped.
		case 14:

			if (this.isContinue) {
				this.isContinue = false;
				GameStage.state = 5;
			} else {
				GameStage.state = 2;
				Scene.m_nStage = 0;
			}
			GameStage.bSoundOn = false;
			soundPlayer.setPlaying(false);
			this.saveData.set(149, 1, 0);
			this.gameCanvas.resetKeys();
			break;
		case 17:
			GameStage.state = 5;
			break;
		// Giving up after defeat: frees the scene if one is loaded and goes back to the title.
		case 19:
			if (this.scene != null && this.scene.map != null) {
				this.scene.dispose();
				MapCache.data = null;
			}

			loadHudSprites();
			GameStage.state = 2;
			Scene.m_nStage = 0;
			this.gameCanvas.resetKeys();
			break;
		case 30:

			this.gameCanvas.midlet.notifyDestroyed();
			return;
		case 31:

			if (this.isContinue) {
				this.isContinue = false;
				GameStage.state = 5;
			} else {
				Scene.m_nStage = 0;
				GameStage.state = 2;
			}
			this.gameCanvas.resetKeys();
			break;
		case 32:
			GameStage.state = 5;
			this.gameCanvas.resetKeys();
			break;
		// Leaves pause: restarts the remembered music if sound is on and m_nSound was set, then
		// restores the state saved by handleHudKeys.
		case 33:
			if (GameStage.soundPlayer != null && GameStage.bSoundOn && GameStage.m_nSound != -1) {
				GameStage.soundPlayer.setPlaying(false);
				GameStage.soundPlayer.play(GameStage.m_nSound, -1);
			}
			GameStage.state = this.returnState;
			this.gameCanvas.resetKeys();
			break;
		default:
			break;
		}
	}

	/**
	 * Enters state 1, the asset loading screen, from step 0.
	 */
	public final void openTitle() {
		GameStage.state = 1;
		Scene.m_nStage = 0;
	}

	/**
	 * Opens the save data (150 entries), sizes MESG_TITLES from a count read at offset 25 of the
	 * config data, and reads movement speeds from the parameter text.
	 */
	public final void loadResources() {
		this.saveData = SaveData.open("REDCLIFF1.0", 150);
		byte[] ab = ImageLoader.loadBytes("/res/config.bi", 0);
		this.levelCount = 57;
		int titleCount;
		GameStage.MESG_TITLES = new String[titleCount = ImageLoader.readInt(ab, 25)];
		for (int i = 0; i < titleCount; i++)
			GameStage.MESG_TITLES[i] = this.titles[i];
		final String param = ImageLoader.loadText("/res/param.bin", 0);

		// Each speed is shifted left by 10 into sprite fixed point; a value of 3 becomes 3072.
		GameConfig.playerSpeed = ImageLoader.readValue(param, 8) << 10;
		ImageLoader.readValue(param, 9);
		ImageLoader.readValue(param, 10);
		GameConfig.playerDashSpeed = ImageLoader.readValue(param, 26) << 10;
		GameConfig.soldierSpeed = ImageLoader.readValue(param, 11) << 10;
		ImageLoader.readValue(param, 12);
		ImageLoader.readValue(param, 13);
		GameConfig.soldierDashSpeed = ImageLoader.readValue(param, 27) << 10;
		ImageLoader.readValue(param, 14);
		ImageLoader.readValue(param, 15);
		ImageLoader.readValue(param, 16);
		ImageLoader.readValue(param, 28);
		ImageLoader.readValue(param, 17);
		ImageLoader.readValue(param, 18);
		ImageLoader.readValue(param, 19);
		ImageLoader.readValue(param, 29);
		GameConfig.bossSpeedX = ImageLoader.readValue(param, 20) << 10;
		GameConfig.bossSpeedY = ImageLoader.readValue(param, 21) << 10;
		GameConfig.bossChargeSpeed = ImageLoader.readValue(param, 22) << 10;
		GameConfig.bossDashSpeed = ImageLoader.readValue(param, 30) << 10;
		ImageLoader.readValue(param, 23);
		ImageLoader.readValue(param, 24);
		ImageLoader.readValue(param, 25);
		ImageLoader.readValue(param, 31);
		System.gc();
	}

	/**
	 * Draws one frame for the current state and, for several states, also reads keys and moves the
	 * state on; any exception is printed and the frame is dropped so the caller keeps running.
	 */
	public final void render(final Graphics g) {
		// counter rises every frame while DrawUtil.frameTick rises every second frame.
		if (++GameStage.counter % 2 == 0) {
			DrawUtil.frameTick++;
		}

		try {
			switch (GameStage.state) {
			case 0:
				this.gameCanvas.paintSplash(g);
				return;
			case 1:
				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
				DrawUtil.fillRect(g, 75, 222, 90, 3, 4079166);
				g.setColor(16463671);
				g.setClip(0, 0, 240, 320);
				// The bar length grows with the load step; step 19 fills all 88 pixels.
				g.drawLine(76, 223, 76 + 88 * Scene.m_nStage / 19, 223);
				g.setColor(12945233);
				// Each frame runs one step of Scene.loadAssets and moves to the next; a true
				// result means all assets are ready and the title opens with cursor 0 and seven
				// slots.
				if (Scene.loadAssets(Scene.m_nStage++)) {
					this.gameCanvas.resetKeys();

					GameStage.mLevel = 0;
					this.bIsPlaying = false;
					this.frameCount = 0;
					this.slotCount = 7;
					this.cursor = 0;
					Scene.m_nStage = 0;
					GameStage.state = 2;
					return;
				}
				break;
			case 2:
				// Title intro steps: 0..20 jump straight to 21, 21..27 show the backdrop, 28..30
				// slide the selected block in from x -32 to 32, and 31 and above accept input.
				if (Scene.m_nStage >= 0 && Scene.m_nStage <= 20) {
					DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
					g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					if (Scene.m_nStage > 9) {
						drawSprite(0, 120, 390 - (Scene.m_nStage - 10) * 7, g, GameStage.bgSprite);
					}
					Scene.m_nStage = 21;
				} else if (Scene.m_nStage >= 21 && Scene.m_nStage <= 27) {
					DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
					g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					drawSprite(0, 120, 320, g, GameStage.bgSprite);
					Scene.m_nStage++;
				} else if (Scene.m_nStage >= 28 && Scene.m_nStage <= 30) {
					DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
					g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					drawSprite(0, 120, 320, g, GameStage.bgSprite);
					drawSprite(15, 64, 276, g, GameStage.textSprite);
					drawSprite(GameStage.BLOCK_FRAMES[this.cursor], -32 + 32 * (Scene.m_nStage - 28), 276, g, GameStage.blockSprite);
					Scene.m_nStage++;
				} else {
					DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
					g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);
					drawSprite(0, 120, 320, g, GameStage.bgSprite);
					drawSprite(15, 64, 276, g, GameStage.textSprite);
					drawSprite(GameStage.BLOCK_FRAMES[this.cursor], 64, 276, g, GameStage.blockSprite);

					final int k = this.gameCanvas.getKeyPressed();
					// Keys 4 or 1 select the previous slot and keys 8 or 2 the next, with
					// wrap-around, and start the slide of state 24 or 23 from step 26; keys 16 or
					// 65536 start the confirm sequence of state 25.
					if (k == 4 || k == 1) {
						this.cursor--;
						if (this.cursor < 0) {
							this.cursor = this.slotCount - 1;
						}
						GameStage.state = 24;
						Scene.m_nStage = 26;
					} else if (k == 8 || k == 2) {
						this.cursor++;
						if (this.cursor >= this.slotCount) {
							this.cursor = 0;
						}
						GameStage.state = 23;
						Scene.m_nStage = 26;
					} else if (k == 16 || k == 65536) {
						this.gameCanvas.resetKeys();
						GameStage.state = 25;
						Scene.m_nStage = 25;
					}
				}
				// During the intro steps, key 16 jumps to step 31 so the menu can be used at once.
				if (Scene.m_nStage < 26) {
					g.setColor(0);
					if (this.gameCanvas.getKeyPressed() == 16) {
						Scene.m_nStage = 31;
						return;
					}
				}
				break;
			case 3:

				this.drawMenuBar(g);
				this.moveMenuCursor();
				return;
			case 4:
				// Loading screen: the bar covers 83 * step / 5 pixels, so step 5 fills it.
				Scene.drawFrame(g, 0, 0, 240, 320);

				if (GameStage.nextStateFlag) {
					drawSprite(1, 120, 224, g, GameStage.menuSprite);
				} else {
					drawSprite(0, 120, 224, g, GameStage.menuSprite);
				}
				g.setColor(16463671);
				g.drawLine(82, 223, 82 + 83 * Scene.m_nStage / 5, 223);
				// The post-decrement means that after case 4 sets the counter to 2, the switch
				// happens on the fourth following frame, when the counter is already below zero.
				if (GameStage.switchSceneCounter-- < 0 && GameStage.nextStateIndex != -1) {
					GameStage.nextStateFlag = false;
					GameStage.state = GameStage.nextStateIndex;
					GameStage.nextStateIndex = -1;
					// Levels past the free first campaign stage are played only once the fee record is written.
					if (GameStage.state == 5 && GameStage.mLevel >= 5 && this.feeStore.read(1) == null) {
						this.enterOrExit(false);
					}
				}
				switch (Scene.m_nStage) {
				// Step 0: a level already in memory with the same number is reset and resumed at
				// step 4; otherwise the old animation data and map are freed before loading.
				case 0:
					if (this.bIsPlaying) {
						if (Scene.level == GameStage.mLevel) {
							// the level is still in memory, resume it directly
							Scene.m_nStage = 4;
							GameStage.bInitFinished = true;
							this.scene.reset();
							return;
						}
						AnimationData.releaseFrames();
						AnimationData.releaseImages();
						if (this.scene.map != null) {
							this.scene.dispose();
						}
						Scene.m_nStage++;
						return;
					}
					Scene.m_nStage++;
					return;
				// Step 4 starts the actors, schedules the switch to play and flushes keys so a
				// held key does not act in the first play frame.
				case 4:
					this.scene.resetActors();
					this.bIsPlaying = true;
					Scene.state = 0;

					GameStage.nextStateIndex = 5;
					GameStage.nextStateFlag = true;
					GameStage.switchSceneCounter = 2;
					this.gameCanvas.flushKeys();
					Scene.m_nStage++;
					return;
				default:
					// Steps 1 to 3 call Scene.load with sub-steps 0 to 2; the selector sprite is
					// created from the first scene that loads.
					if (Scene.m_nStage <= 4) {
						if (Scene.load(this, GameStage.mLevel, Scene.m_nStage - 1)) {

							this.scene = Scene.current;
							if (GameStage.sFrame == null) {
								GameStage.sFrame = this.scene.spawnActor(42, -1);
							}

						}
						Scene.m_nStage++;
						return;
					}
					break;
				}
				break;
			case 5:

				if (this.scene == null) {
					System.out.println("_scece==null,GamePlaying");
				}
				this.scene.updateActors();

				// On the frame where the scene raised stageTriggered, the old scene is not drawn.
				if (Scene.stageTriggered) {
					Scene.stageTriggered = false;
					return;
				}
				this.scene.render(g);
				return;
			case 6:
			case 7:
			case 12:
			case 13:
			case 18:
				return;
			case 9:
				this.drawCredits(g);
				break;
			case 10:
			case 11:
				Scene.drawFrame(g, 0, 0, 240, 320);

				g.setColor(12483153);
				// drawPage reports whether the text ends on this page; when that is so and the
				// offset is 0, the text fits on one page and the left soft key is hidden.
				this.mesgEnd = DrawUtil.drawPage(g, this.mesgString, this.mesgStatus, opInfoIDs[1], opInfoIDs[2], opInfoIDs[3], opInfoIDs[4], 20);

				if (this.mesgEnd && this.mesgStatus == 0) {
					DrawUtil.drawSoftKeys(g, -1, Scene.selectFrame);
				} else {
					DrawUtil.drawSoftKeys(g, Scene.menuFrame, Scene.selectFrame);
				}

				this.gameCanvas.resetKeys();
				return;
			case 14:
				Scene.drawFrame(g, 0, 0, 240, 320);
				g.setColor(4352);
				g.fillRect(0, 157, 240, 3 + GameEngine.fontHeight);
				g.setColor(2054720);
				g.drawLine(0, 157, 240, 157);
				g.drawLine(0, 160 + GameEngine.fontHeight, 240, 160 + GameEngine.fontHeight);
				g.setColor(12945233);
				g.drawString(GameStage.MESG_TITLES[4], 120, 160, Graphics.HCENTER | Graphics.TOP);

				DrawUtil.drawSoftKeys(g, Scene.titleFrame, Scene.panelFrame);
				return;
			case 15:
				Scene.drawFrame(g, 0, 0, 240, 320);
				g.setColor(4352);
				g.fillRect(0, 157, 240, 3 + GameEngine.fontHeight);
				g.setColor(2054720);
				g.drawLine(0, 157, 240, 157);
				g.drawLine(0, 160 + GameEngine.fontHeight, 240, 160 + GameEngine.fontHeight);
				g.setColor(12945233);
				g.drawString(GameStage.MESG_TITLES[5], 120, 160, Graphics.HCENTER | Graphics.TOP);

				DrawUtil.drawSoftKeys(g, Scene.titleFrame, Scene.panelFrame);
				return;
			// Level picker: keys 1 and 2 move mLevel within 0..levelCount-1, key 16 starts loading
			// it.
			case 16:
				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
				g.setColor(255);
				g.drawRect(30, 20, 180, 270);

				if (GameStage.counter % 6 > 2)
					g.drawString("<  Level " + GameStage.mLevel + "   >", 120, 160, Graphics.TOP | Graphics.HCENTER);
				else
					g.drawString("<   Level " + GameStage.mLevel + "    >", 120, 160, Graphics.TOP | Graphics.HCENTER);

				switch (this.gameCanvas.getKeyPressed()) {
				case 1:

					if (GameStage.mLevel > 0) {
						GameStage.mLevel--;
					}

					break;
				case 2:
					if (GameStage.mLevel < this.levelCount - 1) {
						GameStage.mLevel++;
					}

					break;
				case 16:

					this.startLoading();

					return;
				default:

					return;
				}
				break;
			// Draws the character sub-screen, handles its keys in the same frame, then overlays
			// the flash and toast.
			case 17:
				switch (this.subState) {
				case -1:

					this.drawCharacterStats(g);
					break;
				case 0:

					this.drawEquipment(g);
					break;
				case 1:
					Scene.drawFrame(g, 0, 0, 240, 320);

					DrawUtil.drawOutlined(g, "护卫列表", 120, 2, Graphics.TOP | Graphics.HCENTER, 0, 9785651);
					Scene.frameSets[2].draw(g, 103, 20, SkillInfo.getCategory(Sprite.hero.skill));
					drawSelector(Sprite.hero.guardFrame(GameStage.m_DefaultDialog.selectedIndex), 53, 52, g);
					GameStage.m_DefaultDialog.paint(g);
					DrawUtil.drawSoftKeys(g, Scene.menuFrame, Scene.selectFrame);
					if (this.showTopScreen) {
						g.setClip(0, 0, 240, 320);
						DrawUtil.drawConfirm(g, 12145768, "是否更换护卫？", this.m_TopDialog, this.popupOptions, false);

					}
					break;
				default:
					break;
				}

				this.handleMenuKeys(this.gameCanvas.getKeyState());

				this.scene.drawFlash(g);
				Scene.drawToast(g);

				return;
			case 19:

				Scene.drawFrame(g, 0, 0, 240, 320);
				DrawUtil.drawSoftKeys(g, Scene.titleFrame, Scene.panelFrame);
				g.drawImage(Scene.overlayImage, 120, 80, Graphics.HCENTER | Graphics.TOP);
				g.setColor(11998768);
				g.drawString("战败", 120, 80 - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
				g.setColor(5911330);
				g.drawLine(Scene.overlayImage.getWidth() / 3, 78, 240 - Scene.overlayImage.getWidth() / 3, 78);
				g.drawLine(Scene.overlayImage.getWidth() / 3, 80 + Scene.overlayImage.getHeight(), 240 - Scene.overlayImage.getWidth() / 3, 80 + Scene.overlayImage.getHeight());
				g.setColor(12945233);
				g.drawString("是否继续？", 120, (80 + Scene.overlayImage.getHeight() + g.getFont().getHeight() / 2), Graphics.HCENTER | Graphics.TOP);
				// The cast applies to the elapsed milliseconds, which are then divided; after 3.5
				// s this gives 10 - 3 = 7, and once the value goes below 0 the game returns to the
				// title.
				this.secondCounter = 10 - (int) (System.currentTimeMillis() - this.aniStartTimer) / 1000;
				if (this.secondCounter < 0) {

					loadHudSprites();
					GameStage.state = 2;
					Scene.m_nStage = 0;

				} else {
					DrawUtil.drawOutlined(g, String.valueOf(this.secondCounter), 120, (80 + Scene.overlayImage.getHeight() + g.getFont().getHeight() / 2 + g.getFont().getHeight()),
							Graphics.HCENTER | Graphics.TOP, 8585223, 16711627);
				}
				switch (this.gameCanvas.getKeyPressed()) {
				case 16:

					this.saveData.load();
					this.startLoading();

					return;
				default:
					return;
				}

			// Story over the map: key 16 first pages the dialogue; once the tip is marked shown it
			// goes on to the map (21) when subState is 4, else to play.
			case 20:
				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);

				g.drawImage(GameStage.endImg, 0, GameStage.mapOffsetY, Graphics.TOP | Graphics.LEFT);

				this.drawArmies(g);
				for (int i = 0; i < GameStage.citySprites.length; i++) {
					GameStage.citySprites[i].paint(g, 0, 0);
					GameStage.citySprites[i].update();
				}
				DrawUtil.drawSpeaker(g, DrawUtil.dialogName, DrawUtil.dialogPortrait);

				DrawUtil.drawSoftKeys(g, DrawUtil.softKeyLeft, DrawUtil.softKeyRight);
				if (counter % 10 != 0)
					DrawUtil.drawOutlined(g, "按5键继续", 120, 312, Graphics.HCENTER | Graphics.BOTTOM, 0, 16755234);

				if (this.gameCanvas.getKeyState() == 16) {
					this.gameCanvas.flushKeys();
					this.gameCanvas.resetKeys();
					if (Scene.current.tipShown) {
						if (this.subState == 4) {
							GameStage.state = 21;
							return;
						}
						GameStage.state = 5;
						return;
					}
					if (!Scene.current.tipShown && !DrawUtil.hasNextPage(GameEngine.textFont, 2)) {
						Scene.current.tipShown = true;
						return;
					}
				}

				break;
			case 21:
				switch (this.subState) {
				case 2:

					Scene.drawFrame(g, 0, 0, 240, 320);
					g.setColor(9785651);
					g.drawString("战后统计", 120, 2, Graphics.HCENTER | Graphics.TOP);

					g.setColor(5911330);
					g.drawLine(16, 94, 224, 94);
					g.setColor(0);
					g.drawLine(16, 95, 224, 95);

					drawSelector(36, 104, 96, g);

					// Tally: each frame shows the current value, then adds the step; with 35 kills
					// and killsDiv 10 it shows 0, 10, 20 and 30, then clamps at 35 and marks the
					// row done.
					int rowY = 97;
					g.setColor(12483153);
					g.drawString("杀敌数", 31, 97, Graphics.TOP | Graphics.LEFT);
					g.drawString("人", 209, 97, Graphics.TOP | Graphics.RIGHT);
					g.setColor(16711627);
					g.drawString(String.valueOf(this.m_KillNum), 209 - GameEngine.fontHeight - 2, 97, Graphics.TOP | Graphics.RIGHT);

					this.m_KillNum += this.killsDiv;
					if (this.m_KillNum >= this.m_KillTotal) {
						this.m_KillNum = this.m_KillTotal;
						this.m_IsKillNumDone = true;
					}

					if (this.m_IsKillNumDone) {

						rowY = 97 + (GameEngine.fontHeight + 8);
						g.setColor(12483153);
						g.drawString("体力保存", 31, rowY, Graphics.TOP | Graphics.LEFT);
						g.drawString("点", 209, rowY, Graphics.TOP | Graphics.RIGHT);
						g.setColor(16711627);
						g.drawString(String.valueOf(this.m_BodyStrongNum), 209 - GameEngine.fontHeight - 2, rowY, Graphics.TOP | Graphics.RIGHT);

						this.m_BodyStrongNum += this.bodyDiv;
						if (this.m_BodyStrongNum >= this.m_BodyStrongTotal) {
							this.m_BodyStrongNum = this.m_BodyStrongTotal;
							this.m_IsBodyTotalDone = true;
						}

					}

					if (this.m_IsBodyTotalDone) {

						int rewardY = rowY + (GameEngine.fontHeight + 8);
						g.setColor(12483153);
						g.drawString("获得功勋", 31, rewardY, Graphics.TOP | Graphics.LEFT);
						g.drawString("点", 209, rewardY, Graphics.TOP | Graphics.RIGHT);
						g.setColor(16711627);
						g.drawString(String.valueOf(this.m_RankRewardNum), 209 - GameEngine.fontHeight - 2, rewardY, Graphics.TOP | Graphics.RIGHT);

						this.m_RankRewardNum += this.rewardDiv;
						if (this.m_RankRewardNum >= this.m_RankRewardTotal) {
							this.m_RankRewardNum = this.m_RankRewardTotal;
							this.m_IsRewardDone = true;
						}

					}

					// The rank name blinks by skipping every fifth frame.
					if (counter % 5 != 0)
						DrawUtil.drawOutlined(g, Sprite.hero.rankName, 120, 280, Graphics.HCENTER | Graphics.TOP, 8585223, 16711627);

					DrawUtil.drawSoftKeys(g, Scene.menuFrame, -1);
					break;

				case 3:

					Scene.drawFrame(g, 0, 0, 240, 320);
					GameStage.m_DefaultDialog.paint(g);

					DrawUtil.drawOutlined(g, "商店", 120, 24, Graphics.TOP | Graphics.HCENTER, 0, 9785651);

					// The selector is drawn beside the selected shop row, 4 pixels above its y.
					drawSelector(18, 108, GameStage.m_DefaultDialog.selectedY() - 4, g);

					AnimationData coin = AnimationData.get(25);
					coin.draw(g, 99, 325, 1, 0, 0);
					g.setColor(16740143);
					g.drawString(Sprite.hero.gold[0] + " 金", 120, 317, Graphics.BOTTOM | Graphics.LEFT);

					DrawUtil.drawSoftKeys(g, -1, Scene.selectFrame);
					if (this.showTopScreen) {

						DrawUtil.drawConfirm(g, 12145768, "", this.m_TopDialog, this.popupOptions, false);

					}

					break;
				case 4:

					this.drawBattle(g);

					break;
				default:
					break;
				}

				this.handleMenuKeys(this.gameCanvas.getKeyState());

				Scene.drawToast(g);
				return;
			case 22:
				this.updateShutter(g);
				return;
			// Slide to the next slot: from step 26 the old block moves from x 176 to 208, from
			// step 28 the new one enters at -32 and 0, and at step 30 the state returns to 2; the
			// increment then gives step 31, so the title accepts input at once.
			case 23:

				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
				g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

				drawSprite(0, 120, 320, g, GameStage.bgSprite);

				drawSprite(16, 64, 276, g, GameStage.textSprite);
				if (Scene.m_nStage == 26 || Scene.m_nStage == 27) {

					int cursorDraw = cursor - 1;
					if (cursorDraw < 0) {
						cursorDraw = slotCount - 1;
					}
					drawSprite(BLOCK_FRAMES[cursorDraw], 240 - 32 * (28 - Scene.m_nStage), 276, g, GameStage.blockSprite);
				} else if (Scene.m_nStage == 28 || Scene.m_nStage == 29) {
					drawSprite(BLOCK_FRAMES[cursor], -32 + 32 * (Scene.m_nStage - 28), 276, g, GameStage.blockSprite);
				} else {
					state = 2;
				}
				Scene.m_nStage++;

				return;
			// Slide to the previous slot, mirrored: the old block leaves at x 0 then -32, the new
			// one enters at 208 then 176.
			case 24:

				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
				g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

				drawSprite(0, 120, 320, g, GameStage.bgSprite);

				drawSprite(16, 64, 276, g, GameStage.textSprite);
				if (Scene.m_nStage == 26 || Scene.m_nStage == 27) {

					int cursorDraw = cursor + 1;
					if (cursorDraw >= slotCount) {
						cursorDraw = 0;
					}
					drawSprite(BLOCK_FRAMES[cursorDraw], 32 - 32 * (Scene.m_nStage - 25), 276, g, GameStage.blockSprite);
				} else if (Scene.m_nStage == 28 || Scene.m_nStage == 29) {
					drawSprite(BLOCK_FRAMES[cursor], 240 - 32 * (Scene.m_nStage - 27), 276, g, GameStage.blockSprite);
				} else {
					state = 2;
				}
				Scene.m_nStage++;

				return;
			// Confirm sequence: step 25 flashes white, step 26 plays the slot's FRAMES2 animation
			// until it finishes, steps 27..29 slide the block right, and step 30 runs the slot
			// action.
			case 25:
				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
				g.drawImage(GameEngine.images[0], 0, 0, Graphics.TOP | Graphics.LEFT);

				drawSprite(0, 120, 320 + (Scene.m_nStage - 25) * 15, g, GameStage.bgSprite);

				drawSprite(15, 64, 276, g, GameStage.textSprite);
				if (Scene.m_nStage == 25) {
					DrawUtil.fillRect(g, 0, 0, 240, 320, 16777215);
					Scene.m_nStage++;
					return;
				}
				if (Scene.m_nStage == 26) {
					drawSprite(FRAMES2[this.cursor], 64, 276, g, GameStage.blockSprite);
					if (GameStage.blockSprite.isFinished()) {
						Scene.m_nStage++;
						return;
					}
					break;
				}
				if (Scene.m_nStage != 27 && Scene.m_nStage != 28 && Scene.m_nStage != 29) {
					// Slot actions: 0 new game (overwrite prompt if a save exists, else the
					// intro), 1 continue (load the save, or the empty-save notice), 2 open the
					// link and stay, 3 sound prompt, 4 and 5 help texts, 6 exit prompt.
					switch (this.cursor) {
					case 0:
						if (SaveData.exists()) {
							GameStage.state = 15;
						} else {
							this.releaseHud();
							GameStage.state = 26;
							this.initIntro();
						}
						break;
					case 1:
						if (SaveData.exists()) {
							this.saveData.load();
							this.startLoading();
							this.bIsPlaying = false;
							this.releaseHud();
						} else {
							GameStage.state = 27;
						}
						break;
					case 2:
						this.openUrl(false, "http://games.portal.example/gamecms/go/jpgd");

						GameStage.state = 2;

						break;
					case 3:
						GameStage.state = 14;
						break;
					case 4:
						this.mesgString = ImageLoader.loadMessage("/res/string.bin", 0, opInfoIDs);
						this.mesgStatus = 0;

						GameStage.state = 10;

						break;
					case 5:
						this.mesgString = ImageLoader.loadMessage("/res/string.bin", 1, opInfoIDs);
						this.mesgStatus = 0;

						GameStage.state = 11;
						break;
					case 6:
						GameStage.state = 31;
						return;
					default:
						return;
					}
					break;
				}
				drawSprite(BLOCK_FRAMES[this.cursor], 240 - 32 * (29 - Scene.m_nStage), 276, g, GameStage.blockSprite);
				Scene.m_nStage++;
				return;
			case 26:
				this.drawIntro(g);
				switch (this.gameCanvas.getKeyPressed()) {
				case 16:
					GameStage.skipIntro = true;
					return;
				default:
					return;
				}
			case 27:
				Scene.drawFrame(g, 0, 0, 240, 320);
				g.setColor(4352);
				g.fillRect(0, 157, 240, 3 + GameEngine.fontHeight);
				g.setColor(2054720);
				g.drawLine(0, 157, 240, 157);
				g.drawLine(0, 160 + GameEngine.fontHeight, 240, 160 + GameEngine.fontHeight);
				g.setColor(12945233);
				g.drawString(this.titles[6], 120, 160, Graphics.HCENTER | Graphics.TOP);
				DrawUtil.drawSoftKeys(g, -1, Scene.selectFrame);
				return;
			case 28:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);

				AnimationData logoFrames = AnimationData.get(2);
				logoFrames.draw(g, 120, 160, 14, 0, 0);
				// The logo stays for one second counted from Scene.splashStart, then the title
				// opens.
				if ((Scene.now = System.currentTimeMillis()) - Scene.splashStart > 1000L) {
					GameStage.state = 2;
					Scene.m_nStage = 0;
					return;
				}

				break;
			case 29:

				this.payScreen.paint(g);
				return;
			case 30:

				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				// The logo image is loaded on first use and kept for later frames.
				if (this.logoImage == null)
					this.logoImage = ImageLoader.loadImage("/res/logoPng.bin", 14);

				g.drawImage(this.logoImage, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
				g.setColor(16777215);
				g.drawString("更多精彩游戏", 120, 160 - GameEngine.fontHeight / 2 - 2, Graphics.BOTTOM | Graphics.HCENTER);
				g.drawString("尽在游戏频道", 120, 160 - GameEngine.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString("wap.portal.example", 120, 160 + GameEngine.fontHeight / 2 + 2, Graphics.TOP | Graphics.HCENTER);

				g.drawString("确定", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("退出", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);

				return;
			case 31:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.drawString("确认退出", 120, 160 - GameEngine.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString("是", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 32:
				g.setClip(0, 0, 240, 320);
				g.setColor(0);
				g.fillRect(0, 0, 240, 320);
				g.setColor(16777215);
				g.drawString("是否返回菜单", 120, 160 - GameEngine.fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
				g.drawString("是", 2, 318, Graphics.BOTTOM | Graphics.LEFT);
				g.drawString("否", 238, 318, Graphics.BOTTOM | Graphics.RIGHT);
				return;
			case 33:
				DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
				DrawUtil.drawOutlined(g, "游戏暂停中", 120, 160, Graphics.BASELINE | Graphics.HCENTER, 7949, 6246231);
				DrawUtil.drawOutlined(g, "返回", 237, 317, Graphics.BOTTOM | Graphics.RIGHT, 2374762, 16711125);
				return;
			default:
				break;
			}
			return;
		} catch (final Exception e) {

			e.printStackTrace();
			return;
		}

	}

	/**
	 * Draws one frame of the campaign map for state 21 subState 4; the steps move on when timers
	 * expire or city animations finish, and handleMenuKeys case 4 moves steps 2 and 3.
	 */
	private void drawBattle(final Graphics g) {
		DrawUtil.fillRect(g, 0, 0, 240, 320, 0);

		// Negative stages form the opening sequence entered from drawIntro. Stages 0 to 4 play
		// after later battles, entered from beginBattle. Those stages index citySprites with stage
		// - 1, so GameStage.stage must be at least 1 there.
		switch (Scene.m_nStage) {
		// Step order in the opening sequence is -4, -5, -6, -7, -3, -2, with one second per timed
		// step; -7 waits for city 0's animation, then gives every city its stored action.
		case -7:
			this.drawArmyFrame(g, false);
			if (GameStage.citySprites[0].isFinished()) {
				this.start = System.currentTimeMillis();
				for (int j = 0; j < GameStage.citySprites.length; j++) {
					GameStage.citySprites[j].setAction(GameStage.m_UnitPositions[j][0]);
				}
				Scene.m_nStage = -3;
				return;
			}
			break;
		case -6:
			this.drawArmyFrame(g, true);
			this.current = System.currentTimeMillis();
			// Cities 0 to 9 play action 7 together after one second.
			if (this.current - this.start > 1000L) {
				for (int i = 0; i < 10; i++)
					GameStage.citySprites[i].setAction(7);
				Scene.m_nStage = -7;
				return;
			}
			break;
		case -5:

			this.drawArmyFrame(g, true);
			this.current = System.currentTimeMillis();
			if (this.current - this.start > 1000L) {
				this.start = this.current;
				// Armies move to the positions in SQUARE_POS row 2.
				for (int i = 0; i < GameStage.armySprites.length; i++) {
					GameStage.armySprites[i].x = GameStage.m_UnitPositions[GameStage.SQUARE_POS[2][i]][1] << 10;
					GameStage.armySprites[i].y = GameStage.m_UnitPositions[GameStage.SQUARE_POS[2][i]][2] << 10;
				}

				Scene.m_nStage = -6;
				return;
			}
			break;
		case -4:
			this.drawArmyFrame(g, true);
			this.current = System.currentTimeMillis();
			if (this.current - this.start > 1000L) {
				this.start = this.current;
				// Armies move to the positions in SQUARE_POS row 1.
				for (int i = 0; i < GameStage.armySprites.length; i++) {
					GameStage.armySprites[i].x = GameStage.m_UnitPositions[GameStage.SQUARE_POS[1][i]][1] << 10;
					GameStage.armySprites[i].y = GameStage.m_UnitPositions[GameStage.SQUARE_POS[1][i]][2] << 10;
				}
				Scene.m_nStage = -5;
				return;
			}
			break;
		case -3:
			this.drawArmyFrame(g, false);
			this.current = System.currentTimeMillis();
			if (this.current - this.start > 1000L) {
				Scene.m_nStage = -2;
				// After one more second the opening story is loaded; the selector sprite is taken
				// from sprite pool 42 if none exists yet.
				Scene.current.loadMapStory();
				if (GameStage.sFrame == null) {
					GameStage.sFrame = Scene.spritePools[42][0];
					return;
				}

			}
			break;
		case -2:
			this.drawArmyFrame(g, false);

			// When the opening story ends, level 0 is loaded through state 4 with the hero
			// restored and saved, and the map sprites are released.
			if (Scene.current.updateStory()) {

				GameStage.mLevel = 0;
				Scene.m_nStage = 0;
				GameStage.state = 4;

				this.resetGame();

				this.bIsPlaying = false;
				Sprite.hero.restore();
				this.saveData.save();
				DrawUtil.startFade(-869064158);
				Scene.m_nStage = 0;
				this.releaseBattle();
				return;
			}
			break;
		case -1:
			this.drawMap(g);

			// Waits for the fallen city's animation, then plays the story of step 4.
			if (GameStage.citySprites[GameStage.stage - 1].isFinished()) {
				Scene.m_nStage = 4;
				return;
			}
			break;
		// Step 0 shows routes of earlier stages at their final frame, with extra routes 8, 9 and
		// 10 from stages 4, 5 and 6, and waits for city stage - 1 to finish before giving it
		// action 7.
		case 0:
			g.drawImage(GameStage.endImg, 0, GameStage.mapOffsetY, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < GameStage.stage - 1; i++) {
				GameStage.m_RouteSprites[i].paint(g, 0, 0);
				GameStage.m_RouteSprites[i].frame = GameStage.m_RouteSprites[i].frameCount - 1;
			}
			if (GameStage.stage > 3) {
				GameStage.m_RouteSprites[8].frame = GameStage.m_RouteSprites[8].frameCount - 1;
				GameStage.m_RouteSprites[8].paint(g, 0, 0);
			}
			if (GameStage.stage > 4) {
				GameStage.m_RouteSprites[9].frame = GameStage.m_RouteSprites[9].frameCount - 1;
				GameStage.m_RouteSprites[9].paint(g, 0, 0);
			}
			if (GameStage.stage > 5) {
				GameStage.m_RouteSprites[10].frame = GameStage.m_RouteSprites[10].frameCount - 1;
				GameStage.m_RouteSprites[10].paint(g, 0, 0);
			}
			for (int i = 0; i < GameStage.citySprites.length; i++) {
				GameStage.citySprites[i].paint(g, 0, 0);
				GameStage.citySprites[i].update();
			}
			if (GameStage.citySprites[GameStage.stage - 1].isFinished()) {
				Scene.m_nStage = 1;
				GameStage.citySprites[GameStage.stage - 1].setAction(7);
			}
			return;
		case 1:
			g.drawImage(GameStage.endImg, 0, GameStage.mapOffsetY, Graphics.TOP | Graphics.LEFT);
			for (int i = 0; i < GameStage.stage - 1; i++) {
				GameStage.m_RouteSprites[i].paint(g, 0, 0);
				GameStage.m_RouteSprites[i].frame = GameStage.m_RouteSprites[i].frameCount - 1;
			}
			if (GameStage.stage > 3) {
				GameStage.m_RouteSprites[8].frame = GameStage.m_RouteSprites[8].frameCount - 1;
				GameStage.m_RouteSprites[8].paint(g, 0, 0);
			}
			if (GameStage.stage > 4) {
				GameStage.m_RouteSprites[9].frame = GameStage.m_RouteSprites[9].frameCount - 1;
				GameStage.m_RouteSprites[9].paint(g, 0, 0);
			}
			if (GameStage.stage > 5) {
				GameStage.m_RouteSprites[10].frame = GameStage.m_RouteSprites[10].frameCount - 1;
				GameStage.m_RouteSprites[10].paint(g, 0, 0);
			}
			for (int i = 0; i < GameStage.citySprites.length; i++) {
				GameStage.citySprites[i].paint(g, 0, 0);
				GameStage.citySprites[i].update();
			}
			// When the city's action ends it is shown as taken (action 4), the cursor moves to the
			// city at index stage, and its story starts at step -1.
			if (GameStage.citySprites[GameStage.stage - 1].isFinished()) {
				Scene.m_nStage = -1;
				this.targetIndex = (byte) GameStage.stage;
				GameStage.citySprites[GameStage.stage - 1].setAction(4);
				this.scene.loadMapStory();
			}
			return;
		case 2:
			this.drawMap(g);
			DrawUtil.drawSpeaker(g, "中军官", 0);
			DrawUtil.drawSoftKeys(g, Scene.titleFrame, Scene.panelFrame);
			return;
		case 3:
			this.drawMap(g);
			GameStage.armySprites[0].paint(g, 0, 0);
			GameStage.armySprites[0].update();
			return;
		case 4:
			this.drawMap(g);
			// Once the story ends, a message naming the taken city offers the shop, and step 2
			// waits for the answer.
			if (this.scene.updateStory()) {
				DrawUtil.message = new StringBuffer().append(CITY_NAMES[GameStage.stage - 1]).append("城已攻陷，是否进入商店补给？").toString();
				DrawUtil.layoutMessage();
				DrawUtil.drawMessage(g, 3);
				Scene.m_nStage = 2;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Draws the map image and every city, and the army sprites when drawArmy is true, advancing
	 * each animation one frame.
	 */
	private void drawArmyFrame(final Graphics g, final boolean drawArmy) {
		g.drawImage(GameStage.endImg, 0, GameStage.mapOffsetY, Graphics.TOP | Graphics.LEFT);
		int flag = 0;
		for (flag = 0; flag < GameStage.citySprites.length; flag++) {

			GameStage.citySprites[flag].paint(g, 0, 0);
			GameStage.citySprites[flag].update();

		}
		if (drawArmy) {
			for (flag = 0; flag < GameStage.armySprites.length; flag++) {

				GameStage.armySprites[flag].paint(g, 0, 0);
				GameStage.armySprites[flag].update();

			}
		}
	}

	/**
	 * Draws routes, cities, and a 24-pixel box with the city name under the target city; sprite x
	 * is shifted right by 10, so a city at x 90 gets a box from x 79.
	 */
	private void drawMap(final Graphics g) {
		g.drawImage(GameStage.endImg, 0, GameStage.mapOffsetY, Graphics.TOP | Graphics.LEFT);
		int flag = 0;
		drawArmies(g);

		for (flag = 0; flag < GameStage.citySprites.length; flag++) {

			GameStage.citySprites[flag].paint(g, 0, 0);
			GameStage.citySprites[flag].update();

		}
		DrawUtil.drawCursor(g, (GameStage.citySprites[this.targetIndex].x >> 10) - 11, (GameStage.citySprites[this.targetIndex].y >> 10) + 10, 24, 24,
				16774007, 4);
		DrawUtil.drawOutlined(g, GameStage.CITY_NAMES[this.targetIndex], (GameStage.citySprites[this.targetIndex].x >> 10), (GameStage.citySprites[this.targetIndex].y >> 10) + 10 + 24, Graphics.TOP | Graphics.HCENTER, 0,
				16755481);
	}

	/**
	 * Draws routes 0 to stage - 1; only the newest one animates, and earlier ones are pinned to
	 * their final frame so they stay drawn in full.
	 */
	private void drawArmies(final Graphics g) {
		int position = 0;

		for (position = 0; position < GameStage.stage; position++) {
			GameStage.m_RouteSprites[position].paint(g, 0, 0);
			if (position == GameStage.stage - 1) {
				GameStage.m_RouteSprites[position].update();
			} else {
				GameStage.m_RouteSprites[position].frame = GameStage.m_RouteSprites[position].frameCount - 1;

			}

		}

		if (GameStage.stage > 3) {
			GameStage.m_RouteSprites[8].frame = GameStage.m_RouteSprites[8].frameCount - 1;
			GameStage.m_RouteSprites[8].paint(g, 0, 0);
		}

		if (GameStage.stage > 4) {
			GameStage.m_RouteSprites[9].frame = GameStage.m_RouteSprites[9].frameCount - 1;
			GameStage.m_RouteSprites[9].paint(g, 0, 0);
		}
		if (GameStage.stage > 5) {
			GameStage.m_RouteSprites[10].frame = GameStage.m_RouteSprites[10].frameCount - 1;
			GameStage.m_RouteSprites[10].paint(g, 0, 0);
		}
	}

	/**
	 * Key handling for the sub-screen in subState; it reads getKeyPressed itself, so the keys
	 * argument is not used.
	 */
	private void handleMenuKeys(final int keys) {
		int k;

		switch (this.subState) {
		case -1:
			k = this.gameCanvas.getKeyPressed();
			// Stats screen: keys 4 and 8 move the cursor within 0..2, and key 16 spends one stat
			// point on the selected stat and recomputes derived values.
			switch (k) {
			case 4:
				if (--GameStage.m_nCharIdx < 0) {
					GameStage.m_nCharIdx = 0;
				}
				break;
			case 8:
				if (++GameStage.m_nCharIdx > 2) {
					GameStage.m_nCharIdx = 2;
				}
				break;
			case 16:
				if (Sprite.hero.statPoints > 0) {
					switch (GameStage.m_nCharIdx) {
					case 0:
						Sprite.hero.stats[0]++;
						break;
					case 1:
						Sprite.hero.stats[1]++;
						break;
					case 2:
						Sprite.hero.stats[2]++;
						break;
					}
					Sprite.hero.statPoints--;
					Sprite.hero.updateStats(false);
				}
				break;

			}

			break;
		case 0:
			k = this.gameCanvas.getKeyPressed();
			if (!this.showTopScreen) {

				// Bag cursor: keys 2 and 1 move one slot, keys 4 and 8 move a row of six, clamped
				// to 3..14; for example, slot 5 plus 6 is slot 11 in the second row.
				switch (k) {

				case 2:
					if (++GameStage.m_nCharIdx > 14) {
						GameStage.m_nCharIdx = 14;
						break;
					}
					break;
				case 1:
					if (--GameStage.m_nCharIdx < 3) {
						GameStage.m_nCharIdx = 3;
						break;
					}
					break;
				case 4:
					if ((GameStage.m_nCharIdx -= 6) < 3) {
						GameStage.m_nCharIdx = 3;
						break;
					}
					break;
				case 8:
					if ((GameStage.m_nCharIdx += 6) > 14) {
						GameStage.m_nCharIdx = 14;
						break;
					}
					break;
				case 16:

					// Only an owned item opens the three-option popup.
					if (Sprite.hero.items[GameStage.m_nCharIdx].owned) {
						this.popupButtonPos = GameStage.m_nCharIdx;

						this.showTopScreen = true;

						this.popupOptions = new String[3];

						this.popupOptions[0] = "装备";

						this.popupOptions[1] = "丢弃";

						this.popupOptions[2] = "离开";
					}

					break;
				}

			} else {
				// Popup: confirmIndex 0 equips the item, 1 marks it not owned, 2 just closes.
				switch (k) {

				case 1:

					if (--DrawUtil.confirmIndex < 0) {
						DrawUtil.confirmIndex = 0;
						break;
					}

					break;
				case 2:

					if (++DrawUtil.confirmIndex > 2) {
						DrawUtil.confirmIndex = 2;
						break;
					}
					break;
				case 16:

					switch (DrawUtil.confirmIndex) {
					case 0:
						Sprite.hero.equip(this.popupButtonPos);
						this.showTopScreen = false;
						Scene.showToast("物品已装备", 3);
						Scene.setFlash(2, 16777215);
						break;
					case 1:
						Sprite.hero.items[this.popupButtonPos].owned = false;
						this.showTopScreen = false;
						Scene.showToast("物品已丢弃", 3);
						break;
					case 2:
						this.showTopScreen = false;
						break;
					default:
						System.out.println("conFirmPos error");
						break;

					}

					break;
				}
			}
			break;
		case 1:
			k = this.gameCanvas.getKeyPressed();

			// Guard popup: option 0 sets the hero's skill from the selected list row; any other
			// index leaves without closing.
			if (this.showTopScreen) {
				switch (k) {

				case 2:

					if (++DrawUtil.confirmIndex > 1) {
						DrawUtil.confirmIndex = 1;
						break;
					}
					break;
				case 1:
					if (--DrawUtil.confirmIndex < 0) {
						DrawUtil.confirmIndex = 0;
						break;
					}

					break;
				case 16:

					switch (DrawUtil.confirmIndex) {
					case 0:
						Sprite.hero.skill = Sprite.hero.getSlotOf(GameStage.m_DefaultDialog.selectedIndex);
						break;
					case 1:
						break;
					default:
						return;
					}

					this.showTopScreen = false;
					break;
				}
			} else {

				GameStage.m_DefaultDialog.handleKey(k);
			}
			break;
		// Tally: key 65536 goes to the map at once; key 16 finishes one unfinished row per press,
		// then goes to the map.
		case 2:
			k = this.gameCanvas.getKeyPressed();
			if (k == 65536) {
				this.beginBattle();
			} else if (k == 16) {

				if (!this.m_IsKillNumDone) {

					this.m_KillNum = this.m_KillTotal;
					this.m_IsKillNumDone = true;
				} else if (!this.m_IsBodyTotalDone) {

					this.m_BodyStrongNum = this.m_BodyStrongTotal;
					this.m_IsBodyTotalDone = true;

				} else if (!this.m_IsRewardDone) {
					this.m_RankRewardNum = this.m_RankRewardTotal;
					this.m_IsRewardDone = true;
				} else if (this.m_IsRewardDone) {
					this.beginBattle();
				}

			}

			break;

		case 3:
			k = this.gameCanvas.getKeyPressed();
			if (this.showTopScreen) {

				switch (k) {
				case 1:

					if (--DrawUtil.confirmIndex < 0) {
						DrawUtil.confirmIndex = 0;
						break;
					}
					break;
				case 2:

					if (++DrawUtil.confirmIndex > 1) {
						DrawUtil.confirmIndex = 1;
						break;
					}

					break;
				case 16:
				case 65536:
					// Buying deducts the price; kinds 22, 23 and 24 raise stats 2, 1 and 0 by 5,
					// any other kind is placed in the bag slot from findSlot, and refreshShop then
					// removes the sold row.
					switch (DrawUtil.confirmIndex) {
					case 0:
						GeneralEntry entry = (GeneralEntry) this.items.elementAt(GameStage.m_DefaultDialog.selectedIndex);
						Sprite.hero.gold[0] -= GeneralEntry.prices[entry.kind];
						switch (entry.kind) {
						case 22:
							Sprite.hero.stats[2] += 5;
							Scene.showToast("智力增加", 5);
							break;

						case 23:
							Sprite.hero.stats[1] += 5;

							Scene.showToast("体力增加", 5);
							break;

						case 24:
							Sprite.hero.stats[0] += 5;

							Scene.showToast("武力增加", 5);
							break;

						default:

							int position = Sprite.hero.findSlot(entry.kind);
							Sprite.hero.items[position].put(entry);

							Scene.showToast(new StringBuffer().append(GeneralEntry.names[entry.kind]).append("已入手").toString(), 5);
							break;
						}
						Sprite.hero.updateStats(false);

						this.refreshShop(GameStage.m_DefaultDialog.selectedIndex);
						break;
					case 1:
						break;
					default:
						return;
					}
					this.showTopScreen = false;

					break;
				case 131072:
					this.showTopScreen = false;
					break;
				}
			} else {
				// The list moves its selection before the key is checked, so the entry read below
				// is the one selected after the key was handled.
				GameStage.m_DefaultDialog.handleKey(k);

				switch (k) {
				case 16:
					GeneralEntry entry = (GeneralEntry) this.items.elementAt(GameStage.m_DefaultDialog.selectedIndex);
					// Gold must exceed the price; having exactly the price is refused. A slot
					// index of 0 or more means the bag has room. alertTimer 6 starts the alert
					// countdown read through getRetryTimer and countDownRetry.
					if (Sprite.hero.gold[0] > GeneralEntry.prices[entry.kind]) {

						if (Sprite.hero.findSlot(entry.kind) >= 0) {
							this.popupButtonPos = GameStage.m_DefaultDialog.selectedIndex;
							this.showTopScreen = true;
							this.popupOptions = new String[2];
							this.popupOptions[0] = "购入";
							this.popupOptions[1] = "离开";
							DrawUtil.confirmIndex = 0;

						} else {
							this.alertTimer = 6;
							this.alertText = "物品栏已满";

						}
					} else {
						this.alertTimer = 6;
						this.alertText = "金钱不足";
					}
					break;
				// Key 131072 leaves the shop for the campaign map.
				case 131072:
					this.subState = 4;
					break;
				}

			}
			break;
		case 4:
			// Map step 3: key 16 saves and loads the next level only once the cursor city equals
			// the current stage.
			if (Scene.m_nStage == 3) {
				k = this.gameCanvas.getKeyPressed();
				if (k == 16) {
					if (GameStage.stage == this.targetIndex) {
						this.saveData.save();
						this.startLoading();

						this.releaseBattle();
					}
				}
				return;
			}
			if (Scene.m_nStage == 2) {
				k = this.gameCanvas.getKeyPressed();
				// Answer to the shop offer: keys 16 or 65536 build a fresh shop and open it, key
				// 131072 skips it; both move the map to step 3.
				if (k == 16 || k == 65536) {

					Scene.m_nStage = 3;
					this.refreshShop(-1);
					this.subState = 3;
				} else if (k == 131072) {
					Scene.m_nStage = 3;
				}
			}
			break;
		}
	}

	/**
	 * Pauses from any state except splash: stops music and remembers the state to return to, but
	 * not when already paused, so that a second pause keeps the original state.
	 */
	public final void handleHudKeys() {
		if (GameStage.state >= 1) {

			if (GameStage.soundPlayer != null) {
				GameStage.soundPlayer.setPlaying(false);
			}
			if (GameStage.state != 33)
				this.returnState = GameStage.state;
			GameStage.state = 33;
		}
	}

	/**
	 * Toggles the in-play pause menu: from Scene.state 0 it opens the menu with item 0 selected,
	 * and from 4 it runs the selected item with the same actions as moveMenuCursor.
	 */
	public final void selectMenuItem() {
		if (Scene.state == 0) {
			this.menuSelected = 0;
			Scene.state = 4;
			GameStage.menuSprite.init();
			if (GameStage.soundPlayer != null) {
				GameStage.soundPlayer.setPlaying(false);
			}
		} else if (Scene.state == 4) {

			this.gameCanvas.resetKeys();
			switch (this.menuSelected) {
			case 0:
				Scene.state = 0;
				GameStage.state = 5;
				break;
			case 1:
				this.isContinue = true;
				GameStage.state = 14;
				break;
			case 2:
				this.isContinue = true;
				this.mesgString = ImageLoader.loadMessage("/res/string.bin", 0, opInfoIDs);
				this.mesgStatus = 0;
				GameStage.state = 10;
				this.frameCount = 0;
				this.cursor = 0;
				break;
			case 3:
				GameStage.state = 32;
				break;
			case 4:
				this.isContinue = true;

				GameStage.state = 31;
				break;
			}
		}
	}

	/**
	 * Starts the ten-second countdown of the defeat screen and clears keys.
	 */
	public final void startCountdown() {
		this.aniStartTimer = System.currentTimeMillis();
		this.gameCanvas.resetKeys();
	}

	/**
	 * Draws two black panels closing in from both sides by 12 pixels per frame, then opening
	 * again; it returns true only on the frame the panels meet, when partition_x passes 10 and
	 * each panel is 132 pixels wide.
	 */
	private boolean updateShutter(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		if (this.partition_x >= 0) {
			this.partition_x++;
			g.fillRect(0, 0, 12 * this.partition_x, 320);
			g.fillRect(240 - 12 * this.partition_x, 0, 12 * this.partition_x, 320);
			if (this.partition_x > 10) {
				this.partition_x = -1;
				this.loopCounter = 11;
				return true;
			}
		} else {
			this.loopCounter--;
			g.fillRect(0, 0, 12 * this.loopCounter, 320);
			g.fillRect(240 - 12 * this.loopCounter, 0, 12 * this.loopCounter, 320);
			if (this.loopCounter < 1) {
				this.partition_x = 0;
				return false;
			}
		}
		return false;
	}

	/**
	 * Victory screens: step 0 scrolls the credits one pixel per frame in a three-line clip, step
	 * -1 runs the shutter, and steps 1..4 show the victory text for about 20 frames before
	 * resetting progress and returning to the title.
	 */
	private void drawCredits(final Graphics g) {
		switch (Scene.m_nStage) {
		case -1:
			if (this.updateShutter(g)) {
				Scene.m_nStage = 2;
				return;
			}
			break;
		case 0:
			Scene.drawFrame(g, 0, 0, 240, 320);

			g.drawImage(Scene.overlayImage, 120, 80, Graphics.HCENTER | Graphics.TOP);
			g.setColor(12945233);
			g.drawString("统一天下", 120, 80 - g.getFont().getHeight() / 2, Graphics.HCENTER | Graphics.BOTTOM);
			g.setColor(5911330);
			g.drawLine(Scene.overlayImage.getWidth() / 3, 78, 240 - Scene.overlayImage.getWidth() / 3, 78);
			g.drawLine(Scene.overlayImage.getWidth() / 3, 80 + Scene.overlayImage.getHeight(), 240 - Scene.overlayImage.getWidth() / 3, 80 + Scene.overlayImage.getHeight());
			g.setColor(12945233);
			g.setClip(0, 80 + Scene.overlayImage.getHeight() + GameEngine.fontHeight / 2, 240, 3 * GameEngine.fontHeight);

			for (int i = 0; i < GameStage.creditTxt.length; i++) {
				g
						.drawString(GameStage.creditTxt[i], 120, -GameStage.offset_scroller + 80 + Scene.overlayImage.getHeight() + GameEngine.fontHeight / 2 + GameEngine.fontHeight * i + 2 * GameEngine.fontHeight,
								Graphics.HCENTER | Graphics.TOP);
			}

			if (++GameStage.offset_scroller > 8 * GameEngine.fontHeight) {
				GameStage.offset_scroller = 0;
				this.partition_x = 0;
				Scene.m_nStage = -1;
				return;
			}
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			DrawUtil.fillRect(g, 0, 0, 240, 320, 0);
			g.setColor(12945233);
			g.drawString("恭喜胜利通关！", 120, 155, Graphics.HCENTER | Graphics.BOTTOM);
			this.winCounter++;
			if (this.winCounter > 20) {
				Scene.resetProgress();

				this.gameCanvas.flushKeys();
				this.gameCanvas.resetKeys();
				loadHudSprites();
				GameStage.state = 2;
				Scene.m_nStage = 0;
			}

			break;
		}
	}

	/**
	 * Equipment screen: rows for the three equipped slots 0..2 with their icons, then bag slots
	 * 3..8 and 9..14 in two rows of six; slot 11 lands in column 2 of the second row at x 52 + 2 *
	 * 23 = 98.
	 */
	private void drawEquipment(final Graphics g) {
		Scene.drawFrame(g, 0, 0, 240, 320);
		g.setColor(9785651);
		g.drawString("物品装备", 120, 2, Graphics.TOP | Graphics.HCENTER);
		drawSelector(36, 53, 57, g);

		g.setColor(5911330);
		g.drawLine(46, 20, 194, 20);

		g.drawLine(46, 69 + 3 * GameEngine.fontHeight, 194, 69 + 3 * GameEngine.fontHeight);

		int index = 0;
		DrawUtil.drawOutlined(g, "武器", 53, 67, Graphics.TOP | Graphics.LEFT, 0, 16756333);
		if (Sprite.hero.items[0].owned) {
			DrawUtil.drawOutlined(g, Sprite.hero.items[0].getName(), 53 + 3 * GameEngine.fontHeight, 67, Graphics.TOP | Graphics.LEFT, 0, 4705684);
		} else {
			DrawUtil.drawOutlined(g, "暂无", 53 + 3 * GameEngine.fontHeight, 67, Graphics.TOP | Graphics.LEFT, 0, 4705684);
		}
		DrawUtil.drawOutlined(g, "宝物", 53, 67 + GameEngine.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 16756333);
		if (Sprite.hero.items[1].owned) {
			DrawUtil.drawOutlined(g, Sprite.hero.items[1].getName(), 53 + 3 * GameEngine.fontHeight, 67 + GameEngine.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 4705684);
		} else {
			DrawUtil.drawOutlined(g, "暂无", 53 + 3 * GameEngine.fontHeight, 67 + GameEngine.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 4705684);
		}
		DrawUtil.drawOutlined(g, "防具", 53, 67 + 2 * GameEngine.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 16756333);
		if (Sprite.hero.items[2].owned) {
			DrawUtil.drawOutlined(g, Sprite.hero.items[2].getName(), 53 + 3 * GameEngine.fontHeight, 67 + 2 * GameEngine.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 4705684);
		} else {
			DrawUtil.drawOutlined(g, "暂无", 53 + 3 * GameEngine.fontHeight, 67 + 2 * GameEngine.fontHeight, Graphics.TOP | Graphics.LEFT, 0, 4705684);
		}

		for (index = 0; index < 3; index++) {
			Sprite.hero.items[index].paintIcon(g, 100 + (1 + GameStage.m_nChar_w) * index, 36, Graphics.TOP | Graphics.LEFT);

		}

		g.setColor(5911330);
		g.drawLine(46, 231, 194, 231);
		g.drawLine(46, 289, 194, 289);

		for (index = 3; index < 9; index++) {
			if (Sprite.hero.items[index] != null) {
				Sprite.hero.items[index].paintSlot(g, 52 + (index - 3) * (GameStage.m_nChar_w + 1), 239, Graphics.TOP | Graphics.LEFT, index == GameStage.m_nCharIdx);
			}
		}

		for (index = 9; index < 15; index++) {
			if (Sprite.hero.items[index] != null) {
				Sprite.hero.items[index].paintSlot(g, 52 + (index - 9) * (GameStage.m_nChar_w + 1), 240 + GameStage.m_nChar_w, Graphics.TOP | Graphics.LEFT, index == GameStage.m_nCharIdx);
			}
		}

		DrawUtil.drawCursor(g, GameStage.m_nCharPosX, GameStage.m_nCharPosY, GameStage.m_nChar_w, GameStage.m_nChar_w, 16740143, 6);

		// The info panel shows only for an owned item under the cursor.
		if (GameStage.m_nCharIdx != -1 && Sprite.hero.items[GameStage.m_nCharIdx].owned) {
			Sprite.hero.items[GameStage.m_nCharIdx].paintInfo(g, 160);
		}

		AnimationData coin = AnimationData.get(25);
		coin.draw(g, 99, 325, 1, 0, 0);

		g.setColor(16740143);
		g.drawString(Sprite.hero.gold[0] + " 金", 120, 317, Graphics.BOTTOM | Graphics.LEFT);

		DrawUtil.drawSoftKeys(g, Scene.menuFrame, Scene.selectFrame);
		if (this.showTopScreen) {
			DrawUtil.drawConfirm(g, 12145768, "", this.m_TopDialog, this.popupOptions, true);

		}
	}

	/**
	 * Snapshots the three main stats and clears the highlight flags, so the stats screen
	 * highlights only changes made after opening it.
	 */
	public static void saveStats() {
		GameStage.lastStrength = Sprite.hero.stats[0];
		GameStage.lastVitality = Sprite.hero.stats[1];
		GameStage.lastIntellect = Sprite.hero.stats[2];
		for (int i = 0; i < GameStage.raisedFlags.length; i++) {
			GameStage.raisedFlags[i] = 0;
		}

	}

	/**
	 * Character stats screen; any stat that changed since the last frame is drawn in the highlight
	 * colour.
	 */
	private void drawCharacterStats(final Graphics g) {

		if (GameStage.lastStrength != Sprite.hero.stats[0]) {
			GameStage.raisedFlags[0] = 1;
			GameStage.lastStrength = Sprite.hero.stats[0];
		}

		if (GameStage.lastVitality != Sprite.hero.stats[1]) {
			GameStage.raisedFlags[1] = 1;
			GameStage.lastVitality = Sprite.hero.stats[1];
		}

		if (GameStage.lastIntellect != Sprite.hero.stats[2]) {
			GameStage.raisedFlags[2] = 1;
			GameStage.lastIntellect = Sprite.hero.stats[2];
		}

		Scene.drawFrame(g, 0, 0, 240, 320);

		g.setColor(9785651);
		g.drawString("人物属性", 120, 2, Graphics.TOP | Graphics.HCENTER);

		g.setColor(5911330);
		g.drawLine(16, 94, 224, 94);

		g.setColor(0);
		g.drawLine(16, 95, 224, 95);
		drawSelector(36, 104, 96, g);

		String temp = String.valueOf(Sprite.hero.level);
		int wordWidth = g.getFont().stringWidth("汉字");

		g.setColor(13984289);
		g.drawString("等级", 120 - wordWidth, 97, Graphics.TOP | Graphics.LEFT);
		g.drawString(temp, wordWidth + 120, 97, Graphics.TOP | Graphics.RIGHT);

		int rowY = 97 + (GameEngine.fontHeight + 1);
		g.setColor(12483153);
		g.drawString(Sprite.hero.rankName, 120, rowY, Graphics.TOP | Graphics.HCENTER);
		int statY = rowY + (GameEngine.fontHeight + GameEngine.fontHeight / 2);

		DrawUtil.drawOutlined(g, "武力", 74, statY, Graphics.TOP | Graphics.RIGHT, 0, 16756333);
		DrawUtil.drawOutlined(g, "体力", 74, statY + GameEngine.fontHeight + 1, Graphics.TOP | Graphics.RIGHT, 0, 16756333);
		DrawUtil.drawOutlined(g, "智力", 74, statY + 2 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.RIGHT, 0, 16756333);

		g.setColor(4705684);
		// Bars are one pixel per 3 points, so a stat of 45 draws 15 pixels.
		g.fillRect(80, statY + 6, Sprite.hero.stats[0] / 3, 3);
		g.fillRect(80, statY + 6 + GameEngine.fontHeight + 1, Sprite.hero.stats[1] / 3, 3);
		g.fillRect(80, statY + 6 + 2 * GameEngine.fontHeight + 1, Sprite.hero.stats[2] / 3, 3);

		DrawUtil.drawOutlined(g, "攻击", 74, statY + 3 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.RIGHT, 0, 12483153);
		DrawUtil.drawOutlined(g, String.valueOf(Sprite.hero.attack), 80, statY + 3 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.LEFT, 0, 14104632);

		DrawUtil.drawOutlined(g, "防御", 74, statY + 4 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.RIGHT, 0, 12483153);
		DrawUtil.drawOutlined(g, String.valueOf(Sprite.hero.defense), 80, statY + 4 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.LEFT, 0, 14104632);

		// recently raised values are highlighted for a few frames
		temp = String.valueOf(Sprite.hero.stats[0]);
		if (GameStage.raisedFlags[0] <= 0) {
			DrawUtil.drawOutlined(g, temp, 120, statY, Graphics.TOP | Graphics.HCENTER, 0, 4705684);
		} else {
			DrawUtil.drawOutlined(g, temp, 120, statY, Graphics.TOP | Graphics.HCENTER, 8585223, 16711627);
		}

		temp = String.valueOf(Sprite.hero.stats[1]);
		if (GameStage.raisedFlags[1] <= 0) {
			DrawUtil.drawOutlined(g, temp, 120, statY + GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER, 0, 4705684);
		} else {
			DrawUtil.drawOutlined(g, temp, 120, statY + GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER, 8585223, 16711627);
		}

		temp = String.valueOf(Sprite.hero.stats[2]);
		if (GameStage.raisedFlags[2] <= 0) {
			DrawUtil.drawOutlined(g, temp, 120, statY + 2 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER, 0, 4705684);
		} else {
			DrawUtil.drawOutlined(g, temp, 120, statY + 2 * GameEngine.fontHeight + 1, Graphics.TOP | Graphics.HCENTER, 8585223, 16711627);
		}

		// Flags are set to 1 and decremented at the end of the same call, so a change is
		// highlighted on the frame in which it is seen.
		for (int i = 0; i < GameStage.raisedFlags.length; i++) {
			if (GameStage.raisedFlags[i] > 0) {
				GameStage.raisedFlags[i]--;
			}
		}

		// The cursor box is drawn beside the stat row chosen by m_nCharIdx.
		for (int index = 0; index < 3; index++) {
			if (index == GameStage.m_nCharIdx) {
				DrawUtil.drawCursor(g, 71 - wordWidth, statY - 1 + index * (GameEngine.fontHeight + 1), wordWidth + 4, GameEngine.fontHeight, 16740143, 3);
			}

		}

		g.setColor(5911330);
		g.drawLine(16, statY + 2 + 5 * GameEngine.fontHeight, 224, statY + 5 * GameEngine.fontHeight + 2);
		DrawUtil.drawOutlined(g, new StringBuffer().append("剩余能力点数 ").append(Sprite.hero.statPoints).toString(), 120, statY + 5 * (GameEngine.fontHeight + 1), Graphics.TOP | Graphics.HCENTER, 8585223, 16711627);
		DrawUtil.drawSoftKeys(g, Scene.menuFrame, Scene.selectFrame);
	}

	/**
	 * With a negative index, builds 15 random offers of kinds 0..24 sorted by price; otherwise
	 * removes the sold row, moves the selection up one, and returns to the map when the shop is
	 * empty. The shop list is then rebuilt with row height max(w, h).
	 */
	private void refreshShop(final int itemIdx) {
		final int w = GameStage.m_nChar_w;
		final int h = GameEngine.fontHeight;
		if (itemIdx < 0) {

			int i;
			GeneralEntry[] array = new GeneralEntry[15];

			for (i = 0; i < array.length; i++) {
				GeneralEntry t = new GeneralEntry();
				// The unsigned shift clears the sign bit, so the remainder is always in 0..24.
				t.kind = (DrawUtil.random.nextInt() >>> 1) % 25;
				t.randomize();
				t.owned = true;
				array[i] = t;

			}

			// sort the offers by price, cheapest first
			// This is a selection sort with at most one swap per position, so entries with equal
			// prices may change order.
			for (i = 0; i < array.length - 1; i++) {
				int k = i;
				for (int j = i + 1; j < array.length; j++) {
					if (GeneralEntry.prices[array[j].kind] < GeneralEntry.prices[array[k].kind]) {
						k = j;
					}
				}
				if (i != k) {
					GeneralEntry c = array[i];
					array[i] = array[k];
					array[k] = c;
				}
			}

			this.items = new Vector(15);
			for (i = 0; i < array.length; i++)
				this.items.addElement(array[i]);

		}

		else {
			this.items.removeElementAt(itemIdx);
			GameStage.m_DefaultDialog.selectedIndex--;
			if (GameStage.m_DefaultDialog.selectedIndex < 0)
				GameStage.m_DefaultDialog.selectedIndex = 0;
			if (this.items.size() < 1) {
				Scene.showToast("商店物品已售空", 6);
				this.subState = 4;
				return;
			}
		}
		GameStage.m_DefaultDialog = new SkillRow(this, h, w);
		GameStage.m_DefaultDialog.setup(17, 93, 206, 77, this.items.size(), 206, w > h ? w : h);
	}

	/**
	 * Title menu of states 3: keys 4 or 1 and 8 or 2 move through the five items with wrap-around,
	 * and keys 16 or 65536 run the selected item.
	 */
	public final void moveMenuCursor() {
		final int keyAt = this.gameCanvas.getKeyPressed();
		if (keyAt == 4 || keyAt == 1) {
			this.menuSelected--;
			if (this.menuSelected < 0) {
				this.menuSelected = this.menuCount - 1;
			}
		} else if (keyAt == 8 || keyAt == 2) {
			this.menuSelected++;
			if (this.menuSelected > this.menuCount - 1) {
				this.menuSelected = 0;
			}
		} else if (keyAt == 16 || keyAt == 65536) {

			this.gameCanvas.resetKeys();
			switch (this.menuSelected) {
			case 0:
				Scene.state = 0;
				GameStage.state = 5;
				break;
			case 1:
				this.isContinue = true;
				GameStage.state = 14;
				break;
			case 2:

				this.isContinue = true;
				this.mesgString = ImageLoader.loadMessage("/res/string.bin", 0, opInfoIDs);
				this.mesgStatus = 0;
				GameStage.state = 10;
				this.frameCount = 0;
				this.cursor = 0;
				break;
			case 3:
				GameStage.state = 32;
				break;
			case 4:
				this.isContinue = true;
				GameStage.state = 31;
				break;
			}
		}
	}

	/**
	 * Reward points are hp * 5 + kills * 10. For example, hp 80 and 70 kills give 400 + 700 =
	 * 1100, which is rank index 1. Ranks step every 500 points from 1000 up to 4000. stats[5]
	 * keeps the index, which always lies in 0..7 to match the eight names in rankNames. The
	 * counters restart from zero for the tally animation.
	 */
	public final void computeRank() {
		this.m_BodyStrongTotal = Sprite.hero.hp;
		this.m_KillTotal = Sprite.hero.stats[4];

		this.m_RankRewardTotal = this.m_BodyStrongTotal * 5 + this.m_KillTotal * 10;
		if (this.m_RankRewardTotal < 1000) {
			Sprite.hero.rankName = GameStage.rankNames[0];
			Sprite.hero.stats[5] = 0;
		} else if (this.m_RankRewardTotal >= 1000 && this.m_RankRewardTotal < 1500) {
			Sprite.hero.rankName = GameStage.rankNames[1];
			Sprite.hero.stats[5] = 1;
		} else if (this.m_RankRewardTotal >= 1500 && this.m_RankRewardTotal < 2000) {
			Sprite.hero.rankName = GameStage.rankNames[2];
			Sprite.hero.stats[5] = 2;
		} else if (this.m_RankRewardTotal >= 2000 && this.m_RankRewardTotal < 2500) {
			Sprite.hero.rankName = GameStage.rankNames[3];
			Sprite.hero.stats[5] = 3;
		} else if (this.m_RankRewardTotal >= 2500 && this.m_RankRewardTotal < 3000) {
			Sprite.hero.rankName = GameStage.rankNames[4];
			Sprite.hero.stats[5] = 4;
		} else if (this.m_RankRewardTotal >= 3000 && this.m_RankRewardTotal < 3500) {
			Sprite.hero.rankName = GameStage.rankNames[5];
			Sprite.hero.stats[5] = 5;
		} else if (this.m_RankRewardTotal >= 3500 && this.m_RankRewardTotal < 4000) {
			Sprite.hero.rankName = GameStage.rankNames[6];
			Sprite.hero.stats[5] = 6;
		} else {
			Sprite.hero.rankName = GameStage.rankNames[7];
			Sprite.hero.stats[5] = 7;
		}

		this.m_BodyStrongNum = 0;
		this.m_KillNum = 0;
		this.m_RankRewardNum = 0;

		this.m_IsKillNumDone = false;
		this.m_IsRewardDone = false;
		this.m_IsBodyTotalDone = false;
	}

	/**
	 * Leaves play for the campaign map: frees the scene, moves mLevel and stage on, loads the map
	 * sprites, and sets each city's action by whether it is already taken.
	 */
	private void beginBattle() {
		this.scene.dispose();
		MapCache.data = null;

		this.computeLevel();
		loadBattleSprites();

		GameStage.armySprites[0].setAction(6);
		GameStage.armySprites[0].x = GameStage.m_UnitPositions[GameStage.stage][1] << 10;
		GameStage.armySprites[0].y = GameStage.m_UnitPositions[GameStage.stage][2] << 10;
		for (int index = 0; index < GameStage.citySprites.length; index++) {
			if (GameStage.citySprites[index] != null) {
				// Cities before stage - 1 are shown as taken; cities 10 and 11 appear only from
				// stages 4 and 5, and the rest keep their stored action.
				if (index < GameStage.stage - 1) {
					GameStage.citySprites[index].setAction(4);
				} else {
					if (index != 10 && index != 11)
						GameStage.citySprites[index].setAction(GameStage.m_UnitPositions[index][0]);
					else {
						if (GameStage.stage > 3)
							GameStage.citySprites[10].setAction(2);
						if (GameStage.stage > 4)
							GameStage.citySprites[11].setAction(2);
					}
				}
				GameStage.citySprites[index].x = GameStage.m_UnitPositions[index][1] << 10;
				GameStage.citySprites[index].y = GameStage.m_UnitPositions[index][2] << 10;
			}
			// Route sprite i uses action i, drawn from a common origin at (120, 128).
			if (GameStage.m_RouteSprites != null) {
				GameStage.m_RouteSprites[index].setAction(index);
				GameStage.m_RouteSprites[index].x = 120 << 10;
				GameStage.m_RouteSprites[index].y = 128 << 10;

			}
		}

		this.subState = 4;
		Scene.m_nStage = 0;

		if (GameStage.bSoundOn) {
			GameStage.soundPlayer.setPlaying(false);
			GameStage.soundPlayer.play(Scene.musicForLevel(-1), -1);
		}
	}

	// sprite positions are fixed-point values shifted by 10 bits
	private static void drawSprite(final int frameIndex, final int XOffset, final int YOffset, final Graphics g, final Sprite sp) {
		// Changing the action only when it differs keeps a running animation from restarting each
		// frame; the sprite is placed 32 pixels above the given y.
		if (sp.phase != frameIndex)
			sp.setAction(frameIndex);
		sp.x = XOffset << 10;
		sp.y = (YOffset - 32) << 10;
		sp.paint(g, 0, 0);
		sp.update();
	}

	/**
	 * Same placement as drawSprite but on the shared selector, without advancing its animation;
	 * sFrame must already exist.
	 */
	public static void drawSelector(final int frameIndex, final int XOffset, final int YOffset, final Graphics g) {
		if (GameStage.sFrame.phase != frameIndex)
			GameStage.sFrame.setAction(frameIndex);
		GameStage.sFrame.x = XOffset << 10;
		GameStage.sFrame.y = (YOffset - 32) << 10;
		GameStage.sFrame.paint(g, 0, 0);

	}

	/**
	 * Loads the title backdrop and builds the block and text sprites from animation 2 and the
	 * background sprite from animation 1.
	 */
	public static void loadHudSprites() {
		GameEngine.images[0] = ImageLoader.loadImage("/res/sptpng3.bin", 2);
		AnimationData.load(2, 2);

		GameStage.blockSprite = Sprite.create(2, AnimationData.get(2));
		GameStage.blockSprite.init();

		GameStage.textSprite = Sprite.create(2, AnimationData.get(2));
		GameStage.textSprite.init();

		AnimationData.load(1, 2);
		GameStage.bgSprite = Sprite.create(1, AnimationData.get(1));
		GameStage.bgSprite.init();
	}

	/**
	 * Stage 0 gets three army sprites for the opening sequence, later stages one; every map entry
	 * gets a city sprite and a route sprite, and the map image is loaded last.
	 */
	private static void loadBattleSprites() {

		AnimationData.load(30, 2);
		AnimationData.load(49, 2);

		GameStage.citySprites = new Sprite[GameStage.m_UnitPositions.length];
		GameStage.m_RouteSprites = new Sprite[GameStage.m_UnitPositions.length];

		int idx = 0;
		if (GameStage.stage == 0) {
			armySprites = new Sprite[3];

			for (idx = 0; idx < armySprites.length; idx++) {

				armySprites[idx] = Sprite.create(30, AnimationData.get(30));
				armySprites[idx].init();

			}
		} else {
			armySprites = new Sprite[1];

			armySprites[0] = Sprite.create(30, AnimationData.get(30));
			armySprites[0].init();
		}

		for (idx = 0; idx < GameStage.citySprites.length; idx++) {
			GameStage.citySprites[idx] = Sprite.create(30, AnimationData.get(30));
			GameStage.m_RouteSprites[idx] = Sprite.create(49, AnimationData.get(49));
			GameStage.citySprites[idx].init();
			GameStage.m_RouteSprites[idx].init();
		}

		GameStage.endImg = ImageLoader.loadImage("/res/sptpng4.bin", 7);

	}

	/**
	 * Drops the map image and sprite arrays so the memory can be reclaimed, and stops the music.
	 */
	private void releaseBattle() {
		GameStage.endImg = null;
		GameStage.citySprites = null;
		GameStage.m_RouteSprites = null;
		GameStage.armySprites = null;

		if (bSoundOn) {
			soundPlayer.setPlaying(false);
		}

	}

	/**
	 * Drops the title backdrop and sprites, and stops the music; bgSprite stays.
	 */
	private void releaseHud() {

		GameEngine.images[0] = null;

		GameStage.blockSprite = null;
		GameStage.textSprite = null;

		if (bSoundOn) {
			soundPlayer.setPlaying(false);
		}

	}

	/**
	 * Moves mLevel to the first level of the next stage; for example mLevel 12 becomes 16 with
	 * stage 3, and mLevel 5 becomes 11. Level 0 stays 0 with stage 0, and a value of 49 or more is
	 * left unchanged with stage as it was.
	 */
	private void computeLevel() {

		if (GameStage.mLevel == 0) {
			GameStage.stage = 0;

		} else if (GameStage.mLevel > 0 && GameStage.mLevel < 5) {
			GameStage.mLevel = 5;
			GameStage.stage = 1;
		} else if (GameStage.mLevel >= 5 && GameStage.mLevel < 11) {
			GameStage.mLevel = 11;
			GameStage.stage = 2;
		} else if (GameStage.mLevel >= 11 && GameStage.mLevel < 16) {
			GameStage.mLevel = 16;
			GameStage.stage = 3;
		} else if (GameStage.mLevel >= 16 && GameStage.mLevel < 22) {
			GameStage.mLevel = 22;
			GameStage.stage = 4;
		} else if (GameStage.mLevel >= 22 && GameStage.mLevel < 30) {
			GameStage.mLevel = 30;
			GameStage.stage = 5;
		} else if (GameStage.mLevel >= 30 && GameStage.mLevel < 37) {
			GameStage.mLevel = 37;
			GameStage.stage = 6;
		} else if (GameStage.mLevel >= 37 && GameStage.mLevel < 44) {
			GameStage.mLevel = 44;
			GameStage.stage = 7;
		} else if (GameStage.mLevel >= 44 && GameStage.mLevel < 49) {
			GameStage.mLevel = 49;
			GameStage.stage = 8;
		}
	}

	public final void flushCanvas() {
		this.gameCanvas.flushKeys();
	}

	/**
	 * Maps key states 4, 8, 65536 and 131072 to 2, 3, 0 and 1; any other state gives -10.
	 */
	public final int getDirection() {
		int direction = -10;

		switch (this.gameCanvas.getKeyState()) {
		case 4:
			direction = 2;
			break;
		case 8:
			direction = 3;
			break;
		case 65536:
			direction = 0;
			break;
		case 131072:
			direction = 1;
			break;
		default:
			break;
		}

		return direction;
	}

	/**
	 * true goes straight to play; false shows the payment screen from its first page.
	 */
	public final void enterOrExit(boolean enter) {
		if (enter) {
			GameStage.state = 5;
		} else {
			GameStage.state = 29;
			this.payScreen.reset();

		}
	}

	public final void restartGame() {
		loadHudSprites();
		Scene.m_nStage = 0;
		GameStage.state = 2;
	}

	/**
	 * Reads the integer application property FeeType to pick the order parameters; a value that is
	 * not a decimal integer makes parseInt throw, and values other than 0..2 start nothing.
	 */
	public final void purchaseByFeeType() {
		String strType = ((MIDlet) this.gameCanvas.midlet).getAppProperty("FeeType");
		int feeType = Integer.parseInt(strType);

		switch (feeType) {
		case 0:
			OrderClient.start(this.gameCanvas.midlet, "FEE_CODE_1", null, this);
			break;
		case 1:
			OrderClient.start(this.gameCanvas.midlet, "FEE_CODE_2", "FEE_CHANNEL", this);
			break;
		case 2:
			OrderClient.start(this.gameCanvas.midlet, "FEE_CODE_3", "FEE_CHANNEL", this);
			break;
		}

	}

	/**
	 * The key is not used; the text goes to the pay screen.
	 */
	public final void showMessage(int key, String message) {
		this.payScreen.showInfo(message);
	}

	/**
	 * Result 1 writes the fee record, which lets later levels start from the loading screen.
	 */
	public final void onPayResult(final int resultId, final String message) {
		StringBuffer messageText = new StringBuffer();
		if (resultId == 1) {
			this.feeStore.write(new byte[] { 1 }, 1);
			messageText.append("本次消费10元.");
		}
		messageText.append(message);

		this.payScreen.showPrompt(messageText.toString());
	}

	/**
	 * platformRequest returns true when the MIDlet has to exit before the request can be served,
	 * in which case it exits; any exception from the request is ignored.
	 */
	private void openUrl(final boolean notifyDestroy, final String url) {
		try {
			if (this.gameCanvas.midlet.platformRequest(url) || notifyDestroy) {
				this.gameCanvas.midlet.notifyDestroyed();
			}
		} catch (final Exception exception) {
		}
		if (notifyDestroy)
			this.gameCanvas.midlet.notifyDestroyed();
	}

	/**
	 * Opens a yes/no popup for the given index with the first option preselected.
	 */
	static void openYesNo(GameStage owner, int index) {
		owner.popupButtonPos = index;
		owner.showTopScreen = true;
		owner.popupOptions = new String[2];
		owner.popupOptions[0] = "是";
		owner.popupOptions[1] = "否";
		DrawUtil.confirmIndex = 0;
	}

	static byte getRetryTimer(GameStage owner) {
		return owner.alertTimer;
	}

	static String getAlertText(GameStage owner) {
		return owner.alertText;
	}

	/**
	 * Post-decrement: with the timer at 6 this returns 6 and leaves 5.
	 */
	static byte countDownRetry(GameStage owner) {
		return owner.alertTimer--;
	}

}
