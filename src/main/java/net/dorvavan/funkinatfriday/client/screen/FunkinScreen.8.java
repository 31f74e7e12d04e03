package net.dorvavan.funkinatfriday.client.screen;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinAudioTransport;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCharacterState;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinLayout;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinStage;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * Rhythm-game screen: 3-2-1-GO countdown, song, fail sequence and results
 * (grade by accuracy: S 95%+, A 85%+, B 70%+, C 50%+, else D; F when flopped).
 */
public class FunkinScreen extends FafScreen {
    /** Lane accent colors (purple/cyan/green/red). */
    private static final int[] LANE_COL = {0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E};
    
    /** Rank tier: banner texture size and stinger sound per rank. */
    private record Rank(String id, float mult, int combo, int color, int texW, int texH, Supplier<SoundEvent> sfx) {}
    
    /** Accuracy multipliers per difficulty. */
    private static final float[] DIFF_FACTOR = {0.775F, 0.922F, 1.0F};
    /**
     * -10000 makes every time-based effect start out expired.
     */
    private long finalSlamMs = -10000L;
    private long flinchMs = -10000L; // miss-pose hold
    
    /** Difficulty index into DIFF_FACTOR. */
    private final int difficulty;
    private final Screen parent;
    private final Song song;
    private int[] noteT; // per note: exact song ms (from conductor)
    private int[] noteLane; // per note: 0..3
    private boolean[] judged;
    /**
     * Scans in hitLane start here, so judged notes before it are never revisited.
     */
    private int firstLive; // cursor: everything before this index is judged/dead
    private FunkinConductor conductor;
    private final FunkinCharacterState playerCharacterState = new FunkinCharacterState(FunkinChart.Side.PLAYER);
    private float bpm = 120F;
    private float scrollPxPerMs = 0.38F; // note scroll speed in px per ms
    // 0 countdown, 1 song, 2 results, 3 evolved fail
    private int state = 0;
    private long songStartMs;
    /** Layered audio transport: voice and accompaniment stay under one renderer clock. */
    private final FunkinAudioTransport audioTransport = new FunkinAudioTransport();
    private boolean songPlaying;
    private static int calibMs = 70;
    private long syncFlashMs = -9999L;
    private static boolean debugClock = false;
    private static final Logger LOGGER = LogUtils.getLogger();
    private float weightSum;
    private int nSick;
    private int nGood;
    private int nBad;
    private int nMiss;
    private int combo;
    private int bestCombo;
    private boolean flopped;
    private long styleScore;
    private int bestRankIdx = -1;
    private final long[] laneFlashMs = new long[4];
    /** Lane glow on physical key-down (laneFlashMs is stamped only on accepted hits). */
    private final long[] lanePressMs = new long[4];
    private long hitKickMs = -10000L; // stamped on SICK hits
    private long bounceMs = -10000L; // receptor squash-stretch pulse
    private int lastHitLane;
    private final int[] dieLane = new int[8];
    private final int[] dieY = new int[8];
    private final long[] dieMs = new long[8]; // note death snapshots (ring buffer of 8)
    private int dieHead;
    private int[] noteDur; // per note: sustain length in ms (0 = tap)
    /**
     * Indices into the per-note arrays, one per lane.
     */
    private final int[] holdIdx = {-1, -1, -1, -1}; // per lane: held sustain note (-1 none)
    private int deadCombo; // combo killed by a miss, for the callout
    private long deadComboMs = -10000L;
    // Per-hit timing offsets: last signed offset + 24-sample ring buffer
    private int lastOffSigned;
    private final float[] offBuf = new float[24];
    private int offHead;
    private int offCount;
    private static final ResourceLocation[] DANCE_TEX = new ResourceLocation[DANCE.length];
    
    static {
        // DANCE_TEX is index-aligned with DANCE; drawResults uses both at index 0.
        for (int i = 0; i < DANCE.length; i++) {
            DANCE_TEX[i] = gui("dance/" + DANCE[i].id());
        }
    }
    
