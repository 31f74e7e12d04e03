/*
 * Runs one rhythm-game session as a screen. The constructor loads the chart and an optional bass
 * envelope, and each renderCanvas call advances a four-phase state machine (intro, play, outro,
 * results) from the wall clock. Key presses and the bot both go through hitLane and resolveHold,
 * which judge the earliest live note in a lane against songT and update combo, vibe, score and
 * rank; tickMisses judges notes that slid past their window. Most effects are a timestamp of the
 * last event that draw methods fade by comparing with now, and finishRun moves to results, reports
 * a completed run once over the network and plays the closing audio.
 */
package net.dorvavan.funkinatfriday.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinAudioTransport;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCameraDirector;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCharacterState;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinLayout;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinOpponentController;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinStage;
import net.dorvavan.funkinatfriday.client.gameplay.PlaybackProbe;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.dorvavan.funkinatfriday.network.FafNetwork;
import net.dorvavan.funkinatfriday.registry.FafSounds;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraftforge.registries.RegistryObject;
import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * The rhythm-game screen for a single {@link Song} at a chosen difficulty: notes fall in
 * four lanes and are judged against the song clock.
 */
public class FunkinScreen extends FafScreen {

    /**
     * Virtual canvas the whole screen is laid out in; the draw code writes 1280, 720 and their
     * halves (640, 360) as literals.
     */
    private static final int VW = 1280, VH = 720;            // virtual playfield size

    // ── Textures ────────────────────────────────────────────────────────
    private static ResourceLocation gui(String f) {
        // Builds a texture id under the mod's funkin GUI folder; for example gui("fx_ring") names
        // textures/gui/funkin/fx_ring.png in the funkinatfriday namespace.
        return new ResourceLocation("funkinatfriday", "textures/gui/funkin/" + f + ".png");
    }
    /**
     * Indexed by lane 0..3 in the order left, down, up, right; LANE_KEYS, LANE_COL, laneHeld and
     * every other per-lane array use the same order.
     */
    private static final ResourceLocation[] NOTE_TEX = {
            gui("note_left"), gui("note_down"), gui("note_up"), gui("note_right")};
    private static final ResourceLocation FX_RING    = gui("fx_ring");
    private static final ResourceLocation FX_RAYS    = gui("fx_rays");
    private static final ResourceLocation FX_VIGNETTE = gui("fx_vignette");
    private static final ResourceLocation FX_BOMB    = gui("fx_bomb");
    private static final ResourceLocation FX_ORB     = gui("fx_orb");
    private static final ResourceLocation FX_STAR    = gui("fx_star");
    private static final ResourceLocation FX_NEBULA  = gui("fx_nebula");

    /**
     * Labels drawn under each player receptor; laneForKey also maps the arrow keys onto the same
     * four lanes.
     */
    private static final String[] LANE_KEYS = {"D", "F", "J", "K"};
    // Per-lane hue.
    private static final int[] LANE_COL = {0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E};

    // ── Palette ─────────────────────────────────────────────────────────
    private static final int INK     = 0xFF14100B;
    /**
     * Text colour used for labels; several draw calls repeat the same value as a literal instead
     * of reading this field.
     */
    private static final int BONE    = 0xFFF2E8DC;
    private static final int EMBER   = 0xFFE8894C;

    /**
     * One rank tier: combo is the combo needed to reach it, mult scales points, texW and texH are
     * the pixel size of its art (used to fit the banner and the results stamp), and sfx yields its
     * voice line.
     */
    private record Rank(String id, float mult, int combo, int color, int texW, int texH,
                        Supplier<SoundEvent> sfx) {}
    /** Rank tier with its text art size and matching voice line. */
    private static Rank rk(String id, float mult, int combo, int color, int w, int h,
                           RegistryObject<SoundEvent> s) {
        // The registry object is wrapped as a method reference, so its sound is fetched only when
        // updateRank plays it, not while RANKS is built during class initialisation.
        return new Rank(id, mult, combo, color, w, h, s::get);
    }
    /**
     * Must stay in rising combo order: updateRank picks the last tier whose threshold the combo
     * meets. For example combo 40 passes 5, 12, 22 and 35 but not 52, giving index 3 (awesome,
     * x1.5).
     */
    private static final Rank[] RANKS = {
            rk("dull",           1.00f,   5, 0xFF9AA6AE, 177, 109, FafSounds.RANK_DULL),
            rk("cool",           1.15f,  12, 0xFF6FC3E0, 186,  89, FafSounds.RANK_COOL),
            rk("bold",           1.30f,  22, 0xFF5AD08A, 148,  83, FafSounds.RANK_BOLD),
            rk("awesome",        1.50f,  35, 0xFF57C766, 208,  99, FafSounds.RANK_AWESOME),
            rk("stylish",        2.00f,  52, 0xFFE0B23C, 201,  88, FafSounds.RANK_STYLISH),
            rk("stunning_style", 2.50f,  75, 0xFFE8894C, 210, 100, FafSounds.RANK_STUNNING),
            rk("sacred",         3.00f, 105, 0xFFE85CB0, 221, 141, FafSounds.RANK_SACRED),
            rk("pristine",       3.50f, 145, 0xFF8CE6FF, 253, 122, FafSounds.RANK_PRISTINE),
            rk("omega",          5.00f, 200, 0xFFFF4CE0, 251, 134, FafSounds.RANK_OMEGA)};
    /** Base points per judgement. */
    private static final int PTS_SICK = 350, PTS_GOOD = 175, PTS_BAD = 60;
    // ── Playfield ───────────────────────────────────────────────────────
    private static final int NOTE_SZ = 72, LANE_PITCH = 112; // note size + lane pitch
    /**
     * Top edge of the receptor row; the draw code uses the literal 110, and 146 (110 plus half of
     * NOTE_SZ) as the receptor centre line.
     */
    private static final int RECEPTOR_Y = 110;
    // Funkin judgement windows.
    private static final int SICK_MS = 55, GOOD_MS = 115, BAD_MS = 160;
    // Per-judgement accuracy weights.
    private static final float W_SICK = 1f, W_GOOD = .6f, W_BAD = .25f;
    // Mood meter start value and per-judgement changes.
    private static final float VIBE_START = 55, VIBE_SICK = +3.0f, VIBE_GOOD = +1.5f,
                               VIBE_BAD = -2.0f, VIBE_MISS = -9.0f, VIBE_GHOST = -4.0f;

    /**
     * Rank art is named after the tier id, so index 5 loads rank_stunning_style.png.
     */
    private static ResourceLocation rankTex(int idx) { return gui("rank_" + RANKS[idx].id); }
    // Per-difficulty tables.
    private static final float[] DIFF_FACTOR = {0.775f, 0.922f, 1.0f};
    /**
     * Indexed by the clamped difficulty 0..2 for the HUD label.
     */
    private static final String[] DIFF_NAMES = {"EASY", "NORMAL", "HARD"};
    /**
     * Chart file names used only when the song's own difficulty list has no entry for the chosen
     * index.
     */
    private static final String[] CHART_FILES = {"easy", "normal", "hard"};

    // Intro length; recomputed from the chart's bpm in the constructor.
    private long introMs = 2400;
    /**
     * Set once per lane when its intro drop sound plays, so the sound fires a single time instead
     * of every frame the lane is animating.
     */
    private final boolean[] receptorTicked = new boolean[4];
    /**
     * Starting 10 s in the past puts the 220 ms GO flash fully faded before it is ever set; the
     * other -10_000 timestamps below use the same trick for their fades.
     */
    private long goFlashMs = -10_000L;

    /** Lifecycle phases: intro → play → results → outro. */
    private static final int STATE_INTRO = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_RESULTS = 2;
    /**
     * Play moves to outro when the chart is finished, or straight to results when the vibe runs
     * out; outro reaches results through finishRun after the victory card.
     */
    private static final int STATE_OUTRO = 3;

    /**
     * Wall time the outro started; the bomb, impact, victory card and receptor power-down are all
     * measured from it.
     */
    private long outroStartMs;
    /**
     * Per-lane guard so each receptor's power-down sound in the outro plays only once.
     */
    private final boolean[] outroTicked = new boolean[4];
    /**
     * Set when the last note in the chart is hit; drawField flashes the screen white for 90 ms
     * after it.
     */
    private long finalSlamMs = -10_000L;
    /**
     * Set on misses and ghost presses; drawPlayerAvatar shakes the sprite and tints it for 220 ms
     * afterwards.
     */
    private long flinchMs = -10_000L;

    /**
     * Indexes DIFF_FACTOR, DIFF_NAMES and CHART_FILES and is sent with the run report, so it must
     * stay within 0..2.
     */
    private final int difficulty;                            // 0 easy .. 2 hard
    /**
     * Screen shown again when results are dismissed or the screen is closed.
     */
    private final Screen parent;
    private final Song song;

    // ── Chart template + runtime state ──────────────────────────────
    private int[] noteT, noteLane;                         // chart template (ms, lane)
    /**
     * Parallel to noteT; set once a note is hit or missed and never cleared.
     */
    private boolean[] judged;
    /**
     * Advanced only over a leading run of judged notes, so every index below it is judged and the
     * per-frame loops can start here.
     */
    private int firstLive;                                 // first unjudged index
    /**
     * When set, renderCanvas draws only the error card; the empty arrays keep every note loop from
     * running.
     */
    private boolean chartBroken;
    /**
     * Holds the disk path when a local chart replaced the packed one, else null; drawLeftHud shows
     * "CHART: disk" while it is set.
     */
    private String chartSource;
    private FunkinChart chart;
    /**
     * Maps wall time to chart time and beats; on a failed chart it is replaced by a single 120
     * bpm, 4/4 tempo entry so timing code still works.
     */
    private FunkinConductor conductor;
    /**
     * Drives the opponent's notes, hold trails and pose; null when the chart failed to load.
     */
    private FunkinOpponentController opponentController;
    private FunkinCameraDirector cameraDirector;
    /**
     * Pose source for the player character, fed by presses, hits, misses and releases and ticked
     * with chart time during play.
     */
    private final FunkinCharacterState playerCharacterState = new FunkinCharacterState(FunkinChart.Side.PLAYER);
    /**
     * Pose source used when there is no opponent controller; the code only resets it, so it keeps
     * its starting pose.
     */
    private final FunkinCharacterState idleOpponentCharacterState = new FunkinCharacterState(FunkinChart.Side.OPPONENT);
    /**
     * Chart tempo; sets the intro length and serves the beat math wherever the conductor is
     * missing.
     */
    private float bpm = 120;
    /**
     * Pixels a note moves per ms of chart time; a note d ms ahead is drawn at y = 110 + d *
     * scroll. With the base 0.38, a note 500 ms away sits 190 px below the receptors.
     */
    private float scrollPxPerMs = BASE_SCROLL_PX_PER_MS;
    /**
     * Current lifecycle phase; most per-frame work and every judgement branch on it.
     */
    private int state = STATE_INTRO;                          // lifecycle phase
    /**
     * -1 until the first drawn frame, which starts the intro, so the countdown runs from when the
     * screen first shows rather than from construction.
     */
    private long introStartMs = -1L;
    /**
     * Wall time at which chart time is 0; kept in step with conductor.anchor and shifted by the
     * sync keys while the song plays.
     */
    private long songStartMs;

    /**
     * Plays the song tracks; its main-track state gates the start of play, and the player vocal is
     * muted on misses and restored on hits.
     */
    private final FunkinAudioTransport audioTransport = new FunkinAudioTransport();
    /**
     * Kept so stopFinaleAudio can stop the stingers when the screen is closed.
     */
    private SoundInstance cheerSnd, clearSnd;              // song-end stingers
    /**
     * True from the moment play starts until stopSong; only then do the sync keys move the live
     * clock.
     */
    private boolean songPlaying;
    /**
     * Static, so the calibration carries over to later screens in the same session. It is added to
     * the start time, so a larger value makes notes reach the receptors later.
     */
    private static int calibMs = 70;   // global audio offset
    /**
     * When the sync value last changed; the SYNC readout stays bright for 1200 ms after it.
     */
    private long syncFlashMs = -9999;
    /**
     * Static toggle for the sync-probe overlay, flipped by the backslash key.
     */
    private static boolean debugClock = false;
    private static final Logger LOGGER = LogUtils.getLogger();

    // ── State ───────────────────────────────────────────────────────────
    private float vibe = VIBE_START;
    /**
     * Summed per-hit weights (1, 0.6 or 0.25); divided by the judged count for the live readout
     * and by the note count for the final accuracy.
     */
    private float weightSum;                               // Σ judged weight (accuracy %)
    /**
     * Judgement tallies plus the live and best combo; combo also decides the rank tier.
     */
    private int nSick, nGood, nBad, nMiss, combo, bestCombo;
    /**
     * flopped marks a run ended by the vibe running out; sent makes the network report go out at
     * most once per screen.
     */
    private boolean flopped, sent;
    /**
     * styleScore is the real score; shownScore chases it each frame so the top bar counts up.
     */
    private long styleScore, shownScore;
    /**
     * -1 means below the first tier (combo under 5); bestRankIdx keeps the highest tier reached
     * for the results stamp.
     */
    private int rankIdx = -1, bestRankIdx = -1;            // current + best rank tier
    /**
     * Tier and start time of the rank-up banner; it lasts 1500 ms and hides the standing title for
     * the first 1400.
     */
    private int bannerIdx = -1; private long bannerMs = -1;
    private final long[] laneFlashMs = new long[4];        // when each lane was last hit
    private final long[] lanePressMs = new long[4];        // when each lane key was last pressed
    private String judgeText = "";                         // last judgement word
    private int judgeColor = 0xFFFFFFFF;                   // draw colour for the judge word
    private long judgeMs = -1;                             // when the judge word was set
    /**
     * 0 SICK, 1 GOOD, 2 BAD, 3 MISS, 4 DROPPED; drawLeftHud gives kind 0 two echoes and makes
     * kinds 2 and 4 sink and tilt.
     */
    private int judgeKind = -1;
    /**
     * Set on SICK hits; drawField adds a short zoom kick that fades over 70 ms.
     */
    private long hitKickMs = -10_000;
    /**
     * Set on every hit; drawPlayerAvatar squashes the sprite for 140 ms after it.
     */
    private long bounceMs = -10_000L;
    /**
     * Lane of the latest hit, starting at 0; picks the avatar glow colour and the SICK echo tint.
     */
    private int lastHitLane;

    /**
     * Ring of recently tapped notes that shrink into the receptor over 90 ms; a ninth tap
     * overwrites the oldest slot.
     */
    private static final int MAX_DIE = 8;
    private final int[] dieLane = new int[MAX_DIE];
    private final int[] dieY = new int[MAX_DIE];
    private final long[] dieMs = new long[MAX_DIE];
    private int dieHead;
    /**
     * Hold length per note in ms; 0 marks a tap, and only notes with a length start a hold.
     */
    private int[] noteDur;
    /**
     * Chart time at which the last note or hold ends; play ends 600 ms after it once every note is
     * judged and no hold is live.
     */
    private int lastEndT;
    /**
     * Per lane, the index of the hold note currently being held, or -1; set by hitLane and cleared
     * by resolveHold or the auto-complete in renderCanvas.
     */
    private final int[] holdIdx = {-1, -1, -1, -1};
    /**
     * Per note, ms from run start to its miss, or 0 for notes that were hit or are unjudged;
     * drives the 600 ms miss drift in drawField.
     */
    private int[] missWallMs;
    /**
     * First note whose miss animation may still be showing; it only moves forward, which bounds
     * the miss-animation loop.
     */
    private int ghostFloor;
    /**
     * Wall time of the first frame; miss times in missWallMs are stored relative to it so they fit
     * in an int.
     */
    private long runStartWallMs;
    /**
     * Combo lost on a break of 10 or more, shown falling away for 450 ms from deadComboMs.
     */
    private int deadCombo;
    private long deadComboMs = -10_000L;
    /**
     * Signed offset of the latest hit in ms, reset to 0 when a hold is dropped.
     */
    private int lastOffSigned;
    /**
     * Ring of the last 24 clipped hit offsets in ms (late positive); offHead is the next write
     * slot and offCount the number filled, at most 24.
     */
    private final float[] offBuf = new float[24];
    private int offHead;
    private int offCount;
    /**
     * Trailing copy of vibe for the damage echo; it sinks toward vibe after a loss and jumps up to
     * it on a gain.
     */
    private float vibeGhost = VIBE_START;
    /**
     * Wall time of the last vibe-meter draw, used for its frame delta; -1 before the first draw.
     */
    private long lastVibeMs = -1L;

    // ── Hit effects (ring buffer) ───────────────────────────────────────
    private static final int MAX_FX = 96;
    /**
     * Hit effects share one index across these arrays; a slot whose fxStart is still 0 has never
     * been used and is skipped.
     */
    private final float[] fxX = new float[MAX_FX];
    private final float[] fxY = new float[MAX_FX];
    private final float[] fxVX = new float[MAX_FX];
    private final float[] fxVY = new float[MAX_FX];
    private final long[] fxStart = new long[MAX_FX];
    private final int[] fxCol = new int[MAX_FX];
    private final boolean[] fxRing = new boolean[MAX_FX];
    /**
     * Next slot to write; after 96 pushes the oldest effect is overwritten even if still
     * animating.
     */
    private int fxHead;
    /**
     * Fixed seed, so the sequence of burst angles and radii is the same from run to run.
     */
    private final Random fxRng = new Random(61453L);

    // ── Celebration particles (ring buffer) ─────────────────────────────
    private static final int MAXP = 512;
    /**
     * Particle kinds: confetti and sparks fall under gravity, stars drift in a straight line,
     * rockets climb until they slow and then detonate into sparks.
     */
    private static final int P_CONFETTI = 0;
    private static final int P_SPARK = 1;
    private static final int P_STAR = 2;
    private static final int P_ROCKET = 3;
    private static final int[] PARTY = {0xFFFF4CE0, 0xFF4CFF66, 0xFFFFD23C, 0xFF00C2CC, 0xFFE8484E,
            0xFFC24B99, 0xFF8CE6FF};
    /**
     * Particle state shared by index; pLife 0 marks a free slot, and pAge counts ms up to pLife.
     */
    private final float[] pX = new float[MAXP];
    private final float[] pY = new float[MAXP];
    private final float[] pVX = new float[MAXP];
    private final float[] pVY = new float[MAXP];
    private final float[] pAge = new float[MAXP];
    private final float[] pLife = new float[MAXP];
    private final float[] pRot = new float[MAXP];
    private final float[] pRotV = new float[MAXP];
    private final float[] pSz = new float[MAXP];
    private final int[] pCol = new int[MAXP];
    private final int[] pType = new int[MAXP];
    /**
     * Where allocSlot starts its search for a free slot.
     */
    private int pHead;
    /**
     * Wall time of the last particle update; -1 makes the first update a zero step.
     */
    private long particleLastMs = -1L;
    private long lastRocketMs;
    private long lastConfettiMs;
    private long lastBlastMs;
    /**
     * Last time omegaAmbient spawned confetti, limiting it to one spawn round per 55 ms.
     */
    private long omegaSpawnMs;
    /**
     * 0 for no finale, else 1..3 from the final accuracy; sets how much confetti and how many
     * rockets the results screen gets.
     */
    private int finaleLevel;
    /**
     * Fixed-seed random source for particles, confetti colours and hold sparks.
     */
    private final Random pr = new Random(3203386110L);

    // ── Player dance sprite sheets ──────────────────────────────────────
    private static final int PLAYER_T_FPS = 23;
    /**
     * Horizontal scale applied to the avatar so its frames are drawn mirrored.
     */
    private static final float PLAYER_FLIP_X = -1.0F;

    /**
     * Sprite-sheet animation: frames run left to right across rows of cols cells; loop says
     * whether it repeats or holds its last frame.
     */
    private record Anim(String id, int frames, int fps, boolean loop, int cols) {
        int rows() {
            // Ceiling division; for example 26 frames in 10 columns need 3 rows.
            return (frames + cols - 1) / cols;
        }
    }

    // Idle, then a transition and a hold animation per lane.
    private static final Anim[] DANCE = {new Anim("idle", 26, 12, true, 10), new Anim("left_t", 8, 23, false, 8),
            new Anim("left_h", 6, 12, true, 6), new Anim("down_t", 8, 23, false, 8),
            new Anim("down_h", 13, 12, true, 10), new Anim("up_t", 11, 23, false, 10), new Anim("up_h", 7, 12, true, 7),
            new Anim("right_t", 6, 23, false, 6), new Anim("right_h", 8, 12, true, 8)};
    /**
     * Index of idle in DANCE; lane l's transition is at 1 + 2l and its hold loop at 2 + 2l.
     */
    private static final int DANCE_IDLE = 0;
    /**
     * Cell size of the avatar sheets; drawPlayerAvatar and drawResults repeat 389 and 380 as
     * literals.
     */
    private static final int DFRAME_W = 389;
    private static final int DFRAME_H = 380;

    // ── Beat-driven camera / screen effects ─────────────────────────────
    private static final float PULSE_EVERY = 1.0F;
    /**
     * Beat zoom strength: the base amount plus PULSE_AMP_RANK scaled by intensity, so a
     * full-intensity beat zooms by 0.2 at its peak.
     */
    private static final float PULSE_AMP_BASE = 0.085F;
    private static final float PULSE_AMP_RANK = 0.115F;
    /**
     * Every camera shake decays to nothing over this many ms.
     */
    private static final float CAM_SHAKE_MS = 280.0F;
    private long camShakeMs = -10_000L;
    private float camShakeMag = 0.0F;
    /**
     * Last whole beat onBeat fired for; -1 lets beat 0 fire.
     */
    private int lastBeat = -1;
    private long beatFlashMs = -10_000L;
    private long barFlashMs = -10_000L;
    private long shockwaveMs = -10_000L;
    private long rankUpMs = -10_000L;
    /**
     * Flips sign each beat so the beat roll alternates direction.
     */
    private int beatRollDir = 1;
    private long aberrMs = -10_000L;
    private float aberrMag = 0.0F;
    private long invertMs = -10_000L;
    /**
     * Per-lane time of the last hold spark, limiting sparks to one per 55 ms per lane.
     */
    private final long[] holdSparkMs = new long[4];

    // ── Ending sequence timings ─────────────────────────────────────────
    private static final long BOMB_DROP_MS = 150L;
    /**
     * The bomb phases run back to back from the outro start: 150 ms wait, 750 appear, 550 charge
     * and 650 fall, so the impact lands 2100 ms into the outro.
     */
    private static final long BOMB_APPEAR_MS = 750L;
    private static final long BOMB_CHARGE_MS = 550L;
    private static final long BOMB_FALL_MS = 650L;
    private static final long EXPLOSION_HOLD_MS = 1000L;
    private static final long EXPLOSION_FADE_MS = 650L;
    /**
     * After the impact the victory card runs this long before finishRun, about 6.1 s after the
     * outro began.
     */
    private static final long VICTORY_CARD_MS = 4000L;
    /**
     * How long a flopped run shows the DEFEATED card before the results appear.
     */
    private static final long DEFEAT_CARD_MS = 1700L;
    /**
     * When the outro impact fired; it counts for the current outro only if it is not earlier than
     * outroStartMs.
     */
    private long victoryImpactMs = -10_000L;
    /**
     * Guards the falling-bomb sound so it plays once per outro.
     */
    private boolean bombDropped;
    private long omegaRocketMs = -10_000L;
    /**
     * Rockets still to launch in the top-tier volley; updateRank sets it to 10 on reaching the top
     * tier and zeroes it on leaving.
     */
    private int omegaVolleyLeft;

