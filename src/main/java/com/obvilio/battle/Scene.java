/*
 * Runs one battle level: it loads the level's scene data in steps, keeps reusable sprites in
 * per-type pools, updates actors and events each frame, steps a story script, and draws the map,
 * depth-sorted sprites, shelters and HUD. load must be called with step 0, 1 and 2 in that order,
 * because step 0 opens the level entry and keeps the stream in the static field is, and steps 1
 * and 2 keep reading from it before building pools, shelters and the story. Most state is static
 * and reached through current, the single Scene that load step 0 replaces. updateActors does logic
 * only when state is 0, while render draws for states 0 to 5 and also advances timers such as
 * flashes, buffs, fades and the countdown. Script commands run from runScript, which keeps the
 * current command index across frames and returns as soon as one command is still waiting.
 */
package com.obvilio.battle;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.obvilio.common.Resources;
import com.obvilio.common.TipInfo;
import com.obvilio.engine.AnimationData;
import com.obvilio.engine.Engine;
import com.obvilio.engine.FrameSet;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.Renderable;
import com.obvilio.engine.Shelter;
import com.obvilio.engine.TileMap;
import com.obvilio.story.Command;
import com.obvilio.story.Script;
import com.obvilio.ui.TextBox;
import com.obvilio.util.DrawUtil;
import com.obvilio.util.ImageLoader;
import com.obvilio.util.SoundPlayer;

public final class Scene implements Engine {
    /**
     * Indexed by pool type, 70 entries. Each non-null entry is a fixed array of prebuilt sprites.
     * A sprite counts as free while its active flag is false, and spawnActor takes the first free
     * one instead of allocating.
     */
    public static Sprite[][] spritePools;
    /**
     * One flag per scripted actor slot. releaseActor sets it when the released actor reports it
     * cannot respawn, and after that spawnActor refuses that slot. resetActors clears every flag.
     */
    private static boolean[] spawnBlocked;
    /**
     * One flag per event record, set when the event fires so that the hero standing in its area
     * again does not retrigger it. Helper events of type 0 or 2, and exit events that are not yet
     * allowed, leave it unset, so they are checked again on later frames.
     */
    private static boolean[] eventDone;
    /**
     * Slots 0 to actorCount - 1 belong to the scripted actors with the same index in actorScripts,
     * and slot 0 becomes the hero in resetActors. The 20 extra slots after them take actors
     * spawned at run time with slot -1.
     */
    public static Sprite[] actors;
    /**
     * Rebuilt from the non-null actors on each logic frame, then sorted in place by render;
     * drawCount gives how many leading entries are valid.
     */
    private static Sprite[] drawList;
    /**
     * One row per pool the level needs, filled in load step 1. Column 0 is the pool type and
     * column 1 the pool size, which is the sum of two bytes read from the scene data.
     */
    private static int[][] idTable;
    /**
     * Raw event records. Byte 0 is read as the kind, bytes 2 and 4 as an x and y, and bytes 14 to
     * 21 as the trigger rectangle left, top, right and bottom (two bytes each). Bytes 22 and 23
     * hold kind-specific values, and byte 27 is the wave count of kind 2 events.
     */
    private static byte[][] eventScripts;
    /**
     * Raw records of the scripted actors, one per slot. Byte 0 names the pool type that spawnActor
     * uses when it is called with a negative type.
     */
    public static byte[][] actorScripts;
    public static int actorCount;
    private static int drawCount;
    private static int poolCount = 0;
    /**
     * Id of the level loaded by load, or -1 when none is loaded; resetProgress sets it back to -1.
     */
    public static int level;
    /**
     * Scene sub-state. At 0 updateActors runs, and for 0 to 5 render draws the play view. State 4
     * adds the menu bar and state 5 the dialog box.
     */
    public static int state;
    /** GameStage's step counter within its current state (loading steps, title slide, map sequence). */
    public static int m_nStage;
    private static byte frameBlank = 0;
    /**
     * Index into frameSets[1] of the icon drawn at the hero's level number in the HUD.
     */
    private static byte frameLevelIcon = 17;
    /**
     * Corner piece that drawLabel draws four times, each with a different combination of the two
     * high flag bits.
     */
    private static byte frameLabelCorner = 4;
    /**
     * frameSoftLeft and frameSoftRight are drawn at the bottom-left and bottom-right corners of
     * the battle HUD.
     */
    private static byte frameSoftLeft = 3;
    private static byte frameSoftRight = 2;
    /**
     * Drawn at each of the four screen corners by drawFrame.
     */
    private static byte frameCorner = 1;
    public static byte menuFrame = 18;
    public static byte selectFrame = 19;
    public static byte panelFrame = 27;
    public static byte titleFrame = 20;
    public static byte itemFrame = 5;
    private GameStage stage;
    public TileMap map;
    private Sprite hero;
    /**
     * Zero when idle. Once the task target is gone, checkTask drives it through -4, -1, -2 and -3
     * and back to 0. render draws the story bars only while story mode is on and this value is
     * positive.
     */
    public static int transitionPhase;
    /**
     * Frames of screen flash left. drawFlash decrements it, and while it is positive render paints
     * only the renderables that report being highlighted.
     */
    public static int flashFrames;
    private static int flashColor;
    /**
     * Enemy whose health bar, shield bar and stance name fill the bottom of the HUD; render clears
     * it once its hp is 0 or less.
     */
    public static GameConfig targetMonster;
    private static String[] stanceNames;
    private static String toastText;
    public static int toastFrames;
    /**
     * Each row holds the three line colors of one bar segment, drawn top to bottom by
     * drawColorRows, and a bar shows at most as many segments as its table has rows. The hp and mp
     * tables have three rows and the exp table has two.
     */
    private static int[][] hpBarColors;
    private static int[][] mpBarColors;
    private static int[][] barBorderColors;
    private static int[][] expBarColors;
    /**
     * Width in pixels of the hero's trailing health bar. render lowers it 2 pixels a frame toward
     * the real width, raises it at once when health rises, and drops it to 0 when health is 0.
     */
    private static int hpLagWidth;
    /**
     * Set when an exit event starts loading the next level. The same updateActors call then stops
     * scanning events and returns before moving any actor.
     */
    public static boolean stageTriggered;
    /**
     * Index of the last wave event to fire; updateActors reads its bytes 22 and 23 for the enemy
     * count and pool type of each wave.
     */
    private int eventActor;
    /**
     * Arrival actor, from pool 33, that plays before a helper appears. pendingX, pendingY and
     * pendingType keep the event's data until it finishes; for helper type 1, pendingX holds the
     * side flag instead of an x position.
     */
    private static Sprite pendingActor;
    private static int pendingX;
    private static int pendingY;
    private static int pendingType;
    /**
     * Helper fighters; only index 0 is set here. While it is non-null, type 0 and 2 helper events
     * cannot start another arrival.
     */
    public static Fighter[] helpers;
    /**
     * Set by the passLevelCaptor command. Exit events (kind 0) fire only while it is set, and
     * firing clears it. resetActors also reads it to decide where the script resumes.
     */
    private boolean levelPassReady;
    /**
     * Loaded by loadAssets steps 2 and 3. Index 1 supplies the HUD and label frames, and index 2
     * the skill icon and the gauge size.
     */
    public static FrameSet[] frameSets;
    private static Image tileImage;
    public static Image overlayImage;
    private static final String[] sounds;
    /**
     * The scene that updateActors, render and the script work on; load step 0 replaces it with a
     * new instance.
     */
    public static Scene current;
    /**
     * Open scene-data stream, kept between load steps 0, 1 and 2 and set back to null at the end
     * of step 2.
     */
    private static InputStream is;
    /**
     * Script command names. runScript compares each command's name against these by index, and
     * resetActors looks for indexes 8, 12, 13 and 16.
     */
    private static final String[] commandNames;
    public boolean tipShown;
    /**
     * While set, render counts countdownSeconds down each time more than 1000 ms have passed since
     * lastTickMillis, and shows the remaining time. The task command starts and ends it.
     */
    public static boolean timedMode;
    public static int countdownSeconds;
    /**
     * Boss held by the BossHpLow command between frames. It is taken from the slot in the
     * command's first argument and cleared once the condition is met.
     */
    private GameConfig watchedBoss = null;
    private static int visibleEnemies;
    /**
     * Waves left for the current wave event; the spawn block in updateActors decrements it once
     * per wave.
     */
    private static int spawnWaves;
    /**
     * nowMillis and lastTickMillis are shared: render's countdown and checkTask's phase -4 delay
     * both read and overwrite them.
     */
    public static long nowMillis;
    public static long now, splashStart;
    public static long lastTickMillis;
    public static int taskTarget;
    private int fadeFrame;
    private boolean fading;
    /**
     * moveTargets, turnActors and timedActors keep the actors of the moveActor, actionActor and
     * magic commands across frames. The matching started flags tell a command's first run from its
     * later polling runs, and getItem also uses moveStarted.
     */
    private Unit[] moveTargets;
    private Unit[] turnActors;
    private Unit[] timedActors;
    private boolean moveStarted;
    private boolean turnStarted;
    private boolean timedStarted;
    /**
     * Set by wave events (kinds 1 and 2). It is cleared by the spawn block once no waves remain,
     * or by the captorWait command.
     */
    private boolean spawnPending;
    /**
     * Set when the last page of a dialog is reached; the next run of the dialog command clears it
     * and lets the script go on.
     */
    public boolean dialogOpen;
    /**
     * Shelters built from kind 10 events in load step 2 and sorted by depth; only the first
     * shelterCount entries are valid.
     */
    private Shelter[] shelters = new Shelter[20];
    private int shelterCount;
    /**
     * Merge of the sorted sprites and the shelters, rebuilt by render each frame and sized 20 more
     * than drawList.
     */
    private Renderable[] renderList;
    private int renderCount;
    /**
     * Frames of view shake left and the pixel step of each shift. setSlowMotion sets them and the
     * end of updateActors uses them.
     */
    public static int slowFrames;
    private static int slowStep;
    /**
     * Story script, and the index of the command that runScript resumes from.
     */
    private Script story;
    private int storyIndex;