    private static final String[] ENEMY_LANE_IDS = {"left", "down", "up", "right"};
    private final boolean[] laneHeld = new boolean[4];
    /** Autoplay toggle: when on, player key input is ignored. */
    private static boolean botPlay;
    /** Rank-stamp max width in px (from the layout spec). */
    private static final int RANK_BANNER_MAX_W = FunkinLayout.RANK_BANNER_MAX_WIDTH;
    private long sideKickMs = -10000L;
    private int sideKickCol;
    /** Achievements earned during a run. */
    private record Achv(String id, String title, String desc) {}
    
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
    private final List<Achv> earnedOrder = new ArrayList<>();
    private long resultsShownMs;
    private int sickStreak;
    
    private static final CharArt ENEMY_ART = CharArt.load("enemy");
    
    private int lastCountTick = -99;
    private boolean gradeThudPlayed;
    
    private void drawCountdown(GuiGraphics gg, long now) {
        float beatMs = 60000F / bpm;
        float beat = songT(now) / beatMs;
        String s;
        float digitAge;
        int digitIdx;
        if (beat >= 0) { s = "GO"; digitAge = songT(now); digitIdx = 4; }
        else if (beat >= -3) {
            // beat lies in [-3, 0) here, so floor gives -3..-1 and digitIdx 0..2 shows "3", "2",
            // "1"; e.g. beat -2.6 floors to -3, giving index 0 and "3".
            digitIdx = 3 + (int) Math.floor(beat); // 0..2
            s = String.valueOf(3 - digitIdx);
            // Java's % keeps the sign of the dividend, so the second modulo folds negative song
            // time into 0..beatMs; e.g. bpm 120 gives beatMs 500, and songT -1300 gives -300, then
            // 200.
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
        // The sine bump is zero from k = 1 onward, so the digit settles at exactly 6x.
        float sc = Mth.m_14179_(k, 9F, 6F) + (k >= 1F ? 0F : 0.4F * (float) Math.sin(k * Math.PI));
        // Fixed tilt per digit in degrees, within -6..6; e.g. index 1 gives 37 % 13 - 6 = 5.
        float tilt = ((digitIdx * 37) % 13) - 6;
        gg.m_280168_().m_85836_();
        
        gg.m_280168_().m_252880_(640F, 320F, 0F);
        
        gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
        gg.m_280168_().m_85841_(sc, sc, 1F);
        gg.m_280653_(f_96547_, Component.m_237113_(s), 0, -4, s.equals("GO") ? 0xFF4CFF66 : 0xFFF2E8DC);
        gg.m_280168_().m_85849_();
    }
    
    private void drawResults(GuiGraphics gg) {
        long now = Util.m_137550_();
        float age = now - resultsShownMs;
        // Flopped runs show the verdict card for the first 1.7s; completed runs get the particle overlay.
        if (flopped && age < 1700F) { gg.m_280509_(0, 0, 1280, 720, 0xE0060A0E); drawVerdictCard(gg, now, age, false); return; }
        gg.m_280509_(0, 0, 1280, 720, 0xB0060A0E);
        RenderSystem.enableBlend();
        if (!flopped) {
            drawParticles(gg);
        } else {
            // Flopped: the fallen character tips over while results slide in
            float fall = Math.min(78F, age * 0.11F);
            gg.m_280168_().m_85836_();
            
            FunkinStage.CharacterPlacement placement = song.stage().player();
            // Moves the pivot to the character's feet; with the -194.5 (half of the 389px cell)
            // and -380 shift below, the sprite tips about its bottom centre, reaching 78 degrees
            // after about 709ms.
            gg.m_280168_().m_252880_(placement.centerX(), placement.topY() + 380F*placement.scale(), 0F);
            
            gg.m_280168_().m_85841_(placement.scale(), placement.scale(), 1F);
            gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(fall));
            gg.m_280168_().m_252880_(-194.5F, -380F, 0F);
            gg.m_280246_(0.62F, 0.55F, 0.55F, 1F);
            // Draws only the first 389x380 cell of the DANCE[0] sheet, darkened by the tint above.
            gg.m_280411_(DANCE_TEX[0], 0, 0, 389, 380, 0F, 0F, 389, 380, DANCE[0].cols()*389, DANCE[0].rows()*380);
            // Resets the tint so later results drawing is not darkened.
            gg.m_280246_(1F, 1F, 1F, 1F);
            gg.m_280168_().m_85849_();
        }
        // An empty chart yields 0 accuracy instead of dividing by zero. E.g. 10 notes with 8 SICK
        // and 2 GOOD give 9.2 / 10 = 0.92, which is rank A.
        float acc = noteT.length == 0 ? 0F : weightSum / noteT.length;
        // Effective accuracy: scaled by the chosen difficulty.
        float eff = Mth.m_14036_(acc*DIFF_FACTOR[difficulty], 0F, 1F);
        String grade = flopped ? "F" : acc >= 0.95F ? "S" : acc >= 0.85F ? "A" : acc >= 0.70F ? "B" : acc >= 0.50F ? "C" : "D";
        if (age > 60F) {
            float hk = Math.min(1F, (age - 60F) / 250F);
            // The floor of 8 keeps the alpha byte above zero at the start of the fade.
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
            if (sAge < 150F) { sc = Mth.m_14179_(sAge/150F, 2.2F, 0.78F); }
            else if (sAge < 280F) { sc = Mth.m_14179_((sAge - 150F)/130F, 0.78F, 0.85F); }
            else { sc = 0.85F; }
            // The thud plays once per screen, on the first frame the stamp is visible.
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
                // The bar is 8px tall at the stamp's centre line. Its half-width grows from 60 to
                // 240px while alpha falls from 160 to 0.
                gg.m_280509_(640 - rad, 231, 640 + rad, 239, (ra << 24) | 0xFFFFFF);
            }
            Rank r = RANKS[bestRankIdx];
            // The banner is centred on (640, 235) and scaled from its native texture size.
            gg.m_280411_(rankTex(bestRankIdx), Math.round(640F - r.texW()*sc/2F), Math.round(235F - r.texH()*sc/2F), Math.round(r.texW()*sc), Math.round(r.texH()*sc), 0F, 0F, r.texW(), r.texH(), r.texW(), r.texH());
        }
        // STYLE tally counts up over 800ms
        if (age > 700F) {
            // E.g. 1100ms after results appear, half the final score is shown.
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
            // Rows step 16px, and the prompt below moves down with the last row.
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
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_D -> 0;
            case GLFW.GLFW_KEY_DOWN, GLFW.GLFW_KEY_F -> 1;
            case GLFW.GLFW_KEY_UP, GLFW.GLFW_KEY_J -> 2;
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_K -> 3;
            default -> -1;
        };
    }
    
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (state == 2) {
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
            // Shifting the start time and re-anchoring the conductor moves note timing mid-song.
            // calibMs is static, so it carries over to later runs in the session.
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
            // laneHeld is set here; a new hit in this lane needs the flag cleared again.
            if (laneHeld[lane]) return true; // first-press guard vs OS key repeat: a held key must not re-hit
            laneHeld[lane] = true;
            dancePress(lane, now);
            // The press pose runs in every state; judging happens only in state 1.
            playerCharacterState.press(lane, songT(now), now);
            if (state == 1) { lanePressMs[lane] = now; hitLane(lane); } // glow on physical keydown; judged only during the song
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }
    
    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        int lane = laneForKey(keyCode);
        if (lane >= 0) { if (!botPlay) { long now = Util.m_137550_(); resolveHold(lane, now); danceRelease(lane, now); playerCharacterState.release(lane, now); } return true; } // key-ups are ignored while the bot plays
        return super.m_7920_(keyCode, scanCode, modifiers);
    }
    
    private void hitLane(int lane) {
        long now = Util.m_137550_();
        long t = songT(now);
        // Strict first-in-lane: the earliest unjudged note in this lane within the 160ms window.
        int best = -1;
        // Starts one past the 160ms window; it only matters once a note is chosen, which then
        // overwrites it.
        long bestAbs = 160 + 1L;
        // The early break assumes noteT is ascending from firstLive; an unsorted chart would hide
        // later notes that are due sooner.
        for (int i = firstLive; i < noteT.length; i++) {
            if (judged[i] || noteLane[i] != lane) continue;
            long dt = (long) noteT[i] - t;
            if (dt > 160) break; // nothing in this lane is hittable yet
            
            long abs = Math.abs(dt);
            // A note too late in this lane is skipped rather than ending the search, since a later
            // note in the same lane may still be in the window.
            if (abs > 160) continue; // too late to hit
            
            bestAbs = abs;
            best = i;
            break; // first hittable note wins
        }
        if (best < 0) {
            // Ghost press: combo break and vibe penalty
            if (combo >= 10) { deadCombo = combo; deadComboMs = now; }
            combo = 0; sickStreak = 0; updateRank(now);
            addVibe(-4F);
            flinchMs = now; playerCharacterState.miss(lane, now);
            if (state != 1) return; // miss sound only during the song
            
            Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12209_.m_203334_(), 0.6F, 0.5F));
            return;
        }
        judged[best] = true;
        // A hit restores the player's vocal track
        audioTransport.restorePlayer();
        playerCharacterState.sing(lane, noteDur[best], noteT[best], now);
        laneFlashMs[lane] = now;
        // Only sustains are recorded, so key-up can resolve the hold in this lane.
        if (noteDur[best] > 0) holdIdx[lane] = best;
        // Positive means late (press after the note time); e.g. a press 30ms after the note stores
        // +30, and the buffer value is clamped to ±160.
        int dtSigned = (int) (t - noteT[best]);
        lastOffSigned = dtSigned;
        offBuf[offHead] = Mth.m_14045_(dtSigned, -160, 160);
        offHead = (offHead + 1) % offBuf.length;
        offCount = Math.min(offCount + 1, offBuf.length);
        if (noteDur[best] == 0) {
            // Taps leave a death snapshot where they were hit
            dieLane[dieHead] = lane; dieY[dieHead] = 146 + Math.round((noteT[best] - t)*scrollPxPerMs); dieMs[dieHead] = now; dieHead = (dieHead + 1) % dieLane.length;
        }
        bounceMs = now; lastHitLane = lane;
        combo++;
        bestCombo = Math.max(bestCombo, combo);
        noteResolved();
        int pts; float pitch; boolean big;
        // Judgment windows: SICK <=55ms, GOOD <=115ms, BAD <=160ms
        if (bestAbs <= 55) { nSick++; sickStreak++; weightSum += 1.0F; addVibe(3F); setJudge("SICK!!", 0xFF4CFF66, now, 0); pitch = 1.5F; pts = 350; big = true; sideKickMs = now; sideKickCol = LANE_COL[lane]; hitKickMs = now; float inHit = intensity(now); camShake(3F + 3F*inHit, now); if (inHit > 0.55F) aberr(2.5F, now); if (sickStreak == 10) award("surgical"); else if (sickStreak == 25) award("inhuman"); }
        else if (bestAbs <= 115) { nGood++; sickStreak = 0; weightSum += 0.6F; addVibe(1.5F); setJudge("GOOD", 0xFFE0B23C, now, 1); pitch = 1.2F; pts = 175; big = false; }
        else { nBad++; sickStreak = 0; weightSum += 0.25F; addVibe(-2F); setJudge("BAD", 0xFFDD5555, now, 2); pitch = 0.8F; pts = 60; big = false; }
        // Combo awards, style score, burst and hit sound only happen while the song is playing;
        // counts and judgment above are already recorded.
        if (state != 1) return;
        // Relies on the last array index being the last note in time.
        if (best == noteT.length - 1) { finalSlamMs = now; aberr(6F, now); } // final note: extra slam on the very last hit
        switch (combo) {
            // Combo milestones
            case 10 -> award("warmup"); case 25 -> award("roll");
            case 50 -> award("unstoppable"); case 100 -> award("centurion");
            default -> {}
        }
        // Combo boosts points by 2% per step; e.g. a SICK at combo 50 with multiplier 1 gives
        // round(350 × 2.0) = 700.
        styleScore += Math.round(pts * multiplier() * (1F + combo * 0.02F));
        if (styleScore >= 250_000) award("highroller");
        updateRank(now);
        spawnBurst(lane, now, big);
        Minecraft.m_91087_().m_91106_()
            .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), pitch, 0.6F));
    }
    
    @Override
    public void m_7861_() {
        // A screen removed during the evolved fail still calls finishRun before audio is stopped.
        if (state == 3) finishRun(false);
        stopSong();
        stopFinaleAudio();
        super.m_7861_();
    }
    
    @Override
    public void m_7379_() {
        // Audio is stopped before returning to the parent screen, so nothing keeps playing over
        // it.
        stopSong();
        stopFinaleAudio();
        Minecraft.m_91087_().m_91152_(parent);
    }
}
