package net.dorvavan.funkinatfriday.client.screen;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.mojang.math.Axis;
import java.util.Locale;
import java.util.Random;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCameraDirector;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.slf4j.Logger;

/**
 * The rhythm-game screen: stage, note highway, receptors, sustains and HUD on a fixed 1280x720 canvas.
 */

public class FunkinScreen extends FafScreen {

    /** The four note textures (left, down, up, right). */
    private static final ResourceLocation[] NOTE_TEX = {gui("note_left"), gui("note_down"), gui("note_up"),
            gui("note_right")};
    /** Star burst drawn on a receptor when its lane is hit. */
    private static final ResourceLocation FX_STAR = gui("fx_star");
    /** Lane 0..3 keyboard keys, and the per-lane colour. */
    private static final String[] LANE_KEYS = {"D", "F", "J", "K"};
    /**
     * Colours are ARGB ints; where the code supplies its own alpha it masks this one off with
     * 0xffffff.
     */
    private static final int[] LANE_COL = {-4043879, -16727348, -15547862, -1554354};
    /** Receptor drop-in ticks per lane, played once during the intro. */
    private final boolean[] receptorTicked = new boolean[4];
    /** Wall time of the "GO" flash (-10000 = never). */
    private long goFlashMs = -10000L;
    /** Outro: the receptors power down one after another. */
    private long outroStartMs;
    private final boolean[] outroTicked = new boolean[4];
    private long finalSlamMs = -10000L;

    private final Song song;
    private int[] noteT, noteLane;
    private boolean[] judged;
    private int firstLive;
    private FunkinConductor conductor;
    private FunkinCameraDirector cameraDirector;
    private float bpm = 120.0F;
    private float scrollPxPerMs = 0.38F;
    private int state = 0; // 0 intro · 1 live · 2 results · 3 outro
    private long introStartMs = -1L;
    private static final Logger LOGGER = LogUtils.getLogger();

    private final long[] laneFlashMs = new long[4];
    private final long[] lanePressMs = new long[4];

    /** Wall time of the last playfield hit; briefly kicks the camera zoom. */
    private long hitKickMs = -10000L;
    // Judged notes that shrink and fade into the receptor line.
    private static final int MAX_DIE = 8;
    private final int[] dieLane = new int[MAX_DIE], dieY = new int[MAX_DIE];
    private final long[] dieMs = new long[MAX_DIE];
    // Sustain kit: per-player-note duration (ms, 0 = a tap), the last player note's end, and per-lane
    // the active hold's note index (-1 = none).
    private int[] noteDur;
    private int lastEndT;
    private final int[] holdIdx = {-1, -1, -1, -1};
    /**
     * Milliseconds after runStartWallMs at which each note was missed; 0 means it was not missed.
     */
    private int[] missWallMs;
    private int ghostFloor;
    private long runStartWallMs;
    /**
     * A fixed seed gives the same spark jitter sequence on every run.
     */
    private final Random pr = new Random(3203386110L);

    private record Anim(String id, int frames, int fps, boolean loop, int cols) {
        int rows() {
            // Rounds up: 10 frames in 4 columns need 3 rows.
            return (frames + cols - 1) / cols;
        }
    }

    /** Camera shake: wall time of the last shake and its magnitude. */
    private long camShakeMs = -10000L;
    private float camShakeMag = 0f;

    private int lastBeat = -1;
    private long beatFlashMs = -10000L;
    private int beatRollDir = 1;
    private final long[] holdSparkMs = new long[4];
    // Gimmick phase: the world camera bobs with the song's bass.
    private boolean gimmickOn = false;
    private boolean bgErrLogged = false;

    private int danceAnim = 0;
    private long danceStartMs = -1L;
    private final boolean[] laneHeld = new boolean[4];