    static {
        level = -1;
        // 70 pool types; idTable rows only hold the level's pools but are sized to the same count.
        spritePools = new Sprite[70][];
        idTable = new int[70][2];
        flashColor = 16777215;
        stanceNames = new String[]{"", "\u51b2\u950b", "\u52c7\u731b", "\u575a\u5b88", "\u6b7b\u6597", "\u9ad8\u6602"};
        hpBarColors = new int[][]{{16383857, 16766506, 16748842}, {15138787, 2096896, 47872}, {15202303, 2343423, 297443}};
        mpBarColors = new int[][]{{16383857, 16766506, 16748842}, {15138787, 2096896, 2337046}, {15202303, 2343423, 297443}};
        barBorderColors = new int[][]{{16748585, 16711680, 16711680}, {16748585, 16711680, 16711680}, {16748585, 16711680, 16711680}};
        expBarColors = new int[][]{{5036543, 7245311, 2374573}, {13303295, 3857663, 36266}};
        pendingActor = null;
        pendingType = -1;
        helpers = new Fighter[]{null, null, null};
        frameSets = new FrameSet[4];
        sounds = new String[]{"audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi", "audio/midi",
                "audio/midi", "audio/midi"};
        // A scene exists before any load so that static code can reach current; load step 0
        // replaces it.
        current = new Scene();
        is = null;
        commandNames = new String[]{"moveActor", "actionActor", "magic", "moveMain", "ai", "move", "getItem", "dialog", "task",
                "unlock", "captorWait", "captorCreateEnemy", "disactiveEnemy", "passLevelCaptor", "getMagic",
                "abilityUp", "BossHpLow", "idle", "drawTip", "conditionTouchOff", "enterToHelp"};
        visibleEnemies = 5;
        spawnWaves = 0;
        taskTarget = -1;
    }

    /**
     * Refreshes the map and flushes the stage canvas without moving the view.
     */
    public final void reset() {
        map.refresh();
        stage.flushCanvas();
    }

    public final Sprite getHero() {
        return hero;
    }

    /**
     * Returns the stage's engine, which acts as the camera. Its x and y are scaled by 1024
     * (shifted 10 bits), like sprite positions.
     */
    public final GameEngine getCamera() {
        return stage.getEngine();
    }

    /**
     * After the last level: the campaign starts again from the first level, with no level loaded.
     */
    public static void resetProgress() {
        GameStage.mLevel = 0;
        GameStage.stage = 0;
        level = -1;
    }

    public final GameStage getGame() {
        return stage;
    }

    public final TileMap getMap() {
        return map;
    }