    // ── Song gimmick: bass envelope that tilts and warps the note field ─
    private float[] gimmickBass = null;
    /**
     * Milliseconds each bass envelope entry covers; it must be positive for the envelope to be
     * used.
     */
    private int gimmickIntervalMs = 200;
    /**
     * True only when an envelope with at least one entry and a positive interval loaded.
     */
    private boolean gimmickOn = false;
    /**
     * Time and strength of the last strong-bass beat, which drives the short field warp and the
     * background ribbon shimmer.
     */
    private long bassWarpMs = -10_000L;
    private float bassWarpMag = 0.0F;
    /**
     * Largest field tilt in degrees, reached at bass 1.
     */
    private static final float FIELD_TILT_MAX = 9.0F;
    private static final float FIELD_WARP = 0.06F;
    /**
     * Pixels the world camera sinks at bass 1 during play.
     */
    private static final float FIELD_SINK = 26.0F;
    /**
     * Makes a failing background log its error only once per screen.
     */
    private boolean bgErrLogged = false;
    /**
     * Background animation clock that runs faster with bass, so the starfield and ribbons speed up
     * on loud passages.
     */
    private double bgClock = 0.0;
    private long bgLastMs = -1L;
    /**
     * When the song names this id as its player character, the built-in dancing avatar is drawn
     * instead of the block figure.
     */
    private static final ResourceLocation BUILTIN_PLAYER_AVATAR = new ResourceLocation("funkinatfriday", "avatar");

