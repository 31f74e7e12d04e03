package net.dorvavan.funkinatfriday.client.screen;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinAudioTransport;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinOpponentController;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.dorvavan.funkinatfriday.network.FafNetwork;
import net.dorvavan.funkinatfriday.registry.FafSounds;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public class FunkinScreen extends FafScreen {

    // ======================================================================
    //  Assets
    // ======================================================================

    private static final ResourceLocation[] NOTE_TEX = {
            gui("note_left"), gui("note_down"), gui("note_up"), gui("note_right")};

    private static final ResourceLocation FX_RAYS = gui("fx_rays");
    private static final ResourceLocation FX_NEBULA = gui("fx_nebula");

    private static final int[] LANE_COL =
            {0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E};


    // ======================================================================
    //  Run state
    // ======================================================================

    private final int difficulty;
    private final Song song;
    private int[] noteT;
    private FunkinConductor conductor;

    private FunkinOpponentController opponentController;
    private float bpm = 120f;
    private float scrollPxPerMs = 0.38f;

    private int state = 0;
    private long introStartMs = -1;
    private long outroStartMs;

    private final FunkinAudioTransport audioTransport = new FunkinAudioTransport();
    private SoundInstance clearSnd;
    private SoundInstance cheerSnd;

    private boolean songPlaying;
    private float vibe = 55f;

    private float weightSum;
    private int nSick, nMiss;
    private int combo;
    private boolean flopped;
    private boolean sent;
    private int rankIdx = -1;
    private int lastEndT;

    private int finaleLevel;

    /**
     * Starting 10 s in the past means every timed decay, the longest being 300 ms, begins fully
     * spent.
     */
    private long beatFlashMs = -10000;
    private long barFlashMs = -10000;

    private long shockwaveMs = -10000;
    private int beatRollDir = 1;
    private long aberrMs = -10000;
    private float aberrMag;

    private boolean gimmickOn = false;

    private long bassWarpMs = -10000;
    private float bassWarpMag;

    private double bgClock;
    private long bgLastMs = -1;

    private long resultsShownMs;

    /**
     * Accuracy is the mean per-note weight, and an empty chart gives 0. An empty chart also skips
     * the awards, the finale and the run report.
     */
    private void finishRun(boolean flop) {
        float acc = noteT.length == 0 ? 0 : weightSum / noteT.length;
        if (!flop && noteT.length > 0) {
            if (nMiss == 0) award("fullcombo");
            if (nSick == noteT.length) award("flawless");
            // For example, acc 0.95 or more gives finale level 3, 0.85 or more gives 2, and
            // anything lower gives 1.
            finaleLevel = acc >= 0.95f ? 3 : (acc >= 0.85f ? 2 : 1);
            flashSuccess();
            // The two rockets sit symmetrically 192 px either side of the 640 px centre line.
            spawnRocket(640f - 192);
            spawnRocket(640f + 192);
            SoundManager sm = Minecraft.m_91087_().m_91106_();
            // Both finale sounds are kept in fields so stopFinaleAudio can stop them later.
            clearSnd = SimpleSoundInstance.m_119755_(FafSounds.FUNKIN_CLEAR.get(), 1.0f, 0.9f);
            cheerSnd = SimpleSoundInstance.m_119755_(FafSounds.FUNKIN_CHEER.get(), 1.0f, 0.8f);
            sm.m_120367_(clearSnd);
            sm.m_120367_(cheerSnd);
        }
        state = 2;
        resultsShownMs = Util.m_137550_();
        flopped = flop;
        if (flop) {
            stopSong();
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12169_.m_203334_(), 0.5f, 0.9f));
        }
        // The sent flag keeps the run from being reported twice if finishRun runs again.
        if (!flop && !sent && noteT.length > 0) {
            sent = true;
            FafNetwork.sendRunComplete(song.id(), difficulty, Mth.m_14036_(acc, 0f, 1f));
        }
    }

    private void stopSong() {
        audioTransport.stop();
        songPlaying = false;
    }

    private void drawOpponentStrumline(GuiGraphics gg, long now, long chartT) {
        if (!hasOpponentSlot()) {
            return;
        }
        for (int l = 0; l < 4; l++) {
            float dy = 0f;
            float fade = 1f;
            if (state == 3) {
                // In state 3, lane l waits 300 + 200*l ms, then fades over 300 ms down to 12% and
                // sinks at 0.09 px/ms, capped at 26 px.
                float tt = (now - outroStartMs) - 300f - l * 200f;
                if (tt > 0) {
                    fade = Math.max(0.12f, 1f - tt / 300f);
                    dy = Math.min(26f, tt * 0.09f);
                }
            } else if (state == 0) {
                // In state 0, lanes start 100 ms apart, and a lane is not drawn before its start.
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
            // The lane glow is 1 at the flash and falls linearly to 0 over 200 ms. Half of the
            // growth is subtracted from x and y so the receptor swells about its centre.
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
        // The loop stops at the first note below 792 px, so it assumes notes from nextIndex onward
        // rise in time. At the default 0.38 px/ms, a note 1000 ms ahead sits at 110 + 380 = 490
        // px.
        for (int i = opponentController.nextIndex(); i < opponentController.size(); i++) {
            int t = opponentController.timeAt(i);
            int lane = opponentController.laneAt(i);
            int hold = opponentController.holdAt(i);
            int y = 110 + Math.round((t - chartT) * scrollPxPerMs);
            if (y > 792) break;
            if (hold > 0) {
                // 146 is the receptor row 110 plus half the 72 px note size, so a tail runs from
                // note centre to hold end.
                int tail = 146 + Math.round((t + hold - chartT) * scrollPxPerMs);
                int cx = oppLaneX(lane) + 36;
                gg.m_280509_(cx - 7, y + 36, cx + 7, tail, 0x66000000 | (LANE_COL[lane] & 0xFFFFFF));
            }
            gg.m_280411_(NOTE_TEX[lane], oppLaneX(lane), y, 72, 72, 0, 0, 32, 32, 32, 32);
        }
        // hold trail under each receptor the opponent is still holding
        for (int l = 0; l < 4; l++) {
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

    private void drawBackground(GuiGraphics gg, long now) {
        float b = bassAt(songT(now));

        // On the first frame the clock advances by 0. Elapsed time is capped at 120 ms so a
        // stalled frame cannot jump the drift. The clock runs faster with bass, at a rate of 0.05
        // + bass.
        if (bgLastMs < 0) bgLastMs = now;
        bgClock += Math.min(120f, now - bgLastMs) * (0.05f + b);
        bgLastMs = now;
        float bt = (float) bgClock;

        float ex = Math.max(0f, 1f - (now - bassWarpMs) / 260f) * bassWarpMag;
        float neb = 0.82f + 0.42f * b;
        // The 44 px overscan on each side is larger than the ±20 px and ±13 px drift, so the
        // nebula never uncovers an edge.
        int ov = 0x2C;
        int dnx = Math.round(20f * (float) Math.sin(bt / 4200.0));
        int dny = Math.round(13f * (float) Math.cos(bt / 5400.0));
        gg.m_280246_(neb, neb, neb, 1f);
        gg.m_280411_(FX_NEBULA, -ov + dnx, -ov + dny, 1280 + ov * 2, 720 + ov * 2, 0, 0, 1280, 720, 1280, 720);
        gg.m_280246_(1f, 1f, 1f, 1f);

        float beatK = Math.max(0f, 1f - (now - beatFlashMs) / 300f);
        // The background pulses up to 3% around the canvas centre, shaped by beat decay squared
        // and weighted by bass.
        float pz = 1f + 0.03f * beatK * beatK * (0.3f + 0.7f * b);
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(640f, 360f, 0);
        gg.m_280168_().m_85841_(pz, pz, 1f);
        gg.m_280168_().m_252880_(-640f, -360f, 0);

        additiveBlend();
        for (int k = 0; k < 130; k++) {
            // The hash depends only on k, so star positions and base brightness stay fixed from
            // frame to frame. Only the twinkle moves.
            int h = hashInt(k * 2654435 + 7);
            int sx = h % 1280;
            int sy = (h >>> 8) % 720;
            float tw = 0.5f + 0.5f * (float) Math.sin(bt / 380.0 + k * 1.7);
            int a = Math.round((0.25f + 0.75f * tw) * ((h >>> 4) % 100) / 100f * 230f);
            if (a < 8) continue;
            int s = 1 + (((h >>> 6) % 3) == 0 ? 1 : 0);
            gg.m_280509_(sx, sy, sx + s, sy + s, (Math.min(a, 230) << 24) | 0xEAF3FF);
        }
        // The shimmer sweeps across at 0.35 of the background clock and wraps at 1280. Only the
        // first ribbon gets it, and -1 disables it.
        float shimmer = (bt * 0.35f) % 1280f;
        drawRibbon(gg, bt, b, ex, 280f, 58f, 0.0060f, 24f, 0.0135f, 0, 0xFF2490, shimmer);
        drawRibbon(gg, bt, b, ex, 372f, 50f, 0.0072f, 20f, 0.0119f, 1, 0xFFFAFF, -1f);
        drawRibbon(gg, bt, b, ex, 442f, 64f, 0.0052f, 26f, 0.0152f, 2, 0x10D1C6, -1f);
        normalBlend();
        gg.m_280168_().m_85849_();
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    private void drawRibbon(GuiGraphics gg, float bt, float b, float ex, float baseY, float a1, float f1, float a2, float f2, int ri, int col, float shimmerX) {
        // A px of -1 means no previous point yet. The first x only records its point.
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
                // The 665.6 divisor is 1.04 × 640. At the screen edge e² ≈ 0.925, so the edge
                // alpha factor is 0.42 + 0.58 × 0.075 ≈ 0.46 rather than zero.
                float e = (xm - 640f) / 665.6f;
                float baseA = (0.30f + 0.65f * b) * (0.42f + 0.58f * Math.max(0f, 1f - e * e));
                // Three passes are drawn: a wide faint glow, a mid band, and a thin core lerped
                // 40% toward white.
                drawLine(gg, px, py, x, y, 6.5f, (Math.round(baseA * 38f) << 24) | c);
                drawLine(gg, px, py, x, y, 3.0f, (Math.round(baseA * 90f) << 24) | c);
                int core = lerpColor((0xFF000000 | c), 0xFFFFFFFF, 0.4f) & 0xFFFFFF;
                drawLine(gg, px, py, x, y, 1.2f, (Math.round(baseA * 200f) << 24) | core);
            }
            px = x;
            py = y;
        }
    }

    private void drawLine(GuiGraphics gg, float x0, float y0, float x1, float y1, float halfW, int argb) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = (float) Math.sqrt(dx * dx + dy * dy);
        // Segments shorter than half a pixel are skipped because atan2 gives no useful angle for
        // them.
        if (len < 0.5f) return;
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(x0, y0, 0);
        gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_((float) Math.toDegrees(Math.atan2(dy, dx))));
        gg.m_280509_(0, Math.round(-halfW), Math.round(len), Math.round(halfW), argb);
        gg.m_280168_().m_85849_();
    }

    private static int lerpColor(int a, int c, float t) {
        // The result is always opaque, and callers mask with 0xFFFFFF before adding their own
        // alpha.
        t = Mth.m_14036_(t, 0f, 1f);
        int r = Math.round(((a >> 16) & 0xFF) + (((c >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int g = Math.round(((a >> 8) & 0xFF) + (((c >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((c & 0xFF) - (a & 0xFF)) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | bl;
    }

    private void drawStage(GuiGraphics gg, long now) {
        gg.m_280246_(1f, 1f, 1f, 1f);
        gg.m_280411_(song.stage().texture(), -56, -56, 1392, 832, 0, 0, 1280, 720, 1280, 720);
        // The aberration fades over 240 ms and is skipped below 3%. The offset is at least 1 px.
        float k = aberrMag <= 0f ? 0f : Math.max(0f, 1f - (now - aberrMs) / 240f);
        if (k > 0.03f) {
            int d = Math.max(1, Math.round(aberrMag * k));
            additiveBlend();
            // A red copy is shifted left and a cyan copy right, both added on top of the stage.
            gg.m_280246_(1f, 0.1f, 0.1f, 0.45f * k);
            gg.m_280411_(song.stage().texture(), -56 - d, -56, 1392, 832, 0, 0, 1280, 720, 1280, 720);
            gg.m_280246_(0.1f, 0.85f, 1f, 0.45f * k);
            gg.m_280411_(song.stage().texture(), -56 + d, -56, 1392, 832, 0, 0, 1280, 720, 1280, 720);
            normalBlend();
            gg.m_280246_(1f, 1f, 1f, 1f);
        }
    }

    private float hushK(long now) {
        if (state == 3) return 1f;
        if (state != 1 || noteT.length == 0) return 0f;
        // The hush ramps from 0 to 1 over 1600 ms, starting 800 ms before the last note ends, so
        // it is 0.5 exactly at lastEndT.
        return Mth.m_14036_((songT(now) - (lastEndT - 800f)) / 1600f, 0f, 1f);
    }

    private float pulseScale(long now) {
        if (state != 1) return 1f;
        // Without a conductor, beats come from bpm. At 120 bpm a beat is 500 ms.
        float beat = conductor == null ? songT(now) / (60000f / bpm) : (float) conductor.beatAt(songT(now));
        if (beat < 0) return 1f;
        float into = beat % 1f;
        if (into > 1f) return 1f;
        float decay = 1f - into;
        float amp = 0.085f + 0.115f * intensity(now);
        // The pulse amplitude ranges from 0.085 to 0.2. It decays quadratically through each beat
        // and is muted as the hush rises.
        return 1f + amp * decay * decay * (1f - hushK(now));
    }

    private float intensity(long now) {
        if (state != 1) return 0f;
        // A rankIdx of -1 gives r = 0. The weights sum to exactly 1.0 at their maxima.
        float r = Mth.m_14036_((float) (rankIdx + 1) / RANKS.length, 0f, 1f);
        float c = Mth.m_14036_(combo / 120f, 0f, 1f);
        float v = Mth.m_14036_((vibe - 55f) / 45f, 0f, 1f);
        return Mth.m_14036_(0.10f + 0.75f * r * r + 0.10f * c + 0.05f * v, 0f, 1f);
    }

    private int rankColor() {
        return rankIdx < 0 ? 0xFF6A78FF : RANKS[rankIdx].color();
    }

    private void onBeat(int beat, long now) {
        float in = intensity(now);
        beatFlashMs = now;
        beatRollDir = -beatRollDir;
        camShake(1.2f + 5.0f * in, now);
        if (in > 0.30f) shockwaveMs = now;
        // Every fourth beat also flashes the bar and adds a second, stronger shake.
        if (beat % 4 == 0) {
            barFlashMs = now;
            camShake(2.0f + 7.0f * in, now);
        }
        if (rankIdx == RANKS.length - 1) aberr(2.5f, now);
        if (gimmickOn && state == 1) {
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
        // A new kick replaces the current one only if it is at least as strong as what remains, so
        // a weak kick cannot cut a strong one short.
        float residual = aberrMag * Math.max(0f, 1f - (now - aberrMs) / 240f);
        if (mag >= residual) {
            aberrMag = mag;
            aberrMs = now;
        }
    }

    /**
     * This changes the global blend state, and callers must restore it with normalBlend.
     */
    private static void additiveBlend() {
        RenderSystem.enableBlend();
        RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
    }

    private static void normalBlend() {
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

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
            // Difficulty 2 holds the invert for 3940 ms instead of 340 ms.
            if (age < (deluxe ? 3940f : 340f)) {
                drawImpactInvert(gg);
            }
            // The white flash starts at alpha 230 and fades out within 130 ms.
            float wf = 1f - age / 130f;
            if (wf > 0) {
                gg.m_280509_(0, 0, 1280, 720, (Math.round(230f * wf) << 24) | 0xFFFFFF);
            }
        } else {
            float k = Math.min(1f, age / 160f);
            // The defeat tint darkens from alpha 120 to 180 over 160 ms.
            gg.m_280509_(0, 0, 1280, 720, (Math.round(120f + 60f * k) << 24) | 0x300000);
        }

        String text = victory ? "VICTORY" : "DEFEATED";
        int mainCol = victory ? 0xFFF4D0 : 0xFF4A3C;
        // fading echoes of the label drift outward to both sides, one after
        // another; the main label is drawn last, on top of them
        float cy = 330f;
        int echoes = victory ? 6 : 3;
        for (int e = 0; e < echoes; e++) {
            // Echoes start 520 ms apart from 180 ms and each lasts 950 ms. The last victory echo
            // runs from 2780 ms to 3730 ms.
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
        int rollIdx = (int) (age / 90f);
        // The 7777 offset gives defeat a different jitter sequence from victory.
        int seedBase = rollIdx * 31 + (victory ? 0 : 7777);
        // Jitter and rotation scale with the layer number, so layer 0 is unshifted and upright.
        // floorMod keeps jitter within -3 to 3 px and rotation within -2 to 2 degrees per layer,
        // even for negative hashes.
        for (int layer = 2; layer >= 0; layer--) {
            int s1 = hashInt(seedBase + layer * 7);
            int s2 = hashInt(seedBase * 13 + layer * 101 + 5);
            float jx = (Math.floorMod(s1, 7) - 3f);
            float jy = (Math.floorMod(s2, 7) - 3f);
            float rot = (Math.floorMod(s1 >>> 8, 9) - 4f) * 0.5f;
            int a = layer == 0 ? 0xFF : (layer == 1 ? 0x66 : 0x38);
            drawBigText(gg, text, 640f + jx * layer, cy + jy * layer,
                    6.6f * slam * (1f + 0.015f * layer), (a << 24) | mainCol, rot * layer);
        }
    }

    private void drawBigText(GuiGraphics gg, String text, float cx, float cy, float scale, int argb, float rotDeg) {
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(cx, cy, 0);
        if (rotDeg != 0f) gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(rotDeg));
        gg.m_280168_().m_85841_(scale, scale, 1f);
        gg.m_280653_(this.f_96547_, Component.m_237113_(text), 0, -4, argb);
        gg.m_280168_().m_85849_();
    }

}