    /**
     * Runs one logic frame while state is 0. It checks event triggers against the hero, turns a
     * finished arrival actor into a helper, moves or animates actors, moves the camera, runs the
     * script, spawns waves, shakes the view and keeps the level music playing. Other states do
     * nothing here.
     */
    public final void updateActors() {
        switch (state) {
            case 0: {
                int eventCount = eventDone.length;
                for (int i = 0; i < eventCount; i++) {
                    // Each record's trigger rectangle is tested against the hero, and an event
                    // fires only while it is not yet marked done.
                    byte event = (byte) i;
                    int x = Resources.readInt(eventScripts[event], 2, 2);
                    int y = Resources.readInt(eventScripts[event], 4, 2);
                    int left = Resources.readInt(eventScripts[event], 14, 2);
                    int top = Resources.readInt(eventScripts[event], 16, 2);
                    int right = Resources.readInt(eventScripts[event], 18, 2);
                    int bottom = Resources.readInt(eventScripts[event], 20, 2);
                    if (hero.intersects(left, top, right, bottom) && !eventDone[event]) {
                        switch (Resources.readInt(eventScripts[event], 0, 1)) {
                            case 0:
                                // Exit event. It fires only after passLevelCaptor has set
                                // levelPassReady and while the hero is not raging. Byte 22 becomes
                                // the next level id, and loading starts behind a fade.
                                if (levelPassReady && !Sprite.hero.raging) {
                                    levelPassReady = false;
                                    eventDone[event] = true;
                                    GameStage.mLevel = Resources.readInt(eventScripts[event], 22, 1);
                                    DrawUtil.startFade(0xFF000000);
                                    stage.startLoading();
                                    stageTriggered = true;
                                }
                                break;
                            // Kind 1 only sets spawnPending and leaves spawnWaves as it is. So
                            // when spawnWaves is 0, the spawn block clears it again on this same
                            // frame, after runScript has had a chance to see it.
                            case 1:
                                eventDone[event] = true;
                                spawnPending = true;
                                break;
                            // Kind 2 records itself as the wave source and takes the number of
                            // waves from byte 27.
                            case 2:
                                eventDone[event] = true;
                                eventActor = event;
                                spawnPending = true;
                                spawnWaves = Resources.readInt(eventScripts[event], 27, 1);
                                break;
                            // Helper event: byte 22 picks the helper type. Types 0 and 2 place the
                            // arrival actor at the event point, and only when no arrival is in
                            // progress and no helper exists yet; the event stays armed until that
                            // happens.
                            case 4: {
                                int helpType;
                                switch (helpType = Resources.readInt(eventScripts[event], 22, 1)) {
                                    case 0:
                                    case 2:
                                        if (pendingActor == null && helpers[0] == null && (pendingActor = spawnActor(33, -1)) != null) {
                                            pendingActor.placeAt(0, x, y);
                                            pendingX = x;
                                            pendingY = y;
                                            pendingActor.active = true;
                                            pendingType = helpType;
                                        }
                                        break;
                                    // Type 1 marks the event done whether or not an arrival
                                    // starts. Byte 23 picks the side: 0 places the arrival 100
                                    // pixels right of the event point, and any other value places
                                    // it 100 pixels left.
                                    case 1:
                                        eventDone[event] = true;
                                        if (pendingActor == null && (pendingActor = spawnActor(33, -1)) != null) {
                                            int side;
                                            if ((side = Resources.readInt(eventScripts[event], 23, 1)) == 0) {
                                                pendingActor.placeAt(0, x + 120 - 20, y);
                                            } else {
                                                pendingActor.placeAt(0, x - 120 + 20, y);
                                            }
                                            // for this type the side is kept in place of the x position
                                            pendingX = side;
                                            pendingY = y;
                                            pendingActor.active = true;
                                            pendingType = helpType;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // An exit has started loading, so the remaining events are not checked.
                    if (stageTriggered) {
                        break;
                    }
                }
                // Once the arrival animation ends, the helper itself is spawned according to its
                // type, and the arrival actor is stopped and released.
                if (pendingActor != null && pendingActor.isFinished()) {
                    switch (pendingType) {
                        case 0:
                            helpers[0] = (Fighter) spawnActor(24, -1);
                            if (helpers[0] != null) {
                                // pendingX is in pixels and the hero's x is scaled by 1024, so the
                                // shift by 10 puts them on the same scale. When the event point is
                                // left of the hero, the helper starts 130 pixels left and 130
                                // pixels up and moves right and down. Otherwise it starts 130
                                // pixels right and moves left and down.
                                if (pendingX << 10 < Sprite.hero.x) {
                                    helpers[0].placeAt(2, pendingX - 120 - 10, pendingY - 120 - 10);
                                    helpers[0].velocityX = Sprite.baseSpeed;
                                    helpers[0].velocityY = Sprite.baseSpeed;
                                } else {
                                    helpers[0].placeAt(2 | Integer.MIN_VALUE & 0xf0000000, pendingX + 120 + 10, pendingY - 120 - 10);
                                    helpers[0].velocityX = -Sprite.baseSpeed;
                                    helpers[0].velocityY = Sprite.baseSpeed;
                                }
                                // groundY is where the falling helper lands, and the sort in
                                // render uses it as the depth of modes 23 and 24.
                                helpers[0].groundY = pendingY << 10;
                                helpers[0].active = true;
                                helpers[0].state = 21;
                                helpers[0].target = null;
                            }
                            break;
                        // Type 1 fighter enters horizontally, 130 pixels beside the hero on the
                        // side given by the stored side flag, and moves toward him.
                        case 1: {
                            Fighter fighter;
                            if ((fighter = (Fighter) spawnActor(12, -1)) != null) {
                                if (pendingX == 0) {
                                    fighter.placeAt(1, (Sprite.hero.x >> 10) + 120 + 10, pendingY);
                                    fighter.velocityX = -Sprite.baseSpeed;
                                } else {
                                    fighter.placeAt(1 | 0x80000000 & 0xf0000000, (Sprite.hero.x >> 10) - 120 - 10, pendingY);
                                    fighter.velocityX = Sprite.baseSpeed;
                                }
                                fighter.groundY = pendingY << 10;
                                fighter.active = true;
                                fighter.state = -1;
                                fighter.target = null;
                            }
                            break;
                        }
                        // Type 2 drops straight down from 144 pixels above the event point.
                        case 2: {
                            Fighter fighter = (Fighter) spawnActor(23, -1);
                            helpers[0] = fighter;
                            if (fighter != null) {
                                fighter.groundY = pendingY << 10;
                                fighter.placeAt(2, pendingX, pendingY - 144);
                                fighter.velocityY = Sprite.baseSpeed;
                                fighter.active = true;
                                fighter.state = 14;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Clearing pendingActor lets the next helper event start.
                    pendingActor.stop();
                    pendingActor = null;
                }
                // Nothing else runs on a frame that started loading a level.
                if (stageTriggered) {
                    return;
                }
                drawCount = 0;
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i] != null) {
                        drawList[drawCount++] = actors[i];
                    }
                }
                for (int i = 0; i < drawCount; i++) {
                    if (drawList[i].active) {
                        // Actors in modes 18, 22, 23, 31, 34 and 44 always act and update. Other
                        // actors act only outside story mode. During story mode they just animate,
                        // and only while motionState is 0, so scripted commands control them.
                        switch (drawList[i].mode) {
                            case 18:
                            case 22:
                            case 23:
                            case 31:
                            case 34:
                            case 44:
                                drawList[i].act();
                                drawList[i].update();
                                break;
                            default:
                                if (!GameConfig.storyMode) {
                                    drawList[i].act();
                                    drawList[i].update();
                                    break;
                                }
                                if (drawList[i].motionState == 0) {
                                    drawList[i].animate();
                                }
                                break;
                        }
                    }
                }
                // The camera follows the hero within the map size, and the map view in pixels is
                // the camera position shifted back by 10 bits.
                GameEngine camera = stage.getEngine();
                camera.follow(hero, map.getWidth(), map.getHeight());
                map.setView(camera.x >> 10, camera.y >> 10);
                // The script runs after actors have moved, so its checks see this frame's
                // positions and deaths.
                runScript();
                // A new wave spawns only while fewer than 2 enemies are inside the map. For
                // example, with 3 waves and byte 22 equal to 4, each time the count drops under 2
                // another 4 enemies come from the pool in byte 23. After the third wave, the next
                // frame clears spawnPending.
                if (spawnPending) {
                    if (spawnWaves > 0) {
                        int event = eventActor;
                        if ((visibleEnemies = countVisibleEnemies()) < 2) {
                            spawnWaves--;
                            int enemyCount = Resources.readInt(eventScripts[event], 22, 1);
                            int poolType = Resources.readInt(eventScripts[event], 23, 1);
                            for (int i = 0; i < enemyCount; i++) {
                                GameConfig enemy;
                                // If the pool runs out, the rest of that wave is skipped; each
                                // enemy returned is passed its index within the wave.
                                if ((enemy = (GameConfig) spawnActor(poolType, -1)) != null) {
                                    enemy.initWave(eventScripts[event], i);
                                }
                            }
                        }
                    } else {
                        spawnPending = false;
                    }
                }
                // The view shifts by slowStep pixels on both axes. It moves forward when the
                // decremented count is even and back when it is odd; with setSlowMotion(9, 1), the
                // counts 8, 6, 4, 2 and 0 shift forward and 7, 5, 3 and 1 shift back.
                if (slowFrames > 0) {
                    // shift the view back and forth on alternate frames
                    GameEngine shakeCamera = stage.getEngine();
                    if ((--slowFrames & 1) == 0) {
                        shakeCamera.x += slowStep << 10;
                        map.viewX += slowStep;
                        shakeCamera.y += slowStep << 10;
                        map.viewY += slowStep;
                    } else {
                        shakeCamera.x -= slowStep << 10;
                        map.viewX -= slowStep;
                        shakeCamera.y -= slowStep << 10;
                        map.viewY -= slowStep;
                    }
                }
                // Music is requested every frame for the current level id, and musicForLevel also
                // updates GameStage.m_nSound.
                map.update();
                if (GameStage.bSoundOn) {
                    GameStage.soundPlayer.play(musicForLevel(GameStage.mLevel), 1);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Sets GameStage.m_nSound as a side effect and returns the track. Stages outside every range
     * set type -1 but still play track 3.
     */
    public static int musicForLevel(int stageId) {
        if (stageId == -2) {
            GameStage.m_nSound = 1;
            return 1;
        }
        if (stageId == -1) {
            GameStage.m_nSound = 2;
            return 2;
        }
        // For example, stage 12 falls in 11 to 15 and plays track 3, while stage 45 falls in 44 to
        // 48 and plays track 4.
        if (stageId >= 0 && stageId <= 4 || stageId >= 11 && stageId <= 15 || stageId >= 30 && stageId <= 36) {
            GameStage.m_nSound = 3;
            return 3;
        }
        if (stageId >= 5 && stageId <= 10 || stageId >= 44 && stageId <= 48) {
            GameStage.m_nSound = 4;
            return 4;
        }
        if (stageId >= 22 && stageId <= 29 || stageId >= 37 && stageId <= 43) {
            GameStage.m_nSound = 5;
            return 5;
        }
        if (stageId >= 16 && stageId <= 21 || stageId >= 49 && stageId <= 53) {
            GameStage.m_nSound = 6;
            return 6;
        }
        GameStage.m_nSound = -1;
        return 3;
    }

    public static void setFlash(int frames, int color) {
        flashFrames = frames;
        flashColor = color;
    }

    /**
     * On each frame where the decremented flashFrames is even, fills the play area below the
     * 32-pixel top bar with flashColor. On odd frames it fills with a fixed color only when the
     * hero has no hp left. Once the flash is over, a level-up fills every other counter tick with
     * another color. The clip set here stays in force for the caller.
     */
    public final void drawFlash(Graphics graphics) {
        if (flashFrames > 0) {
            if ((--flashFrames & 1) == 0) {
                graphics.setClip(0, 32, 240, 288);
                graphics.setColor(flashColor);
                graphics.fillRect(0, 32, 240, 288);
                return;
            }
            if (Sprite.hero.hp <= 0) {
                graphics.setClip(0, 32, 240, 288);
                graphics.setColor(16777215);
                graphics.fillRect(0, 32, 240, 288);
                return;
            }
        } else if (Sprite.hero.levelingUp && GameStage.counter % 2 == 0) {
            graphics.setClip(0, 32, 240, 288);
            graphics.setColor(16774023);
            graphics.fillRect(0, 32, 240, 288);
        }
    }

    /**
     * Draws the map, then for states 0 to 5: the flash, all sprites and shelters in depth order,
     * floating texts, effects, the fade, either the story bars or the HUD, the level-up sequence,
     * the countdown and the toast. In states 4 and 5 it adds the menu bar or the dialog. Several
     * timers are advanced here, so they run once per drawn frame.
     */
    public final void render(Graphics graphics) {
        map.draw(graphics);
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5: {
                drawFlash(graphics);
                // order sprites by layer, then by depth
                for (int i = 0; i < drawCount - 1; i++) {
                    int best = i;
                    for (int j = i + 1; j < drawCount; j++) {
                        Sprite candidate = drawList[j];
                        Sprite chosen = drawList[best];
                        boolean before;
                        if (candidate != null && chosen != null) {
                            int candidateDepth;
                            // Modes 23 and 24 are fighters that may be in the air, so their
                            // groundY is used as depth instead of baseY.
                            if (candidate.mode != 23 && candidate.mode != 24) {
                                candidateDepth = candidate.baseY;
                            } else {
                                candidateDepth = ((Fighter) candidate).groundY;
                            }
                            int chosenDepth;
                            if (chosen.mode != 23 && chosen.mode != 24) {
                                chosenDepth = chosen.baseY;
                            } else {
                                chosenDepth = ((Fighter) chosen).groundY;
                            }
                            // A lower layer comes first, and within a layer the smaller depth
                            // comes first. Null entries are never picked.
                            before = candidate.layer < chosen.layer || candidate.layer <= chosen.layer && candidateDepth < chosenDepth;
                        } else {
                            before = false;
                        }
                        if (before) {
                            best = j;
                        }
                    }
                    if (i != best) {
                        Sprite swap = drawList[i];
                        drawList[i] = drawList[best];
                        drawList[best] = swap;
                    }
                }
                // merge the sorted sprites and shelters into one draw order
                renderCount = 0;
                int spriteIndex = 0;
                int shelterIndex = 0;
                int shelterTotal = shelterCount;
                while (spriteIndex < drawCount && shelterIndex < shelterTotal) {
                    // Both lists are in ascending depth. On equal depth the sprite goes before the
                    // shelter, so the shelter paints over it.
                    if (drawList[spriteIndex].getDrawDepth() <= shelters[shelterIndex].getDepth()) {
                        renderList[renderCount++] = drawList[spriteIndex++];
                        continue;
                    }
                    renderList[renderCount++] = shelters[shelterIndex++];
                }
                if (spriteIndex < drawCount) {
                    System.arraycopy(drawList, spriteIndex, renderList, renderCount, drawCount - spriteIndex);
                    renderCount += drawCount - spriteIndex;
                }
                if (shelterIndex < shelterTotal) {
                    System.arraycopy(shelters, shelterIndex, renderList, renderCount, shelterTotal - shelterIndex);
                    renderCount += shelterTotal - shelterIndex;
                }
                GameEngine camera = stage.getEngine();
                int viewX = camera.x >> 10;
                int viewY = camera.y >> 10;
                // While a flash or level-up is shown, only highlighted renderables are painted, so
                // they stand out over the fill.
                for (int i = 0; i < renderCount; i++) {
                    if (flashFrames <= 0 && !Sprite.hero.levelingUp) {
                        renderList[i].paint(graphics, viewX, viewY);
                    } else if (renderList[i].isHighlighted()) {
                        renderList[i].paint(graphics, viewX, viewY);
                    }
                }
                // afterDraw runs for every sprite, including those the highlight filter skipped.
                for (int i = 0; i < drawCount; i++) {
                    drawList[i].afterDraw();
                }
                // Each live text moves up 2 pixels a frame and alternates between two colors. When
                // its lifetime runs out, its slot is found through its style value and emptied.
                for (int i = 0; i < Sprite.hero.floatingTexts.length; i++) {
                    if (Sprite.hero.floatingTexts[i] != null) {
                        FloatingText text = Sprite.hero.floatingTexts[i];
                        if (text.lifetime > 0) {
                            if (text.lifetime % 2 == 0) {
                                DrawUtil.drawOutlined(graphics, text.text, text.x, text.y, Graphics.HCENTER | Graphics.BOTTOM, 0, 16775386);
                                text.y -= 2;
                            } else {
                                DrawUtil.drawOutlined(graphics, text.text, text.x, text.y, Graphics.HCENTER | Graphics.BOTTOM, 0, 16744002);
                                text.y -= 2;
                            }
                            text.lifetime--;
                        } else {
                            Sprite.hero.floatingTexts[text.style] = null;
                        }
                    }
                }
                if (Sprite.hero.showEffect) {
                    Sprite.hero.drawEffect(graphics);
                }
                // The fade draws one frame of animation 13 per render. Frames 2 to 4 add
                // horizontal lines around y 144, and frame 2 plays sound 7 without looping.
                // checkTask ends the fade once fadeFrame passes 20.
                if (fading) {
                    AnimationData.get(13).draw(graphics, 120, 160, 1, fadeFrame, 0);
                    switch (fadeFrame) {
                        case 2:
                            if (GameStage.bSoundOn) {
                                GameStage.soundPlayer.setLooping(false);
                                GameStage.soundPlayer.play(7, 1);
                            }
                            graphics.setColor(16777215);
                            graphics.drawLine(0, 144, 240, 144);
                            break;
                        case 3:
                            graphics.setColor(16777215);
                            graphics.drawLine(0, 142, 240, 142);
                            graphics.drawLine(0, 145, 240, 145);
                            graphics.setColor(10023152);
                            graphics.drawLine(0, 143, 240, 143);
                            graphics.drawLine(0, 144, 240, 144);
                            break;
                        case 4:
                            graphics.setColor(16777215);
                            graphics.drawLine(0, 144, 240, 144);
                            break;
                        default:
                            break;
                    }
                    fadeFrame++;
                }
                // In story mode with a positive transitionPhase, 32-pixel bars cover the top and
                // bottom, and the label blinks off on every tenth counter tick.
                if (GameConfig.storyMode && transitionPhase > 0) {
                    tileBackground(graphics, 0, 0, 240, 32);
                    graphics.setColor(6898220);
                    graphics.drawLine(0, 32, 240, 32);
                    tileBackground(graphics, 0, 288, 240, 32);
                    graphics.setColor(6898220);
                    graphics.drawLine(0, 288, 240, 288);
                    if (GameStage.counter % 10 != 0) {
                        DrawUtil.drawOutlined(graphics, "\u5267  \u60c5", 120,
                                (32 - (GameEngine.fontHeight - 1)) / 2, Graphics.HCENTER | Graphics.TOP, 0, 16755234);
                    }
                } else {
                    // The HUD height is the height of frame 0 of frameSets[1] plus 4 pixels.
                    int hudHeight = frameSets[1].getHeight(0) + 4;
                    tileBackground(graphics, 0, 0, 240, hudHeight);
                    frameSets[1].draw(graphics, 1, 2, 0);
                    graphics.setColor(6898220);
                    graphics.drawLine(0, hudHeight, 240, hudHeight);
                    DrawUtil.drawNumber(graphics, frameSets[1], 48, 23, Sprite.hero.gold[0], false);
                    DrawUtil.drawNumber(graphics, frameSets[1], 199, 19, Sprite.hero.stats[4], false);
                    frameSets[1].draw(graphics, 199, 16, frameLevelIcon);
                    // The gauge height is the icon height minus 4, scaled by charge over maximum:
                    // with a 24-pixel icon, charge 30 and maximum 60, it fills 10 pixels. The
                    // charge is clamped to the maximum first, and it is forced to 0 in story mode.
                    frameSets[2].draw(graphics, 217, 12, SkillInfo.getCategory(Sprite.hero.skill));
                    if (GameConfig.storyMode) {
                        DrawUtil.drawGauge(graphics, 219, 15, frameSets[2].getWidth(0) - 4, 0);
                        Sprite.hero.skillCharge = 0;
                    } else {
                        if (Sprite.hero.skillCharge > Sprite.hero.getSkillMax(Sprite.hero.skill)) {
                            Sprite.hero.skillCharge = Sprite.hero.getSkillMax(Sprite.hero.skill);
                        }
                        DrawUtil.drawGauge(graphics, 219, 15, frameSets[2].getWidth(0) - 4,
                                (frameSets[2].getHeight(0) - 4) * Sprite.hero.skillCharge / Sprite.hero.getSkillMax(Sprite.hero.skill));
                    }
                    graphics.setClip(0, 0, 240, 320);
                    // Each 100 hp maps to 117 pixels, one bar segment. At 250 hp the width is 292,
                    // drawn as segments of 117, 117 and 58 pixels, each in the next color row over
                    // the last.
                    int hpWidth = Sprite.hero.hp * 117 / 100;
                    // the lag bar shrinks slowly toward the current hp
                    if (hpLagWidth > hpWidth) {
                        hpLagWidth -= 2;
                    } else {
                        hpLagWidth = hpWidth;
                    }
                    // At zero health the trailing bar disappears at once instead of shrinking.
                    if (hpWidth == 0) {
                        hpLagWidth = 0;
                    }
                    drawSegmentBar(graphics, 42, 8, 117, Sprite.hero.hp * 117 / 100, hpBarColors, true, hpLagWidth, barBorderColors);
                    // Rage below zero is clamped here. At 100 or more, while the hero is not
                    // raging, the bar blinks as a solid block on even counter ticks; otherwise 100
                    // rage maps to 85 pixels.
                    if (Sprite.hero.rage < 0) {
                        Sprite.hero.rage = 0;
                    }
                    if (Sprite.hero.rage >= 100 && !Sprite.hero.raging && GameStage.counter % 2 == 0) {
                        graphics.setColor(16777215);
                        graphics.fillRect(42, 16, 85, 3);
                    } else {
                        drawSegmentBar(graphics, 42, 16, 85, Sprite.hero.rage * 85 / 100, expBarColors, false, hpLagWidth, null);
                    }
                    // The experience line spans 65 pixels between the current level's base and the
                    // next threshold. With base 100, next 200 and 150 experience, it is 32 pixels
                    // long.
                    int expGained = Sprite.hero.exp - Sprite.hero.expBase;
                    int expSpan = Sprite.hero.expNext - Sprite.hero.expBase;
                    if (expGained != 0) {
                        graphics.setColor(16728837);
                        graphics.drawLine(51, 27, 51 + expGained * 65 / expSpan, 27);
                    }
                    // The power and guard buffs are counted down here, once per drawn frame, and
                    // switched off at zero.
                    if (Sprite.hero.powerUp) {
                        Sprite.hero.powerUpTime--;
                        if (Sprite.hero.powerUpTime <= 0) {
                            Sprite.hero.powerUpTime = 0;
                            Sprite.hero.powerUp = false;
                        }
                    }
                    if (Sprite.hero.guardUp) {
                        Sprite.hero.guardUpTime--;
                        if (Sprite.hero.guardUpTime <= 0) {
                            Sprite.hero.guardUpTime = 0;
                            Sprite.hero.guardUp = false;
                        }
                    }
                    // drawBarFill draws (time - 2) * 139 / 300 pixels, so a time of 302 fills the
                    // whole 139-pixel bar.
                    if (Sprite.hero.powerUp) {
                        drawBarFill(graphics, 4, 46, 139, 3, Sprite.hero.powerUpTime, 0, 16742080);
                    }
                    if (Sprite.hero.guardUp) {
                        drawBarFill(graphics, 4, 50, 139, 3, Sprite.hero.guardUpTime, 0, 7798750);
                    }
                    tileBackground(graphics, 0, 288, 240, 32);
                    graphics.setClip(0, 288, 240, 288);
                    graphics.setColor(6898220);
                    graphics.drawLine(0, 288, 240, 288);
                    // The target's bar uses 202 pixels per 300 hp. For example, 450 hp gives 303
                    // pixels, drawn as one full 202-pixel segment and a second segment of 101.
                    if (targetMonster != null) {
                        if (targetMonster.hp > 0) {
                            graphics.setColor(0);
                            graphics.fillRect(17, 293, 207, 5);
                            graphics.setColor(3551008);
                            graphics.drawRect(16, 292, 208, 6);
                            targetMonster.updateHpLag(targetMonster.hp * 202 / 300);
                            drawSegmentBar(graphics, 19, 294, 202, targetMonster.hp * 202 / 300, mpBarColors, true, targetMonster.hpLag, barBorderColors);
                            graphics.setColor(16748124);
                            graphics.fillRect(23, 301, targetMonster.shieldWidth, 4);
                            graphics.setColor(15809811);
                            // stance indexes stanceNames, 0 to 5, as set by abilityUp.
                            graphics.drawString(stanceNames[targetMonster.stance], 215, 315, Graphics.BOTTOM | Graphics.RIGHT);
                        } else {
                            targetMonster = null;
                        }
                    }
                    frameSets[1].draw(graphics, 3, 310, frameSoftLeft);
                    frameSets[1].draw(graphics, 227, 307, frameSoftRight);
                }
                // The level-up animation is stepped here, and on its frame 1 the view shakes and
                // an effect plays. When the animation ends, the hero leaves story mode, returns to
                // idle and gets a popup. From level 3 on a toast from Tips.levelUp is shown, and
                // every enemy is notified.
                if (Sprite.hero.levelingUp) {
                    Sprite.hero.animate();
                    if (Sprite.hero.frame == 1) {
                        setSlowMotion(9, 1);
                        Sprite.hero.playEffect(0, 31, Sprite.hero);
                    }
                    if (Sprite.hero.isFinished()) {
                        Sprite.hero.levelingUp = false;
                        GameConfig.storyMode = false;
                        Sprite.hero.changeAction(0, Sprite.hero.idleAction, Sprite.hero.facing);
                        FloatingText text = Sprite.hero.getPopup();
                        GameEngine levelCamera = stage.getEngine();
                        int cameraX = levelCamera.x >> 10;
                        int cameraY = levelCamera.y >> 10;
                        text.show("\u5347 \u7ea7 \uff01\uff01", (Sprite.hero.x >> 10) - cameraX + 2, (Sprite.hero.y >> 10) - cameraY - 5);
                        if (Sprite.hero.level > 2) {
                            showToast(Tips.levelUp[Sprite.hero.level - 3], 20);
                        }
                        for (int i = 0; i < actors.length; i++) {
                            if (actors[i] != null && actors[i].isEnemy()) {
                                ((GameConfig) actors[i]).onPlayerLevelUp();
                            }
                        }
                    }
                }
                // The countdown drops one second whenever more than 1000 ms have passed since the
                // last drop; this is checked only while drawing.
                if (timedMode) {
                    if ((nowMillis = System.currentTimeMillis()) - lastTickMillis > 1000L) {
                        lastTickMillis = nowMillis;
                        countdownSeconds--;
                    }
                    DrawUtil.drawOutlined(graphics, "\u5269\u4f59 " + countdownSeconds + " \u79d2", 240, 34, Graphics.TOP | Graphics.RIGHT, 0, 16736256);
                }
                drawToast(graphics);
                if (state == 4) {
                    stage.drawMenuBar(graphics);
                    stage.moveMenuCursor();
                }
                // Dialog: key code 16 continues. If the last page was already reached, the scene
                // returns to state 0 and GameStage to state 5, or GameStage goes to state 21 when
                // its subState is 4. Otherwise, if hasNextPage reports no further page, dialogOpen
                // is set, so the next key press closes the box and the dialog command ends.
                if (state == 5) {
                    DrawUtil.drawSpeaker(graphics, DrawUtil.dialogName, DrawUtil.dialogPortrait);
                    if (GameStage.counter % 10 != 0) {
                        DrawUtil.drawOutlined(graphics, "\u63095\u952e\u7ee7\u7eed", 120, 318, Graphics.HCENTER | Graphics.BOTTOM, 0, 16755234);
                    }
                    if (stage.gameCanvas.getKeyPressed() == 16) {
                        stage.gameCanvas.flushKeys();
                        stage.gameCanvas.resetKeys();
                        if (current.dialogOpen) {
                            if (stage.subState == 4) {
                                GameStage.state = 21;
                                return;
                            }
                            state = 0;
                            GameStage.state = 5;
                            return;
                        }
                        if (!current.dialogOpen && !DrawUtil.hasNextPage(GameEngine.textFont, 2)) {
                            current.dialogOpen = true;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * frames counts calls to drawToast, which shows the text and decrements the count once per
     * call.
     */
    public static void showToast(String text, int frames) {
        toastText = text;
        toastFrames = frames;
    }

    /**
     * Anchor bits RIGHT and BOTTOM move the box so that (x, y) becomes its right or
     * bottom edge.
     */
    public static void drawLabel(Graphics graphics, int x, int y, String text, int anchor) {
        graphics.setColor(4352);
        // The box is 10 pixels wider than the text on each side and 2 pixels taller than the font
        // height.
        int width = 20 + graphics.getFont().stringWidth(text);
        int height = 2 + GameEngine.fontHeight;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        graphics.fillRect(x, y, width, height);
        int cornerWidth = frameSets[1].getWidth(frameLabelCorner);
        frameSets[1].draw(graphics, x + cornerWidth, y - 1, frameLabelCorner | 0x80000000);
        frameSets[1].draw(graphics, x + cornerWidth, y + height + 1, frameLabelCorner | 0x80000000 | 0x40000000);
        frameSets[1].draw(graphics, x + cornerWidth + width - 2 * frameSets[1].getWidth(frameLabelCorner), y - 1, frameLabelCorner);
        frameSets[1].draw(graphics, x + cornerWidth + width - 2 * frameSets[1].getWidth(frameLabelCorner), y + height + 1, frameLabelCorner | 0x40000000);
        graphics.setColor(12485201);
        graphics.drawLine(x + 1, y + 5, x + 1, y + height - 5);
        graphics.drawLine(x + width - 2, y + 5, x + width - 2, y + height - 5);
        graphics.setColor(12483153);
        graphics.drawString(text, x + 10, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a black 139 by 3 track at x 4, and inside it a 1-pixel line whose length is (value -
     * 2) * 139 / 300.
     */
    private void drawBarFill(Graphics graphics, int x, int y, int width, int height, int value, int unused, int color) {
        graphics.setColor(0);
        graphics.fillRect(4, y, 139, 3);
        graphics.setColor(color);
        graphics.fillRect(5, y + 1, (value - 2) * 139 / 300, 1);
    }

    /**
     * Repeats tileImage across the area row by row, stepping by the image height on both axes,
     * until a row would start below the bottom edge. The clip is widened by one pixel to include
     * the last column and row, and it is reset to the full 240 by 320 screen at the end.
     */
    public static void tileBackground(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(x, y, width + 1, height + 1);
        int tileX = x;
        int tileY = y;
        int tileSize = tileImage.getHeight();
        while (true) {
            graphics.drawImage(tileImage, tileX, tileY, Graphics.TOP | Graphics.LEFT);
            if ((tileX += tileSize) > x + width) {
                tileX = x;
                if ((tileY += tileSize) > y + height) {
                    graphics.setClip(0, 0, 240, 320);
                    return;
                }
            }
        }
    }

    /**
     * Fills the whole 240 by 320 screen with the tile, outlines it, and draws the corner frame at
     * each corner with a different flag combination.
     */
    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        tileBackground(graphics, 0, 0, 240, 320);
        graphics.setColor(11301174);
        graphics.drawRect(0, 0, 239, 319);
        frameSets[1].draw(graphics, 0, 0, frameCorner);
        frameSets[1].draw(graphics, 0, 320, frameCorner | 0x40000000);
        frameSets[1].draw(graphics, 240, 0, frameCorner | 0x80000000);
        frameSets[1].draw(graphics, 240, 320, frameCorner | 0x80000000 | 0x40000000);
    }

    /**
     * Draws one horizontal line per color, with color i at y + i. Each line is length + 1 pixels
     * wide because drawLine includes both ends, and a length of 0 draws nothing.
     */
    private static void drawColorRows(Graphics graphics, int x, int y, int length, int[] colors) {
        if (length == 0) {
            return;
        }
        for (int row = colors.length - 1; row >= 0; row--) {
            graphics.setColor(colors[row]);
            graphics.drawLine(x, y + row, x + length, y + row);
        }
    }

    /**
     * Splits value into segments of segmentWidth, one per color row, and draws them all from the
     * same x, so each later segment overlays the earlier one. With lag, the trailing value is
     * drawn first in lagColors[0] under each segment.
     */
    private static void drawSegmentBar(Graphics graphics, int x, int y, int segmentWidth, int value, int[][] colors,
            boolean withLag, int lagValue, int[][] lagColors) {
        int segments;
        // The segment count is value / segmentWidth rounded up and capped at colors.length, and a
        // value of 0 draws nothing. For example, value 250 with width 117 gives 3 segments.
        if (value % segmentWidth == 0) {
            if (value == 0) {
                return;
            }
            segments = value / segmentWidth;
        } else {
            segments = value / segmentWidth + 1;
        }
        if (segments > colors.length) {
            segments = colors.length;
        }
        int[] lengths = new int[segments];
        int[] lagLengths = new int[segments];
        for (int i = 0; i < segments; i++) {
            lengths[i] = value - i * segmentWidth < segmentWidth ? value - i * segmentWidth : segmentWidth;
        }
        // Lag lengths are computed only for the segments that value needs, so a trailing value
        // that reaches past them is cut at the last one. Negative lag lengths are skipped when
        // drawing.
        if (withLag) {
            for (int i = 0; i < segments; i++) {
                lagLengths[i] = lagValue - i * segmentWidth < segmentWidth ? lagValue - i * segmentWidth : segmentWidth;
            }
        }
        for (int i = 0; i < segments; i++) {
            if (lagLengths[i] > 0 && withLag) {
                drawColorRows(graphics, x, y, lagLengths[i], lagColors[0]);
            }
            if (lengths[i] > 0) {
                drawColorRows(graphics, x, y, lengths[i], colors[i]);
            }
        }
    }

    /**
     * When the toast expires, the shared tip in DrawUtil is reset to empty text, no image and
     * bounds of -1.
     */
    public static void drawToast(Graphics graphics) {
        if (toastFrames > 0) {
            toastFrames--;
            TextBox.draw(graphics, 160, 16, toastText, 4352, 2054720, 4507533);
            if (toastFrames == 0) {
                TipInfo tip = DrawUtil.tip;
                tip.text = "";
                tip.image = null;
                tip.x = -1;
                tip.y = -1;
                tip.width = -1;
                tip.height = -1;
            }
        }
    }

    /**
     * Puts the level back to its starting layout. It frees every pool sprite, clears spawn blocks
     * and fired events, empties the actor lists and respawns each scripted actor in its own slot.
     * Slot 0 becomes the hero, and the camera is centered on it.
     */
    public final void resetActors() {
        for (int i = 0; i < spritePools.length; i++) {
            for (int j = 0; spritePools[i] != null && j < spritePools[i].length; j++) {
                spritePools[i][j].active = false;
            }
        }
        for (int i = 0; i < spawnBlocked.length; i++) {
            spawnBlocked[i] = false;
        }
        for (int i = 0; i < eventDone.length; i++) {
            eventDone[i] = false;
        }
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }
        // The blocks were just cleared, so each scripted slot respawns unless its pool has no free
        // sprite.
        for (int i = 0; i < actorCount; i++) {
            spawnActor(-1, i);
        }
        // When GameStage.bInitFinished is set, it is cleared and the script is not replayed from
        // the start. Every disactiveEnemy command is applied at once, and the story resumes at the
        // first BossHpLow, passLevelCaptor or task command. If levelPassReady is already set,
        // storyIndex stays at the end, so no command runs again.
        if (GameStage.bInitFinished) {
            GameStage.bInitFinished = false;
            GameConfig.storyMode = false;
            int commandCount = story.size();
            storyIndex = 0;
            while (storyIndex < commandCount) {
                Command command;
                if ((command = story.get(storyIndex)).getName().compareTo(commandNames[12]) == 0) {
                    int[] ids = command.getInts();
                    for (int i = 0; i < ids.length; i++) {
                        if (actors[ids[i]] != null) {
                            actors[ids[i]].deactivate();
                        }
                    }
                }
                storyIndex++;
            }
            if (!levelPassReady) {
                commandCount = story.size();
                storyIndex = 0;
                String name;
                // skip ahead to the first boss, level pass or task command
                while (storyIndex < commandCount && ((name = story.get(storyIndex).getName()).compareTo(commandNames[16]) != 0
                        && name.compareTo(commandNames[13]) != 0 && name.compareTo(commandNames[8]) != 0)) {
                    storyIndex++;
                }
            }
        }
        hero = actors[0];
        GameEngine camera = stage.getEngine();
        camera.centerOn(actors[0], map.getWidth(), map.getHeight());
        map.setView(camera.x >> 10, camera.y >> 10);
        map.refresh();
    }

    /**
     * Takes the first inactive sprite of the pool and puts what it spawns into actors. A negative
     * poolType is read from byte 0 of the slot's script, so slot must then be a valid scripted
     * slot. With slot < 0, the first empty slot from actorCount on is used and set up by init;
     * otherwise slot itself is used, set up from its script, unless it is blocked. Returns the
     * chosen pool sprite, or null.
     */
    public final Sprite spawnActor(int poolType, int slot) {
        Sprite prototype = null;
        if (poolType < 0) {
            poolType = actorScripts[slot][0];
        }
        int index;
        // find the first inactive sprite in the pool
        for (index = 0; index < spritePools[poolType].length && (prototype = spritePools[poolType][index]).active; index++) {
        }
        if (index < spritePools[poolType].length) {
            if (slot < 0) {
                for (int free = actorCount; free < actors.length; free++) {
                    if (actors[free] == null) {
                        actors[free] = prototype.spawn(this, free);
                        actors[free].init();
                        return prototype;
                    }
                }
                return null;
            }
            if (!spawnBlocked[slot]) {
                actors[slot] = prototype.spawn(this, slot);
                actors[slot].initFromScript(actorScripts[slot]);
                return prototype;
            }
        }
        return null;
    }

    /**
     * Clears a slot without touching spawnBlocked, so resetActors can respawn its actor.
     */
    public final void removeActor(int slot) {
        if (actors[slot] == null) {
            return;
        }
        actors[slot].active = false;
        actors[slot] = null;
    }

    /**
     * Like removeActor, but it also blocks the slot from respawning when the actor reports that it
     * cannot respawn.
     */
    public final void releaseActor(int slot) {
        if (actors[slot] == null) {
            return;
        }
        actors[slot].active = false;
        if (!actors[slot].canRespawn()) {
            spawnBlocked[slot] = true;
        }
        actors[slot] = null;
    }

    /**
     * Starts a view shake of frames alternating shifts, each step pixels; updateActors applies it.
     */
    public static void setSlowMotion(int frames, int step) {
        slowFrames = frames;
        slowStep = step;
    }

    /**
     * Frees the level data. Pools for which AnimationData.isResident(i, 1) holds keep their
     * sprites and lose only their animation references. The other pools are dropped, so the next
     * level builds them again.
     */
    public final void dispose() {
        map.dispose();
        map = null;
        story = null;
        for (int i = 0; i < actors.length; i++) {
            actors[i] = null;
        }
        actors = null;
        for (int i = 0; i < drawList.length; i++) {
            drawList[i] = null;
        }
        drawList = null;
        for (int i = 0; i < spritePools.length; i++) {
            if (AnimationData.isResident(i, 1)) {
                if (spritePools[i] != null) {
                    for (int j = 0; j < spritePools[i].length; j++) {
                        spritePools[i][j].animation = null;
                        spritePools[i][j].animationFrames = null;
                    }
                }
            } else if (spritePools[i] != null) {
                for (int j = 0; j < spritePools[i].length; j++) {
                    spritePools[i][j] = null;
                }
                spritePools[i] = null;
            }
        }
        for (int i = 0; i < actorScripts.length; i++) {
            actorScripts[i] = null;
        }
        actorScripts = null;
        for (int i = 0; i < eventScripts.length; i++) {
            eventScripts[i] = null;
        }
        eventScripts = null;
        for (int i = 0; i < renderList.length; i++) {
            renderList[i] = null;
        }
        for (int i = 0; i < shelters.length; i++) {
            shelters[i] = null;
        }
        shelters = null;
        renderList = null;
        eventDone = null;
        spawnBlocked = null;
        stage.flushCanvas();
        System.gc();
    }

    /**
     * A pool is built only once; later calls with the same type keep the existing pool and ignore
     * size.
     */
    private static void createPool(int type, int size) {
        if (spritePools[type] != null) {
            return;
        }
        spritePools[type] = new Sprite[size];
        for (int i = 0; i < size; i++) {
            spritePools[type][i] = Sprite.create(type, AnimationData.get(type));
        }
    }

    /**
     * Loads shared assets one step per call and is meant to be called with rising step numbers.
     * Steps 1 and 16 load nothing, and step 19 returns true to mark the end. Animation data here
     * is loaded with 1 as the second argument, the same value dispose passes to isResident, while
     * level pools in load use 2.
     */
    public static boolean loadAssets(int step) {
        switch (step) {
            case 0:
                GameStage.loadHudSprites();
                break;
            case 2:
                frameSets[0] = FrameSet.load(39, 1);
                frameSets[1] = FrameSet.load(41, 1);
                break;
            case 3:
                frameSets[2] = FrameSet.load(26, 1);
                frameSets[3] = FrameSet.load(23, 1);
                break;
            case 4:
                tileImage = ImageLoader.loadImage("/res/sptpng4.bin", 3);
                break;
            case 5:
                AnimationData.load(19, 1);
                createPool(19, 20);
                break;
            case 6:
                AnimationData.load(42, 1);
                createPool(42, 2);
                break;
            case 7:
                AnimationData.load(0, 1);
                createPool(0, 1);
                AnimationData.load(26, 1);
                createPool(26, 2);
                break;
            case 8:
                AnimationData.load(25, 1);
                createPool(25, 10);
                break;
            case 9:
                AnimationData.load(22, 1);
                createPool(22, 10);
                AnimationData.load(34, 1);
                createPool(34, 5);
                AnimationData.load(21, 1);
                createPool(21, 3);
                break;
            case 10:
                AnimationData.load(23, 1);
                createPool(23, 10);
                break;
            case 11:
                AnimationData.load(18, 1);
                createPool(18, 10);
                break;
            case 12:
                AnimationData.load(31, 1);
                createPool(31, 10);
                break;
            case 13:
                (GameStage.soundPlayer = SoundPlayer.create(0, "/res/sound.bin", sounds)).setVolume(100);
                break;
            case 14:
                AnimationData.load(24, 1);
                createPool(24, 10);
                break;
            case 15:
                AnimationData.load(29, 1);
                GameStage.menuSprite = Sprite.create(29, AnimationData.get(29));
                break;
            case 17:
                AnimationData.load(13, 1);
                break;
            case 18:
                loadOverlay();
                break;
            case 19:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Loads the overlay image; releaseOverlay drops the reference again.
     */
    public static void loadOverlay() {
        overlayImage = ImageLoader.loadImage("/res/sptpng3.bin", 6);
    }

    public static void releaseOverlay() {
        overlayImage = null;
    }

    /**
     * Loads a level over three calls, with step 0, 1 and 2. Only step 2 returns true, and any
     * exception prints its trace and returns false.
     */
    public static boolean load(GameStage gameStage, int levelId, int step) {
        try {
            switch (step) {
                case 0: {
                    (Scene.current = new Scene()).map = new TileMap(240, 256);
                    // Step 0 creates the new scene with a 240 by 256 map view, opens the level's
                    // entry and skips two blocks. A first byte of 2 is followed by two extra bytes
                    // that are skipped, and one more byte comes before the map id.
                    Scene.current.stage = gameStage;
                    Resources.skipBlock(is = Resources.openEntry("/res/scene.bin", levelId));
                    Resources.skipBlock(is);
                    if (is.read() == 2) {
                        Resources.readByte(is);
                        Resources.readByte(is);
                    }
                    Resources.readByte(is);
                    byte mapId = Resources.readByte(is);
                    Scene.current.map.load(mapId);
                    break;
                }
                case 1: {
                    // Step 1 reads the pool table, then the event records, then the scripted actor
                    // records. Each record's length is a byte plus a fixed part: 22 for events and
                    // 7 for actors.
                    poolCount = is.read();
                    for (int i = 0; i < poolCount; i++) {
                        idTable[i][0] = Resources.readByte(is);
                        byte base = Resources.readByte(is);
                        idTable[i][1] = Resources.readByte(is) + base;
                    }
                    byte eventCount;
                    eventScripts = new byte[eventCount = Resources.readByte(is)][];
                    eventDone = new boolean[eventCount];
                    for (int i = 0; i < eventCount; i++) {
                        int length = Resources.readByte(is);
                        length += 22;
                        eventScripts[i] = new byte[length];
                        is.read(eventScripts[i]);
                    }
                    // 20 more actor and draw slots than scripted actors leave room for actors
                    // spawned at run time.
                    actors = new Sprite[(actorCount = is.read()) + 20];
                    drawList = new Sprite[actorCount + 20];
                    actorScripts = new byte[actorCount][];
                    spawnBlocked = new boolean[actorCount];
                    for (int i = 0; i < actorCount; i++) {
                        int length = Resources.readByte(is);
                        length += 7;
                        actorScripts[i] = new byte[length];
                        is.read(actorScripts[i]);
                    }
                    break;
                }
                case 2: {
                    // Step 2 builds each listed pool with its animation data and then closes the
                    // stream.
                    for (int i = 0; i < poolCount; i++) {
                        AnimationData.load(idTable[i][0], 2);
                        createPool(idTable[i][0], idTable[i][1]);
                    }
                    is.close();
                    Scene scene = Scene.current;
                    // A failure while setting up shelters is printed, and loading goes on without
                    // the remaining shelters.
                    try {
                        scene.renderList = new Renderable[drawList.length + 20];
                        scene.shelterCount = 0;
                        int eventCount = eventScripts.length;
                        for (int i = 0; i < eventCount; i++) {
                            // Kind 10 events mark shelters, and each rectangle is converted to a
                            // range of tile columns and rows of the map.
                            if (eventScripts[i][0] == 10) {
                                int left = Resources.readInt(eventScripts[i], 14, 2);
                                int top = Resources.readInt(eventScripts[i], 16, 2);
                                int right = Resources.readInt(eventScripts[i], 18, 2);
                                int bottom = Resources.readInt(eventScripts[i], 20, 2);
                                int columnStart = scene.map.toColumnStart(left);
                                int rowStart = scene.map.toRowStart(top);
                                int columnEnd = scene.map.toColumnEnd(right);
                                int rowEnd = scene.map.toRowEnd(bottom);
                                int[] bounds = {columnStart, columnEnd, rowStart, rowEnd};
                                scene.shelters[scene.shelterCount++] = new Shelter(scene.map, bounds, scene.renderList);
                            }
                        }
                        // insertion sort of the shelters by depth
                        int total = scene.shelterCount;
                        for (int i = 1; i < total; i++) {
                            Shelter shelter = scene.shelters[i];
                            int j;
                            // Shifting stops at equal depth, so shelters with the same depth keep
                            // their event order.
                            for (j = i; j > 0 && shelter.getDepth() < scene.shelters[j - 1].getDepth(); j--) {
                                scene.shelters[j] = scene.shelters[j - 1];
                            }
                            scene.shelters[j] = shelter;
                        }
                    } catch (Exception e) {
                        System.out.println("Scene::loadShelterMap() ERROR is : " + e);
                    }
                    is = null;
                    // Loading ends in story mode. The story file is chosen by the tens digit of
                    // the level id and the entry by the units digit: level 23 reads entry 3 of
                    // story2.bin.
                    Scene.level = levelId;
                    GameConfig.storyMode = true;
                    Scene.current.story = new Script();
                    Scene.current.story.load("/res/story" + levelId / 10 + ".bin", levelId % 10);
                    Scene.current.storyIndex = 0;
                    return true;
                }
                default:
                    break;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces the story with the map-screen script for GameStage.stage; updateStory then runs it.
     */
    public final void loadMapStory() {
        current.story = new Script();
        current.story.load("/res/storyMap.bin", GameStage.stage);
        current.storyIndex = 0;
    }

    /**
     * Runs the script as far as it can and returns true once every command has been done.
     */
    public final boolean updateStory() {
        runScript();
        int commandCount = current.story.size();
        if (current.storyIndex == commandCount) {
            return true;
        }
        return false;
    }

    /**
     * Runs commands from storyIndex until one is still waiting. That command keeps storyIndex, so
     * it runs again on the next call, and commands that span frames keep their progress in fields
     * such as the started flags, timers and dialogOpen. A name that matches none of commandNames
     * is passed over.
     */
    private void runScript() {
        int commandCount = story.size();
        while (storyIndex < commandCount) {
            Command command = story.get(storyIndex);
            boolean waiting = false;
            boolean stop;
            // The labelled block sets stop. Branches that decide directly break out of it, and the
            // rest fall through to stop = waiting.
            decide: {
                String name;
                if ((name = command.getName()).compareTo(commandNames[0]) == 0) {
                    // moveActor takes triples of slot, x and y in pixels. The first run spawns any
                    // missing or inactive actor from its script and stores the frame count that
                    // moveTo returns in its timer. Later runs count the timers down and keep
                    // moving the actors that are still on their way.
                    int[] args = command.getInts();
                    int count = args.length / 3;
                    int[][] entries = new int[count][];
                    for (int i = 0; i < count; i++) {
                        entries[i] = new int[3];
                        for (int j = 0; j < 3; j++) {
                            entries[i][j] = args[i * 3 + j];
                        }
                    }
                    if (!moveStarted) {
                        moveTargets = new Unit[entries.length];
                        for (int i = 0; i < entries.length; i++) {
                            if (actors[entries[i][0]] == null || !actors[entries[i][0]].active) {
                                actors[entries[i][0]] = spawnActor(-1, entries[i][0]);
                            }
                            moveTargets[i] = (Unit) actors[entries[i][0]];
                            int targetX = entries[i][1] << 10;
                            int targetY = entries[i][2] << 10;
                            moveTargets[i].timer = moveTargets[i].moveTo(targetX, targetY);
                        }
                        moveStarted = true;
                        waiting = true;
                    } else {
                        // Counting stops at the first actor whose timer has run out, after putting
                        // it into its idle action when its moveMode is 1. The command ends on a
                        // run where nothing was counted.
                        int moving = 0;
                        int i = 0;
                        while (i < entries.length) {
                            moveTargets[i].timer--;
                            if (moveTargets[i].timer > 0) {
                                moveTargets[i].act();
                                moving++;
                                i++;
                                continue;
                            }
                            if (moveTargets[i].moveMode == 1) {
                                moveTargets[i].velocityY = 0;
                                moveTargets[i].velocityX = 0;
                                moveTargets[i].changeAction(0, moveTargets[i].idleAction, moveTargets[i].facing);
                            }
                            break;
                        }
                        if (moving == 0) {
                            moveStarted = false;
                            moveTargets = null;
                            waiting = false;
                        } else {
                            waiting = true;
                        }
                    }
                } else if (name.compareTo(commandNames[1]) == 0) {
                    // actionActor takes quadruples of slot, action, facing (0 or another value)
                    // and a hold time. The facing is stored as 0 or the sign bit, and its top four
                    // bits are combined with the action id.
                    int[] args = command.getInts();
                    int count = args.length / 4;
                    int[][] entries = new int[count][];
                    for (int i = 0; i < count; i++) {
                        entries[i] = new int[4];
                        for (int j = 0; j < 4; j++) {
                            entries[i][j] = args[(i << 2) + j];
                        }
                    }
                    if (!turnStarted) {
                        turnActors = new Unit[entries.length];
                        for (int i = 0; i < entries.length; i++) {
                            turnActors[i] = (Unit) actors[entries[i][0]];
                            int action = entries[i][1];
                            if (entries[i][2] == 0) {
                                turnActors[i].facing = 0;
                            } else {
                                turnActors[i].facing = Integer.MIN_VALUE;
                            }
                            turnActors[i].timer = entries[i][3];
                            turnActors[i].setAction(action | turnActors[i].facing & 0xf0000000);
                        }
                        turnStarted = true;
                        waiting = true;
                    } else {
                        // When an actor's action finishes, its hold time counts down; at zero the
                        // actor may return to idle and the loop stops, otherwise it animates
                        // unless paused. The command ends on a run with nothing counted and clears
                        // every pause flag.
                        int running = 0;
                        for (int i = 0; i < entries.length; i++) {
                            if (turnActors[i].isFinished()) {
                                turnActors[i].timer--;
                                if (turnActors[i].timer <= 0) {
                                    if (turnActors[i].moveMode != 0) {
                                        turnActors[i].changeAction(0, turnActors[i].idleAction, turnActors[i].facing);
                                    }
                                    break;
                                }
                                turnActors[i].paused = false;
                            }
                            if (!turnActors[i].paused) {
                                turnActors[i].animate();
                            }
                            running++;
                        }
                        if (running == 0) {
                            turnStarted = false;
                            for (int i = 0; i < entries.length; i++) {
                                turnActors[i].paused = false;
                            }
                            waiting = false;
                        } else {
                            waiting = true;
                        }
                    }
                } else if (name.compareTo(commandNames[2]) == 0) {
                    // magic takes triples of slot, magic id and frames to wait. Slot 0 also plays
                    // effect 2 on itself before casting.
                    int[] args = command.getInts();
                    int count = args.length / 3;
                    int[][] entries = new int[count][];
                    for (int i = 0; i < count; i++) {
                        entries[i] = new int[3];
                        for (int j = 0; j < 3; j++) {
                            entries[i][j] = args[i * 3 + j];
                        }
                    }
                    if (!timedStarted) {
                        timedActors = new Unit[entries.length];
                        for (int i = 0; i < entries.length; i++) {
                            timedActors[i] = (Unit) actors[entries[i][0]];
                            int magic = entries[i][1];
                            timedActors[i].timer = entries[i][2];
                            if (entries[i][0] == 0) {
                                timedActors[i].playEffect(2, 31, timedActors[i]);
                            }
                            timedActors[i].castMagic(magic);
                        }
                        timedStarted = true;
                        waiting = true;
                    } else {
                        int running = 0;
                        for (int i = 0; i < entries.length; i++) {
                            timedActors[i].timer--;
                            if (timedActors[i].timer <= 0) {
                                break;
                            }
                            running++;
                        }
                        if (running == 0) {
                            timedStarted = false;
                            waiting = false;
                        } else {
                            waiting = true;
                        }
                    }
                } else if (name.compareTo(commandNames[3]) == 0) {
                    // moveMain only reads its arguments and never waits.
                    command.getInts();
                } else if (name.compareTo(commandNames[4]) == 0) {
                    // ai: an argument of 0 turns story mode on and any other value turns it off,
                    // so that actors act on their own again.
                    int mode = command.getInts()[0];
                    if (mode == 0) {
                        GameConfig.storyMode = true;
                    } else {
                        GameConfig.storyMode = false;
                    }
                } else if (name.compareTo(commandNames[5]) == 0) {
                    // move scrolls the view so that the given point, or the hero when the x
                    // argument is negative, sits 120 pixels right and 128 down from the view
                    // corner, the middle of the 240 by 256 map view. The command waits until the
                    // scroll reports done.
                    int[] args = command.getInts();
                    int targetX;
                    int targetY;
                    if (args[0] >= 0) {
                        targetX = args[0] - 120;
                        targetY = args[1] - 128;
                    } else {
                        targetX = (Sprite.hero.x >> 10) - 120;
                        targetY = (Sprite.hero.y >> 10) - 128;
                    }
                    stage.gameCanvas.setTarget(targetX << 10, targetY << 10);
                    waiting = !stage.gameCanvas.scrollToTarget(map.getWidth(), map.getHeight());
                } else if (name.compareTo(commandNames[6]) == 0) {
                    // getItem gives item args[0] on its first run. A negative args[1] randomizes
                    // its attributes; otherwise every attribute is set to args[1]. A full
                    // inventory only shows a toast. Either way, the command then waits until the
                    // toast expires.
                    int[] args = command.getInts();
                    if (!moveStarted) {
                        int itemId = args[0];
                        if (args[1] < 0) {
                            int slot;
                            if ((slot = Sprite.hero.findSlot(itemId)) >= 0) {
                                GeneralEntry item;
                                (item = new GeneralEntry()).kind = itemId;
                                item.randomize();
                                item.owned = true;
                                Sprite.hero.items[slot].put(item);
                                showToast("\u83b7\u5f97" + GeneralEntry.names[item.kind], 10);
                            } else {
                                showToast("\u88c5\u5907\u680f\u5df2\u6ee1,\u6240\u5f97\u7269\u54c1\u5df2\u4e22\u5f03", 10);
                            }
                        } else {
                            int slot;
                            if ((slot = Sprite.hero.findSlot(itemId)) >= 0) {
                                GeneralEntry item;
                                (item = new GeneralEntry()).kind = itemId;
                                for (int i = 0; i < item.attributes.length; i++) {
                                    item.attributes[i] = (byte) args[1];
                                }
                                item.owned = true;
                                Sprite.hero.items[slot].put(item);
                                showToast("\u83b7\u5f97" + GeneralEntry.names[item.kind], 10);
                            } else {
                                showToast("\u88c5\u5907\u680f\u5df2\u6ee1,\u6240\u5f97\u7269\u54c1\u5df2\u4e22\u5f03", 10);
                            }
                        }
                        moveStarted = true;
                        waiting = true;
                    } else if (toastFrames <= 0) {
                        moveStarted = false;
                        waiting = false;
                    } else {
                        waiting = true;
                    }
                } else if (name.compareTo(commandNames[7]) == 0) {
                    // dialog takes the strings name, portrait number and message. Each run while
                    // dialogOpen is false sets the box up and waits: it switches to state 5 when
                    // GameStage is already in 5, and otherwise sets GameStage to 20. Once
                    // dialogOpen is set, the next run clears it and moves on.
                    String[] args = command.getStrings();
                    if (!dialogOpen) {
                        DrawUtil.dialogName = args[0];
                        DrawUtil.dialogPortrait = Integer.parseInt(args[1]);
                        DrawUtil.message = args[2];
                        DrawUtil.layoutMessage();
                        if (!dialogOpen && !DrawUtil.hasNextPage(GameEngine.textFont, 2)) {
                            dialogOpen = true;
                        }
                        if (GameStage.state == 5) {
                            state = 5;
                            GameStage.state = 5;
                        } else {
                            GameStage.state = 20;
                        }
                        waiting = true;
                    } else {
                        dialogOpen = false;
                        waiting = false;
                    }
                } else if (name.compareTo(commandNames[8]) == 0) {
                    int[] args = command.getInts();
                    switch (args[0]) {
                        case 0:
                            // checkTask returns false only when its end sequence reaches phase -3,
                            // so until then the script stays on this command.
                            if (!checkTask(args[1])) {
                                waiting = false;
                                break;
                            }
                            waiting = true;
                            break;
                        // Type 1 adds a countdown of args[2] seconds, which the first run starts.
                        // If the countdown reaches 0 while timed mode is still on, the hero's hp
                        // is set to 2 before a hit of 10 and the command ends. Types other than 0
                        // and 1 keep waiting.
                        case 1:
                            if (countdownSeconds == 0) {
                                if (timedMode) {
                                    timedMode = false;
                                    Sprite.hero.hp = 2;
                                    Sprite.hero.hurt(10, Sprite.hero, 1);
                                    waiting = false;
                                    break;
                                }
                                countdownSeconds = args[2];
                                lastTickMillis = System.currentTimeMillis();
                                timedMode = true;
                                waiting = true;
                                break;
                            }
                            if (!checkTask(args[1])) {
                                waiting = false;
                                break;
                            }
                            waiting = true;
                            break;
                        default:
                            waiting = true;
                            break;
                    }
                } else if (name.compareTo(commandNames[9]) == 0) {
                    // unlock passes straight through after unlocking the canvas.
                    stage.gameCanvas.unlock();
                } else if (name.compareTo(commandNames[10]) == 0) {
                    // captorWait waits until an event sets spawnPending, then clears it and moves
                    // on.
                    command.getInts();
                    if (spawnPending) {
                        spawnPending = false;
                        waiting = false;
                    } else {
                        waiting = true;
                    }
                } else if (name.compareTo(commandNames[11]) == 0) {
                    // captorCreateEnemy always reports waiting, so the script stays on it.
                    command.getInts();
                    waiting = true;
                } else if (name.compareTo(commandNames[12]) == 0) {
                    // disactiveEnemy deactivates each listed slot that holds an actor, then moves
                    // on.
                    int[] ids = command.getInts();
                    for (int i = 0; i < ids.length; i++) {
                        if (actors[ids[i]] != null) {
                            actors[ids[i]].deactivate();
                        }
                    }
                    waiting = false;
                } else if (name.compareTo(commandNames[13]) == 0) {
                    // passLevelCaptor waits until no enemy is inside the map and no wave is
                    // pending; level 7 skips this check. It then allows exits and places one pool
                    // 26 marker on layer 1 for each triple of arguments passed to placeAt.
                    int[] args = command.getInts();
                    if ((visibleEnemies = countVisibleEnemies()) <= 0 && !spawnPending || GameStage.mLevel == 7) {
                        levelPassReady = true;
                        int count = args.length / 3;
                        int[][] entries = new int[count][];
                        for (int i = 0; i < count; i++) {
                            entries[i] = new int[3];
                            for (int j = 0; j < 3; j++) {
                                entries[i][j] = args[i * 3 + j];
                            }
                        }
                        for (int i = 0; i < entries.length; i++) {
                            Sprite marker;
                            if ((marker = current.spawnActor(26, -1)) != null) {
                                marker.placeAt(entries[i][0], entries[i][1], entries[i][2]);
                                marker.active = true;
                                marker.layer = 1;
                            }
                        }
                        waiting = false;
                    } else {
                        waiting = true;
                    }
                } else if (name.compareTo(commandNames[14]) == 0) {
                    // getMagic: a magic id of -1 teaches nothing, and the second string is shown
                    // as a toast for 15 frames.
                    String[] args = command.getStrings();
                    int magic;
                    if ((magic = Integer.parseInt(args[0])) != -1) {
                        Sprite.hero.learnMagic(magic);
                    }
                    showToast(args[1], 15);
                    waiting = false;
                } else if (name.compareTo(commandNames[15]) == 0) {
                    waiting = abilityUp(command.getInts());
                } else if (name.compareTo(commandNames[16]) == 0) {
                    // BossHpLow waits until the boss in slot args[0] drops below args[1] percent
                    // of its max hp; with max 400 and 50, that is below 200.
                    int[] args = command.getInts();
                    int bossSlot = args[0];
                    int percent = args[1];
                    if (watchedBoss == null) {
                        watchedBoss = (GameConfig) actors[bossSlot];
                    }
                    if (watchedBoss.hp < watchedBoss.maxHp * percent / 100) {
                        watchedBoss = null;
                        waiting = false;
                    } else {
                        waiting = true;
                    }
                } else if (name.compareTo(commandNames[17]) == 0) {
                    // idle waits until the current toast has expired.
                    command.getInts();
                    if (toastFrames <= 0) {
                        stop = false;
                        break decide;
                    }
                    waiting = true;
                } else {
                    // drawTip shows a toast for the given number of frames without waiting.
                    if (name.compareTo(commandNames[18]) == 0) {
                        String[] args = command.getStrings();
                        int frames = Integer.parseInt(args[1]);
                        showToast(args[0], frames);
                        stop = false;
                        break decide;
                    }
                    // conditionTouchOff waits until tipShown has been set, then clears it and
                    // moves on.
                    if (name.compareTo(commandNames[19]) == 0) {
                        if (tipShown) {
                            tipShown = false;
                            stop = false;
                            break decide;
                        }
                        stop = true;
                        break decide;
                    }
                    // enterToHelp switches GameStage to state 17, saves the stats and shows a hint
                    // toast without waiting.
                    if (name.compareTo(commandNames[20]) == 0) {
                        GameStage.state = 17;
                        stage.subState = -1;
                        GameStage.m_nCharIdx = 0;
                        GameStage.saveStats();
                        stage.showTopScreen = false;
                        showToast("\u63095\u952e\u52a0\u5c5e\u6027\u70b9,\u5de6\u53f3\u8f6f\u952e\u53ef\u7ffb\u9875\u67e5\u770b\u548c\u9000\u51fa",
                                20);
                        stop = false;
                        break decide;
                    }
                }
                stop = waiting;
            }
            if (stop) {
                break;
            }
            storyIndex++;
        }
    }

    /**
     * Counts enemies whose pixel position lies anywhere inside the map, edges included, not just
     * on screen.
     */
    private int countVisibleEnemies() {
        int count = 0;
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].isEnemy()) {
                Sprite enemy = actors[i];
                int x = enemy.x >> 10;
                int y = enemy.y >> 10;
                boolean offMap;
                if (x >= 0 && y >= 0 && x <= map.getWidth() && y <= map.getHeight()) {
                    offMap = false;
                } else {
                    offMap = true;
                }
                if (!offMap) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Raises every enemy's stats according to kind and sets the stance shown under the target bar;
     * the effect 3 plays on each enemy. Speed bonuses are multiples of 1024, like other scaled
     * values. Kind values outside 1 to 5 change nothing but still play the effect. Returns false,
     * so the command never waits.
     */
    private boolean abilityUp(int[] args) {
        int kind = args[0];
        for (int i = 0; i < actors.length; i++) {
            if (actors[i] != null && actors[i].isEnemy()) {
                GameConfig enemy = (GameConfig) actors[i];
                switch (kind) {
                    case 1:
                        enemy.speed += 3072;
                        enemy.stance = 1;
                        break;
                    case 2:
                        enemy.attack += 5;
                        enemy.speed += 1024;
                        enemy.stance = 2;
                        break;
                    case 3:
                        enemy.defense += 3;
                        enemy.speed += 1024;
                        enemy.stance = 3;
                        break;
                    case 4:
                        enemy.attack += 10;
                        enemy.speed += 2048;
                        enemy.stance = 4;
                        break;
                    case 5:
                        enemy.attack += 5;
                        enemy.defense += 3;
                        enemy.speed += 1024;
                        enemy.stance = 5;
                        break;
                    default:
                        break;
                }
                enemy.playEffect(3, 31, enemy);
            }
        }
        return false;
    }

    /**
     * Records slot as taskTarget and returns true while that slot still holds an actor. Once it is
     * empty, each call advances transitionPhase one step: 0 deactivates enemies, stops the
     * countdown and notes the time; -4 waits 2000 ms, then sets hero action 0x21 and story mode;
     * -1 plays that action to its last frame and starts the fade; -2 waits until render passes
     * fade frame 20; -3 opens the results screen, or on level 53 loads another overlay and enters
     * state 9. Only -3 returns false.
     */
    private boolean checkTask(int slot) {
        taskTarget = slot;
        if (actors[slot] == null) {
            switch (transitionPhase) {
                case -4:
                    // lastTickMillis is reused to hold the current time for this check.
                    if ((lastTickMillis = System.currentTimeMillis()) - nowMillis > 2000L) {
                        Sprite.hero.setAction(0x21 | Sprite.hero.facing);
                        GameConfig.storyMode = true;
                        transitionPhase = -1;
                    }
                    break;
                case -3:
                    if (GameStage.mLevel != 53) {
                        GameStage.state = 21;
                        stage.subState = 2;
                        stage.computeRank();
                    } else {
                        overlayImage = ImageLoader.loadImage("/res/sptpng3.bin", 7);
                        GameStage.state = 9;
                        m_nStage = 0;
                        nowMillis = System.currentTimeMillis();
                    }
                    transitionPhase = 0;
                    taskTarget = -1;
                    return false;
                case -2:
                    if (fadeFrame > 20) {
                        fadeFrame = 0;
                        transitionPhase = -3;
                        fading = false;
                    }
                    break;
                case -1:
                    Sprite.hero.animate();
                    if (Sprite.hero.isFinished()) {
                        // The last frame is held so the hero keeps the final pose while the fade
                        // plays.
                        Sprite.hero.frame = Sprite.hero.frameCount - 1;
                        transitionPhase = -2;
                        fading = true;
                        fadeFrame = 0;
                    }
                    break;
                case 0:
                    for (int i = 0; i < actors.length; i++) {
                        if (actors[i] != null && actors[i].isEnemy()) {
                            actors[i].deactivate();
                        }
                    }
                    timedMode = false;
                    transitionPhase = -4;
                    nowMillis = System.currentTimeMillis();
                    break;
                default:
                    break;
            }
        }
        return true;
    }
}