    private void drawImpactInvert(GuiGraphics gg) {
        gg.m_280262_();
        Matrix4f m = gg.m_280168_().m_85850_().m_252922_();
        RenderSystem.disableDepthTest();
        RenderSystem.setShader(GameRenderer::m_172811_);
        // Alpha writes are masked, so only RGB is inverted; INVERT ignores the vertex colour and
        // flips what is already drawn. Logic op, mask and depth test are restored below.
        RenderSystem.colorMask(true, true, true, false);
        RenderSystem.enableColorLogicOp();
        RenderSystem.logicOp(GlStateManager.LogicOp.INVERT);
        Tesselator tess = Tesselator.m_85913_();
        BufferBuilder bb = tess.m_85915_();
        bb.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
        // The quad spans the whole 1280x720 canvas.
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
        gg.m_280168_().m_85836_();
        long now = Util.m_137550_();
        // Roll fades over 420 ms and is squared; 210 ms after a beat rollK is 0.5 and the roll is
        // at a quarter.
        float rollK = Math.max(0, 1 - (now - beatFlashMs) / 420f);
        float roll = state == 1 ? beatRollDir * (0.35f + 1.45f * intensity(now)) * rollK * rollK : 0;
        if (worldScale != 1 || roll != 0) {
            // Rotation and scale are applied about the canvas centre (640, 360), then translated
            // back.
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
        if (gimmickOn && state == 1)
            gg.m_280168_().m_252880_(0, 26 * bassAt(songT(now)), 0); // bob down with the low end
        float sk = Math.max(0, 1 - (now - camShakeMs) / 280f);
        if (sk > 0) {
            float m = camShakeMag * sk * sk;
            // Different sine and cosine rates keep x and y from moving in lockstep.
            gg.m_280168_().m_252880_(m * (float) Math.sin(now * 0.85), m * (float) Math.cos(now * 1.27), 0);
        }
    }

    /** Starts a shake only if it is at least as strong as what remains of the current one. */
    private void camShake(float mag, long now) {
        // The residual decays linearly while the drawn shake decays quadratically; e.g. magnitude
        // 10 shaken 140 ms ago leaves residual 5, so a new shake of 4 is ignored.
        float residual = camShakeMag * Math.max(0, 1 - (now - camShakeMs) / 280f);
        if (mag >= residual) {
            camShakeMag = mag;
            camShakeMs = now;
        }
    }

    private void drawField(GuiGraphics gg, long now) {
        RenderSystem.enableBlend();
        long t = songT(now);
        // Fire onBeat once per new beat (conductor tempo map when available, else fixed bpm).
        if (state == 1) {
            float beatF = conductor == null ? t / (60000f / bpm) : (float) conductor.beatAt(t);
            int b = (int) Math.floor(beatF);
            // b >= 0 skips the count-in before song time zero; lastBeat starts at -1 so beat 0
            // still fires.
            if (b != lastBeat && b >= 0) {
                lastBeat = b;
                onBeat(b, now);
            }
        }
        // A judged hit adds up to 1.5% zoom, fading over 70 ms.
        float kick = state == 1 ? Math.max(0, 1 - (now - hitKickMs) / 70f) : 0, // judged hits kick the zoom
                pulse = pulseScale(now) * (1 + 0.015f * kick * kick);
        if (cameraDirector != null)
            cameraDirector.update(t, now);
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
            // Each pushWorldCamera pushes exactly one pose, and the caller must pop it.
            gg.m_280168_().m_85849_();
        }
        drawHighwayBackdrops(gg, now);
        if (state != 2) {
            drawSideFx(gg, now);
            pushWorldCamera(gg, worldScale);
            drawSingerRays(gg, now);
            drawOpponentCharacterSlot(gg, now);
            drawPlayerCharacterSlot(gg, now);
            drawBomb(gg, now);
            gg.m_280168_().m_85849_();
        }
        if (state != 2) {
            drawEscalationBackglow(gg, now);
            drawOmegaGold(gg, now);
        }
        if (state != 2 && songT(now) < 350)
            drawCountdown(gg, now);
        if (state == 1) {
            // Beat phase 0..1; at 120 bpm a beat is 500 ms, so t = 1250 gives 250 / 500 = 0.5.
            float phase = conductor == null ? t % (long) (60000f / bpm) / (60000f / bpm)
                    : (float) conductor.positionAt(t).beatPhase();
            int a = Math.round((26 + 44 * intensity(now)) * Math.max(0, 1 - phase));
            // The alpha is capped at 90 and shifted into the top byte.
            gg.m_280509_(0, 80, 1280, 212, (Math.min(a, 90) << 24) | 0x5a3aa0);
        }
        gg.m_280509_(0, 183, 1280, 185, 0x30ffffff);

        boolean fieldTilt = pushField(gg, now);
        for (int l = 0; l < 4; l++) {
            int x = laneX(l);
            float dropOff = 0, powerK = 1;
            if (state == 3) { // outro: receptors power down and sag one after another
                // Lane l powers down 300 + 200*l ms into the outro, e.g. lane 2 at 700 ms;
                // brightness falls to a 0.12 floor over 300 ms, and the sag grows 0.09 px/ms up to
                // 26 px.
                float oAge = now - outroStartMs - 300 - l * 200;
                if (oAge > 0) {
                    powerK = Math.max(0.12f, 1 - oAge / 300f);
                    dropOff = Math.min(26, oAge * 0.09f);
                    // The tick plays once per lane, pitch falling 1.3, 1.12, 0.94, 0.76.
                    if (!outroTicked[l]) {
                        outroTicked[l] = true;
                        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), 1.3f - l * 0.18f, 0.5f));
                    }
                }
            }
            if (state == 0) {
                // Lanes start 100 ms apart; a lane not yet due is skipped entirely, key label
                // included.
                float rAge = now - introStartMs - l * 100;
                if (rAge < 0)
                    continue;
                if (rAge < 260) { // the receptors drop into place with a small overshoot
                    float k = rAge / 260f;
                    // Starts 200 px above; at k 0.5 it is -50 + 14 = -36 px, and at k 1 it settles
                    // at 0.
                    dropOff = -200 * (1 - k) * (1 - k) + 14 * (float) Math.sin(k * Math.PI);
                }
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
                // The star's half-size shrinks from 76 px at p 0 to 16 px at p 1.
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
        if (state != 2) {
            drawOpponentStrumline(gg, now, t);
            float trailIn = intensity(now); // at higher intensity the notes leave a ghost trail
            for (int i = firstLive; i < noteT.length; i++) {
                if (!judged[i]) {
                    // Song time maps to height: a note due now sits on the receptor row at y 110;
                    // one 500 ms ahead at 0.38 px/ms sits at 110 + 190 = 300.
                    int y = 110 + Math.round((noteT[i] - t) * scrollPxPerMs);
                    // The break assumes notes are in ascending noteT order; every later note would
                    // be even further down.
                    if (y > 792)
                        break; // well below the field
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
                    // The glow peaks when the note is due and is gone 130 ms either side.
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
                    // Alpha breathes between 26 and 66, each lane offset by 1.9 rad.
                    int ba = Math.round(46 + 20 * (float) Math.sin(now / 42.0 + l * 1.9)); // breathing, lane-phased
                    additiveBlend();
                    // Masking with 0xffffff drops the colour's own alpha so the computed one
                    // replaces it.
                    gg.m_280024_(bx - 6, 0, bx + 72 + 6, 146, (ba / 3) << 24 | (LANE_COL[l] & 0xffffff),
                            (ba << 24) | (LANE_COL[l] & 0xffffff));
                    normalBlend();
                    // At most one spark per lane every 55 ms, whatever the frame rate.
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
                // A dieMs of 0 marks an unused slot; each fade lasts 90 ms.
                if (dieMs[k] <= 0 || age > 90)
                    continue;
                // Eases in quadratically: at 45 ms p is 0.25 and the note is 61 px wide.
                float p = (age / 90f) * (age / 90f);
                int sz = Math.round(72 * (1 - 0.6f * p)), cx = laneX(dieLane[k]) + 36,
                        cy = Math.round(Mth.m_14179_(p, dieY[k], 146));
                setTint(gg, 0xffffff, 1 - p);
                gg.m_280411_(NOTE_TEX[dieLane[k]], cx - sz / 2, cy - sz / 2, sz, sz, 0, 0, 32, 32, 32, 32);
            }
            gg.m_280246_(1f, 1f, 1f, 1f);
            // ghostFloor only moves forward, past notes that are judged and either never missed
            // (missWallMs 0) or whose 600 ms drift is over, so the scan below stays short.
            while (ghostFloor < noteT.length && judged[ghostFloor]
                    && (missWallMs[ghostFloor] == 0 || now - runStartWallMs - missWallMs[ghostFloor] > 600))
                ghostFloor++;
            // Looks at no more than 24 notes past the floor; missWallMs is measured from
            // runStartWallMs and 0 means the note was not missed.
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
                // Over the 600 ms fade a missed note drifts 12 px right and turns 54 degrees.
                gg.m_280168_().m_252880_(laneX(noteLane[i]) + 36 + age * 0.02f, y + 36, 0);
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(age * 0.09f));
                gg.m_280246_(0.5f, 0.5f, 0.55f, fade);
                gg.m_280411_(NOTE_TEX[noteLane[i]], -36, -36, 72, 72, 0, 0, 32, 32, 32, 32);
                gg.m_280168_().m_85849_();
            }
        }
        gg.m_280246_(1f, 1f, 1f, 1f);
        if (state != 2)
            drawFx(gg, now);
        if (fieldTilt) // closes the pose pushed by pushField
            gg.m_280168_().m_85849_();
        if (state != 2) {
            tickToasts(now);
            drawTopBar(gg, now);
            drawLeftHud(gg, now);
            drawComboCounter(gg, now);
            drawAccuracyMeter(gg, now);
            drawVibeMeter(gg, now);
            drawToast(gg, now);
            drawStandingTitle(gg, now);
            drawParticles(gg);
            // Progress runs to 1400 ms past the last note's end; the max(1, ...) keeps the divisor
            // above zero.
            float prog = Mth.m_14036_((float) t / Math.max(1, lastEndT + 1400), 0, 1); // song progress bar
            gg.m_280509_(0, 0, 1280, 6, 0xff14100b);
            gg.m_280509_(0, 0, Math.round(1280 * prog), 6, 0xffe8894c);
        }

        float slamK = 1f - (now - finalSlamMs) / 90f; // final slam: a brief full-screen white flash
        if (slamK > 0)
            gg.m_280509_(0, 0, 1280, 720, (Math.round(150 * slamK) << 24) | 0xffffff);
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    private static String rankName(int idx) {
        // Locale.ROOT keeps the upper-casing independent of the user's locale.
        return RANKS[idx].id().replace('_', ' ').toUpperCase(Locale.ROOT);
    }

    private static String fmtMult(float m) {
        // 2.0 prints as "2", 1.5 as "1.5".
        return m == Math.floor(m) ? String.valueOf((int) m) : String.valueOf(m);
    }

    /** Integer hash mix; the result is never negative. */
    private static int hashInt(int x) {
        x *= 0x9E3779B1;
        x ^= x >>> 15;
        x *= 0x85EBCA77;
        x ^= x >>> 13;
        // The multiplies wrap modulo 2^32; clearing the sign bit keeps the result non-negative.
        return x & 0x7fffffff;
    }

    private void danceSet(int anim, long now) {
        if (danceAnim != anim) {
            danceAnim = anim;
            danceStartMs = now;
        }
    }

    private void dancePress(int lane, long now) {
        // Unlike danceSet, a press always restarts the transition, even for the same animation.
        danceAnim = danceTrans(lane);
        danceStartMs = now;
    }

    private void danceRelease(int lane, long now) {
        // Cleared first so the released lane cannot be picked as the other held lane below.
        laneHeld[lane] = false;
        if (danceAnim == danceHold(lane)) {
            int other = -1;
            for (int l = 0; l < 4; l++)
                if (laneHeld[l])
                    other = l;
            // If several lanes are still held, the highest-numbered one wins.
            danceSet(other >= 0 ? danceHold(other) : 0, now);
        }
    }

    /** When a non-looping animation ends, goes to the lane's hold loop if still held, else to idle. */
    private void danceTick(long now) {
        Anim a = DANCE[danceAnim];
        if (!a.loop()) {
            // Frame from elapsed time, e.g. 250 ms at 24 fps is frame 6.
            int fr = (int) ((now - danceStartMs) * a.fps() / 1000);
            if (fr >= a.frames()) {
                // Maps animations 1-2 to lane 0, 3-4 to lane 1 and so on, so every non-looping
                // entry in DANCE must follow that two-per-lane layout after idle at 0.
                int lane = (danceAnim - 1) / 2;
                danceSet(laneHeld[lane] ? danceHold(lane) : 0, now);
            }
        }
    }

    /**
     * Dark backdrops behind the player highway on the right and the opponent highway on the left, a
     * light column per lane, and a short lane-coloured glow on press.
     */
    private void drawHighwayBackdrops(GuiGraphics gg, long now) {
        gg.m_280509_(848, 0, 1284, 720, 0x2606090c);
        if (hasOpponentSlot())
            gg.m_280509_(6, 0, 422, 720, 0x2206090c);
        for (int lane = 0; lane < 4; lane++) {
            int pxx = laneX(lane);
            gg.m_280509_(pxx - 8, 0, pxx + 72 + 8, 720, 0x0effffff);
            long press = now - lanePressMs[lane];
            if (press < 220) {
                // The press glow starts at alpha 70 and fades over 220 ms, transparent at the top
                // down to the lane colour at y 182.
                int a = Math.round(70 * (1 - press / 220f));
                gg.m_280024_(pxx - 8, 0, pxx + 72 + 8, 182, 0x00000000, (a << 24) | (LANE_COL[lane] & 0xffffff));
            }
            if (hasOpponentSlot()) {
                int oppLx = oppLaneX(lane);
                gg.m_280509_(oppLx - 8, 0, oppLx + 72 + 8, 720, 0x0affffff);
            }
        }
    }

}
