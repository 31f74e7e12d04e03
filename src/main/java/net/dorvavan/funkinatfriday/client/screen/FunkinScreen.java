package net.dorvavan.funkinatfriday.client.screen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Supplier;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinAudioTransport;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCameraDirector;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCharacterState;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinOpponentController;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.dorvavan.funkinatfriday.registry.FafSounds;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.Mth;
import net.minecraftforge.registries.RegistryObject;
import org.slf4j.Logger;

/**
 * The rhythm-game screen for a single {@link Song} at a chosen difficulty: notes fall in
 * four lanes and are judged against the song clock.
 */
public class FunkinScreen extends FafScreen {

    /**
     * The layout constants below are in this 1280×720 space.
     */
    private static final int VW = 1280, VH = 720;            // virtual playfield size

    // ── Textures ────────────────────────────────────────────────────────
    private static ResourceLocation gui(String f) {
        return new ResourceLocation("funkinatfriday", "textures/gui/funkin/" + f + ".png");
    }
    /**
     * Lane order is left, down, up, right. NOTE_TEX, LANE_KEYS and LANE_COL are all indexed by the
     * same lane number 0 to 3.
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

    private static final String[] LANE_KEYS = {"D", "F", "J", "K"};
    // Per-lane hue.
    private static final int[] LANE_COL = {0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E};

    // ── Palette ─────────────────────────────────────────────────────────
    private static final int INK     = 0xFF14100B;
    private static final int BONE    = 0xFFF2E8DC;
    private static final int EMBER   = 0xFFE8894C;

    private record Rank(String id, float mult, int combo, int color, int texW, int texH,
                        Supplier<SoundEvent> sfx) {}
    /** Rank tier with its text art size and matching voice line. */
    private static Rank rk(String id, float mult, int combo, int color, int w, int h,
                           RegistryObject<SoundEvent> s) {
        // The supplier defers the registry lookup until the voice line is played, rather than
        // doing it during class initialisation.
        return new Rank(id, mult, combo, color, w, h, s::get);
    }
    /**
     * Combo thresholds rise with the tier index.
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
    private static final int RECEPTOR_Y = 110;
    private static final float BASE_SCROLL = 0.38f;          // px/ms
    // Funkin judgement windows.
    private static final int SICK_MS = 55, GOOD_MS = 115, BAD_MS = 160;
    // Per-judgement accuracy weights.
    private static final float W_SICK = 1f, W_GOOD = .6f, W_BAD = .25f;
    // Mood meter start value and per-judgement changes.
    private static final float VIBE_START = 55, VIBE_SICK = +3.0f, VIBE_GOOD = +1.5f,
                               VIBE_BAD = -2.0f, VIBE_MISS = -9.0f, VIBE_GHOST = -4.0f;

    /**
     * The texture name is built from the tier id, for example rank_omega.
     */
    private static ResourceLocation rankTex(int idx) { return gui("rank_" + RANKS[idx].id); }
    // Per-difficulty tables.
    private static final float[] DIFF_FACTOR = {0.775f, 0.922f, 1.0f};
    private static final String[] DIFF_NAMES = {"EASY", "NORMAL", "HARD"};
    private static final String[] CHART_FILES = {"easy", "normal", "hard"};

    // Intro length; recomputed from the chart's bpm in the constructor.
    private long introMs = 2400;
    private final boolean[] receptorTicked = new boolean[4];
    /**
     * Timestamps start at -10_000 so that effects timed from them have already finished when the
     * screen opens.
     */
    private long goFlashMs = -10_000L;

    /** Lifecycle phases: intro → play → results → outro. */
    private static final int STATE_INTRO = 0;
    private static final int STATE_PLAY = 1;
    private static final int STATE_RESULTS = 2;
    private static final int STATE_OUTRO = 3;

    private long outroStartMs;
    private final boolean[] outroTicked = new boolean[4];
    private long finalSlamMs = -10_000L;
    private long flinchMs = -10_000L;