    /** Character sprite set described by a JSON file next to its textures. */
    private record CharArt(String id, int cellW, int cellH, Map<String, Anim> anims,
            Map<String, ResourceLocation> texes) {
        /**
         * Returns null for an animation id the JSON did not define.
         */
        Anim anim(String a) {
            return anims.get(a);
        }

        ResourceLocation tex(String a) {
            return texes.get(a);
        }

        /**
         * Reads <id>.json from the classpath; returns null if the file is absent or any field
         * fails to read. Every entry under "anims" also names its texture as <id>/<anim>.png.
         */
        static CharArt load(String id) {
            String path = "/assets/funkinatfriday/textures/gui/funkin/" + id + ".json";
            try {
                try (InputStream in = FunkinScreen.class.getResourceAsStream(path)) {
                    if (in == null) {
                        return null;
                    }
                    JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                            .getAsJsonObject();
                    int cw = root.get("cell_w").getAsInt();
                    int ch = root.get("cell_h").getAsInt();
                    Map<String, Anim> anims = new HashMap<>();
                    Map<String, ResourceLocation> texes = new HashMap<>();
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("anims").entrySet()) {
                        JsonObject o = e.getValue().getAsJsonObject();
                        anims.put(e.getKey(),
                                new Anim(e.getKey(), o.get("frames").getAsInt(), o.get("fps").getAsInt(),
                                o.get("loop").getAsBoolean(), o.get("cols").getAsInt()));
                        texes.put(e.getKey(), FunkinScreen.gui(id + "/" + e.getKey()));
                    }
                    // Map.copyOf gives unmodifiable maps, so the loaded art cannot change after
                    // loading.
                    return new CharArt(id, cw, ch, Map.copyOf(anims), Map.copyOf(texes));
                }
            } catch (Exception ex) {
                // Any parse or shape error lands here and yields null, which the screen treats as
                // having no character art.
                LogUtils.getLogger().error("character art '{}' failed to load", id, ex);
                return null;
            }
        }
    }

    private static int danceTrans(int lane) {
        // Transition animation index; for example lane 2 (up) gives 5, up_t.
        return 1 + lane * 2;
    }

    private static int danceHold(int lane) {
        // Hold-loop index; for example lane 2 gives 6, up_h.
        return 2 + lane * 2;
    }

    /**
     * Current avatar animation and when it started; danceSet changes both only when the animation
     * differs.
     */
    private int danceAnim = DANCE_IDLE;
    private long danceStartMs = -1L;
    /**
     * Per-lane key-down state: set on press, cleared by danceRelease; a set flag also blocks
     * key-repeat presses from judging again.
     */
    private final boolean[] laneHeld = new boolean[4];

    // ── Bot play ────────────────────────────────────────────────────────
    private static boolean botPlay;
    /**
     * Per note, the chart time the bot will press it, or MIN_VALUE while unplanned; reallocated if
     * the note count changes.
     */
    private int[] botPlanT;

    public static boolean toggleBotPlay() {
        // Static, so the setting applies to every screen until toggled again.
        botPlay = !botPlay;
        return botPlay;
    }

    /**
     * Wall time at which the bot releases each lane, or 0 when no release is pending.
     */
    private final long[] botReleaseAt = new long[4];
    private final Random botRng = new Random();

    // ── Layout ──────────────────────────────────────────────────────────
    private static final int LANE_SPAN = 408;
    private static final int OTRACK_X0 = 10;
    private static final int PTRACK_X0 = 862;
    private static final int TRACK_L = 428;
    private static final int TRACK_R = 852;
    /**
     * Centre of the left panel, where the bomb falls and the outro stars burst.
     */
    private static final int PANEL_L_CX = 214;
    private static final int PANEL_R_CX = 1066;
    private static final int HUD_CX = 640;
    private static final int RANK_BANNER_CY = 440;
    private static final int RANK_BANNER_MAX_H = 190;

    /**
     * Human-like timing offset for the bot: gaussian jitter, plus a likely late hit when the
     * same lane was played shortly before.
     */
    private int botOffset(int i) {
        // Base timing error: normally distributed with mean +3 ms (slightly late) and standard
        // deviation 15 ms.
        float off = (float) (botRng.nextGaussian() * 15.0 + 3.0);
        // Walks back over notes up to 480 ms earlier, skipping other lanes; the first same-lane
        // note found gives a 60% chance of an extra 6..32 ms of lateness, then the walk stops.
        int p = i - 1;
        while (p >= 0 && noteT[i] - noteT[p] <= 480) {
            if (noteLane[p] != noteLane[i]) {
                p--;
                continue;
            }
            if (botRng.nextInt(10) < 6) {
                off += 6.0F + botRng.nextFloat() * 26.0F;
            }
            break;
        }
        // The result is rounded to whole ms for botPlanT.
        return Math.round(Mth.m_14036_(off, -40.0F, 30.0F));
    }

    private void botPress(int lane, long now, int durMs) {
        // A lane still held from an earlier note is released first, so the new press can start its
        // own hold.
        if (laneHeld[lane]) {
            resolveHold(lane, now);
            danceRelease(lane, now);
        }
        // The bot goes through the same press steps as a real key-down, including judging through
        // hitLane.
        laneHeld[lane] = true;
        dancePress(lane, now);
        playerCharacterState.press(lane, songT(now), now);
        lanePressMs[lane] = now;
        hitLane(lane);
        // Holds are kept for their length plus 25..94 ms; taps for 70..159 ms, with a one-in-six
        // chance of 60..139 ms more. For example a 400 ms hold is released 425..494 ms after the
        // press.
        long hold;
        if (durMs > 0) {
            hold = durMs + 25L + botRng.nextInt(70);
        } else {
            hold = 70L + botRng.nextInt(90);
            if (botRng.nextInt(6) == 0) {
                hold += 60L + botRng.nextInt(80);
            }
        }
        botReleaseAt[lane] = now + hold;
    }

    /**
     * Runs every frame in every state, so pending releases still finish after the bot is switched
     * off or play ends.
     */
    private void botTick(long now) {
        for (int l = 0; l < 4; l++) {
            // A release due this frame clears its timer and releases the lane like a key-up.
            if (botReleaseAt[l] > 0L && now >= botReleaseAt[l]) {
                botReleaseAt[l] = 0L;
                if (laneHeld[l]) {
                    resolveHold(l, now);
                    danceRelease(l, now);
                    playerCharacterState.release(l, now);
                }
            }
        }
        if (botPlay && state == STATE_PLAY) {
            // Plans are allocated lazily on the first bot frame and reused afterwards.
            if (botPlanT == null || botPlanT.length != noteT.length) {
                botPlanT = new int[noteT.length];
                Arrays.fill(botPlanT, Integer.MIN_VALUE);
            }
            long t = songT(now);
            // Each live unjudged note gets its planned press time once, and is pressed when chart
            // time reaches it; notes are in time order, so planning stops at the first one beyond
            // 600 ms.
            for (int i = firstLive; i < noteT.length; i++) {
                if (!judged[i]) {
                    // Only plan notes within the next 600 ms.
                    if (noteT[i] - t > 600L) {
                        return;
                    }
                    if (botPlanT[i] == Integer.MIN_VALUE) {
                        botPlanT[i] = noteT[i] + botOffset(i);
                    }
                    if (t >= botPlanT[i]) {
                        // hitLane judges the earliest hittable note in that lane, which is this
                        // note unless an earlier one in the same lane is still live.
                        botPress(noteLane[i], now, noteDur[i]);
                        // The press or the hold it settles can drop the vibe to zero and end play,
                        // so the scan stops then.
                        if (state != STATE_PLAY) {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Time and colour of the last SICK hit's flash over the central track.
     */
    private long sideKickMs = -10_000L;
    private int sideKickCol;

    // ── Achievements ────────────────────────────────────────────────────

    private record Achv(String id, String title, String desc) {}

    /**
     * Makes each award count once per run; earnedOrder keeps the order for the results list and
     * toastQueue feeds the toasts one at a time.
     */
    private final Set<String> earnedIds = new HashSet<>();
    private final List<Achv> earnedOrder = new ArrayList<>();
    private final ArrayDeque<Achv> toastQueue = new ArrayDeque<>();
    /**
     * Toast being shown, or null; toastStartMs times its 2600 ms life.
     */
    private Achv activeToast;
    private long toastStartMs;
    private long resultsShownMs;
    /**
     * Consecutive SICKs; any other judgement, miss, drop or ghost press resets it.
     */
    private int sickStreak;
    /**
     * Notes resolved so far by hit or miss; completed holds do not count.
     */
    private int judgedCount;
    /**
     * Armed when vibe falls to 10 or below; a later climb to 70 awards clutch and disarms it.
     */
    private boolean vibeWasLow;

    // ── Stage / opponent ────────────────────────────────────────────────
    private static final int STAGE_OVERSCAN = 56;
    /**
     * Height the opponent rises during its up throw, then hovers at with a 5 px bob while holding.
     */
    private static final float ENEMY_FLOAT_RISE = 44.0F;
    private static final float ENEMY_FLOAT_BOB = 5.0F;
    /**
     * The opponent sprite is drawn at 80% of its stage placement scale.
     */
    private static final float ENEMY_SCALE = 0.8F;

    public FunkinScreen(Song song, int difficulty, Screen parent) {
        super(Component.m_237113_("Funkin at Friday"));
        this.song = song;
        this.difficulty = Mth.m_14045_(difficulty, 0, 2);
        this.parent = parent;
        // loadChart must run before the intro length below: it sets bpm, and one bar is 240000 /
        // bpm ms. For example 150 bpm gives 1600 ms of intro.
        loadChart();
        // Runs after the chart so a chart failure does not stop the envelope from loading.
        loadGimmick();
        // One bar (four beats) of intro.
        introMs = Math.round(240000.0F / bpm);
    }

    /** Loads the song's bass envelope from {@code funkin/<song>/gimmick.json}, if it has one. */
    private void loadGimmick() {
        // The envelope is read when the song has a gimmick or a background, since the background
        // also reacts to bassAt; with neither, gimmickOn stays false and every bass read is 0.
        if (!song.hasGimmick() && !song.hasBackground()) {
            return;
        }
        ResourceLocation rl = new ResourceLocation(song.id().m_135827_(),
                "funkin/" + song.id().m_135815_() + "/gimmick.json");
        try (Reader in = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215595_(rl), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            // A missing interval falls back to 200 ms per entry.
            gimmickIntervalMs = root.has("interval_ms") ? root.get("interval_ms").getAsInt() : 200;
            JsonArray arr = root.getAsJsonArray("bass");
            gimmickBass = new float[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                gimmickBass[i] = arr.get(i).getAsFloat();
            }
            // Both checks keep bassAt from dividing by zero or reading an empty array.
            gimmickOn = gimmickBass.length > 0 && gimmickIntervalMs > 0;
            LOGGER.info("[funkinatfriday] gimmick '{}' loaded: {} bass windows @ {}ms",
                    song.gimmick(), gimmickBass.length, gimmickIntervalMs);
        } catch (Exception ex) {
            // A failed load leaves gimmickOn false, so the field stays still and the background
            // runs without bass.
            LOGGER.warn("[funkinatfriday] gimmick load failed for {}: {}", song.id(), ex.toString());
            gimmickOn = false;
        }
    }

    /** Bass level at a chart time, linearly interpolated between envelope windows. */
    private float bassAt(long chartTimeMs) {
        if (gimmickOn && chartTimeMs >= 0L) {
            // Converts chart time into a fractional entry index; with 200 ms entries, chart time
            // 500 gives 2.5, halfway between entries 2 and 3.
            float pos = (float) chartTimeMs / gimmickIntervalMs;
            int i = (int) pos;
            if (i >= 0 && i < gimmickBass.length) {
                float a = gimmickBass[i];
                // The last entry has no successor, so it holds its own value across its window;
                // times beyond the envelope read 0.
                float b = i + 1 < gimmickBass.length ? gimmickBass[i + 1] : a;
                return a + (b - a) * (pos - i);
            }
            return 0.0F;
        }
        return 0.0F;
    }

    /**
     * Pushes the bass-driven tilt/warp transform for the note field. Returns true when a pose
     * was pushed, so the caller knows to pop it.
     */
    private boolean pushField(GuiGraphics gg, long now) {
        // Only during play; the outro and results draw an untilted field.
        if (gimmickOn && state == STATE_PLAY) {
            float bass = bassAt(songT(now));
            // Tilt swings on a sine of wall time and scales with bass, up to 9 degrees at bass 1.
            float tilt = FIELD_TILT_MAX * bass * (float) Math.sin(now / 700.0);
            // Warp is a short zoom set by onBeat: 1 + 0.06 times the beat's bass level, decaying
            // to 1 over 260 ms.
            float warp = 1.0F + FIELD_WARP * bassWarpMag * Math.max(0.0F, 1.0F - (now - bassWarpMs) / 260.0F);
            // When the transform would be near identity nothing is pushed, and the false result
            // tells drawField there is nothing to pop.
            if (Math.abs(tilt) < 0.02F && Math.abs(warp - 1.0F) < 0.001F) {
                return false;
            }
            // Pivot on the receptor centre line, so the receptors move least.
            float px = 640.0F;
            float py = 146.0F;
            gg.m_280168_().m_85836_();
            gg.m_280168_().m_252880_(px, py, 0.0F);
            gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
            gg.m_280168_().m_85841_(warp, warp, 1.0F);
            gg.m_280168_().m_252880_(-px, -py, 0.0F);
            return true;
        }
        return false;
    }


    /**
     * Scroll speed at a chart scroll multiplier of 1.
     */
    private static final float BASE_SCROLL_PX_PER_MS = 0.380f;


    /**
     * A readable file at funkin_charts/<song>/<difficulty>.json, relative to the working
     * directory, replaces the packed chart; chartSource records which one was used.
     */
    private Reader openChart(String diffName) throws IOException {

        Path dev = Paths.get("funkin_charts", song.id().m_135815_(), diffName + ".json").toAbsolutePath();
        if (Files.isReadable(dev)) {
            chartSource = dev.toString();
            LOGGER.info("Funkin chart loaded from disk (overrides the packed chart): {}", dev);
            return Files.newBufferedReader(dev, StandardCharsets.UTF_8);
        }
        // Cleared so the HUD does not claim a disk chart when the packed resource is used.
        chartSource = null;
        return new InputStreamReader(Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation(song.id().m_135827_(),
                        "funkin/" + song.id().m_135815_() + "/" + diffName + ".json")), StandardCharsets.UTF_8);
    }

    private void loadChart() {
        // The song's own difficulty list names the chart file when it has an entry for this index;
        // otherwise the fixed easy, normal or hard name is used.
        String diffName = difficulty < song.difficulties().size()
                ? song.difficulties().get(difficulty) : CHART_FILES[difficulty];
        try (Reader in = openChart(diffName)) {
            chart = FunkinChart.read(in);
            // Any note kind other than "normal" fails the whole chart, sending it to the error
            // path below.
            for (FunkinChart.Note note : chart.notes()) {
                if (!note.kind().equalsIgnoreCase("normal")) {
                    throw new IllegalArgumentException("unsupported note kind '" + note.kind()
                            + "' at " + note.timeMs() + "ms; custom note behavior must be implemented explicitly");
                }
            }
            bpm = chart.bpm();
            // The chart's scroll multiplier scales the base speed; for example 1.5 gives 0.57 px
            // per ms.
            scrollPxPerMs = BASE_SCROLL_PX_PER_MS * chart.scrollSpeed();
            conductor = new FunkinConductor(chart.tempoChanges());
            opponentController = new FunkinOpponentController(chart.opponent());
            cameraDirector = new FunkinCameraDirector(song.stage(), conductor, chart);
            FunkinChart.Strumline player = chart.player();
            // noteT, noteLane and noteDur are parallel per-note arrays; tickMisses and hitLane
            // stop at the first note out of range, so they rely on ascending time order.
            noteT = player.times();
            noteLane = player.lanes();
            noteDur = player.holds();
            judged = new boolean[player.size()];
            missWallMs = new int[player.size()];
            // End time of the last note or hold across the chart, which sets when play ends and
            // how long the progress bar is.
            lastEndT = chart.lastEndMs();
        } catch (Exception e) {
            // On any failure the screen is still usable: empty arrays, a default 120 bpm
            // conductor, no opponent or camera director, and only the error card is drawn.
            LOGGER.error("Funkin chart {}/{} failed to load", song.id(), diffName, e);
            chartBroken = true;
            noteT = new int[0]; noteLane = new int[0]; judged = new boolean[0]; missWallMs = new int[0]; noteDur = new int[0]; chart = null; conductor = new FunkinConductor(List.of(new FunkinChart.TempoChange(0, 120f, 4, 4))); opponentController = null; cameraDirector = null; scrollPxPerMs = BASE_SCROLL_PX_PER_MS; lastEndT = 0;
        }
    }

    private int laneX(int lane) {
        // Lane x positions come from the shared layout; the player's four lanes sit on the right
        // side.
        return FunkinLayout.laneX(FunkinLayout.Side.PLAYER, lane);
    }

    private int oppLaneX(int lane) {
        return FunkinLayout.laneX(FunkinLayout.Side.OPPONENT, lane);
    }

    private boolean hasOpponentChart() { return opponentController != null && !opponentController.isEmpty(); }
    /**
     * An opponent slot is shown when the song names an opponent character or the chart has
     * opponent notes.
     */
    private boolean hasOpponentSlot() { return song.opponentCharacter() != null || hasOpponentChart(); }

    private FunkinCharacterState opponentCharacterState() {
        // Without a controller the idle opponent state is used, so callers always get a pose
        // source.
        return opponentController == null ? idleOpponentCharacterState : opponentController.character();
    }

    /**
     * Chart time in ms at a wall time; negative before chart zero. Without a conductor it falls
     * back to wall time since songStartMs.
     */
    private long songT(long now) { return conductor == null ? now - songStartMs : conductor.chartTimeMs(now); }

    /**
     * Runs the whole frame: first-frame setup, intro-to-play handover, bot and miss ticks, hold
     * completion, end of song, the outro timeline, then drawing.
     */
    @Override
    protected void renderCanvas(GuiGraphics gg, float hx, float hy, float partialTick) {
        long now = Util.m_137550_();
        // On the first frame the intro starts and chart zero is anchored provisionally at the
        // intro's end, so the countdown and receptor drop run from when the screen is first drawn.
        if (introStartMs < 0) {
            introStartMs = now;
            songStartMs = introStartMs + introMs;
            conductor.anchor(songStartMs, 0L);
            if (opponentController != null) opponentController.reset(now);
            if (cameraDirector != null) cameraDirector.reset(now);
            playerCharacterState.reset(now);
            idleOpponentCharacterState.reset(now);
            runStartWallMs = now;
        }
        if (shownScore < styleScore) {
            // The shown score closes a sixth of the gap each frame, at least 1 point; a 600 point
            // gap closes by 100, then 83, and so on.
            shownScore += Math.max(1, (styleScore - shownScore) / 6);
            if (shownScore > styleScore) shownScore = styleScore;
        }

        updateParticles(now);
        // The top tier keeps confetti, stars and volley rockets coming for as long as it is held
        // during play.
        if (state == STATE_PLAY && rankIdx == RANKS.length - 1) omegaAmbient(now);
        if (state == STATE_RESULTS) tickFinale(now);

        if (chartBroken) {
            gg.m_280509_(0, 0, 1280, 720, 0xFF06090C);
            gg.m_280653_(f_96547_, Component.m_237113_("CARTRIDGE READ ERROR"), 640, 350, 0xFFDD5555);
            gg.m_280653_(f_96547_, Component.m_237113_("(chart json missing - see the log)"), 640, 366, 0xFF8FA0AC);
            return;
        }

        // After the intro, audio starts once; play begins only when the main track reports active,
        // and until then chart zero is re-anchored every frame so the countdown keeps pace with
        // the real audio start.
        if (state == STATE_INTRO && now >= introStartMs + introMs) {
            if (!audioTransport.hasStarted()) audioTransport.start(song);
            if (audioTransport.isMainActive()) {
                // Chart zero is now plus the calibration plus the song's own offset; with
                // calibration 70 and offset 0, chart time 0 falls 70 ms from now.
                songStartMs = now + calibMs + song.chartOffsetMs();
                conductor.anchor(songStartMs, 0L);
                songPlaying = true;
                state = STATE_PLAY;
                goFlashMs = now;
                // Every receptor bursts as play begins.
                for (int l = 0; l < 4; l++) spawnBurst(l, now, true);
            } else {
                songStartMs = now + calibMs + song.chartOffsetMs();
                conductor.anchor(songStartMs, 0L);
            }
        }
        // The bot runs before misses are checked, so a note it presses this frame is judged as a
        // hit first.
        botTick(now);

        if (state == STATE_PLAY) {
            // Misses are settled before hold completion and the end-of-song test read the same
            // frame's state.
            tickMisses(now);
            long currentSongT = songT(now);
            if (opponentController != null) opponentController.tick(currentSongT, now, null);
            playerCharacterState.tick(currentSongT, now);
            // A hold still held past its end completes on its own, so the player need not release
            // it exactly.
            for (int l = 0; l < 4; l++) {
                int hi = holdIdx[l];
                if (hi >= 0 && songT(now) >= noteT[hi] + noteDur[hi]) {
                    holdIdx[l] = -1;
                    completeHold(l, now);
                }
            }
            // Play ends only when every note is judged, chart time is 600 ms past lastEndT and no
            // lane holds a note.
            if (firstLive >= noteT.length && songT(now) > lastEndT + 600L
                    && holdIdx[0] < 0 && holdIdx[1] < 0 && holdIdx[2] < 0 && holdIdx[3] < 0) {
                state = STATE_OUTRO;
                outroStartMs = now;
                bombDropped = false;
                // Moved before outroStartMs so the impact test below fires once in this outro.
                victoryImpactMs = -10_000;
            }
        }

        if (state == STATE_OUTRO) {
            long ot = now - outroStartMs;
            // At 1450 ms (150 + 750 + 550) the bomb starts to fall and its sound plays once.
            if (!bombDropped && ot >= BOMB_DROP_MS + BOMB_APPEAR_MS + BOMB_CHARGE_MS) {
                bombDropped = true;
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                        .m_119755_(SoundEvents.f_11932_, 0.55F, 1.0F));
            }

            // A value older than outroStartMs means the impact has not fired yet in this outro.
            // Starting the outro resets it for that reason.
            if (victoryImpactMs < outroStartMs && ot >= BOMB_DROP_MS + BOMB_APPEAR_MS + BOMB_CHARGE_MS + BOMB_FALL_MS) {
                // At 2100 ms the impact fires: a heavy shake, colour split and shockwave, with
                // confetti and stars at the left panel where the bomb lands.
                victoryImpactMs = now;
                camShake(44f, now); aberr(14f, now); shockwaveMs = now;
                confettiBurst(640f - 426f, 390f, 46);
                for (int s = 0; s < 14; s++)
                    pushP(P_STAR, 214f + (pr.nextFloat() - 0.5f) * 60f, 390f + (pr.nextFloat() - 0.5f) * 40f,
                            (pr.nextFloat() - 0.5f) * 0.7f, -0.10f - pr.nextFloat() * 0.4f, 1400,
                            0xFFFFF0A0, 7 + pr.nextFloat() * 6);
                SoundManager sm = Minecraft.m_91087_().m_91106_();
                sm.m_120367_(SimpleSoundInstance
                        .m_119755_(SoundEvents.f_11913_, 0.75F, 1.0F));
                sm.m_120367_(SimpleSoundInstance
                        .m_119755_(SoundEvents.f_11930_, 0.9F, 0.9F));
            }

            // Four seconds after the impact a last burst plays and finishRun moves to results; the
            // state change keeps this from running twice.
            if (victoryImpactMs >= outroStartMs && now - victoryImpactMs > VICTORY_CARD_MS) {
                confettiBurst(640f, 300f, 40);
                spawnRocket(320f); spawnRocket(960f);
                camShake(12f, now);
                finishRun(false);
            }
        }

        // The field is drawn in every working state; the results and the victory overlays are
        // drawn on top of it.
        drawField(gg, now);
        if (state == STATE_RESULTS) drawResults(gg);

        if (state == STATE_OUTRO && victoryImpactMs >= outroStartMs) {
            drawVerdictCard(gg, now, now - victoryImpactMs, true);
            drawExplosion(gg, now - victoryImpactMs);
        }
        // The screen inverts for 70 ms after a rank-up to tier index 4 or higher.
        if (now - invertMs < 70L) drawImpactInvert(gg);

        if (debugClock) drawClockDebug(gg, now);
    }

    private void drawClockDebug(GuiGraphics gg, long now) {
        // Shows the audio source position next to chart time; drift is the audio position minus
        // chart time plus both offsets, so 0 means audio and chart agree.
        PlaybackProbe.Sample s = audioTransport.pollMainPlayback();
        long chartT = songT(now);
        int x = 6, y = 6;
        gg.m_280509_(x - 3, y - 3, x + 190, y + 58, 0xC0000000);
        gg.m_280614_(f_96547_, Component.m_237113_("SYNC PROBE  [\\ to hide]"), x, y, 0xFF7FE0FF, false); y += 11;
        if (!PlaybackProbe.isAvailable()) {
            gg.m_280614_(f_96547_, Component.m_237113_("openal readback unavailable"), x, y, 0xFFFF7777, false); return;
        }
        if (!s.ok()) {
            gg.m_280614_(f_96547_, Component.m_237113_("no channel yet (pre-roll / stopped)"), x, y, 0xFFBBBBBB, false); return;
        }
        gg.m_280614_(f_96547_, Component.m_237113_(String.format("AL src=%d  %s", s.source(), s.stateName())), x, y, 0xFFCFE8FF, false); y += 11;
        gg.m_280614_(f_96547_, Component.m_237113_(String.format("AL pos  %.3fs  (%d smp)", s.secOffset(), s.sampleOffset())), x, y, 0xFFCFE8FF, false); y += 11;
        gg.m_280614_(f_96547_, Component.m_237113_(String.format("chart t=%dms  calib=%d  off=%d", chartT, calibMs, song.chartOffsetMs())), x, y, 0xFFCFE8FF, false); y += 11;
        long driftMs = Math.round(s.secOffset() * 1000.0) - (chartT + calibMs + song.chartOffsetMs());

        // Drift under 25 ms, under 60 ms and above get three different colours.
        int driftColor = Math.abs(driftMs) < 25 ? 0xFF7CFC7C : Math.abs(driftMs) < 60 ? 0xFFFFD86B : 0xFFFF7777;
        gg.m_280614_(f_96547_, Component.m_237113_(String.format("drift(AL-wall)= %+dms", driftMs)), x, y, driftColor, false);
    }

    private void tickMisses(long now) {
        // A note is missed once chart time is more than BAD_MS past it; a note at 10000 ms misses
        // on the first frame after 10160 ms.
        long t = songT(now);
        for (int i = firstLive; i < noteT.length; i++) {
            // Judged notes at the front move firstLive forward; judged notes further on are
            // skipped.
            if (judged[i]) { if (i == firstLive) firstLive++; continue; }
            // Notes are in time order, so the first note still inside its window ends the scan.
            if (t - noteT[i] <= BAD_MS) break;
            judged[i] = true;
            // Stored relative to run start so the drift animation can time it later.
            missWallMs[i] = (int) (now - runStartWallMs);
            nMiss++;

            // Only combos of 10 or more get the falling-number animation.
            if (combo >= 10) { deadCombo = combo; deadComboMs = now; }
            combo = 0; sickStreak = 0; noteResolved(); updateRank(now);
            addVibe(VIBE_MISS);
            // addVibe can end the run; everything after it, including the firstLive step, is then
            // skipped.
            if (state != STATE_PLAY) return;
            setJudge("MISS", 0xFFDD5555, now, 3);
            FafScreen.winceFlash(0.40f);
            camShake(11f, now); aberr(5f, now);
            flinchMs = now;
            // The player's vocal stays muted until the next hit restores it.
            audioTransport.mutePlayer();
            playerCharacterState.miss(noteLane[i], now);
            if (i == firstLive) firstLive++;
        }
    }

    private void addVibe(float d) {
        // The clutch rule and the flop rule are checked against the new value.
        vibe = Mth.m_14036_(vibe + d, 0f, 100f);
        if (vibe <= 10f) vibeWasLow = true;
        else if (vibeWasLow && vibe >= 70f) { vibeWasLow = false; award("clutch"); }
        // Reaching zero during play ends the run as a flop; outside play the vibe just stays
        // there.
        if (vibe <= 0f && state == STATE_PLAY) finishRun(true);
    }

    private void setJudge(String s, int color, long now, int kind) {
        judgeText = s; judgeColor = color; judgeMs = now; judgeKind = kind;
    }

    /**
     * 1 below the first tier, else the tier's multiplier; a combo of 60 (stylish) gives 2.0.
     */
    private float multiplier() { return rankIdx < 0 ? 1f : RANKS[rankIdx].mult(); }

    /**
     * Settles a hold when its lane is released: within 200 ms of its end it counts as complete,
     * any earlier release drops it and breaks the combo.
     */
    private void resolveHold(int lane, long now) {
        int i = holdIdx[lane];
        if (i < 0) return;
        // Cleared before the state check, so a release outside play still frees the lane without
        // judging.
        holdIdx[lane] = -1;
        if (state != STATE_PLAY) return;
        // For a hold ending at 5000, a release at chart time 4850 leaves 150 ms and completes; a
        // release at 4700 leaves 300 ms and drops.
        long remain = (noteT[i] + noteDur[i]) - songT(now);
        if (remain <= 200L) {
            completeHold(lane, now);
        } else {

            if (combo >= 10) { deadCombo = combo; deadComboMs = now; }
            combo = 0; sickStreak = 0; updateRank(now);
            addVibe(-4f);
            audioTransport.mutePlayer();
            playerCharacterState.miss(lane, now);
            // The vibe loss above can end the run, in which case the DROPPED callout and sound are
            // skipped.
            if (state != STATE_PLAY) return;
            lastOffSigned = 0; setJudge("DROPPED", 0xFF9AA6AE, now, 4);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(SoundEvents.f_12209_.m_203334_(), 0.5F, 0.5F));
        }
    }

    /**
     * Rewards a finished hold with +1 combo, +2 vibe and 200 points times the rank multiplier; it
     * adds no accuracy weight and no judgement count.
     */
    private void completeHold(int lane, long now) {
        if (state != STATE_PLAY) return;
        combo++; bestCombo = Math.max(bestCombo, combo); addVibe(2f);
        if (state != STATE_PLAY) return;
        switch (combo) {
            case 10 -> award("warmup");   case 25 -> award("roll");
            case 50 -> award("unstoppable");   case 100 -> award("centurion");
            default -> {}
        }
        // At x2.5 a completed hold adds 500 points.
        styleScore += Math.round(200f * multiplier());
        updateRank(now);
        spawnBurst(lane, now, true); laneFlashMs[lane] = now;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(SoundEvents.f_12211_.m_203334_(), 1.3F, 0.6F));
    }

    private void award(String id) {
        // Each id counts once per screen; an id missing from ACHVS is recorded in earnedIds but
        // shows no toast.
        if (!earnedIds.add(id)) return;
        for (Achv a : ACHVS) if (a.id.equals(id)) {
            earnedOrder.add(a); toastQueue.add(a);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(SoundEvents.f_12210_.m_203334_(), 1.6F, 0.55F));
            return;
        }
    }

    private void tickToasts(long now) {
        // A toast lasts 2600 ms; the next queued one starts in the same frame the old one ends.
        if (activeToast != null && now - toastStartMs > 2600) activeToast = null;
        if (activeToast == null && !toastQueue.isEmpty()) {
            activeToast = toastQueue.poll(); toastStartMs = now;
        }
    }

    private void noteResolved() {
        judgedCount++;
        // Checked only at exactly the 50th resolved note, so "focused" needs no miss among the
        // first 50.
        if (judgedCount == 50 && nMiss == 0) award("focused");
    }

    private void updateRank(long now) {
        // Recomputes the tier from the current combo each call; only a rise plays the banner,
        // effects and voice line, so losing a tier and regaining it replays them.
        int idx = -1;
        for (int i = 0; i < RANKS.length; i++) if (combo >= RANKS[i].combo()) idx = i;
        // Going from combo 51 to 52 moves the index from 3 to 4, which also inverts the screen and
        // flashes success, as every rise to index 4 or higher does.
        if (idx > rankIdx) {
            bannerIdx = idx; bannerMs = now; bestRankIdx = Math.max(bestRankIdx, idx);
            rankUpMs = now; shockwaveMs = now; barFlashMs = now;
            camShake(9f + idx, now); aberr(7f, now);
            if (idx >= 4) invertMs = now;
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(RANKS[idx].sfx().get(), 1.0F, 1.0F));
            if (idx >= 4) FafScreen.flashSuccess();
            if (idx == RANKS.length - 1) { award("omegabrain"); omegaCelebration(now); omegaVolleyLeft = 10; }
        } else if (idx != RANKS.length - 1 && rankIdx == RANKS.length - 1) {
            omegaVolleyLeft = 0;
        }
        rankIdx = idx;
    }

    private void pushFx(float x, float y, float vx, float vy, int col, boolean ring, long now) {
        // Takes the head slot and advances it, overwriting the oldest effect when the ring is
        // full.
        int i = fxHead; fxHead = (fxHead + 1) % MAX_FX;
        fxX[i] = x; fxY[i] = y; fxVX[i] = vx; fxVY[i] = vy;
        fxCol[i] = col; fxRing[i] = ring; fxStart[i] = now;
    }

    /**
     * A ring at the receptor centre plus 6 or 11 sparks placed 40..86 px out (40..66 for small
     * bursts), each moving inward at r/300 px per ms, so without gravity it would reach the centre
     * in 300 ms.
     */
    private void spawnBurst(int lane, long now, boolean big) {
        float cx = laneX(lane) + 36f, cy = 146f;
        int col = LANE_COL[lane];
        pushFx(cx, cy, 0, 0, col, true, now);
        int n = big ? 11 : 6;
        for (int k = 0; k < n; k++) {
            float ang = (float) (fxRng.nextFloat() * Math.PI * 2);
            float r0 = 40f + fxRng.nextFloat() * (big ? 46f : 26f), sp = (r0 / 300f);
            pushFx(cx + (float) Math.cos(ang) * r0, cy + (float) Math.sin(ang) * r0,
                    -(float) Math.cos(ang) * sp, -(float) Math.sin(ang) * sp, col, false, now);
        }
    }

    private void finishRun(boolean flop) {
        // Accuracy divides by every note in the chart, so notes left unjudged by a flop count as
        // zero; 80 SICK and 20 GOOD out of 100 notes give (80 + 12) / 100 = 0.92.
        float acc = noteT.length == 0 ? 0 : weightSum / noteT.length;
        if (!flop && noteT.length > 0) {
            if (nMiss == 0) award("fullcombo");
            if (nSick == noteT.length) award("flawless");
            // finaleLevel is 3 at 95% or more, 2 at 85% or more, else 1; a flop keeps 0, so
            // tickFinale does nothing.
            finaleLevel = acc >= 0.95f ? 3 : (acc >= 0.85f ? 2 : 1);
            flashSuccess();
            spawnRocket(640f - 192);
            spawnRocket(640f + 192);
            SoundManager sm = Minecraft.m_91087_().m_91106_();
            clearSnd = SimpleSoundInstance.m_119755_(FafSounds.FUNKIN_CLEAR.get(), 1.0f, 0.9f);
            cheerSnd = SimpleSoundInstance.m_119755_(FafSounds.FUNKIN_CHEER.get(), 1.0f, 0.8f);
            sm.m_120367_(clearSnd);
            sm.m_120367_(cheerSnd);
        }
        state = STATE_RESULTS;
        resultsShownMs = Util.m_137550_();
        flopped = flop;
        // Only a flop stops the song here; a completed run's song is left to stopSong when the
        // screen closes.
        if (flop) {
            stopSong();
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12169_.m_203334_(), 0.5f, 0.9f));
        }
        // Only completed runs with notes are reported, once per screen, with the song, difficulty
        // and accuracy.
        if (!flop && !sent && noteT.length > 0) {
            sent = true;
            FafNetwork.sendRunComplete(song.id(), difficulty, Mth.m_14036_(acc, 0f, 1f));
        }
    }

    private void stopSong() {
        audioTransport.stop();
        songPlaying = false;
    }

    /**
     * Draws the opponent's receptors, its scrolling notes and its live hold trails from the
     * opponent controller, with the same y mapping as the player field.
     */
    private void drawOpponentStrumline(GuiGraphics gg, long now, long chartT) {
        if (!hasOpponentSlot()) {
            return;
        }
        for (int l = 0; l < 4; l++) {
            float dy = 0f;
            float fade = 1f;
            if (state == STATE_OUTRO) {
                // In the outro, lane l waits 300 + 200*l ms, then fades over 300 ms down to 12% and
                // sinks at 0.09 px/ms, capped at 26 px.
                float tt = (now - outroStartMs) - 300f - l * 200f;
                if (tt > 0) {
                    fade = Math.max(0.12f, 1f - tt / 300f);
                    dy = Math.min(26f, tt * 0.09f);
                }
            } else if (state == STATE_INTRO) {
                // In the intro, lanes start 100 ms apart, and a lane is not drawn before its start.
                // Each lane falls from -200 px with a quadratic ease-out plus a 14 px sine bounce
                // over 260 ms. At the midpoint the offset is -50 + 14 = -36 px.
                float tt = (now - introStartMs) - l * 100f;
                if (tt < 0) continue;
                if (tt < 260f) {
                    float k = tt / 260f;
                    dy = -200f * (1f - k) * (1f - k) + 14f * (float) Math.sin(k * Math.PI);
                }
            }
            int y = 110 + Math.round(dy);
            // far in the past, but still safe to subtract from now
            long wall = opponentController == null ? Long.MIN_VALUE / 2 : opponentController.flashWallMs(l);
            // act fades from 1 to 0 over 200 ms after the opponent's last hit in the lane; it
            // brightens the receptor from 0.35 to 0.95 and grows it by up to 10 px.
            float act = Math.max(0f, 1f - (now - wall) / 200f);
            float br = (0.35f + 0.60f * act) * fade;
            gg.m_280246_(br, br, br, 1f);
            int grow = Math.round(10f * act);
            gg.m_280411_(NOTE_TEX[l], oppLaneX(l) - grow / 2, y - grow / 2, 72 + grow, 72 + grow, 0, 0, 32, 32, 32, 32);
            if (act > 0f) {
                setTint(gg, LANE_COL[l], 0.40f * act * fade);
                gg.m_280411_(NOTE_TEX[l], oppLaneX(l) - 6, y - 6, 84, 84, 0, 0, 32, 32, 32, 32);
            }
        }
        gg.m_280246_(1f, 1f, 1f, 1f);
        if (!hasOpponentChart()) {
            return;
        }
        // Starts at the controller's next unplayed note and stops at the first one below y 792.
        for (int i = opponentController.nextIndex(); i < opponentController.size(); i++) {
            int t = opponentController.timeAt(i);
            int lane = opponentController.laneAt(i);
            int hold = opponentController.holdAt(i);
            int y = 110 + Math.round((t - chartT) * scrollPxPerMs);
            if (y > 792) break;
            if (hold > 0) {
                // The tail is the end's centre line: 146 plus the end time's distance times the
                // scroll speed.
                int tail = 146 + Math.round((t + hold - chartT) * scrollPxPerMs);
                int cx = oppLaneX(lane) + 36;
                gg.m_280509_(cx - 7, y + 36, cx + 7, tail, 0x66000000 | (LANE_COL[lane] & 0xFFFFFF));
            }
            gg.m_280411_(NOTE_TEX[lane], oppLaneX(lane), y, 72, 72, 0, 0, 32, 32, 32, 32);
        }
        // hold trail under each receptor the opponent is still holding
        for (int l = 0; l < 4; l++) {
            // Lanes whose hold runs past the current chart time get a trail down from the receptor
            // centre.
            long end = opponentController.holdUntilChartMs(l);
            if (end > chartT) {
                int tail = 146 + Math.round((end - chartT) * scrollPxPerMs);
                int cx = oppLaneX(l) + 36;
                gg.m_280509_(cx - 8, 146, cx + 8, tail,
                        0xA0000000 | (LANE_COL[l] & 0xFFFFFF));
                // the receptor throbs while the hold lasts
                int z = 2 * Math.round(2f + 1.5f * (float) Math.sin(now / 60.0));
                gg.m_280411_(NOTE_TEX[l], oppLaneX(l) - z / 2, 110 - z / 2,
                        72 + z, 72 + z, 0, 0, 32, 32, 32, 32);
            }
        }
    }

    private void stopFinaleAudio() {
        // Stops both stingers if they were started and forgets them, so a second call does
        // nothing.
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        if (clearSnd != null) {
            sm.m_120399_(clearSnd);
            clearSnd = null;
        }
        if (cheerSnd != null) {
            sm.m_120399_(cheerSnd);
            cheerSnd = null;
        }
    }

    /**
     * Draws the nebula, starfield and three ribbons for songs with a background; speed and
     * brightness follow bass, and the whole layer zooms slightly on each beat.
     */
    private void drawBackground(GuiGraphics gg, long now) {
        float b = bassAt(songT(now));

        if (bgLastMs < 0) bgLastMs = now;
        // The clock step is capped at 120 ms so a stall does not jump the animation; at bass 0 the
        // clock runs at 0.05 times wall speed.
        bgClock += Math.min(120f, now - bgLastMs) * (0.05f + b);
        bgLastMs = now;
        float bt = (float) bgClock;

        float ex = Math.max(0f, 1f - (now - bassWarpMs) / 260f) * bassWarpMag;
        float neb = 0.82f + 0.42f * b;
        // The nebula is drawn 44 px larger on each side, so its drift of up to 20 px never shows
        // an edge.
        int ov = 0x2C;
        int dnx = Math.round(20f * (float) Math.sin(bt / 4200.0));
        int dny = Math.round(13f * (float) Math.cos(bt / 5400.0));
        gg.m_280246_(neb, neb, neb, 1f);
        gg.m_280411_(FX_NEBULA, -ov + dnx, -ov + dny, 1280 + ov * 2, 720 + ov * 2, 0, 0, 1280, 720, 1280, 720);
        gg.m_280246_(1f, 1f, 1f, 1f);

        float beatK = Math.max(0f, 1f - (now - beatFlashMs) / 300f);
        // Beat zoom of up to 3%, fading quadratically over 300 ms and weaker when the bass is
        // quiet.
        float pz = 1f + 0.03f * beatK * beatK * (0.3f + 0.7f * b);
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(640f, 360f, 0);
        gg.m_280168_().m_85841_(pz, pz, 1f);
        gg.m_280168_().m_252880_(-640f, -360f, 0);

        additiveBlend();
        // 130 stars at hash-fixed positions; only their brightness twinkles, and faint ones under
        // alpha 8 are skipped.
        for (int k = 0; k < 130; k++) {
            int h = hashInt(k * 2654435 + 7);
            int sx = h % 1280;
            int sy = (h >>> 8) % 720;
            float tw = 0.5f + 0.5f * (float) Math.sin(bt / 380.0 + k * 1.7);
            int a = Math.round((0.25f + 0.75f * tw) * ((h >>> 4) % 100) / 100f * 230f);
            if (a < 8) continue;
            int s = 1 + (((h >>> 6) % 3) == 0 ? 1 : 0);
            gg.m_280509_(sx, sy, sx + s, sy + s, (Math.min(a, 230) << 24) | 0xEAF3FF);
        }
        // A shimmer point sweeps across the first ribbon; it only shows colour while a bass warp
        // is active.
        float shimmer = (bt * 0.35f) % 1280f;
        drawRibbon(gg, bt, b, ex, 280f, 58f, 0.0060f, 24f, 0.0135f, 0, 0xFF2490, shimmer);
        drawRibbon(gg, bt, b, ex, 372f, 50f, 0.0072f, 20f, 0.0119f, 1, 0xFFFAFF, -1f);
        drawRibbon(gg, bt, b, ex, 442f, 64f, 0.0052f, 26f, 0.0152f, 2, 0x10D1C6, -1f);
        normalBlend();
        gg.m_280168_().m_85849_();
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    /**
     * Draws a ribbon as a polyline in 8 px steps from two summed sines; each segment is drawn
     * three times, wide and faint, medium, and a thin core blended toward white.
     */
    private void drawRibbon(GuiGraphics gg, float bt, float b, float ex, float baseY, float a1, float f1, float a2, float f2, int ri, int col, float shimmerX) {
        float px = -1f, py = 0f;
        for (int x = 0; x <= 1280; x += 8) {
            float t = bt * 0.0016f;
            float y = baseY + a1 * (float) Math.sin(x * f1 + t + ri) + a2 * (float) Math.sin(x * f2 + bt * 0.0021f + ri * 1.4f);
            if (px >= 0) {
                float xm = (px + x) * 0.5f;
                int c = col;
                if (shimmerX >= 0) {
                    float dd = Math.abs(xm - shimmerX);
                    if (dd < 160f) {
                        c = lerpColor(0xFF000000 | col, 0xFFFF5C08, (1f - dd / 160f) * Math.min(1f, ex * 1.5f)) & 0xFFFFFF;
                    }
                }
                // Alpha fades toward the screen edges: the factor is 1 at the centre and about
                // 0.46 at x 0 or 1280, where e is about 0.96.
                float e = (xm - 640f) / 665.6f;
                float baseA = (0.30f + 0.65f * b) * (0.42f + 0.58f * Math.max(0f, 1f - e * e));
                drawLine(gg, px, py, x, y, 6.5f, (Math.round(baseA * 38f) << 24) | c);
                drawLine(gg, px, py, x, y, 3.0f, (Math.round(baseA * 90f) << 24) | c);
                int core = lerpColor((0xFF000000 | c), 0xFFFFFFFF, 0.4f) & 0xFFFFFF;
                drawLine(gg, px, py, x, y, 1.2f, (Math.round(baseA * 200f) << 24) | core);
            }
            px = x;
            py = y;
        }
    }

    /**
     * Draws a segment as a rectangle 2 * halfW thick, rotated about its start; segments under 0.5
     * px are skipped.
     */
    private void drawLine(GuiGraphics gg, float x0, float y0, float x1, float y1, float halfW, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        if (len < 0.5f) return;
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(x0, y0, 0);
        gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float) Math.toDegrees(Math.atan2(dy, dx))));
        gg.m_280509_(0, Math.round(-halfW), Math.round(len), Math.round(halfW), argb);
        gg.m_280168_().m_85849_();
    }

    /**
     * Blends each channel separately and returns an opaque colour; halfway between 0x000000 and
     * 0xFFFFFF gives 0x80 per channel, since 127.5 rounds up.
     */
    private static int lerpColor(int a, int c, float t) {
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((a >> 16) & 0xFF) + (((c >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((c >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((c & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    /**
     * The stage image is drawn 56 px larger on each side, so camera shake and roll do not show its
     * edges. After a recent aberr call, two tinted copies offset by up to aberrMag px give a
     * colour split that fades over 240 ms.
     */
    private void drawStage(GuiGraphics gg, long now) {
        gg.m_280246_(1f, 1f, 1f, 1f);
        gg.m_280411_(song.stage().texture(), -56, -56, 1392, 832, 0, 0, 1280, 720, 1280, 720);
        float k = aberrMag <= 0f ? 0f : Math.max(0f, 1f - (now - aberrMs) / 240f);
        if (k > 0.03f) {
            int d = Math.max(1, Math.round(aberrMag * k));
            additiveBlend();
            gg.m_280246_(1f, 0.1f, 0.1f, 0.45f * k);
            gg.m_280411_(song.stage().texture(), -56 - d, -56, 1392, 832, 0, 0, 1280, 720, 1280, 720);
            gg.m_280246_(0.1f, 0.85f, 1f, 0.45f * k);
            gg.m_280411_(song.stage().texture(), -56 + d, -56, 1392, 832, 0, 0, 1280, 720, 1280, 720);
            normalBlend();
            gg.m_280246_(1f, 1f, 1f, 1f);
        }
    }

    /**
     * 0 through most of the song, ramping to 1 over the 1600 ms from 800 ms before lastEndT to 800
     * ms after it, and 1 in the outro; beat effects scale by 1 - hushK so they die down at the
     * end.
     */
    private float hushK(long now) {
        if (state == STATE_OUTRO) return 1f;
        if (state != STATE_PLAY || noteT.length == 0) return 0f;
        return Mth.m_14036_((songT(now) - (lastEndT - 800f)) / 1600f, 0f, 1f);
    }

    /**
     * Beat zoom for the world camera; at beat 7.25 the beat is 0.25 in, decay is 0.75, and at
     * intensity 0 the scale is 1 + 0.085 * 0.5625, about 1.048.
     */
    private float pulseScale(long now) {
        if (state != STATE_PLAY) return 1f;
        float beat = conductor == null ? songT(now) / (60000f / bpm) : (float) conductor.beatAt(songT(now));
        if (beat < 0) return 1f;
        float into = beat % PULSE_EVERY;
        if (into > 1f) return 1f;
        float decay = 1f - into;
        float amp = PULSE_AMP_BASE + PULSE_AMP_RANK * intensity(now);
        return 1f + amp * decay * decay * (1f - hushK(now));
    }

    /**
     * Blend of rank, combo and vibe, with rank weighted most and squared. Tier index 4 (r = 5/9),
     * combo 60 and vibe 80 give 0.10 + 0.23 + 0.05 + 0.03, about 0.41.
     */
    private float intensity(long now) {
        if (state != STATE_PLAY) return 0f;
        float r = Mth.m_14036_((float) (rankIdx + 1) / RANKS.length, 0f, 1f);
        float c = Mth.m_14036_(combo / 120f, 0f, 1f);
        float v = Mth.m_14036_((vibe - 55f) / 45f, 0f, 1f);
        return Mth.m_14036_(0.10f + 0.75f * r * r + 0.10f * c + 0.05f * v, 0f, 1f);
    }

    private int rankColor() {
        return rankIdx < 0 ? 0xFF6A78FF : RANKS[rankIdx].color();
    }

    /**
     * Called once per new whole beat from drawField. Every beat flips the roll and shakes; every
     * fourth beat also flashes the bar and shakes harder; a bass level above 0.35 arms the field
     * warp and a shockwave.
     */
    private void onBeat(int beat, long now) {
        float in = intensity(now);
        beatFlashMs = now;
        beatRollDir = -beatRollDir;
        camShake(1.2f + 5.0f * in, now);
        if (in > 0.30f) shockwaveMs = now;
        if (beat % 4 == 0) {
            barFlashMs = now;
            camShake(2.0f + 7.0f * in, now);
        }
        if (rankIdx == RANKS.length - 1) aberr(2.5f, now);
        if (gimmickOn && state == STATE_PLAY) {
            float bass = bassAt(songT(now));
            if (bass > 0.35f) {
                bassWarpMs = now;
                bassWarpMag = bass;
                shockwaveMs = now;
                camShake(2f + 7f * bass, now);
            }
        }
    }

    private void aberr(float mag, long now) {
        // Same rule as camShake: a new split replaces the old one only if it is at least as strong
        // as what remains of it after the 240 ms decay.
        float residual = aberrMag * Math.max(0f, 1f - (now - aberrMs) / 240f);
        if (mag >= residual) {
            aberrMag = mag;
            aberrMs = now;
        }
    }

    private static void additiveBlend() {
        // Source colour is added onto the screen, scaled by its alpha; every additive pass here is
        // followed by normalBlend.
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    private static void normalBlend() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Draws the rays texture centred on (cx, cy), rotated by spinDeg, with alpha capped at 0.8;
     * alpha of 0.02 or less draws nothing.
     */
    private void drawRays(GuiGraphics gg, float cx, float cy, float size, float spinDeg, int rgb, float alpha) {
        if (alpha <= 0.02f) return;
        additiveBlend();
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(cx, cy, 0);
        gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(spinDeg));
        setTint(gg, rgb, Math.min(0.80f, alpha));
        int h = Math.round(size / 2f);
        gg.m_280411_(FX_RAYS, -h, -h, h * 2, h * 2, 0, 0, 512, 512, 512, 512);
        gg.m_280168_().m_85849_();
        gg.m_280246_(1f, 1f, 1f, 1f);
        normalBlend();
    }

    private void drawVerdictCard(GuiGraphics gg, long now, float age, boolean victory) {
        if (victory) {
            boolean deluxe = difficulty == 2;
            // On hard a victory keeps the screen inverted for 3940 ms, on other difficulties for
            // 340 ms.
            if (age < (deluxe ? 3940f : 340f)) {
                drawImpactInvert(gg);
            }
            // A white flash that fades out over the card's first 130 ms.
            float wf = 1f - age / 130f;
            if (wf > 0) {
                gg.m_280509_(0, 0, 1280, 720, (Math.round(230f * wf) << 24) | 0xFFFFFF);
            }
        } else {
            // Defeat darkens the screen, the darkening growing over the first 160 ms.
            float k = Math.min(1f, age / 160f);
            gg.m_280509_(0, 0, 1280, 720, (Math.round(120f + 60f * k) << 24) | 0x300000);
        }

        String text = victory ? "VICTORY" : "DEFEATED";
        int mainCol = victory ? 0xFFF4D0 : 0xFF4A3C;
        // fading echoes of the label drift outward to both sides, one after
        // another; the main label is drawn last, on top of them
        float cy = 330f;
        int echoes = victory ? 6 : 3;
        for (int e = 0; e < echoes; e++) {
            // Echo e starts at 180 + 520e ms and lives 950 ms; echo 2 runs from 1220 to 2170 ms,
            // moving from 30 to 330 px out while its alpha falls from 82.
            float st = 180f + e * 520f;
            float a0 = age - st;
            if (a0 < 0f || a0 > 950f) continue;
            float k = a0 / 950f;
            float dx = 30f + k * 300f;                 // drifts outward to the sides
            int a = Math.round(82f * (1f - k));
            if (a < 5) continue;
            float es = 6.20f * (1f + 0.25f * k);
            drawBigText(gg, text, 640f - dx, cy, es, (a << 24) | mainCol, 0f);
            drawBigText(gg, text, 640f + dx, cy, es, (a << 24) | mainCol, 0f);
        }
        // the label slams down from 2.6x scale; two fainter, jittered copies
        // sit behind it and re-roll their jitter every 90 ms
        float slam = age < 130f ? Mth.m_14179_(age / 130f, 2.6f, 1f) : 1f;
        // The jitter pattern is re-rolled every 90 ms from a seed of the roll index, so it holds
        // steady between rolls.
        int rollIdx = (int) (age / 90f);
        int seedBase = rollIdx * 31 + (victory ? 0 : 7777);
        for (int layer = 2; layer >= 0; layer--) {
            int s1 = hashInt(seedBase + layer * 7);
            int s2 = hashInt(seedBase * 13 + layer * 101 + 5);
            // jx and jy range over -3..3 px and rot over -2..2 degrees, all multiplied by the
            // layer, so layer 0 (the main label) never moves.
            float jx = (Math.floorMod(s1, 7) - 3f);
            float jy = (Math.floorMod(s2, 7) - 3f);
            float rot = (Math.floorMod(s1 >>> 8, 9) - 4f) * 0.5f;
            int a = layer == 0 ? 0xFF : (layer == 1 ? 0x66 : 0x38);
            drawBigText(gg, text, 640f + jx * layer, cy + jy * layer,
                    6.6f * slam * (1f + 0.015f * layer), (a << 24) | mainCol, rot * layer);
        }
    }

    /**
     * Draws text centred and scaled about (cx, cy); the y of -4 sets the line's vertical position
     * around cy.
     */
    private void drawBigText(GuiGraphics gg, String text, float cx, float cy, float scale, int argb, float rotDeg) {
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(cx, cy, 0);
        if (rotDeg != 0f) gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotDeg));
        gg.m_280168_().m_85841_(scale, scale, 1f);
        gg.m_280653_(this.f_96547_, Component.m_237113_(text), 0, -4, argb);
        gg.m_280168_().m_85849_();
    }

    /**
     * Inverts the colours already on screen with a full-screen quad and the INVERT logic op; alpha
     * writes are masked off, and depth test, colour mask and logic op are restored afterwards.
     */
    private void drawImpactInvert(GuiGraphics gg) {
        gg.m_280262_();
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.enableColorLogicOp();
        RenderSystem.logicOp(GlStateManager.LogicOp.INVERT);
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        bb.m_252986_(m, 1280, 720, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_252986_(m, 1280, 0, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_252986_(m, 0, 0, 0).m_6122_(255, 255, 255, 255).m_5752_();
        bb.m_252986_(m, 0, 720, 0).m_6122_(255, 255, 255, 255).m_5752_();
        tess.m_85914_();
        RenderSystem.disableColorLogicOp();
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.enableDepthTest();
    }

    /** The shared world camera: scale and beat roll, the camera director's offset, bass bob and live shake. */
    private void pushWorldCamera(GuiGraphics gg, float worldScale) {
        // Pushes exactly one pose, which the caller must pop after drawing the world layer.
        gg.m_280168_().m_85836_();
        long now = Util.m_137550_();
        float rollK = Math.max(0, 1 - (now - beatFlashMs) / 420f);
        // Roll only during play: up to 1.8 degrees at full intensity right on a beat, fading
        // quadratically over 420 ms, its sign flipping each beat.
        float roll = state == STATE_PLAY ? beatRollDir * (0.35f + 1.45f * intensity(now)) * rollK * rollK : 0;
        if (worldScale != 1 || roll != 0) {
            gg.m_280168_().m_252880_(640, 360, 0);
            if (roll != 0)
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(roll));
            gg.m_280168_().m_85841_(worldScale, worldScale, 1);
            gg.m_280168_().m_252880_(-640, -360, 0);
        }
        float bumpX = cameraDirector == null ? 0 : cameraDirector.translateX(),
                bumpY = cameraDirector == null ? 0 : cameraDirector.translateY();
        if (bumpX != 0 || bumpY != 0)
            gg.m_280168_().m_252880_(bumpX, bumpY, 0);
        if (gimmickOn && state == STATE_PLAY)
            gg.m_280168_().m_252880_(0, FIELD_SINK * bassAt(songT(now)), 0); // bob down with the low end
        // Shake decays quadratically over 280 ms; the two sines of wall time at different rates
        // give a wandering offset.
        float sk = Math.max(0, 1 - (now - camShakeMs) / CAM_SHAKE_MS);
        if (sk > 0) {
            float m = camShakeMag * sk * sk;
            gg.m_280168_().m_252880_(m * (float) Math.sin(now * 0.85), m * (float) Math.cos(now * 1.27), 0);
        }
    }

    /** Starts a shake only if it is at least as strong as what remains of the current one. */
    private void camShake(float mag, long now) {
        // A shake of 44 that is 140 ms old has 22 left, so a new shake of 11 is ignored while one
        // of 30 replaces it.
        float residual = camShakeMag * Math.max(0, 1 - (now - camShakeMs) / CAM_SHAKE_MS);
        if (mag >= residual) {
            camShakeMag = mag;
            camShakeMs = now;
        }
    }

    /**
     * Draws the whole view in layer order: background or stage, backdrops, side effects,
     * characters under the world camera, glows, countdown, receptors and notes under the optional
     * field tilt, then HUD and particles.
     */
    private void drawField(GuiGraphics gg, long now) {
        RenderSystem.enableBlend();
        long t = songT(now);
        // Fire onBeat once per new beat (conductor tempo map when available, else fixed bpm).
        if (state == STATE_PLAY) {
            float beatF = conductor == null ? t / (60000f / bpm) : (float) conductor.beatAt(t);
            int b = (int) Math.floor(beatF);
            if (b != lastBeat && b >= 0) {
                lastBeat = b;
                onBeat(b, now);
            }
        }
        float kick = state == STATE_PLAY ? Math.max(0, 1 - (now - hitKickMs) / 70f) : 0, // judged hits kick the zoom
                pulse = pulseScale(now) * (1 + 0.015f * kick * kick);
        if (cameraDirector != null)
            cameraDirector.update(t, now);
        // World scale combines the beat pulse with the camera director's zoom.
        float worldScale = pulse * (cameraDirector == null ? 1 : cameraDirector.zoom());
        gg.m_280509_(0, 0, 1280, 720, 0xff06090c);
        if (song.hasBackground()) {
            // A broken background must not crash the screen: fall back to a plain fill and log once.
            try {
                drawBackground(gg, now);
            } catch (Throwable bgErr) {
                normalBlend(); // a mid-pass throw may leave blend and tint changed
                gg.m_280246_(1f, 1f, 1f, 1f);
                gg.m_280509_(0, 0, 1280, 720, 0xff07040f);
                if (!bgErrLogged) {
                    bgErrLogged = true;
                    LOGGER.warn("[funkinatfriday] background '{}' render error (falling back to a plain fill): {}", song.background(), bgErr.toString());
                }
            }
        } else {
            pushWorldCamera(gg, worldScale); // stage drawn with the same camera as the characters
            drawStage(gg, now);
            gg.m_280168_().m_85849_();
        }
        drawHighwayBackdrops(gg, now);
        // The stage, characters and bomb share the same world camera; this push is popped right
        // after drawBomb.
        if (state != STATE_RESULTS) {
            drawSideFx(gg, now);
            pushWorldCamera(gg, worldScale);
            drawSingerRays(gg, now);
            drawOpponentCharacterSlot(gg, now);
            drawPlayerCharacterSlot(gg, now);
            drawBomb(gg, now);
            gg.m_280168_().m_85849_();
        }
        if (state != STATE_RESULTS) {
            drawEscalationBackglow(gg, now);
            drawOmegaGold(gg, now);
        }
        // The countdown keeps drawing until 350 ms of chart time, which leaves GO on screen
        // briefly after the song starts.
        if (state != STATE_RESULTS && songT(now) < 350)
            drawCountdown(gg, now);
        if (state == STATE_PLAY) {
            float phase = conductor == null ? t % (long) (60000f / bpm) / (60000f / bpm)
                    : (float) conductor.positionAt(t).beatPhase();
            // A band behind the receptors that flashes on each beat, brighter with intensity, with
            // alpha capped at 90.
            int a = Math.round((26 + 44 * intensity(now)) * Math.max(0, 1 - phase));
            gg.m_280509_(0, 80, 1280, 212, (Math.min(a, 90) << 24) | 0x5a3aa0);
        }
        // A thin line at y 183..185, just below the receptor row.
        gg.m_280509_(0, 183, 1280, 185, 0x30ffffff);

        boolean fieldTilt = pushField(gg, now);
        for (int l = 0; l < 4; l++) {
            int x = laneX(l);
            float dropOff = 0, powerK = 1;
            if (state == STATE_OUTRO) { // outro: receptors power down and sag one after another
                float oAge = now - outroStartMs - 300 - l * 200;
                if (oAge > 0) {
                    powerK = Math.max(0.12f, 1 - oAge / 300f);
                    dropOff = Math.min(26, oAge * 0.09f);
                    // The power-down sound plays once per lane, lower pitched for each later lane.
                    if (!outroTicked[l]) {
                        outroTicked[l] = true;
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), 1.3f - l * 0.18f, 0.5f));
                    }
                }
            }
            if (state == STATE_INTRO) {
                float rAge = now - introStartMs - l * 100;
                if (rAge < 0)
                    continue;
                if (rAge < 260) { // the receptors drop into place with a small overshoot
                    float k = rAge / 260f;
                    dropOff = -200 * (1 - k) * (1 - k) + 14 * (float) Math.sin(k * Math.PI);
                }
                // Each receptor's drop sound plays once, higher pitched for each later lane.
                if (!receptorTicked[l]) {
                    receptorTicked[l] = true;
                    Minecraft.m_91087_().m_91106_()
                            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(),
                                    0.8f + l * 0.15f, 0.5f));
                }
            }
            long sHit = now - laneFlashMs[l];
            long sPress = now - lanePressMs[l];
            boolean hit = sHit < 160;
            boolean pressed = sPress < 120;
            int ry = 110 + Math.round(dropOff);
            if (hit) { // a star bursts from the receptor
                float p = sHit / 160f;
                // The hit star shrinks from 75.6 to 16.2 px radius over the 160 ms flash while it
                // turns and brightens.
                int rr = Math.round(72 * (2.1f - 1.65f * p) / 2);
                additiveBlend();
                gg.m_280168_().m_85836_();
                gg.m_280168_().m_252880_(x + 36, ry + 36, 0);
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(18 + 42 * p));
                setTint(gg, LANE_COL[l], 0.3f + 0.62f * p);
                gg.m_280411_(FX_STAR, -rr, -rr, rr * 2, rr * 2, 0, 0, 256, 256, 256, 256);
                gg.m_280168_().m_85849_();
                normalBlend();
            }
            float c = ((hit ? 1f : pressed ? .9f : .42f) * powerK); // receptor brightness: hit, pressed or idle
            gg.m_280246_(c, c, c, 1f);
            gg.m_280411_(NOTE_TEX[l], x, ry, 72, 72, 0, 0, 32, 32, 32, 32);
            gg.m_280246_(1f, 1f, 1f, 1f);
            gg.m_280653_(f_96547_, Component.m_237113_(LANE_KEYS[l]), x + 36, ry + 72 + 8, 0xfff2e8dc);
        }
        float goK = 1f - (now - goFlashMs) / 220f; // the "GO" flash
        if (goK > 0)
            gg.m_280509_(0, 100, 1280, 192, (Math.round(120 * goK) << 24) | 0xffffff);
        if (state != STATE_RESULTS) {
            drawOpponentStrumline(gg, now, t);
            float trailIn = intensity(now); // at higher intensity the notes leave a ghost trail
            // Unjudged notes from firstLive are drawn at y = 110 + (noteT - t) * scroll; a note
            // 200 ms ahead at scroll 0.38 sits 76 px below the receptor.
            for (int i = firstLive; i < noteT.length; i++) {
                if (!judged[i]) {
                    int y = 110 + Math.round((noteT[i] - t) * scrollPxPerMs);
                    if (y > 792)
                        break; // well below the field
                    // Above intensity 0.28 each note gets two fainter copies 8 and 17 px below it.
                    if (trailIn > 0.28f) {
                        additiveBlend();
                        setTint(gg, LANE_COL[noteLane[i]], 0.3f * trailIn);
                        gg.m_280411_(NOTE_TEX[noteLane[i]], laneX(noteLane[i]), y + 8, 72, 72, 0, 0, 32, 32, 32, 32);
                        setTint(gg, LANE_COL[noteLane[i]], 0.15f * trailIn);
                        gg.m_280411_(NOTE_TEX[noteLane[i]], laneX(noteLane[i]), y + 17, 72, 72, 0, 0, 32, 32, 32, 32);
                        normalBlend();
                        gg.m_280246_(1f, 1f, 1f, 1f);
                    }
                    // Sustain rail, drawn under the head, from the head's centre to the tail.
                    if (noteDur[i] > 0)
                        drawRail(gg, noteLane[i], y + 36, 146 + Math.round((noteT[i] + noteDur[i] - t) * scrollPxPerMs), 134);
                    // Within 130 ms of its time a note gets a glow, strongest at exactly 0 ms.
                    long dt = Math.abs(noteT[i] - t);
                    if (dt < 130) { // landing zone glow
                        setTint(gg, LANE_COL[noteLane[i]], 0.35f * (1 - dt / 130f));
                        gg.m_280411_(NOTE_TEX[noteLane[i]], laneX(noteLane[i]) - 5, y - 5, 82, 82, 0, 0, 32, 32, 32, 32);
                    }
                    gg.m_280246_(1f, 1f, 1f, 1f);
                    gg.m_280411_(NOTE_TEX[noteLane[i]], laneX(noteLane[i]), y, 72, 72, 0, 0, 32, 32, 32, 32);
                }
            }
            for (int l = 0; l < 4; l++) { // active holds: a beam above the receptor while the note is held
                int hi = holdIdx[l];
                if (hi >= 0) {
                    int yTail = 146 + Math.round((noteT[hi] + noteDur[hi] - t) * scrollPxPerMs);
                    int bx = laneX(l);
                    int ba = Math.round(46 + 20 * (float) Math.sin(now / 42.0 + l * 1.9)); // breathing, lane-phased
                    additiveBlend();
                    gg.m_280024_(bx - 6, 0, bx + 72 + 6, 146, (ba / 3) << 24 | (LANE_COL[l] & 0xffffff),
                            (ba << 24) | (LANE_COL[l] & 0xffffff));
                    normalBlend();
                    // Hold sparks rise from the receptor at most once per 55 ms per lane.
                    if (now - holdSparkMs[l] > 55) { // sparks rising from the receptor
                        holdSparkMs[l] = now;
                        pushFx(bx + 36 + (pr.nextFloat() - 0.5f) * 30, 146, (pr.nextFloat() - 0.5f) * 0.12f,
                                -0.18f - pr.nextFloat() * 0.14f, LANE_COL[l], false, now);
                    }
                    drawRail(gg, l, 146, yTail, 230);
                    // The held head at the receptor pulses in size.
                    int grow = 2 * Math.round(2.5f + 2.0f * (float) Math.sin(now / 55.0));
                    int sz = 72 + grow;
                    int off = grow / 2;
                    gg.m_280411_(NOTE_TEX[l], laneX(l) - off, 110 - off, sz, sz, 0, 0, 32, 32, 32, 32);
                }
            }
            for (int k = 0; k < MAX_DIE; k++) { // judged notes shrink and fade toward the receptor line
                float age = now - dieMs[k];
                if (dieMs[k] <= 0 || age > 90)
                    continue;
                // A tapped note shrinks to 40% and slides from where it was hit to the receptor
                // centre over 90 ms, easing in quadratically.
                float p = (age / 90f) * (age / 90f);
                int sz = Math.round(72 * (1 - 0.6f * p)), cx = laneX(dieLane[k]) + 36,
                        cy = Math.round(Mth.m_14179_(p, dieY[k], 146));
                setTint(gg, 0xffffff, 1 - p);
                gg.m_280411_(NOTE_TEX[dieLane[k]], cx - sz / 2, cy - sz / 2, sz, sz, 0, 0, 32, 32, 32, 32);
            }
            gg.m_280246_(1f, 1f, 1f, 1f);
            // Moves ghostFloor past judged notes that were hit (missWallMs 0) or whose 600 ms miss
            // animation is over; it stops at the first unjudged note.
            while (ghostFloor < noteT.length && judged[ghostFloor]
                    && (missWallMs[ghostFloor] == 0 || now - runStartWallMs - missWallMs[ghostFloor] > 600))
                ghostFloor++;
            for (int i = ghostFloor; i < Math.min(noteT.length, ghostFloor + 24); i++) { // missed notes drift, spin and fade
                if (!judged[i] || missWallMs[i] == 0)
                    continue;
                float age = now - runStartWallMs - missWallMs[i];
                if (age > 600)
                    continue;
                int y = 110 + Math.round((noteT[i] - t) * scrollPxPerMs);
                float fade = 1 - age / 600f;
                if (noteDur[i] > 0)
                    drawRail(gg, noteLane[i], y + 36, 146 + Math.round((noteT[i] + noteDur[i] - t) * scrollPxPerMs),
                            Math.max(8, Math.round(80 * fade)));
                gg.m_280168_().m_85836_();
                gg.m_280168_().m_252880_(laneX(noteLane[i]) + 36 + age * 0.02f, y + 36, 0);
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(age * 0.09f));
                gg.m_280246_(0.5f, 0.5f, 0.55f, fade);
                gg.m_280411_(NOTE_TEX[noteLane[i]], -36, -36, 72, 72, 0, 0, 32, 32, 32, 32);
                gg.m_280168_().m_85849_();
            }
        }
        gg.m_280246_(1f, 1f, 1f, 1f);
        if (state != STATE_RESULTS)
            drawFx(gg, now);
        if (fieldTilt) // closes the pose pushed by pushField
            gg.m_280168_().m_85849_();
        if (state != STATE_RESULTS) {
            tickToasts(now);
            drawTopBar(gg, now);
            drawLeftHud(gg, now);
            drawComboCounter(gg, now);
            drawAccuracyMeter(gg, now);
            drawVibeMeter(gg, now);
            drawToast(gg, now);
            drawStandingTitle(gg, now);
            drawParticles(gg);
            float prog = Mth.m_14036_((float) t / Math.max(1, lastEndT + 1400), 0, 1); // song progress bar
            gg.m_280509_(0, 0, 1280, 6, 0xff14100b);
            gg.m_280509_(0, 0, Math.round(1280 * prog), 6, 0xffe8894c);
        }

        // A white flash for 90 ms after the final note is hit.
        float slamK = 1f - (now - finalSlamMs) / 90f; // final slam: a brief full-screen white flash
        if (slamK > 0)
            gg.m_280509_(0, 0, 1280, 720, (Math.round(150 * slamK) << 24) | 0xffffff);
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    private static String rankName(int idx) {
        // For example "stunning_style" becomes "STUNNING STYLE".
        return RANKS[idx].id().replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    private static String fmtMult(float m) {
        // Whole multipliers print without a decimal: 2.0 gives "2", 1.15 gives "1.15".
        return m == Math.floor(m) ? String.valueOf((int) m) : String.valueOf(m);
    }

    /** Integer hash mix; the result is never negative. */
    private static int hashInt(int x) {
        x *= 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA77;
        x ^= x >>> 13;
        // Clearing the sign bit keeps modulo results non-negative for the callers that use %.
        return x & 0x7fffffff;
    }

    private void danceSet(int anim, long now) {
        // Restarts the timer only when the animation changes, so calling it again does not reset a
        // running loop.
        if (danceAnim != anim) {
            danceAnim = anim;
            danceStartMs = now;
        }
    }

    private void dancePress(int lane, long now) {
        // Restarts the transition unconditionally, so every press replays it even in the same
        // lane.
        danceAnim = danceTrans(lane);
        danceStartMs = now;
    }

    /**
     * Releasing the lane whose hold loop is playing switches to another held lane's hold (the
     * highest-numbered one) or to idle; releasing any other lane leaves the animation alone.
     */
    private void danceRelease(int lane, long now) {
        laneHeld[lane] = false;
        if (danceAnim == danceHold(lane)) {
            int other = -1;
            for (int l = 0; l < 4; l++)
                if (laneHeld[l])
                    other = l;
            danceSet(other >= 0 ? danceHold(other) : DANCE_IDLE, now);
        }
    }

    /** When a non-looping animation ends, goes to the lane's hold loop if still held, else to idle. */
    private void danceTick(long now) {
        Anim a = DANCE[danceAnim];
        if (!a.loop()) {
            int fr = (int) ((now - danceStartMs) * a.fps() / 1000);
            if (fr >= a.frames()) {
                // Only transitions are non-looping, and (index - 1) / 2 gives their lane; index 5
                // gives lane 2.
                int lane = (danceAnim - 1) / 2;
                danceSet(laneHeld[lane] ? danceHold(lane) : DANCE_IDLE, now);
            }
        }
    }

    /**
     * Dark backdrops behind the player highway on the right and the opponent highway on the left, a
     * light column per lane, and a short lane-coloured glow on press.
     */
    private void drawHighwayBackdrops(GuiGraphics gg, long now) {
        // The player backdrop starts at x 848; the opponent backdrop is drawn only when an
        // opponent slot is shown.
        gg.m_280509_(848, 0, 1284, 720, 0x2606090c);
        if (hasOpponentSlot())
            gg.m_280509_(6, 0, 422, 720, 0x2206090c);
        for (int lane = 0; lane < 4; lane++) {
            int pxx = laneX(lane);
            gg.m_280509_(pxx - 8, 0, pxx + 72 + 8, 720, 0x0effffff);
            long press = now - lanePressMs[lane];
            if (press < 220) {
                int a = Math.round(70 * (1 - press / 220f));
                // A lane-coloured glow down to the receptor area fades over 220 ms after each
                // press.
                gg.m_280024_(pxx - 8, 0, pxx + 72 + 8, 182, 0x00000000, (a << 24) | (LANE_COL[lane] & 0xffffff));
            }
            if (hasOpponentSlot()) {
                int oppLx = oppLaneX(lane);
                gg.m_280509_(oppLx - 8, 0, oppLx + 72 + 8, 720, 0x0affffff);
            }
        }
    }

    /**
     * At the top tier during play, gold streaks show who is singing: vertical when both sing (72
     * streaks), leftward for the player alone and rightward for the opponent alone (48 each).
     */
    private void drawOmegaGold(GuiGraphics gg, long now) {
        if (state != STATE_PLAY || rankIdx != RANKS.length - 1) return;
        boolean pSing = playerCharacterState.pose() != FunkinCharacterState.Pose.IDLE;
        var os = opponentCharacterState();
        boolean oSing = hasOpponentSlot() && os.pose() != FunkinCharacterState.Pose.IDLE;
        if (!pSing && !oSing) return;
        int gold = 0xFFD24A; // bright warm gold
        int n = (pSing && oSing) ? 72 : 48;
        for (int k = 0; k < n; k++) {
            int h = hashInt(k * 92821 + 97);
            double speed = 2.0 + (Math.floorMod(h, 1000) / 1000.0) * 1.3;
            int len = 26 + Math.floorMod(h >>> 4, 22);
            int a = 0x74 + Math.floorMod(h >>> 9, 0x50); // 116..195 soft
            int col = (a << 24) | gold;
            // Each streak has its own speed and hashed start offset, so they scroll independently
            // and wrap around.
            double travel = now * speed + Math.floorMod(h >>> 7, 9000);
            if (pSing && oSing) {
                int x = Math.floorMod(h, 1280); // both singing: vertical streaks
                int y = ((int) (travel % 840)) - 60;
                gg.m_280509_(x, y, x + 2, y + len, col);
            } else if (pSing) {
                int y = Math.floorMod(h, 720); // player singing: streaks moving left
                int x = 1340 - (int) (travel % 1440);
                gg.m_280509_(x, y, x + len, y + 2, col);
            } else {
                int y = Math.floorMod(h, 720); // opponent singing: streaks moving right
                int x = ((int) (travel % 1440)) - 60 - len;
                gg.m_280509_(x, y, x + len, y + 2, col);
            }
        }
    }

    private void drawExplosion(GuiGraphics gg, long age) {
        // age is ms since the impact: full strength for 1000 ms, a fade over 650 ms, nothing after
        // 1650 ms.
        if (age >= EXPLOSION_HOLD_MS + EXPLOSION_FADE_MS) return;
        float fade = age < EXPLOSION_HOLD_MS ? 1f : 1f - (age - EXPLOSION_HOLD_MS) / (float) EXPLOSION_FADE_MS; // hold bright for the first second
        gg.m_280509_(0, 0, 1280, 720, (Math.round(fade * 255f) << 24) | 0xE8701C); // warm amber wash over the bg
        // Additive fireball: one screen-sized glow, then scattered orbs.
        additiveBlend();
        setTint(gg, 0xFFF4CC, 0.85f * fade);
        // The central glow is 1472 px across, larger than the screen in both directions.
        int cs = Math.round(92 * 16f);
        gg.m_280411_(FX_ORB, 640 - cs / 2, 360 - cs / 2, cs, cs, 0f, 0f, 64, 64, 64, 64);
        for (int k = 0; k < 54; k++) {                                   // scattered orbs: brighter near the center
            int h = hashInt(k * 48611 + 7);
            int px = Math.floorMod(h, 1280), py = Math.floorMod(h >>> 9, 720); // scatter across the whole screen
            int sz = 90 + Math.floorMod(h >>> 4, 150);
            // Distance from the centre in screen-normalised units picks the orb colour in three
            // rings.
            float d = (float) Math.hypot((px - 640f) / 640f, (py - 360f) / 360f);
            int col = d < 0.45f ? 0xFFEBA8 : d < 0.8f ? 0xFFAA38 : 0xE8541A;
            setTint(gg, col, 0.30f * fade);
            gg.m_280411_(FX_ORB, px - sz / 2, py - sz / 2, sz, sz, 0f, 0f, 64, 64, 64, 64);
        }
        normalBlend();
        float flash = age < 130 ? 1f - age / 130f : 0f;
        if (flash > 0f) gg.m_280509_(0, 0, 1280, 720, (Math.round(flash * 255f) << 24) | 0xFFFFFF);
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    private void drawBomb(GuiGraphics gg, long now) {
        // Drawn only in the outro, until a victory impact is recorded at or after the outro start.
        // The same test hides the opponent in drawOpponentCharacterSlot.
        if (state != STATE_OUTRO || victoryImpactMs >= outroStartMs) return;
        // Time since the bomb's drop delay ended; before it, nothing is drawn.
        long bt = now - outroStartMs - BOMB_DROP_MS;
        if (bt < 0) return;
        final float hoverY = 170f, targetY = 390f;
        float topY, alpha = 1f, shiver = 0f, glow = 0f;
        boolean falling = false;
        if (bt < BOMB_APPEAR_MS) { // fade in while settling into the hover spot
            float k = bt / (float) BOMB_APPEAR_MS;
            alpha = k * k;
            topY = hoverY - 26 * (1f - k);
        } else if (bt < BOMB_APPEAR_MS + BOMB_CHARGE_MS) { // quickening pulse + shiver
            float k = (bt - BOMB_APPEAR_MS) / (float) BOMB_CHARGE_MS;
            topY = hoverY;
            // The pulse quickens as the charge goes on: the sine divisor shrinks from 60 ms to 22
            // ms.
            glow = k * (0.55f + 0.45f * (float) Math.sin(now / (60.0 - 38.0 * k)));
            shiver = 2.5f * k;
        } else { // accelerating fall + fuse streamer
            float k = Mth.m_14036_((bt - BOMB_APPEAR_MS - BOMB_CHARGE_MS) / (float) BOMB_FALL_MS, 0f, 1f);
            // Falls with k² easing from y 170 to 390 over 650 ms, arriving as the impact fires.
            topY = Mth.m_14179_(k * k, hoverY, targetY);
            glow = 1f;
            falling = true;
        }
        float bob = 4f * (float) Math.sin(now / 320.0);
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(PANEL_L_CX + shiver * (float) Math.sin(now / 17.0), topY + bob, 0);
        gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(3.5f * (float) Math.sin(now / 210.0)));
        gg.m_280246_(1f, 1f, 1f, alpha);
        gg.m_280411_(FX_BOMB, -36, -60, 72, 120, 0, 0, 96, 160, 96, 160); // source is 96x160
        if (glow > 0.03f) { // additive build: glowing bomb + pulsing bloom + falling sparks
            additiveBlend();
            setTint(gg, 0xFFD24A, 0.55f * glow * alpha);
            gg.m_280411_(FX_BOMB, -36, -60, 72, 120, 0, 0, 96, 160, 96, 160);
            setTint(gg, 0xFFE9A0, 0.5f * glow * alpha);
            int gs = Math.round(46 + 14 * glow);
            gg.m_280411_(FX_ORB, -gs / 2, -gs / 2 + 10, gs, gs, 0, 0, 64, 64, 64, 64);
            if (falling) for (int s = 0; s < 6; s++) { // fuse streamer trailing above the bomb
                float ta = 0.55f * (1f - s / 6f) * alpha;
                int ts = 36 - s * 4;
                int tx = Math.round(4f * (float) Math.sin(now / 40.0 + s));
                setTint(gg, s < 2 ? 0xFFF4C4 : 0xFFB43C, ta);
                gg.m_280411_(FX_ORB, tx - ts / 2, -62 - s * 30, ts, ts, 0, 0, 64, 64, 64, 64);
            }
            normalBlend();
        }
        gg.m_280246_(1f, 1f, 1f, 1f);
        gg.m_280168_().m_85849_();
    }

    /**
     * From tier index 3 (awesome) during play, rays turn behind whichever character is mid-pose,
     * tinted by its lane; the player's and opponent's rays spin opposite ways.
     */
    private void drawSingerRays(GuiGraphics gg, long now) {
        if (rankIdx < 3 || state != STATE_PLAY) return;
        float in = intensity(now);
        float size = 360 + 220 * in;
        float alpha = 0.10f + 0.30f * in;
        if (playerCharacterState.pose() != FunkinCharacterState.Pose.IDLE && playerCharacterState.lane() >= 0)
            drawRays(gg, 225 + 841, 290 + 145, size, now / 16f, LANE_COL[Mth.m_14045_(playerCharacterState.lane(),0,3)], alpha);
        var os = opponentCharacterState();
        if (hasOpponentSlot() && os.pose() != FunkinCharacterState.Pose.IDLE && os.lane() >= 0)
            drawRays(gg, 3 + 211, 290 + 145, size, -(now / 16f), LANE_COL[Mth.m_14045_(os.lane(),0,3)], alpha);
    }

    private void drawPlayerCharacterSlot(GuiGraphics gg, long now) {
        // The built-in avatar id draws the sprite dancer; any other player id gets the block
        // figure.
        if (BUILTIN_PLAYER_AVATAR.equals(song.playerCharacter())) {
            drawPlayerAvatar(gg, now);
            return;
        }
        drawCharacterPlaceholder(gg, song.stage().player(), now, playerCharacterState, song.playerCharacter());
    }

    private void drawOpponentCharacterSlot(GuiGraphics gg, long now) {
        if (!hasOpponentSlot()) return;
        // The opponent disappears from the impact on, the same moment the bomb stops being drawn.
        if (state == STATE_OUTRO && victoryImpactMs >= outroStartMs) return; // gone after the victory impact
        if (ENEMY_ART != null) {
            drawEnemyCharacter(gg, song.stage().opponent(), now, opponentCharacterState());
            return;
        }
        drawCharacterPlaceholder(gg, song.stage().opponent(), now, opponentCharacterState(), song.opponentCharacter());
    }
    private static final long ENEMY_SING_GRACE_MS = 260;                         // hold last step this long after release
    private int enemyLane = -1;        // lane whose _t is currently playing
    private long enemyAnimMs;          // when that anim started
    private long enemyLastSingMs = Long.MIN_VALUE; // last step seen (drives the release grace)
    private int enemyHeldLane = -1;    // lane of that last step (the grace outlives pose/lane)
    private static float easeOutJump(float p) { // fast rise, slow settle
        float k = Mth.m_14036_(p, 0f, 1f);
        // Fast start, slow finish: p 0.5 gives 0.75.
        return 1f - (1f - k) * (1f - k);
    }

    /**
     * Chooses the opponent's frame from its pose: a lane's _t throw plays once, then its _h loop
     * repeats; when idle, the idle loop runs once per two beats during play and on wall time
     * otherwise.
     */
    private void drawEnemyCharacter(GuiGraphics gg, FunkinStage.CharacterPlacement placement, long now,
                                    FunkinCharacterState cs) {
        // Latch the last sung lane; the grace keeps the pose between closely spaced steps.
        if (cs.pose() != FunkinCharacterState.Pose.IDLE && cs.lane() >= 0) {
            enemyLastSingMs = now;
            enemyHeldLane = Mth.m_14045_(cs.lane(), 0, 3); // LATCH — lane==0 is real data, not "unknown"
        }
        // A pose seen within the last 260 ms still counts as singing, so short gaps between steps
        // do not fall back to idle.
        boolean singing = enemyHeldLane >= 0 && now - enemyLastSingMs <= ENEMY_SING_GRACE_MS;
        int lane = enemyHeldLane < 0 ? 0 : enemyHeldLane;
        String id; int frame = 0; float floatY = 0;
        if (singing) {
            String t = ENEMY_LANE_IDS[lane] + "_t", h = ENEMY_LANE_IDS[lane] + "_h";
            Anim ta = ENEMY_ART.anim(t), ha = ENEMY_ART.anim(h);
            // The throw timer restarts only when coming from idle; a lane change during singing
            // keeps the earlier start time.
            if (enemyLane < 0) enemyAnimMs = now; // fresh trigger
            enemyLane = lane;
            long elapsed = Math.max(0, now - enemyAnimMs);
            // play the throw once, then loop the hold
            float tDur = ta == null ? 0 : ta.frames * 1000f / ta.fps;
            if (ta != null && elapsed < tDur) {
                id = t; frame = Math.min(ta.frames - 1, (int)(elapsed * ta.fps / 1000));
                // up lane: rise over the throw
                if (lane == 2) floatY = -ENEMY_FLOAT_RISE * easeOutJump(elapsed / Math.max(1f, tDur));
            } else if (ha != null) {
                id = h; long held = elapsed - (long)tDur;
                // The hold loop is timed from the end of the throw.
                frame = (int)((held * ha.fps / 1000) % ha.frames);
                if (lane == 2) floatY = -ENEMY_FLOAT_RISE + ENEMY_FLOAT_BOB * (float) Math.sin(held / 380.0); // hover while holding
            } else { id = "idle"; }
        } else {
            enemyLane = -1; enemyHeldLane = -1;
            Anim ia = ENEMY_ART.anim("idle");
            if (ia != null) {
                float beat = conductor == null ? songT(now)/Math.max(1f,60000f/bpm) : (float) conductor.beatAt(songT(now));
                // (x % 1 + 1) % 1 keeps the phase in 0..1 even for negative beats; at beat 5, 2.5
                // % 1 is 0.5, so the idle sits halfway through its frames.
                frame = (state == STATE_PLAY && songT(now) >= 0)
                        ? (int)((beat / 2f % 1f + 1f) % 1f * ia.frames)
                        : (int)((now / (1000 / Math.max(1, ia.fps))) % ia.frames); // outside play: wall-clock loop
                frame = Mth.m_14045_(frame, 0, ia.frames - 1);
            }
            id = "idle";
        }
        Anim a = ENEMY_ART.anim(id);
        if (a == null) return;
        // crop from the atlas: uniform cellW x cellH grid
        int cw = ENEMY_ART.cellW, chh = ENEMY_ART.cellH;
        // Cell position in the sheet: frame 13 in 10 columns is column 3, row 1.
        float u = (frame % a.cols) * (float) cw, v = (frame / a.cols) * (float) chh;
        int texW = a.cols * cw, texH = a.rows() * chh;
        float sc = placement.scale() * ENEMY_SCALE; // drawn at 80% of the stage scale
        gg.m_280168_().m_85836_();
        // pin the cell's bottom-center at the placement's feet
        gg.m_280168_().m_252880_(placement.centerX(), placement.topY() + chh * placement.scale() + floatY, 0);
        gg.m_280168_().m_85841_(sc, sc, 1f);
        gg.m_280168_().m_252880_(-cw/2f, -chh, 0);
        gg.m_280246_(1f, 1f, 1f, 1f);
        gg.m_280411_(ENEMY_ART.tex(id), 0, 0, cw, chh, u, v, cw, chh, texW, texH);
        gg.m_280168_().m_85849_();
    }

    /**
     * Block figure drawn when there is no sprite art: it lunges toward the lane's direction for
     * 220 ms after each pose and bobs with the beat during play.
     */
    private void drawCharacterPlaceholder(GuiGraphics gg, FunkinStage.CharacterPlacement placement, long now,
                                          FunkinCharacterState characterState, ResourceLocation characterId) {
        int activeLane = characterState.lane();
        int lane = activeLane < 0 ? 0 : activeLane;
        float action = characterState.pose() == FunkinCharacterState.Pose.IDLE
                ? 0.0f
                : Math.max(0.0f, 1.0f - ((now - characterState.poseWallMs()) / 220.0f));
        // Lane 0 shifts 18 px left, lane 3 18 px right, lane 1 14 px down and lane 2 16 px up, all
        // at full strength right as the pose starts.
        float dx = action * (lane == 0 ? -18.0f : lane == 3 ? 18.0f : 0.0f);
        float dy = action * (lane == 1 ? 14.0f : lane == 2 ? -16.0f : 0.0f);
        float beat;
        if (conductor == null) beat = songT(now) / Math.max(1f, 60000f / bpm);
        else beat = (float) conductor.beatAt(songT(now));
        // sin(beat * π) completes one bob cycle every two beats, 5 px each way.
        float bob = state != STATE_PLAY || songT(now) < 0 ? 0.0f : 5.0f * (float) Math.sin(beat * Math.PI);
        boolean missed = characterState.pose() == FunkinCharacterState.Pose.MISS;
        int accent = missed ? 0xFFDD5555 : activeLane >= 0 ? LANE_COL[lane] : 0xFFE8894C;
        float top = placement.topY() + dy + bob;
        float cx = placement.centerX() + dx;

        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(cx, top, 0);
        gg.m_280168_().m_85841_(placement.scale(), placement.scale(), 1);
        gg.m_280509_(-74, 112, 74, 334, 0xB015171C);     // low-poly body panel
        gg.m_280509_(-98, 178, 98, 228, 0x9915171C);     // facet band
        gg.m_280509_(-58, 28, 58, 144, 0xD01C2026);      // visor
        gg.m_280509_(-62, 24, 62, 30, 0xA0000000 | (accent & 0xFFFFFF)); // status strip
        gg.m_280509_(-78, 330, -12, 344, 0xB015171C);    // stance bars
        gg.m_280509_(12, 330, 78, 344, 0xB015171C);
        if (action > 0.0f) {
            int alpha = Math.round((missed ? 145.0f : 100.0f) * action);
            gg.m_280509_(-104, 18, 104, 348, (alpha << 24) | (accent & 0xFFFFFF));
        }
        // Without a character id the label reads "OPPONENT SLOT"; otherwise it shows the id's path
        // in capitals.
        String label = characterId == null ? "OPPONENT SLOT" : characterId.m_135815_().toUpperCase(Locale.ROOT);
        gg.m_280653_(this.f_96547_, Component.m_237113_(label), 0, 354, 0x88F2E8DC);
        gg.m_280168_().m_85849_();
    }

    private void drawPlayerAvatar(GuiGraphics gg, long now) {
        // The first draw starts the dance timer, so an animation never starts from a stale time.
        if (danceStartMs < 0) danceStartMs = now;
        danceTick(now); // advance the dance state
        Anim a = DANCE[danceAnim];
        int fr;
        if (danceAnim == DANCE_IDLE && state == STATE_PLAY && songT(now) >= 0) { // idle DANCE follows the song beat
            float beat = conductor == null ? songT(now) / (60000f / bpm)
                    : (float) conductor.beatAt(songT(now));
            fr = (int)((beat / 2f % 1f) * a.frames); // one idle cycle per two beats
        } else {
            fr = (int)(((now - danceStartMs) * a.fps / 1000));
            fr = a.loop ? fr % a.frames : Math.min(fr, a.frames - 1); // non-looping anims hold the final frame
        }
        fr = Mth.m_14045_(fr, 0, a.frames - 1);
        float u = (fr % a.cols) * 389f, v = (fr / a.cols) * 380f; // uniform 389x380 grid
        int texW = a.cols * 389, texH = a.rows() * 380;
        // Flinch shake of up to 3 px, fading over 220 ms after a miss or ghost press.
        float flinchK = Math.max(0, 1f - (now - flinchMs) / 220f);
        float tremX = flinchK * 3f * (float) Math.sin(now / 14.0), tremY = 0f;
        float bk = Math.max(0, 1f - (now - bounceMs) / 140f);
        FunkinStage.CharacterPlacement placement = song.stage().player();
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(placement.centerX()+tremX, placement.topY() + 380 * placement.scale() + tremY, 0f); // feet planted
        gg.m_280168_().m_85841_(placement.scale(), placement.scale(), 1f);
        // Mirror the frames horizontally.
        gg.m_280168_().m_85841_(PLAYER_FLIP_X, 1f, 1f);
        // The -1 scale reverses triangle winding, so culling would drop the sprite. Culling is
        // turned back on at the method's end, and every draw in between relies on it being off.
        RenderSystem.disableCull(); // flipped quads reverse winding; don't let cull eat the sprite
        if (bk > 0f) gg.m_280168_().m_85841_(1f + 0.05f * bk, 1f - 0.07f * bk, 1f); // cheer squash-stretch (feet-pinned)
        gg.m_280168_().m_252880_(-389f / 2f, -380f, 0f); // bottom-center pivot
        // glow: fades over each beat and after each hit
        float beatPhase = conductor == null ? (songT(now) % (long)(60000f / bpm)) / (60000f / bpm)
                : (float) conductor.positionAt(songT(now)).beatPhase();
        float beatK = state == STATE_PLAY && songT(now) >= 0 ? Math.max(0, 1f - beatPhase) : 0f;
        // The hit glow fades over 160 ms after a hit in the latest hit lane.
        float hitK = Math.max(0, 1f - (now - laneFlashMs[lastHitLane]) / 160f);
        float glowA = 0.25f * beatK + 0.5f * hitK;
        if (glowA > 0.04f) { // 4-offset tinted outline pass
            // The glow takes the hit lane's colour while the hit is brighter than the beat, else a
            // fixed accent colour.
            int gcol = hitK > beatK ? LANE_COL[lastHitLane] : 0xFFE8894C;
            setTint(gg, gcol, glowA);
            gg.m_280411_(DANCE_TEX[danceAnim], -2, 0, 389, 380, u, v, 389, 380, texW, texH);
            gg.m_280411_(DANCE_TEX[danceAnim], 2, 0, 389, 380, u, v, 389, 380, texW, texH);
            gg.m_280411_(DANCE_TEX[danceAnim], 0, -2, 389, 380, u, v, 389, 380, texW, texH);
            gg.m_280411_(DANCE_TEX[danceAnim], 0, 2, 389, 380, u, v, 389, 380, texW, texH);
            gg.m_280246_(1f, 1f, 1f, 1f);
        }
        gg.m_280411_(DANCE_TEX[danceAnim], 0, 0, 389, 380, u, v, 389, 380, texW, texH);
        if (flinchK > 0f) { // tint the frame red, fading with the flinch
            setTint(gg, 0xDD3333, 0.35f * flinchK);
            gg.m_280411_(DANCE_TEX[danceAnim], 0, 0, 389, 380, u, v, 389, 380, texW, texH);
            gg.m_280246_(1f, 1f, 1f, 1f);
        }
        RenderSystem.enableCull();
        gg.m_280168_().m_85849_();
    }

    /** Left stack: difficulty + per-rating tally, then the sync controls
        beneath, then the judgement callout and the rank banner. */
    private void drawLeftHud(GuiGraphics gg, long now) {
        // The left HUD column starts at x 444, just right of the opponent track.
        final int hx = 444;
        gg.m_280430_(f_96547_, Component.m_237113_(DIFF_NAMES[this.difficulty]), hx, 44, 0xFFF2E8DC);
        gg.m_280430_(f_96547_, Component.m_237113_("SICK " + nSick), hx, 44 + 22, 0xFF4CFF66);
        gg.m_280430_(f_96547_, Component.m_237113_("GOOD " + nGood), hx, 44 + 36, 0xFFE0B23C);
        gg.m_280430_(f_96547_, Component.m_237113_("BAD  " + nBad), hx, 44 + 50, 0xFFDD5555);
        gg.m_280430_(f_96547_, Component.m_237113_("MISS " + nMiss), hx, 44 + 64, 0xFFE6EDF2);
        // SYNC: audio offset (the "[" / "]" calibration), bright right after a change
        long age = now - syncFlashMs;
        boolean hot = age < 1200;
        int a = hot ? 255 : 0x66;
        // Shown with an explicit sign, for example "SYNC +70ms" or "SYNC -5ms".
        String s = "SYNC " + (calibMs >= 0 ? "+" : "") + calibMs + "ms";
        gg.m_280430_(f_96547_, Component.m_237113_(s), hx, 86 + 44, (a << 24) | (hot ? 0x7FE0FF : 0x9FB0C0));
        gg.m_280430_(f_96547_, Component.m_237113_("[ / ] to adjust"), hx, 98 + 44, 0x559FB0C0);
        int hy = 156;
        // "\" — the debug clock overlay toggle
        gg.m_280430_(f_96547_, Component.m_237113_(debugClock ? "\\ sync clock: ON" : "\\ sync clock"), hx, hy, 0x66000000 | (debugClock ? 0x7FE0FF : 0x9FB0C0));
        hy += 14;
        if (chartSource != null) { gg.m_280430_(f_96547_, Component.m_237113_("CHART: disk"), hx, hy, 0x99FFD166); }
        // the judgement callout — pops, then fades over 650ms
        if (judgeMs > 0 && now - judgeMs < 650) {
            float age1 = now - judgeMs;
            int aa = Math.round((1f - age1 / 650f) * 255);
            if (aa >= 8) {
                boolean bad = judgeKind == 2 || judgeKind == 4; // these drift down and tilt further
                // Tilt is a fixed angle per judgement from judgeMs % 17 - 8 (between -8 and 8
                // degrees), and BAD and DROPPED add more as they age.
                float tilt = judgeMs % 17 - 8 + (bad ? age1 * 0.018f : 0);
                // The callout pops from scale 3.6 to 3 over its first 140 ms.
                float sc = 3f + 0.6f * Math.max(0, 1f - age1 / 140f);
                float dy = bad ? age1 * 0.045f : -age1 * 0.03f;
                gg.m_280168_().m_85836_();
                gg.m_280168_().m_252880_(640f, 220f + dy, 0f);
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
                gg.m_280168_().m_85841_(sc, sc, 1f);
                // kind 0 gets two offset echoes: one lane-tinted, one white
                if (judgeKind == 0) {
                    int ea = Math.min(aa, 110);
                    gg.m_280653_(f_96547_, Component.m_237113_(judgeText), -1, -5, (ea << 24) | (LANE_COL[lastHitLane] & 0xFFFFFF));
                    gg.m_280653_(f_96547_, Component.m_237113_(judgeText), 1, -3, (ea << 24) | 0xFFFFFF);
                }
                gg.m_280653_(f_96547_, Component.m_237113_(judgeText), 0, -4, (aa << 24) | (judgeColor & 0xFFFFFF));
                gg.m_280168_().m_85849_();
            }
        }
        drawRankBanner(gg, now);
    }

    /** Playfield center: the combo counter, which squashes and stretches right
        after a hit, and the lost combo falling away after it drops. */
    private void drawComboCounter(GuiGraphics gg, long now) {
        final int cx = 640;
        final int cy = 300;
        if (this.combo >= 2) {
            float k = Math.max(0, 1f - (now - this.judgeMs) / 200f); // 1 on the hit frame, 0 by ~200ms
            // A wobble that settles as k drops to 0; it stretches the number vertically while
            // narrowing it.
            float osc = (float) Math.sin(k * k * 9.4f) * k; // wobble that decays away
            // With no miss so far and a combo of 10 or more the number takes a fixed highlight
            // colour; otherwise the tier colour.
            int cc = (this.nMiss == 0 && this.combo >= 10) ? 0xFFFFD23C
                : this.rankIdx >= 0 ? RANKS[this.rankIdx].color() : 0xFFE6EDF2;
            String s = String.valueOf(this.combo);
            gg.m_280168_().m_85836_();
            gg.m_280168_().m_252880_(cx, cy, 0f);
            gg.m_280168_().m_85841_(4.4f * (1f - 0.10f * osc), 4.4f * (1f + 0.22f * osc), 1f);
            gg.m_280653_(f_96547_, Component.m_237113_(s), 0, -4, cc);
            gg.m_280168_().m_85849_();
            gg.m_280653_(f_96547_, Component.m_237113_("COMBO"), cx, cy + 26, 0xFFF2E8DC);
        }
        // the lost combo falls and tumbles for 450ms
        float dAge = now - this.deadComboMs;
        if (dAge < 450) {
            int da = Math.round((1f - dAge / 450f) * 255);
            if (da >= 8) {
                // Falls 0.0011 * age² px, 222.75 px by the end at 450 ms, while it spins.
                float dy = 0.0011f * dAge * dAge; // px of fall
                gg.m_280168_().m_85836_();
                gg.m_280168_().m_252880_(cx, cy + dy, 0f);
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(dAge * 0.05f));
                gg.m_280168_().m_85841_(4.4f, 4.4f, 1f);
                gg.m_280653_(f_96547_, Component.m_237113_(String.valueOf(this.deadCombo)), 0, -4, (da << 24) | 0xDD5555);
                gg.m_280168_().m_85849_();
            }
        }
    }

    /** Bottom: the accuracy meter. Every press drops a tick at how far off the
        beat it was (left = early, right = late); the center bands are the GOOD
        and SICK windows, and the tall bar is the mean offset. */
    private void drawAccuracyMeter(GuiGraphics gg, long now) {
        final int w = 408;
        final int h = 20;
        final int x = 640 - w / 2;
        final int y = 648;
        final int cx = 640;
        gg.m_280509_(x - 3, y - 3, x + w + 3, y + h + 3, 0xFF14100B);
        gg.m_280509_(x, y, x + w, y + h, 0xFF0C1014);
        // 201 px equals 160 ms, the BAD window's edge.
        final int half = 201; // half-width for a 160ms offset
        // GOOD band half-width 201 * 115 / 160, about 144 px; SICK band 201 * 55 / 160, about 69
        // px.
        final int good = Math.round(half * ((float) GOOD_MS / BAD_MS));
        final int sick = Math.round(half * ((float) SICK_MS / BAD_MS));
        gg.m_280509_(cx - good, y + 2, cx + good, y + h - 2, 0x3AE0B23C); // GOOD band
        gg.m_280509_(cx - sick, y + 2, cx + sick, y + h - 2, 0x4057C766);  // SICK band
        gg.m_280509_(cx - 1, y + 1, cx + 1, y + h - 1, 0xC0FFFFFF);        // dead-center line
        float sum = 0;
        // newest first, fading with age
        for (int k = 0; k < offCount; k++) {
            // Walks back from the newest entry; adding twice the length keeps the index positive
            // before the modulo.
            int idx = ((offHead - 1 - k) + offBuf.length * 2) % offBuf.length;
            float off = offBuf[idx];
            sum += off;
            int tx = cx + Math.round(off / BAD_MS * half);
            int col = Math.abs(off) <= SICK_MS ? 0x57C766 : Math.abs(off) <= GOOD_MS ? 0xE0B23C : 0xDD5555;
            // The newest tick has alpha 240, dropping 8 per older tick down to 70.
            int ta = Math.max(70, 240 - k * 8);
            gg.m_280509_(tx - 1, y + 2, tx + 1, y + h - 2, (ta << 24) | col);
        }
        if (offCount >= 4) { // mean offset marker
            int mx = cx + Math.round(sum / offCount / BAD_MS * half);
            gg.m_280509_(mx - 2, y - 3, mx + 2, y + h + 3, 0xF0FFFFFF);
        }
        gg.m_280430_(f_96547_, Component.m_237113_("EARLY"), x + 4, y + h + 2, 0x906FC3E0);
        String late = "LATE";
        gg.m_280430_(f_96547_, Component.m_237113_(late), x + w - 4 - f_96547_.m_92895_(late), y + h + 2, 0x90E8894C);
        // ACCURACY: weighted average over all judged notes
        int total = nSick + nGood + nBad + nMiss;
        // The live readout divides by judged notes and starts at 100%; the results screen divides
        // by all notes instead.
        float acc = total == 0 ? 1f : weightSum / total;
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(640f, 630f, 0f);
        gg.m_280168_().m_85841_(1.6f, 1.6f, 1f);
        gg.m_280653_(f_96547_, Component.m_237113_(String.format("%.1f%% ACC", acc * 100f)), 0, 0, 0xFFFFFFFF);
        gg.m_280168_().m_85849_();
    }

    /** Top bar: the score, the multiplier readout and the rank ladder. */
    private void drawTopBar(GuiGraphics gg, long now) {
        // The score and the rank ladder share a 388 px band from x 446 to 834.
        final int bandL = 446;
        final int bandR = 834;
        String scoreStr = String.format("%,d", shownScore);
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_((float) bandL, 10f, 0f);
        gg.m_280168_().m_85841_(1.7f, 1.7f, 1f);
        int sc = 0xFFE6EDF2;
        gg.m_280430_(f_96547_, Component.m_237113_(scoreStr), 0, 0, sc);
        gg.m_280168_().m_85849_();
        // multiplier readout, right-aligned, with a pop on promotion
        float mult = multiplier();
        if (mult > 1f) {
            int rc = RANKS[this.rankIdx].color();
            // The multiplier pops 18% larger for 220 ms after each rank-up banner.
            float mb = 1f + 0.18f * Math.max(0, 1f - (now - this.bannerMs) / 220f);
            String ms = "x" + fmtMult(mult);
            gg.m_280168_().m_85836_();
            gg.m_280168_().m_252880_((float) bandR, 8f, 0f);
            gg.m_280168_().m_85841_(2.2f * mb, 2.2f * mb, 1f);
            gg.m_280430_(f_96547_, Component.m_237113_(ms), -f_96547_.m_92895_(ms), 0, rc);
            gg.m_280168_().m_85849_();
        }
        // segmented ladder: one pip per rank, current pulses, passed ones filled
        final int lx = bandL;
        final int lw = 388; // meter width
        // 388 / 9 gives 43 px per pip.
        final int pipW = lw / RANKS.length;
        final int ly = 34;
        final int ph = 12;
        for (int i = 0; i < RANKS.length; i++) {
            int px = lx + i * pipW;
            if (i == this.rankIdx) {
                int a = 170 + (int) (70 * (0.5 + 0.5 * Math.sin(now / 110.0))); // pulse
                gg.m_280509_(px, ly, px + pipW - 2, ly + ph, (a << 24) | (RANKS[i].color() & 0xFFFFFF));
                // progress to next rank: a bright underline
                if (i + 1 < RANKS.length) {
                    // Progress toward the next tier; combo 60 in stylish (52) toward stunning
                    // style (75) underlines (60 - 52) / 23, about 35%, of the pip.
                    float p = Mth.m_14036_((float) (this.combo - RANKS[i].combo())
                        / (RANKS[i + 1].combo() - RANKS[i].combo()), 0, 1);
                    gg.m_280509_(px, ly + ph - 3, px + Math.round((pipW - 2) * p), ly + ph, 0xFFFFFFFF);
                }
            } else if (i < this.rankIdx) {
                gg.m_280509_(px, ly, px + pipW - 2, ly + ph, 0xC0000000 | (RANKS[i].color() & 0xFFFFFF));
            } else {
                gg.m_280509_(px, ly, px + pipW - 2, ly + ph, 0x30FFFFFF); // locked: faint
            }
        }

    }

    /** Achievement toast: pops in, holds, then fades out. */
    private void drawToast(GuiGraphics gg, long now) {
        if (this.activeToast == null) return;
        float age = now - this.toastStartMs;
        // Fades in over 160 ms, holds until 2300 ms, fades out by 2600 ms, matching the life in
        // tickToasts.
        float out = age > 2300 ? Mth.m_14036_(1f - (age - 2300) / 300f, 0, 1)
            : Math.min(1f, age / 160f); // pop in, hold, fade out
        int a = Math.round(out * 255);
        if (a < 8) return;
        final int maxTextWidth = 366;
        String s = fitHudText(this.activeToast.title() + " - " + this.activeToast.desc(), maxTextWidth);
        int tw = f_96547_.m_92895_(s);
        int w = tw + 22;
        int x = 640 - w / 2;
        int y = 30;
        int h = 18;
        gg.m_280509_(x, y, x + w, y + h, ((220 * a / 255) << 24) | 0x14201a);
        gg.m_280509_(x, y, x + 3, y + h, (a << 24) | 0xE8894C);
        gg.m_280430_(f_96547_, Component.m_237113_(s), x + 12, y + 5, (a << 24) | 0xE6EDF2);
    }

    /** Trims text to a pixel width, ending in "..." when it had to be cut. */
    private String fitHudText(String source, int maxWidth) {
        if (this.f_96547_.m_92895_(source) <= maxWidth) return source;
        final String suffix = "...";
        final int suffixWidth = this.f_96547_.m_92895_(suffix);
        int end = source.length();
        while (end > 0 && this.f_96547_.m_92895_(source.substring(0, end)) + suffixWidth > maxWidth) end--;
        return source.substring(0, end).stripTrailing() + suffix;
    }

    /** VIBE: a row of segments with a trailing damage echo, a sweeping shine,
        and a pulsing red rim when the vibe runs low. */
    private void drawVibeMeter(GuiGraphics gg, long now) {
        final int w = 408;
        final int h = 22;
        final int x = 640 - w / 2;
        final int y = 690;
        // Frame delta capped at 64 ms; the echo is updated here, so it moves only while the meter
        // is being drawn.
        float vdt = this.lastVibeMs < 0 ? 0 : Math.min(64, now - this.lastVibeMs);
        this.lastVibeMs = now;
        // the trailing damage echo sags toward the live value; gains snap at once
        if (this.vibeGhost > this.vibe) {
            // The echo sinks 0.06 per ms, so after a 9 point miss it catches up in about 150 ms.
            this.vibeGhost = Math.max(this.vibe, this.vibeGhost - 0.06f * vdt);
        } else {
            this.vibeGhost = this.vibe;
        }
        int frame = 0xFF14100B;
        // below 25 the rim pulses red
        if (this.vibe < 25) {
            final float hr = 75;
            // A 75-per-minute sine pulse on the frame while the vibe is under 25.
            double phase = now * Math.PI * 2 * hr / 60000.0;
            double beat = 0.5 + 0.5 * Math.sin(phase); // pulse at 75bpm
            int a = (int) (110 + 110 * beat);
            frame = (a << 24) | 0xDD2222;
        }
        gg.m_280509_(x - 3, y - 3, x + w + 3, y + h + 3, frame);
        gg.m_280509_(x, y, x + w, y + h, 0xFF0C1014);
        final int segs = 28;
        final int segW = 12;
        final int gap = 2;
        // 28 segments; a vibe of 50 lights 14 of them.
        int lit = Math.round(segs * this.vibe / 100f);
        int ghostLit = Math.round(segs * this.vibeGhost / 100f);
        for (int i = lit; i < ghostLit; i++) {
            int sx = x + i * (segW + gap);
            gg.m_280509_(sx, y + 2, sx + segW, y + h - 2, 0x80FFFFFF);
        }
        int col = this.vibe > 55 ? 0xFF57C766 : this.vibe > 25 ? 0xFFE0B23C : 0xFFDD5555;
        for (int i = 0; i < lit; i++) {
            int sx = x + i * (segW + gap);
            gg.m_280509_(sx, y + 2, sx + segW, y + h - 2, col);
        }
        if (lit > 0) {
            // A 40 px shine sweeps over the lit segments, moving 1 px every 6 ms.
            int sweep = (int) ((now / 6) % (w + 80)) - 40;
            int sw0 = Math.max(x, x + sweep - 20);
            int sw1 = Math.min(x + lit * (segW + gap) - gap, x + sweep + 20);
            if (sw1 > sw0) { gg.m_280509_(sw0, y + 2, sw1, y + h - 2, 0x50FFFFFF); }
        }
        gg.m_280653_(f_96547_, Component.m_237113_("VIBE  " + Math.round(this.vibe) + "%"), 640, 697, 0xFFFFFFFF);
        if (this.rankIdx >= 0) {
            gg.m_280430_(f_96547_, Component.m_237113_(rankName(this.rankIdx) + " x" + fmtMult(RANKS[this.rankIdx].mult())), 444, 697, RANKS[this.rankIdx].color());
        }
    }

    /** The escalation layer: a rank-tinted wash and vignette that build with the
        intensity, spiral rays from rank 6, drifting orbs from rank 7, shockwave
        rings off each hit, a rank-up flash, and a rainbow tint at the top rank. */
    private void drawEscalationBackglow(GuiGraphics gg, long now) {
        // Tier colour for every layer, swapped for a hue cycling every 2400 ms at the top tier.
        float in = intensity(now);
        int rc = rankColor() & 0xFFFFFF;
        if (this.rankIdx == RANKS.length - 1) {
            // top rank: cycling rainbow
            rc = Mth.m_14169_((now % 2400) / 2400f, 0.85f, 1f) & 0xFFFFFF;
        }
        // beat flash feeds every layer
        float wash = Math.max(0, 1f - (now - this.beatFlashMs) / 300f);
        // rank-tinted full-screen wash, alpha capped
        int washA = Math.round(10f * in + 70f * in * wash * wash);
        // Wash alpha grows with intensity and spikes on the beat, with a cap of 52.
        if (washA > 2) {
            gg.m_280509_(0, 0, 1280, 720, (Math.min(washA, 52) << 24) | rc);
        }
        // edge vignette, stronger with intensity and on the beat
        normalBlend();
        // Vignette alpha 0.16 at rest, rising with intensity and the beat, capped at 0.6.
        float vAlpha = 0.16f + 0.30f * in + 0.16f * in * wash;
        gg.m_280246_(1f, 1f, 1f, Math.min(0.60f, vAlpha));
        gg.m_280411_(FX_VIGNETTE, 0, 0, 1280, 720, 0, 0, 512, 512, 512, 512);
        gg.m_280246_(1f, 1f, 1f, 1f);
        if (this.rankIdx >= 6) {
            // two counter-rotating ray layers behind the playfield
            drawRays(gg, 640, 300, 1216, now / 24f, rc, 0.05f + 0.16f * wash);
            drawRays(gg, 640, 300, 896, -now / 31f, rc, 0.04f + 0.12f * wash);
        }
        if (this.rankIdx >= 7) {
            // seeded orbs drifting up and swaying on slow sines, additive;
            // the sway widens with the combo
            float sway = 16f + Math.min(64f, this.combo * 0.25f);
            additiveBlend();
            for (int k = 0; k < 26; k++) {
                int h = hashInt(k * 48271 + 11);
                // Each orb rises at its own 0.030..0.075 px per ms and wraps every 800 px.
                double rise = 0.030 + ((Math.floorMod(h, 700)) / 700.0) * 0.045; // px/ms, varied
                float py = (float) (750 - ((now * rise + Math.floorMod(h >>> 6, 8000)) % 800));
                float px = 468 + Math.floorMod(h >>> 3, Math.max(1, 344))
                    + sway * (float) Math.sin(now / 620.0 + k * 1.37);
                if (px < 436 || px > 844) { continue; } // stay within the HUD band
                int sz = 9 + Math.floorMod(h >>> 9, 11);
                float a = 0.16f + 0.20f * (float) (0.5 + 0.5 * Math.sin(now / 240.0 + k * 2.1));
                setTint(gg, (k & 1) == 0 ? 0xFFFFFF : 0x7FE8FF, a);
                gg.m_280411_(FX_ORB, (int) px - sz / 2, (int) py - sz / 2, sz, sz, 0, 0, 64, 64, 64, 64);
            }
            normalBlend();
            gg.m_280246_(1f, 1f, 1f, 1f);
        }
        // shockwave rings off the last hit, on top
        drawShockRing(gg, (now - this.shockwaveMs) / 520f, rc, Math.max(in, 0.4f));
        if (this.rankIdx >= 6) {        // a second, delayed ring
            drawShockRing(gg, (now - this.shockwaveMs - 130) / 520f, rc, Math.max(in, 0.4f) * 0.7f);
        }
        // Full-screen tier flash after a rank-up, fading quadratically over 380 ms.
        float ru = Math.max(0, 1f - (now - this.rankUpMs) / 380f);
        if (ru > 0f) {
            gg.m_280509_(0, 0, 1280, 720, (Math.round(150f * ru * ru) << 24) | rc);
        }
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    /** one expanding ring; k runs 0..1 over its lifetime */
    private void drawShockRing(GuiGraphics gg, float k, int rgb, float strength) {
        // Expanding ring over its 0..1 life: at k 0.5 the quad is 2 * 486.8 by 2 * 293.2 px at
        // alpha strength * 0.5, capped at 0.75.
        if (k < 0 || k > 1) { return; }
        float a = strength * (1f - k);
        if (a <= 0.02f) { return; }
        float hw = 90 + k * 793.6f;             // quad half-width
        float hh = 70 + k * 446.4f;             // quad half-height
        additiveBlend();
        setTint(gg, rgb, Math.min(0.75f, a));
        gg.m_280411_(FX_RING, Math.round(640 - hw), Math.round(360 - hh),
            Math.round(hw * 2), Math.round(hh * 2), 0, 0, 256, 256, 256, 256);
        normalBlend();
        gg.m_280246_(1f, 1f, 1f, 1f);
    }
    private void drawSideFx(GuiGraphics g, long now) {
        // Milliseconds per beat, e.g. 120 bpm gives 500 ms. kick falls from 1 to 0 across each
        // beat, and only during play.
        float bms = 60000f / bpm;
        // This local holds 1 - hushK(now), so all side effects fade out as the song ends.
        float hushK = 1f - hushK(now);
        float kick = (state == STATE_PLAY ? Math.max(0f, 1f - (songT(now) % (long) bms) / bms) : 0f) * hushK;
        // Tier index + 1 scaled by the fade; tier index 4 mid-song gives 5.
        int r = Math.round((rankIdx + 1) * hushK); // rango alto = barras más vivas
        // Ecualizador: 5 barras por lado, independientes
        for (int i = 0; i < 5; i++) {
            float n1 = (float) Math.sin(now / (95.0 + i * 13.0) + i * 1.7);
            float n2 = (float) Math.sin(now / (41.0 + i * 7.0) + i * 5.1);
            float wob = (0.5f + 0.5f * n1) * (0.5f + 0.5f * n2);
            // Bar height starts at 36 px plus 15 per r, wobbles with two sines and jumps on each
            // beat kick.
            int hgt = Math.round((36 + r * 15) * (0.55f + 0.45f * wob) * (0.70f + 0.60f * kick));
            int col = (0x70 << 24) | (LANE_COL[i % 4] & 0xFFFFFF);
            // Barras izquierdas desde x436 hacia la derecha; derechas desde x826 hacia la izquierda
            int barY = 640;
            int lx = 436 + i * 26, rx = 826 - i * 26;
            g.m_280509_(lx, barY - hgt, lx + 18, barY, col);
            g.m_280509_(rx, barY - hgt, rx + 18, barY, col);
        }
        // Motas de color que suben por la franja central
        int motes = r * (r + 2);
        int moteCol = rankIdx >= 0 ? RANKS[rankIdx].color() : 0xFFFFFFFF;
        for (int i = 0; i < motes; i++) {
            int h = hashInt(i * 7919 + 31);
            float speed = 0.035f + (h % 1000) / 1000f * 0.06f;
            float h2   = 780f;
            float rise = 740f - ((now * speed + (h % 7000)) % h2);
            float px = 458 + (h % 364) + 14f * (float) Math.sin(now / 400.0 + i);
            if (px < 438 || px > 842) continue;
            int a = 0x30 + (h % 0x40);
            int s = 3 + (h % 4);
            g.m_280509_((int) px, (int) rise, (int) px + s, (int) rise + s, (a << 24) | (moteCol & 0xFFFFFF));
        }
        // Brillo en los bordes de la pantalla a partir del rango 2
        if (rankIdx >= 2 && hushK > 0.05f) {
            int sc = RANKS[rankIdx].color();
            if (rankIdx == RANKS.length - 1) sc = Mth.m_14169_((now % 2400L) / 2400f, 0.85f, 1f);
            // Edge glow alpha 60 at rest plus up to 95 on the beat, times the fade.
            int a = Math.round((60 + 95 * kick) * hushK);
            int wEdge = 26;
            g.m_280024_(0, 0, wEdge, 720, (a << 24) | (sc & 0xFFFFFF), 0);
            g.m_280024_(1280 - wEdge, 0, 1280, 720, (a << 24) | (sc & 0xFFFFFF), 0);
        }
        // Destello breve del kick lateral sobre la franja central
        long ska = now - sideKickMs;
        if (ska < 170) {
            float sk = 1f - ska / 170f;
            int a = Math.round((40 + 44 * intensity(now)) * sk);
            g.m_280509_(TRACK_L, 0, TRACK_R, 720, (Math.min(a, 96) << 24) | (sideKickCol & 0xFFFFFF));
        }
        // Nombre del rango repetido en vertical en los márgenes (rank ≥6)
        if (rankIdx >= 6 && hushK > 0.30f) {
            String rn = rankName(rankIdx);
            int rcol = RANKS[rankIdx].color() & 0xFFFFFF;
            int step = f_96547_.m_92895_(rn) + 8;
            float scroll = (now / 9) % (step * 5L);
            // 156.52 is 720 / 4.6, the screen height in the 4.6x scaled space, so enough copies
            // are drawn to cover it plus a margin for the scroll.
            int copies = (int) Math.ceil(156.52174f / step) + 3;
            for (int side = 0; side < 2; side++) {
                float mx = side == 0 ? 44f : 1236f;
                int ma = Math.max(8, Math.round((side == 0 ? 48 : 34) * hushK));
                g.m_280168_().m_85836_();
                g.m_280168_().m_252880_(mx, 0, 0);
                g.m_280168_().m_252781_(Axis.f_252403_.m_252977_(90f));
                g.m_280168_().m_85841_(4.6f, 4.6f, 1f);
                for (int i = -2; i < copies; i++)
                    g.m_280430_(f_96547_, Component.m_237113_(rn), Math.round(i * step - scroll % step), side == 0 ? -9 : 0, (ma << 24) | rcol);
                g.m_280168_().m_85849_();
            }
        }
    }
    // Posesión (colores de fuego) desactivada: siempre devuelve false.
    private boolean possessed() {
        return false;
    }
    /**
     * Picks a random colour from PARTY for confetti and rockets.
     */
    private int party() {
        if (possessed()) return pr.nextBoolean() ? 0xFFFF5500 : 0xFFFF8833;   // naranja/amarillo
        return PARTY[pr.nextInt(PARTY.length)];
    }
    /**
     * Random x across the central band, 458..842.
     */
    private float randSideX() { return 458f + pr.nextFloat() * (842f - 458f); }

    /** Ranura libre; si no hay, la de menor vida restante que no sea un cohete. */
    private int allocSlot() {
        for (int n = 0; n < MAXP; n++) {
            int i = (pHead + n) % MAXP;
            // A free slot found from pHead is taken at once, and pHead moves past it.
            if (pLife[i] <= 0f) { pHead = (i + 1) % MAXP; return i; }
        }
        int best = -1; float bestRem = Float.MAX_VALUE;
        for (int i = 0; i < MAXP; i++) {
            if (pType[i] == P_ROCKET) continue;            // nunca robar al cohete que está subiendo
            // With no free slot, the particle closest to expiry is replaced.
            float rem = pLife[i] - pAge[i];
            if (rem < bestRem) { bestRem = rem; best = i; }
        }
        if (best < 0) best = pHead;                 // todo son cohetes: reciclar la ranura de pHead
        pHead = (best + 1) % MAXP;
        return best;
    }

    /**
     * Every particle gets a random start angle and a spin of up to 0.35 degrees per ms either way.
     */
    private void pushP(int type, float x, float y, float vx, float vy, float life, int col, float sz) {
        int i = allocSlot();
        pType[i] = type;
        pX[i] = x; pY[i] = y; pVX[i] = vx; pVY[i] = vy; pLife[i] = life; pAge[i] = 0f;
        pCol[i] = col; pSz[i] = sz; pRot[i] = pr.nextFloat() * 360f; pRotV[i] = (pr.nextFloat() - 0.5f) * 0.7f;
    }

    /** Confeti cayendo desde arriba. */
    private void confettiTop(float x, int col) {
        // Enters just above the screen falling 0.10..0.20 px per ms, and lives 2000 ms.
        pushP(P_CONFETTI, x, -12f, (pr.nextFloat() - 0.5f) * 0.06f, 0.10f + pr.nextFloat() * 0.10f,
              2000f, col, 7f + pr.nextFloat() * 5f);
    }

    /** Cohete desde abajo; estalla al frenar cerca de su punto más alto. */
    private void spawnRocket(float x) {
        // Launches from below the screen at 0.52..0.74 px per ms upward, with a launch sound.
        pushP(P_ROCKET, x, 728f, (pr.nextFloat() - 0.5f) * 0.06f, -(0.52f + pr.nextFloat() * 0.22f),
              4000f, party(), 4f);
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11932_, 0.45f, 1f + pr.nextFloat() * 0.3f));
    }

    /** Explosión del cohete: anillo de chispas que caen. */
    private void detonate(int r, long nowMs) {
        // 22..37 sparks spread evenly around a circle with a little angle jitter, one in five in a
        // random colour; the blast sound plays at most once per 150 ms.
        int base = pCol[r];
        int n = 22 + pr.nextInt(16);
        for (int k = 0; k < n; k++) {
            float ang = (float) (k * 2 * Math.PI / n) + pr.nextFloat() * 0.18f;
            float sp = 0.11f + pr.nextFloat() * 0.17f;
            int col = pr.nextInt(5) == 0 ? party() : base;
            pushP(P_SPARK, pX[r], pY[r],
                  (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp,
                  680f + pr.nextInt(340), col, 4.5f);
        }
        if (nowMs - lastBlastMs > 150) {          // anti-ametralladora
            lastBlastMs = nowMs;
            SoundManager sm = Minecraft.m_91087_().m_91106_();
            sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11928_, 0.50f, 0.9f + pr.nextFloat() * 0.3f));
            if (pr.nextInt(3) == 0) sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11934_, 0.40f, 1.0f));
        }
    }

    /** Ráfaga circular de confeti desde (cx, cy). */
    private void confettiBurst(float cx, float cy, int n) {
        // Each piece flies out at 0.12..0.40 px per ms in a random direction with an extra upward
        // kick, and lives 2400 ms.
        for (int k = 0; k < n; k++) {
            float ang = pr.nextFloat() * 6.2831855f;
            float sp = 0.12f + pr.nextFloat() * 0.28f;
            pushP(P_CONFETTI, cx, cy, (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp - 0.12f,
                  2400f, party(), 7f + pr.nextFloat() * 5f);
        }
    }

    /** Integración por intervalo real (dt): velocidad constante a cualquier FPS. */
    private void updateParticles(long nowMs) {
        // Steps every particle by the real frame time, capped at 64 ms, so motion speed does not
        // depend on frame rate.
        if (particleLastMs < 0) particleLastMs = nowMs;
        float dt = Math.min(64f, nowMs - particleLastMs);
        particleLastMs = nowMs;
        if (dt <= 0f) return;
        for (int i = 0; i < MAXP; i++) {
            if (pLife[i] <= 0f) continue;
            pAge[i] += dt;
            if (pAge[i] >= pLife[i]) { pLife[i] = 0f; continue; }
            switch (pType[i]) {
                case P_CONFETTI:
                    pVY[i] += 0.00035f * dt;
                    // Confetti sways sideways up to 0.22 px per ms on a sine of its age while it
                    // falls.
                    pX[i]  += (pVX[i] + 0.22f * (float) Math.sin(pAge[i] / 190f)) * dt;
                    pY[i]  += pVY[i] * dt;
                    pRot[i] += pRotV[i] * dt;
                    break;
                case P_SPARK:
                    pVY[i] += 0.00060f * dt;
                    pX[i] += pVX[i] * dt; pY[i] += pVY[i] * dt;
                    break;
                case P_STAR:
                    pX[i] += pVX[i] * dt; pY[i] += pVY[i] * dt;
                    pRot[i] += pRotV[i] * dt;
                    break;
                case P_ROCKET:
                    pVY[i] += 0.00055f * dt;
                    pX[i] += pVX[i] * dt; pY[i] += pVY[i] * dt;
                    // A rocket detonates once gravity slows its climb to 0.05 px per ms; launched
                    // at 0.6 it takes (0.6 - 0.05) / 0.00055, about 1000 ms.
                    if (pVY[i] >= -0.05f) { detonate(i, nowMs); pLife[i] = 0f; }
                    break;
            }
        }
    }

    private void drawParticles(GuiGraphics g) {
        for (int i = 0; i < MAXP; i++) {
            if (pLife[i] <= 0f) continue;
            float rem = 1f - pAge[i] / pLife[i];
            // Confetti stays opaque until its last quarter of life; stars twinkle; other kinds
            // fade linearly.
            float v = pType[i] == P_CONFETTI ? Math.min(1f, rem * 4f)                       // se desvanece al final
                    : pType[i] == P_STAR ? rem * (0.55f + 0.45f * (float) Math.sin(pAge[i] / 90f)) // titila
                    : rem;
            int a = Math.round(Mth.m_14036_(v, 0f, 1f) * 255f);
            if (a < 8) continue;
            int col = (a << 24) | (pCol[i] & 0xFFFFFF);
            int x = Math.round(pX[i]), y = Math.round(pY[i]);
            // Outside results, particles over the side tracks are hidden; the left track counts
            // only when an opponent slot is shown.
            if (state != STATE_RESULTS) {
                boolean leftRail  = x > -12 && x < 440 && hasOpponentSlot();
                boolean rightRail = x > 840 && x < 1292;
                if (leftRail || rightRail) continue;
            }

            switch (pType[i]) {
                case P_CONFETTI: {
                    // Tira de confeti; el ancho aparente oscila con el giro.
                    int cw = Math.max(2, Math.round(pSz[i] * Math.abs((float) Math.cos(Math.toRadians(pRot[i])))) + 2);
                    int ch = Math.round(pSz[i]);
                    g.m_280509_(x - cw / 2, y - ch / 2, x - cw / 2 + cw, y - ch / 2 + ch, col);
                    break;
                }
                case P_SPARK: {
                    int s = Math.round(pSz[i]);
                    g.m_280509_(x - s / 2, y - s / 2, x - s / 2 + s, y - s / 2 + s, col);
                    break;
                }
                case P_STAR:
                    drawStar(g, x, y, Math.round(pSz[i]), col);
                    break;
                case P_ROCKET:
                    g.m_280509_(x - 2, y - 2, x + 2, y + 2, 0xFFFFFFFF);   // núcleo
                    g.m_280509_(x - 1, y, x + 1, y + 10, 0x66FFFFFF);      // cola corta
                    break;
            }
        }
    }

    /** Estrella de 4 brazos + puntos diagonales + núcleo. */
    private void drawStar(GuiGraphics g, int x, int y, int r, int col) {
        // Arms reach r px from the centre; the diagonal dots sit at 45% of r.
        g.m_280509_(x - 1, y - r, x + 1, y + r, col);               // brazo vertical
        g.m_280509_(x - r, y - 1, x + r, y + 1, col);               // brazo horizontal
        int d = Math.max(1, Math.round(r * 0.45f));                  // diagonales
        g.m_280509_(x - d, y - d, x - d + 2, y - d + 2, col);
        g.m_280509_(x + d - 1, y - d, x + d + 1, y - d + 2, col);
        g.m_280509_(x - d, y + d - 1, x - d + 2, y + d + 1, col);
        g.m_280509_(x + d - 1, y + d - 1, x + d + 1, y + d + 1, col);
        g.m_280509_(x - 1, y - 1, x + 2, y + 2, col);                // núcleo
    }

    /** Celebración Ω: flash + dos ráfagas de confeti + estrellas en la franja central. */
    private void omegaCelebration(long nowMs) {
        // Fired once per climb to the top tier: bursts at both side panels plus 10 stars in the
        // central band.
        flashSuccess();
        confettiBurst(PANEL_L_CX, 300f, 34);
        confettiBurst(PANEL_R_CX, 300f, 34);
        for (int s = 0; s < 10; s++) {
            float sx = randSideX();
            pushP(P_STAR, sx, 60f + pr.nextFloat() * 420f,
                  (pr.nextFloat() - 0.5f) * 0.25f, -0.05f - pr.nextFloat() * 0.10f,
                  1500f, 0xFFFFF0A0, 8f + pr.nextFloat() * 5f);
        }
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 0.7f, 1.5f));
        sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11934_, 0.7f, 1.0f));
    }

    /** Ambiente Omega: confeti y estrellas continuos, más la ráfaga pendiente de cohetes. */
    private void omegaAmbient(long now) {
        // Every 55 ms two confetti pieces fall from the top, and one time in seven a star crosses
        // from a side edge.
        if (now - omegaSpawnMs > 55) {
            omegaSpawnMs = now;
            confettiTop(randSideX(), party());
            confettiTop(randSideX(), party());
            // Estrellas que cruzan desde un borde
            if (pr.nextInt(7) == 0) {
                boolean left = pr.nextBoolean();
                pushP(P_STAR, left ? -10f : 1290f, 40f + pr.nextFloat() * 300f,
                      (left ? 1f : -1f) * (0.35f + pr.nextFloat() * 0.25f), 0.02f,
                      1400f, 0xFFFFF0A0, 7f);
            }
        }
        // Descargas de cohetes.
        if (omegaVolleyLeft > 0 && now - omegaRocketMs > 160) {
            omegaRocketMs = now;
            omegaVolleyLeft--;
            spawnRocketHigh(randSideX());
        }
    }

    /** Cohete más rápido que sube más alto antes de estallar. */
    private void spawnRocketHigh(float x) {
        // Launches at 0.74..0.86 px per ms, faster than spawnRocket, so it climbs higher before it
        // slows enough to detonate.
        pushP(P_ROCKET, x, 728f, (pr.nextFloat() - 0.5f) * 0.04f,
              -(0.74f + pr.nextFloat() * 0.12f), 4000f, party(), 4f);
    }

    /** Fiesta de resultados por nivel: confeti constante + cohetes que explotan a media altura. */
    private void tickFinale(long now) {
        // Runs only after a completed run; finaleLevel 0 does nothing.
        if (finaleLevel <= 0) return;
        float age = now - resultsShownMs;
        if (now - lastConfettiMs > 26) {
            lastConfettiMs = now;
            // Confetti pieces per 26 ms equal the level, so level 3 drops three at a time.
            for (int k = 0; k < finaleLevel; k++) confettiTop(pr.nextFloat() * 1280f, party());
        }
        // In the first 1400 ms rockets come every 300 - 45 * level ms (165 ms at level 3), later
        // every 950 - 160 * level ms (470 ms at level 3).
        long rocketGap = age < 1400 ? (300 - finaleLevel * 45) : (950 - finaleLevel * 160);
        if (now - lastRocketMs > rocketGap) {
            lastRocketMs = now;
            spawnRocket(120f + pr.nextFloat() * 1040f);
        }
    }

    // ── Primitivas ────────────────────────────────────────────────────────────
    /** Tinte global del shader: RGB de col y alfa acotado a 0..1. */
    private void setTint(GuiGraphics g, int col, float a) {
        // The tint stays in effect for later draws until it is reset, which is why callers restore
        // white afterwards.
        g.m_280246_(((col >> 16) & 0xFF) / 255f, ((col >> 8) & 0xFF) / 255f,
                ((col & 0xFF) / 255f), Mth.m_14036_(a, 0f, 1f));
    }

    /** Raíl de nota bajando por su carril; la punta se dibuja si no pasa de y=760. */
    private void drawRail(GuiGraphics g, int lane, int yFrom, int yTo, int alpha) {
        // Draws a rail from yFrom to yTo, cut off at y 760; the landing cap is drawn only when the
        // tail ends above 760.
        if (yTo <= yFrom) return;
        int cx = laneX(lane) + 36;
        g.m_280509_(cx - 11, yFrom, cx + 11, Math.min(yTo, 760),
                (alpha << 24) | (LANE_COL[lane] & 0xFFFFFF));
        if (yTo < 760) {                                  // punta que "aterriza"
            g.m_280509_(cx - 15, yTo - 6, cx + 15, yTo, 0xFF000000 | (LANE_COL[lane] & 0xFFFFFF));
        }
    }

    /** Anillos aditivos que se cierran y chispas que caen. */
    private void drawFx(GuiGraphics g, long nowMs) {
        // Rings shrink from 62 to 12 px while brightening over 280 ms; sparks fly for 440 ms with
        // light gravity, fading out.
        for (int i = 0; i < MAX_FX; i++) {
            if (fxStart[i] == 0L) continue;
            float age = nowMs - fxStart[i];
            if (fxRing[i]) {
                float life = 280f;
                if (age > life) continue;
                float k = age / life;
                int rad = Math.round(62f - 50f * k);                   // 62 → 12 px
                int x = Math.round(fxX[i]), y = Math.round(fxY[i]);
                additiveBlend();
                setTint(g, fxCol[i], 0.25f + 0.6f * k);
                g.m_280411_(FX_RING, x - rad, y - rad, rad * 2, rad * 2, 0, 0, 256, 256, 256, 256);
                normalBlend();
                g.m_280246_(1f, 1f, 1f, 1f);
            } else {
                float life = 440f;
                if (age > life) continue;
                float px = fxX[i] + fxVX[i] * age;
                float py = fxY[i] + fxVY[i] * age + 0.0005f * age * age;  // leve caída (gravedad)
                int a = Math.round(255f * (1f - age / life));
                int col = (a << 24) | (fxCol[i] & 0xFFFFFF);
                int s = 6;
                g.m_280509_(Math.round(px) - s / 2, Math.round(py) - s / 2,
                        Math.round(px) + s / 2, Math.round(py) + s / 2, col);
            }
        }
    }

    /** Título del rango durante la partida, oculto mientras se muestra el cartel;
     *  se gradúa con intensity() y late con el beat. */
    private void drawStandingTitle(GuiGraphics g, long nowMs) {
        // Hidden outside play, below the first tier and during the first 1400 ms of a rank-up
        // banner.
        if (rankIdx < 0 || state != STATE_PLAY) return;
        if (bannerMs >= 0 && nowMs - bannerMs < 1400) return;
        int rc = RANKS[rankIdx].color() & 0xFFFFFF;
        float in = intensity(nowMs);
        float beat = Math.max(0, 1f - (nowMs - beatFlashMs) / 300f);
        // Larger for higher tiers, plus a beat pop; tier index 4 at rest is 1.90 + 0.36 = 2.26.
        float scale = 1.90f + 0.09f * rankIdx + 0.12f * beat * beat;
        int ty = 80;
        if (rankIdx >= 6) drawRays(g, 640f, 84f, (210f + 70f * in), (nowMs / 20f), rc, 0.15f + 0.14f * beat);
        int a = Math.round((0.60f + 0.32f * in) * 255f);
        drawBigText(g, rankName(rankIdx), 640f, ty,
                scale, (a << 24) | rc, 1.4f * (float) Math.sin(nowMs / 900.0));
    }

    /** Cartel del rango: entra con rebote, se mantiene y se desvanece subiendo. */
    private void drawRankBanner(GuiGraphics g, long nowMs) {
        if (bannerIdx < 0 || bannerMs < 0) return;
        // The banner lives 1500 ms: it pops from 0.30 to 1.15 in 150 ms, settles to 1.0 by 280 ms,
        // holds until 1120 ms, then fades and rises 40 px.
        float t = nowMs - bannerMs;
        float life = 1500f;
        if (t > life) return;
        Rank r = RANKS[bannerIdx];
        float alpha = 1f, yOff = 0f;
        float s;
        if (t < 150f) s = Mth.m_14179_(t / 150f, 0.30f, 1.15f);          // entrada
        else if (t < 280f) s = Mth.m_14179_((t - 150f) / 130f, 1.15f, 1.0f);
        else if (t < 1120f) s = 1f;                                        // presente
        else { float k = (t - 1120f) / 380f; s = 1f; alpha = 1f - k; yOff = -40f * k; }
        // Encaje: el tamaño en el pico del rebote (x1.15) cabe en RANK_BANNER_MAX_W de ancho
        // y 190 de alto; tope x1.3.
        float peak = 1.15f;
        // Fits the art at its 1.15 peak inside the width and height limits, capped at 1.3; for
        // pristine the height term is 190 / (122 * 1.15), about 1.35, so the cap applies unless
        // the width term is smaller.
        float fit = Math.min(1.3f, Math.min(RANK_BANNER_MAX_W / (r.texW() * peak),
                RANK_BANNER_MAX_H / (r.texH() * peak)));
        float dw = r.texW() * s * fit, dh = r.texH() * s * fit;
        // Aro de rayos detrás del cartel.
        drawRays(g, 640f, RANK_BANNER_CY + yOff, dw * 2.1f, Util.m_137550_() / 9f, r.color(), 0.55f * alpha);
        setTint(g, 0xFFFFFF, alpha);
        g.m_280411_(rankTex(bannerIdx), Math.round(640f - dw / 2f), Math.round((RANK_BANNER_CY + yOff) - dh / 2f),
                Math.round(dw), Math.round(dh), 0, 0, r.texW(), r.texH(), r.texW(), r.texH());
        g.m_280246_(1f, 1f, 1f, 1f);
    }
    /**
     * Filled in the static block below from the DANCE ids, for example dance/left_t; DANCE is
     * declared earlier, so it is already set when this runs.
     */
    private static final ResourceLocation[] DANCE_TEX = new ResourceLocation[DANCE.length];
    
    static {
        for (int i = 0; i < DANCE.length; i++) {
            DANCE_TEX[i] = gui("dance/" + DANCE[i].id());
        }
    }
    
    /**
     * Animation name prefixes for the opponent's lanes, in lane order; drawEnemyCharacter appends
     * "_t" or "_h".
     */
    private static final String[] ENEMY_LANE_IDS = {"left", "down", "up", "right"};
    /** Rank-stamp max width in px (from the layout spec). */
    private static final int RANK_BANNER_MAX_W = FunkinLayout.RANK_BANNER_MAX_WIDTH;
    
    /**
     * Every id passed to award appears here; titles go on toasts and the results list,
     * descriptions only on toasts.
     */
    private static final Achv[] ACHVS = {
        new Achv("warmup", "WARMED UP", "combo 10"),
        new Achv("roll", "ON A ROLL", "combo 25"),
        new Achv("unstoppable", "UNSTOPPABLE", "combo 50"),
        new Achv("centurion", "CENTURION", "combo 100"),
        new Achv("surgical", "SURGICAL", "10 SICKs in a row"),
        new Achv("inhuman", "INHUMAN", "25 SICKs in a row"),
        new Achv("clutch", "CLUTCH RECOVERY", "vibe back from the brink"),
        new Achv("focused", "FOCUSED", "first 50 notes, no miss"),
        new Achv("highroller", "HIGH ROLLER", "style 250,000"),
        new Achv("omegabrain", "OMEGA BRAIN", "reach OMEGA rank"),
        new Achv("fullcombo", "FULL COMBO", "no miss, whole song"),
        new Achv("flawless", "FLAWLESS", "every note SICK"),
    };
    
    /**
     * Loaded once when the class initialises; null when enemy.json is absent or invalid, in which
     * case the opponent is drawn as the block figure.
     */
    private static final CharArt ENEMY_ART = CharArt.load("enemy");
    
    /**
     * Last countdown digit whose tick played, so each of 3, 2 and 1 ticks once.
     */
    private int lastCountTick = -99;
    /**
     * Makes the results stamp sound play once.
     */
    private boolean gradeThudPlayed;
    
    /**
     * Counts 3, 2, 1 over the three beats before chart zero, then GO. At 120 bpm, chart time -1200
     * is beat -2.4, digit index 0 ("3"), and 300 ms into that digit.
     */
    private void drawCountdown(GuiGraphics gg, long now) {
        float beatMs = 60000F / bpm;
        float beat = songT(now) / beatMs;
        String s;
        float digitAge;
        int digitIdx;
        if (beat >= 0) { s = "GO"; digitAge = songT(now); digitIdx = 4; }
        else if (beat >= -3) {
            digitIdx = 3 + (int) Math.floor(beat); // 0..2
            s = String.valueOf(3 - digitIdx);
            digitAge = ((songT(now) % (long) beatMs) + beatMs) % beatMs;
        } else return;
        // Tick per count (3, 2, 1; GO is silent)
        if (digitIdx != lastCountTick && digitIdx < 4) {
            lastCountTick = digitIdx;
            Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), 1F + digitIdx * 0.18F, 0.55F));
        }
        // Pop-in: scale eases 9x -> 6x over 120ms with a sine bump; fixed per-digit tilt
        float k = Math.min(1F, digitAge / 120F);
        float sc = Mth.m_14179_(k, 9F, 6F) + (k >= 1F ? 0F : 0.4F * (float) Math.sin(k * Math.PI));
        // Fixed tilt per digit: "3" gets -6 degrees, "2" 5, "1" 3 and GO -1.
        float tilt = ((digitIdx * 37) % 13) - 6;
        gg.m_280168_().m_85836_();
        
        gg.m_280168_().m_252880_(640F, 320F, 0F);
        
        gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
        gg.m_280168_().m_85841_(sc, sc, 1F);
        gg.m_280653_(f_96547_, Component.m_237113_(s), 0, -4, s.equals("GO") ? 0xFF4CFF66 : 0xFFF2E8DC);
        gg.m_280168_().m_85849_();
    }
    
    /**
     * Results layer drawn over the field; its parts appear one after another as age passes set
     * times, from 60 ms for the header to 2200 ms for the prompt.
     */
    private void drawResults(GuiGraphics gg) {
        long now = Util.m_137550_();
        float age = now - resultsShownMs;
        // Flopped runs show the verdict card for the first 1.7s; completed runs get the particle overlay.
        if (flopped && age < DEFEAT_CARD_MS) { gg.m_280509_(0, 0, 1280, 720, 0xE0060A0E); drawVerdictCard(gg, now, age, false); return; }
        gg.m_280509_(0, 0, 1280, 720, 0xB0060A0E);
        RenderSystem.enableBlend();
        if (!flopped) {
            drawParticles(gg);
        } else {
            // Flopped: the fallen character tips over while results slide in
            float fall = Math.min(78F, age * 0.11F);
            gg.m_280168_().m_85836_();
            
            FunkinStage.CharacterPlacement placement = song.stage().player();
            gg.m_280168_().m_252880_(placement.centerX(), placement.topY() + 380F*placement.scale(), 0F);
            
            gg.m_280168_().m_85841_(placement.scale(), placement.scale(), 1F);
            gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(fall));
            gg.m_280168_().m_252880_(-194.5F, -380F, 0F);
            gg.m_280246_(0.62F, 0.55F, 0.55F, 1F);
            gg.m_280411_(DANCE_TEX[0], 0, 0, 389, 380, 0F, 0F, 389, 380, DANCE[0].cols()*389, DANCE[0].rows()*380);
            gg.m_280246_(1F, 1F, 1F, 1F);
            gg.m_280168_().m_85849_();
        }
        // Divides by all notes, so notes left unplayed by a flop count as zero.
        float acc = noteT.length == 0 ? 0F : weightSum / noteT.length;
        // Effective accuracy: scaled by the chosen difficulty.
        float eff = Mth.m_14036_(acc*DIFF_FACTOR[difficulty], 0F, 1F);
        // The letter grade uses raw accuracy; the difficulty-scaled value only picks the closing
        // line.
        String grade = flopped ? "F" : acc >= 0.95F ? "S" : acc >= 0.85F ? "A" : acc >= 0.70F ? "B" : acc >= 0.50F ? "C" : "D";
        if (age > 60F) {
            float hk = Math.min(1F, (age - 60F) / 250F);
            int ha = Math.max(8, Math.round(hk*255F));
            gg.m_280168_().m_85836_();
            gg.m_280168_().m_252880_(640F, 110F - (1F - hk)*30F, 0F);
            gg.m_280168_().m_85841_(3.5F, 3.5F, 1F);
            gg.m_280653_(f_96547_, Component.m_237113_(flopped ? "FLOPPED" : "RANK " + grade), 0, -4, (ha << 24) | (flopped ? 0xDD5555 : 0x4CFF66));
            gg.m_280168_().m_85849_();
        }
        // RANK STAMP: dramatic drop (2.2x -> 0.78x overshoot -> 0.85 settle) + impact flash
        if (age > 350F && !flopped && bestRankIdx >= 0) {
            float sAge = age - 350F;
            float sc;
            // The stamp drops from 2.2x to 0.78x in 150 ms, then settles to 0.85x by 280 ms.
            if (sAge < 150F) { sc = Mth.m_14179_(sAge/150F, 2.2F, 0.78F); }
            else if (sAge < 280F) { sc = Mth.m_14179_((sAge - 150F)/130F, 0.78F, 0.85F); }
            else { sc = 0.85F; }
            if (!gradeThudPlayed) {
                gradeThudPlayed = true;
                Minecraft.m_91087_().m_91106_()
                    .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12208_.m_203334_(), 0.6F, 0.9F));
            }
            // Brand flash: white bar sweeping outward from center as the stamp lands
            if (sAge > 130F && sAge < 420F) {
                float rk = (sAge - 130F)/290F;
                int ra = Math.round(160F*(1F - rk));
                int rad = Math.round(60F + 180F*rk);
                gg.m_280509_(640 - rad, 231, 640 + rad, 239, (ra << 24) | 0xFFFFFF);
            }
            Rank r = RANKS[bestRankIdx];
            gg.m_280411_(rankTex(bestRankIdx), Math.round(640F - r.texW()*sc/2F), Math.round(235F - r.texH()*sc/2F), Math.round(r.texW()*sc), Math.round(r.texH()*sc), 0F, 0F, r.texW(), r.texH(), r.texW(), r.texH());
        }
        // STYLE tally counts up over 800ms
        if (age > 700F) {
            // The score counts up from 0 over 800 ms, starting at 700 ms.
            long shown = Math.round(styleScore*Mth.m_14036_((age - 700F)/800F, 0F, 1F));
            gg.m_280168_().m_85836_();
            gg.m_280168_().m_252880_(640F, 344F, 0F);
            gg.m_280168_().m_85841_(1.9F, 1.9F, 1F);
            gg.m_280653_(f_96547_, Component.m_237113_(String.format("STYLE  %,d", shown)), 0, 0, 0xFF4CFF66);
            gg.m_280168_().m_85849_();
        }
        if (age > 1500F) {
            String line = String.format("accuracy %.1f%%   best combo %d", acc*100F, bestCombo);
            gg.m_280653_(f_96547_, Component.m_237113_(line), 640, 384, 0xFFE6EDF2);
        }
        if (age > 1600F) {
            String line = String.format("SICK %d   GOOD %d   BAD %d   MISS %d", nSick, nGood, nBad, nMiss);
            gg.m_280653_(f_96547_, Component.m_237113_(line), 640, 404, 0xFF8FA0AC);
        }
        if (age > 1750F) {
            String pay = flopped ? "The vibe died. Better luck next run." : eff < 0.30F ? "Sloppy. Run it back." : "Nice run!";
            gg.m_280653_(f_96547_, Component.m_237113_(pay), 640, 436, 0xFFE0B23C);
        }
        // ACHIEVEMENTS: this run's, three per line
        if (age > 1950F && !earnedOrder.isEmpty()) {
            gg.m_280653_(f_96547_, Component.m_237113_("- ACHIEVEMENTS -"), 640, 470, 0xFF4CFF66);
            int ly = 490;
            // Achievement titles are listed three per line in the order they were earned.
            for (int i = 0; i < earnedOrder.size(); i += 3) {
                StringBuilder sb = new StringBuilder();
                for (int j = i; j < Math.min(i + 3, earnedOrder.size()); j++) {
                    if (j > i) sb.append("    ");
                    sb.append(earnedOrder.get(j).title());
                }
                gg.m_280653_(f_96547_, Component.m_237113_(sb.toString()), 640, ly, 0xFFE6EDF2);
                ly += 16;
            }
            if (age > 2200F) gg.m_280653_(f_96547_, Component.m_237113_("press any key"), 640, ly + 18, 0xFF8FA0AC);
        } else {
            if (age > 2200F) gg.m_280653_(f_96547_, Component.m_237113_("press any key"), 640, 470, 0xFF8FA0AC);
        }
    }
    
    private static int laneForKey(int keyCode) {
        // Each lane takes both its arrow key and its letter key.
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_D -> 0;
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_F -> 1;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_J -> 2;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_K -> 3;
            default -> -1;
        };
    }
    
    /**
     * In results any key other than Escape returns to the parent once the lockout has passed;
     * otherwise it handles sync, debug and lane keys.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (state == STATE_RESULTS) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) return super.m_7933_(keyCode, scanCode, modifiers);
            // Completed runs dismiss after 500ms; a flopped run locks input for 1.9s so the verdict can be read.
            if (Util.m_137550_() - resultsShownMs < (flopped ? 1900L : 500L)) return true;
            Minecraft.m_91087_().m_91152_(parent); // back to the parent screen
            return true;
        }
        // [ / ] nudge the sync calibration by 5ms (clamped to +-400)
        if (keyCode == GLFW.GLFW_KEY_LEFT_BRACKET || keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET) {
            int step = (keyCode == GLFW.GLFW_KEY_RIGHT_BRACKET) ? 5 : -5;
            calibMs = Math.max(-400, Math.min(400, calibMs + step));
            // While the song plays, the clock shifts with the calibration; pressing ] moves chart
            // zero 5 ms later.
            if (songPlaying) { songStartMs += step; conductor.anchor(songStartMs, 0L); }
            syncFlashMs = Util.m_137550_();
            return true;
        }
        // Backslash toggles the sync-clock debug HUD
        if (keyCode == GLFW.GLFW_KEY_BACKSLASH) { debugClock = !debugClock; LOGGER.info("[funkinatfriday] sync-clock HUD {}", debugClock ? "ON" : "OFF"); return true; }
        int lane = laneForKey(keyCode);
        if (lane >= 0) {
            if (botPlay) return true; // autoplay judges every lane itself
            long now = Util.m_137550_();
            if (laneHeld[lane]) return true; // first-press guard vs OS key repeat: a held key must not re-hit
            laneHeld[lane] = true;
            dancePress(lane, now);
            // The press pose runs in every state; judging happens only during play.
            playerCharacterState.press(lane, songT(now), now);
            // Outside play a press only changes the pose; it neither judges nor breaks the combo.
            if (state == STATE_PLAY) { lanePressMs[lane] = now; hitLane(lane); } // glow on physical keydown; judged only during the song
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        int lane = laneForKey(keyCode);
        // A release settles any hold in that lane before the animation and pose let go.
        if (lane >= 0) { if (!botPlay) { long now = Util.m_137550_(); resolveHold(lane, now); danceRelease(lane, now); playerCharacterState.release(lane, now); } return true; } // key-ups are ignored while the bot plays
        return super.m_7920_(keyCode, scanCode, modifiers);
    }
    
    /**
     * Judges a press in a lane: the earliest unjudged note in that lane within 160 ms is hit and
     * graded by its distance; a press with nothing in reach is a ghost press that breaks the
     * combo.
     */
    private void hitLane(int lane) {
        long now = Util.m_137550_();
        long t = songT(now);
        // Strict first-in-lane: the earliest unjudged note in this lane within the 160ms window.
        int best = -1;
        long bestAbs = BAD_MS + 1L;
        for (int i = firstLive; i < noteT.length; i++) {
            if (judged[i] || noteLane[i] != lane) continue;
            long dt = (long) noteT[i] - t;
            // Notes are in time order, so a note more than 160 ms ahead means nothing later in the
            // lane is in reach either.
            if (dt > BAD_MS) break; // nothing in this lane is hittable yet
            
            long abs = Math.abs(dt);
            // A note more than 160 ms late is left for tickMisses.
            if (abs > BAD_MS) continue; // too late to hit
            
            bestAbs = abs;
            best = i;
            break; // first hittable note wins
        }
        if (best < 0) {
            // Ghost press: combo break and vibe penalty
            if (combo >= 10) { deadCombo = combo; deadComboMs = now; }
            combo = 0; sickStreak = 0; updateRank(now);
            addVibe(VIBE_GHOST);
            flinchMs = now; playerCharacterState.miss(lane, now);
            // The ghost press still costs combo and vibe outside play, but the sound is skipped.
            if (state != STATE_PLAY) return; // miss sound only during the song
            
            Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.5F));
            return;
        }
        judged[best] = true;
        // A hit restores the player's vocal track
        audioTransport.restorePlayer();
        playerCharacterState.sing(lane, noteDur[best], noteT[best], now);
        laneFlashMs[lane] = now;
        // A hold note keeps its lane busy until resolveHold or the auto-complete ends it.
        if (noteDur[best] > 0) holdIdx[lane] = best;
        // Positive when late: pressing at chart time 1030 for a note at 1000 gives +30.
        int dtSigned = (int) (t - noteT[best]);
        lastOffSigned = dtSigned;
        offBuf[offHead] = Mth.m_14045_(dtSigned, -BAD_MS, BAD_MS);
        offHead = (offHead + 1) % offBuf.length;
        offCount = Math.min(offCount + 1, offBuf.length);
        // Only taps leave a shrinking copy; a held note is drawn at the receptor instead.
        if (noteDur[best] == 0) {
            // Taps leave a death snapshot where they were hit
            dieLane[dieHead] = lane; dieY[dieHead] = 146 + Math.round((noteT[best] - t)*scrollPxPerMs); dieMs[dieHead] = now; dieHead = (dieHead + 1) % dieLane.length;
        }
        bounceMs = now; lastHitLane = lane;
        combo++;
        bestCombo = Math.max(bestCombo, combo);
        noteResolved();
        // Grades by distance: 40 ms off is SICK, 90 ms GOOD, 140 ms BAD.
        int pts; float pitch; boolean big;
        // Judgment windows: SICK <=55ms, GOOD <=115ms, BAD <=160ms
        if (bestAbs <= SICK_MS) { nSick++; sickStreak++; weightSum += W_SICK; addVibe(VIBE_SICK); setJudge("SICK!!", 0xFF4CFF66, now, 0); pitch = 1.5F; pts = PTS_SICK; big = true; sideKickMs = now; sideKickCol = LANE_COL[lane]; hitKickMs = now; float inHit = intensity(now); camShake(3F + 3F*inHit, now); if (inHit > 0.55F) aberr(2.5F, now); if (sickStreak == 10) award("surgical"); else if (sickStreak == 25) award("inhuman"); }
        else if (bestAbs <= GOOD_MS) { nGood++; sickStreak = 0; weightSum += W_GOOD; addVibe(VIBE_GOOD); setJudge("GOOD", 0xFFE0B23C, now, 1); pitch = 1.2F; pts = PTS_GOOD; big = false; }
        else { nBad++; sickStreak = 0; weightSum += W_BAD; addVibe(VIBE_BAD); setJudge("BAD", 0xFFDD5555, now, 2); pitch = 0.8F; pts = PTS_BAD; big = false; }
        // A BAD hit can end the run through addVibe; score, milestones and sound are then skipped.
        if (state != STATE_PLAY) return;
        if (best == noteT.length - 1) { finalSlamMs = now; aberr(6F, now); } // final note: extra slam on the very last hit
        switch (combo) {
            // Combo milestones
            case 10 -> award("warmup"); case 25 -> award("roll");
            case 50 -> award("unstoppable"); case 100 -> award("centurion");
            default -> {}
        }
        // A SICK at combo 20 in stylish adds 350 * 2 * 1.4 = 980 points.
        styleScore += Math.round(pts * multiplier() * (1F + combo * 0.02F));
        if (styleScore >= 250_000) award("highroller");
        updateRank(now);
        spawnBurst(lane, now, big);
        Minecraft.m_91087_().m_91106_()
            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), pitch, 0.6F));
    }
    
    /**
     * Runs when the screen is taken away; an outro cut short still counts as a completed run
     * before the audio stops.
     */
    @Override
    public void m_7861_() {
        // A screen removed during the outro still calls finishRun before audio is stopped.
        if (state == STATE_OUTRO) finishRun(false);
        stopSong();
        stopFinaleAudio();
        super.m_7861_();
    }
    
    /**
     * Stops the song and finale audio and shows the parent screen without finishing the run.
     */
    @Override
    public void m_7379_() {
        stopSong();
        stopFinaleAudio();
        Minecraft.m_91087_().m_91152_(parent);
    }
}