    private final int difficulty;                            // 0 easy .. 2 hard
    private final Screen parent;
    private final Song song;

    // ── Chart template + runtime state ──────────────────────────────
    private int[] noteT, noteLane;                         // chart template (ms, lane)
    private boolean[] judged;
    private int firstLive;                                 // first unjudged index
    private boolean chartBroken;
    private String chartSource;
    private FunkinChart chart;
    private FunkinConductor conductor;
    private FunkinOpponentController opponentController;
    private FunkinCameraDirector cameraDirector;
    private final FunkinCharacterState playerCharacterState = new FunkinCharacterState(FunkinChart.Side.PLAYER);
    private final FunkinCharacterState idleOpponentCharacterState = new FunkinCharacterState(FunkinChart.Side.OPPONENT);
    private float bpm = 120;
    private float scrollPxPerMs = BASE_SCROLL;
    private int state = STATE_INTRO;                          // lifecycle phase
    /**
     * -1 means the intro clock has not started.
     */
    private long introStartMs = -1L;
    private long songStartMs;

    private final FunkinAudioTransport audioTransport = new FunkinAudioTransport();
    private SoundInstance cheerSnd, clearSnd;              // song-end stingers
    private boolean songPlaying;
    /**
     * This is static, so the audio offset carries over to every later screen.
     */
    private static int calibMs = 70;   // global audio offset
    private long syncFlashMs = -9999;
    private static boolean debugClock = false;
    private static final Logger LOGGER = LogUtils.getLogger();

    // ── State ───────────────────────────────────────────────────────────
    private float vibe = VIBE_START;
    private float weightSum;                               // Σ judged weight (accuracy %)
    private int nSick, nGood, nBad, nMiss, combo, bestCombo;
    private boolean flopped, sent;
    private long styleScore, shownScore;
    /**
     * -1 means no tier has been reached yet, which is below dull.
     */
    private int rankIdx = -1, bestRankIdx = -1;            // current + best rank tier
    private int bannerIdx = -1; private long bannerMs = -1;
    private final long[] laneFlashMs = new long[4];        // when each lane was last hit
    private final long[] lanePressMs = new long[4];        // when each lane key was last pressed
    private String judgeText = "";                         // last judgement word
    private int judgeColor = 0xFFFFFFFF;                   // draw colour for the judge word
    private long judgeMs = -1;                             // when the judge word was set
    private int judgeKind = -1;
    private long hitKickMs = -10_000;
    private long bounceMs = -10_000L;
    private int lastHitLane;

    private static final int MAX_DIE = 8;
    private final int[] dieLane = new int[MAX_DIE];
    private final int[] dieY = new int[MAX_DIE];
    private final long[] dieMs = new long[MAX_DIE];
    private int dieHead;
    private int[] noteDur;
    private int lastEndT;
    private final int[] holdIdx = {-1, -1, -1, -1};
    private int[] missWallMs;
    private int ghostFloor;
    private long runStartWallMs;
    private int deadCombo;
    private long deadComboMs = -10_000L;
    private int lastOffSigned;
    private final float[] offBuf = new float[24];
    private int offHead;
    private int offCount;
    private float vibeGhost = VIBE_START;
    private long lastVibeMs = -1L;

    // ── Hit effects (ring buffer) ───────────────────────────────────────
    private static final int MAX_FX = 96;
    private final float[] fxX = new float[MAX_FX];
    private final float[] fxY = new float[MAX_FX];
    private final float[] fxVX = new float[MAX_FX];
    private final float[] fxVY = new float[MAX_FX];
    private final long[] fxStart = new long[MAX_FX];
    private final int[] fxCol = new int[MAX_FX];
    private final boolean[] fxRing = new boolean[MAX_FX];
    private int fxHead;
    /**
     * The fixed seed makes hit-effect scatter repeat identically on each run.
     */
    private final Random fxRng = new Random(61453L);

    // ── Celebration particles (ring buffer) ─────────────────────────────
    private static final int MAXP = 512;
    private static final int P_CONFETTI = 0;
    private static final int P_SPARK = 1;
    private static final int P_STAR = 2;
    private static final int P_ROCKET = 3;
    private static final int[] PARTY = {0xFFFF4CE0, 0xFF4CFF66, 0xFFFFD23C, 0xFF00C2CC, 0xFFE8484E,
            0xFFC24B99, 0xFF8CE6FF};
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
    private int pHead;
    private long particleLastMs = -1L;
    private long lastRocketMs;
    private long lastConfettiMs;
    private long lastBlastMs;
    private long omegaSpawnMs;
    private int finaleLevel;
    /**
     * The fixed seed makes celebration particles repeat identically on each run.
     */
    private final Random pr = new Random(3203386110L);

    // ── Player dance sprite sheets ──────────────────────────────────────
    private static final int PLAYER_T_FPS = 23;
    private static final float PLAYER_FLIP_X = -1.0F;

    private record Anim(String id, int frames, int fps, boolean loop, int cols) {
        int rows() {
            // This is ceiling division. For example, 26 frames in 10 columns take 3 rows.
            return (frames + cols - 1) / cols;
        }
    }

    // Idle, then a transition and a hold animation per lane.
    private static final Anim[] DANCE = {new Anim("idle", 26, 12, true, 10), new Anim("left_t", 8, 23, false, 8),
            new Anim("left_h", 6, 12, true, 6), new Anim("down_t", 8, 23, false, 8),
            new Anim("down_h", 13, 12, true, 10), new Anim("up_t", 11, 23, false, 10), new Anim("up_h", 7, 12, true, 7),
            new Anim("right_t", 6, 23, false, 6), new Anim("right_h", 8, 12, true, 8)};
    private static final int DANCE_IDLE = 0;
    private static final int DFRAME_W = 389;
    private static final int DFRAME_H = 380;

    // ── Beat-driven camera / screen effects ─────────────────────────────
    private static final float PULSE_EVERY = 1.0F;
    private static final float PULSE_AMP_BASE = 0.085F;
    private static final float PULSE_AMP_RANK = 0.115F;
    private static final float CAM_SHAKE_MS = 280.0F;
    private long camShakeMs = -10_000L;
    private float camShakeMag = 0.0F;
    private int lastBeat = -1;
    private long beatFlashMs = -10_000L;
    private long barFlashMs = -10_000L;
    private long shockwaveMs = -10_000L;
    private long rankUpMs = -10_000L;
    private int beatRollDir = 1;
    private long aberrMs = -10_000L;
    private float aberrMag = 0.0F;
    private long invertMs = -10_000L;
    private final long[] holdSparkMs = new long[4];

    // ── Ending sequence timings ─────────────────────────────────────────
    private static final long BOMB_DROP_MS = 150L;
    private static final long BOMB_APPEAR_MS = 750L;
    private static final long BOMB_CHARGE_MS = 550L;
    private static final long BOMB_FALL_MS = 650L;
    private static final long EXPLOSION_HOLD_MS = 1000L;
    private static final long EXPLOSION_FADE_MS = 650L;
    private static final long VICTORY_CARD_MS = 4000L;
    private static final long DEFEAT_CARD_MS = 1700L;
    private long victoryImpactMs = -10_000L;
    private boolean bombDropped;
    private long omegaRocketMs = -10_000L;
    private int omegaVolleyLeft;

    // ── Song gimmick: bass envelope that tilts and warps the note field ─
    private float[] gimmickBass = null;
    private int gimmickIntervalMs = 200;
    private boolean gimmickOn = false;
    private long bassWarpMs = -10_000L;
    private float bassWarpMag = 0.0F;
    private static final float FIELD_TILT_MAX = 9.0F;
    private static final float FIELD_WARP = 0.06F;
    private static final float FIELD_SINK = 26.0F;
    private boolean bgErrLogged = false;
    private double bgClock = 0.0;
    private long bgLastMs = -1L;
    private static final ResourceLocation BUILTIN_PLAYER_AVATAR = new ResourceLocation("funkinatfriday", "avatar");
    private static final ResourceLocation[] DANCE_TEX = new ResourceLocation[DANCE.length];
    private static final String[] ENEMY_LANE_IDS;

    /** Character sprite set described by a JSON file next to its textures. */
    private record CharArt(String id, int cellW, int cellH, Map<String, Anim> anims,
            Map<String, ResourceLocation> texes) {
        Anim anim(String a) {
            return anims.get(a);
        }

        ResourceLocation tex(String a) {
            return texes.get(a);
        }

        static CharArt load(String id) {
            String path = "/assets/funkinatfriday/textures/gui/funkin/" + id + ".json";
            try {
                try (InputStream in = FunkinScreen.class.getResourceAsStream(path)) {
                    // A missing JSON file yields null without logging, while a malformed one is
                    // logged below and also yields null.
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
                        // Each animation key has its own texture at <id>/<key>.
                        texes.put(e.getKey(), FunkinScreen.gui(id + "/" + e.getKey()));
                    }
                    // Both maps are copied into unmodifiable maps, so a loaded CharArt cannot
                    // change afterwards.
                    return new CharArt(id, cw, ch, Map.copyOf(anims), Map.copyOf(texes));
                }
            } catch (Exception ex) {
                LogUtils.getLogger().error("character art '{}' failed to load", id, ex);
                return null;
            }
        }
    }

    /**
     * DANCE holds idle at index 0, then a transition and a hold per lane. Lane 2 maps to 5 and 6,
     * which are up_t and up_h.
     */
    private static int danceTrans(int lane) {
        return 1 + lane * 2;
    }

    private static int danceHold(int lane) {
        return 2 + lane * 2;
    }

    private int danceAnim = DANCE_IDLE;
    private long danceStartMs = -1L;
    private final boolean[] laneHeld = new boolean[4];

    // ── Bot play ────────────────────────────────────────────────────────
    private static boolean botPlay;
    private int[] botPlanT;

    public static boolean toggleBotPlay() {
        botPlay = !botPlay;
        return botPlay;
    }

    private final long[] botReleaseAt = new long[4];
    /**
     * This generator is unseeded, so bot timing differs on each run.
     */
    private final Random botRng = new Random();

    // ── Layout ──────────────────────────────────────────────────────────
    private static final int LANE_SPAN = 408;
    private static final int OTRACK_X0 = 10;
    private static final int PTRACK_X0 = 862;
    private static final int TRACK_L = 428;
    private static final int TRACK_R = 852;
    /**
     * The side panels are centred in the margins either side of the track. (0 + 428) / 2 = 214 on
     * the left, and (852 + 1280) / 2 = 1066 on the right.
     */
    private static final int PANEL_L_CX = 214;
    private static final int PANEL_R_CX = 1066;
    /**
     * This is half of VW.
     */
    private static final int HUD_CX = 640;
    private static final int RANK_BANNER_CY = 440;
    private static final int RANK_BANNER_MAX_W;
    private static final int RANK_BANNER_MAX_H = 190;

    /**
     * Human-like timing offset for the bot: gaussian jitter, plus a likely late hit when the
     * same lane was played shortly before.
     */
    private int botOffset(int i) {
        // The base offset is gaussian, centred 3 ms late with a spread of 15 ms.
        float off = (float) (botRng.nextGaussian() * 15.0 + 3.0);
        int p = i - 1;
        // This walks back through notes no more than 480 ms earlier, skipping other lanes. Only
        // the nearest earlier note in the same lane counts, and the loop stops after it.
        while (p >= 0 && noteT[i] - noteT[p] <= 480) {
            if (noteLane[p] != noteLane[i]) {
                p--;
                continue;
            }
            // There is a 6 in 10 chance of an extra 6 to 32 ms lateness when the same lane was
            // just played.
            if (botRng.nextInt(10) < 6) {
                off += 6.0F + botRng.nextFloat() * 26.0F;
            }
            break;
        }
        return Math.round(Mth.m_14036_(off, -40.0F, 30.0F));
    }

    private void botPress(int lane, long now, int durMs) {
        // A press on a lane that is still held first ends the old hold and its dance pose, so the
        // new press starts cleanly.
        if (laneHeld[lane]) {
            resolveHold(lane, now);
            danceRelease(lane, now);
        }
        laneHeld[lane] = true;
        dancePress(lane, now);
        playerCharacterState.press(lane, songT(now), now);
        lanePressMs[lane] = now;
        hitLane(lane);
        long hold;
        // A sustained note is held for its length plus 25 to 94 ms.
        if (durMs > 0) {
            hold = durMs + 25L + botRng.nextInt(70);
        } else {
            // A tap is held for 70 to 159 ms, and one time in six for a further 60 to 139 ms.
            hold = 70L + botRng.nextInt(90);
            if (botRng.nextInt(6) == 0) {
                hold += 60L + botRng.nextInt(80);
            }
        }
        botReleaseAt[lane] = now + hold;
    }

    private void botTick(long now) {
        for (int l = 0; l < 4; l++) {
            // A zero in botReleaseAt means no release is pending for that lane.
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
            // The plan is rebuilt whenever the chart length changes. Integer.MIN_VALUE marks a
            // note whose hit time has not been rolled yet.
            if (botPlanT == null || botPlanT.length != noteT.length) {
                botPlanT = new int[noteT.length];
                Arrays.fill(botPlanT, Integer.MIN_VALUE);
            }
            long t = songT(now);
            for (int i = firstLive; i < noteT.length; i++) {
                if (!judged[i]) {
                    // Only plan notes within the next 600 ms.
                    if (noteT[i] - t > 600L) {
                        // Returning here assumes notes from firstLive onward are ordered by time,
                        // so every later note is also out of range.
                        return;
                    }
                    // Each note's offset is rolled once and kept, so the jitter is not re-drawn on
                    // every tick.
                    if (botPlanT[i] == Integer.MIN_VALUE) {
                        botPlanT[i] = noteT[i] + botOffset(i);
                    }
                    if (t >= botPlanT[i]) {
                        botPress(noteLane[i], now, noteDur[i]);
                        // A press can move the screen out of play, and no further lanes are
                        // pressed once that happens.
                        if (state != STATE_PLAY) {
                            return;
                        }
                    }
                }
            }
        }
    }

    private long sideKickMs = -10_000L;
    private int sideKickCol;

    // ── Achievements ────────────────────────────────────────────────────
    private static final Achv[] ACHVS;

    private record Achv(String id, String title, String desc) {}

    private final Set<String> earnedIds = new HashSet<>();
    private final List<Achv> earnedOrder = new ArrayList<>();
    private final ArrayDeque<Achv> toastQueue = new ArrayDeque<>();
    private Achv activeToast;
    private long toastStartMs;
    private long resultsShownMs;
    private int sickStreak;
    private int judgedCount;
    private boolean vibeWasLow;

    // ── Stage / opponent ────────────────────────────────────────────────
    private static final int STAGE_OVERSCAN = 56;
    private static final CharArt ENEMY_ART;
    private static final float ENEMY_FLOAT_RISE = 44.0F;
    private static final float ENEMY_FLOAT_BOB = 5.0F;
    private static final float ENEMY_SCALE = 0.8F;

    public FunkinScreen(Song song, int difficulty, Screen parent) {
        super(Component.m_237113_("Funkin at Friday"));
        // difficulty indexes the three-entry DIFF_FACTOR, DIFF_NAMES and CHART_FILES tables.
        this.song = song;
        this.difficulty = Mth.m_14045_(difficulty, 0, 2);
        this.parent = parent;
        // The chart is loaded before the intro length below is derived from bpm. At 120 bpm, one
        // bar is 240000 / 120 = 2000 ms.
        loadChart();
        loadGimmick();
        // One bar (four beats) of intro.
        introMs = Math.round(240000.0F / bpm);
    }

    /** Loads the song's bass envelope from {@code funkin/<song>/gimmick.json}, if it has one. */
    private void loadGimmick() {
        // The file is read when either flag is set; otherwise the gimmick stays off.
        if (!song.hasGimmick() && !song.hasBackground()) {
            return;
        }
        ResourceLocation rl = new ResourceLocation(song.id().m_135827_(),
                "funkin/" + song.id().m_135815_() + "/gimmick.json");
        try (Reader in = new InputStreamReader(Minecraft.m_91087_().m_91098_().m_215595_(rl), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(in).getAsJsonObject();
            // A missing interval_ms falls back to 200 ms.
            gimmickIntervalMs = root.has("interval_ms") ? root.get("interval_ms").getAsInt() : 200;
            JsonArray arr = root.getAsJsonArray("bass");
            gimmickBass = new float[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                gimmickBass[i] = arr.get(i).getAsFloat();
            }
            // The gimmick is enabled only for a non-empty envelope with a positive interval, which
            // keeps bassAt from dividing by zero.
            gimmickOn = gimmickBass.length > 0 && gimmickIntervalMs > 0;
            LOGGER.info("[funkinatfriday] gimmick '{}' loaded: {} bass windows @ {}ms",
                    song.gimmick(), gimmickBass.length, gimmickIntervalMs);
        } catch (Exception ex) {
            // Any failure, such as a missing resource or malformed JSON, leaves the gimmick off. A
            // partly filled gimmickBass is then never read.
            LOGGER.warn("[funkinatfriday] gimmick load failed for {}: {}", song.id(), ex.toString());
            gimmickOn = false;
        }
    }

    /** Bass level at a chart time, linearly interpolated between envelope windows. */
    private float bassAt(long chartTimeMs) {
        if (gimmickOn && chartTimeMs >= 0L) {
            // Time is converted to a fractional window index. With a 200 ms interval, 500 ms gives
            // pos 2.5, which is halfway between windows 2 and 3.
            float pos = (float) chartTimeMs / gimmickIntervalMs;
            int i = (int) pos;
            if (i >= 0 && i < gimmickBass.length) {
                float a = gimmickBass[i];
                // The last window has no successor, so the level holds flat there instead of
                // reading past the array.
                float b = i + 1 < gimmickBass.length ? gimmickBass[i + 1] : a;
                return a + (b - a) * (pos - i);
            }
            // Times past the end of the envelope give no bass.
            return 0.0F;
        }
        return 0.0F;
    }

    /**
     * Pushes the bass-driven tilt/warp transform for the note field. Returns true when a pose
     * was pushed, so the caller knows to pop it.
     */
    private boolean pushField(GuiGraphics gg, long now) {
        if (gimmickOn && state == STATE_PLAY) {
            float bass = bassAt(songT(now));
            float tilt = FIELD_TILT_MAX * bass * (float) Math.sin(now / 700.0);
            // The warp fades linearly to none over 260 ms after bassWarpMs. For example, with
            // bassWarpMag 1 and 130 ms elapsed, the scale is 1 + 0.06 × 0.5 = 1.03.
            float warp = 1.0F + FIELD_WARP * bassWarpMag * Math.max(0.0F, 1.0F - (now - bassWarpMs) / 260.0F);
            // When tilt and warp are both negligible, no pose is pushed and false is returned, so
            // the caller must not pop.
            if (Math.abs(tilt) < 0.02F && Math.abs(warp - 1.0F) < 0.001F) {
                return false;
            }
            // The pivot sits at the horizontal centre of the 1280-wide field. Translating to it,
            // rotating, scaling and translating back keeps the field turning about that point;
            // reordering these steps would swing it around the origin instead.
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
}
