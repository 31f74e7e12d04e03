package net.dorvavan.funkinatfriday.client.screen;

import com.mojang.math.Axis;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * The game screen: HUD (tally, combo, accuracy, score ladder, vibe meter, toasts)
 * plus the escalation layer that builds with the rank: wash, vignette, rays,
 * orbs and shockwave rings, all driven by the clock passed in as {@code now}.
 */
public class FunkinScreen extends FafScreen {

    // reused effect quads: glow ring, edge vignette, orb mote
    private static final ResourceLocation FX_RING =
        gui("fx_ring");
    private static final ResourceLocation FX_VIGNETTE =
        gui("fx_vignette");
    private static final ResourceLocation FX_ORB =
        gui("fx_orb");
    // per-lane note tints
    private static final int[] LANE_COL = {0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E};
    private static final String[] DIFF_NAMES = {"EASY", "NORMAL", "HARD"};
    private final int difficulty;
    private String chartSource;
    // audio-offset calibration (ms); "[" / "]" nudges it live
    private static int calibMs = 70; // first-run default
    /**
     * Starts far in the past so SYNC begins dim.
     */
    private long syncFlashMs = -9999L; // clock-stamped for the [/] flash
    private static boolean debugClock = false; // "\" — clock HUD overlay
    private float vibe = 55; // 0-100: the singer's mood
    private float weightSum; // ACCURACY: weighted judge sum
    private int nSick, nGood, nBad, nMiss; // judgement tally
    private int combo;
    private long shownScore;
    private int rankIdx = -1;
    private long bannerMs = -1; // clock-stamped: promotion banner pop
    // the judgement callout — clock-stamped so the pop fades on the song time
    private String judgeText = "";
    private int judgeColor = -1;
    private long judgeMs = -1;
    private int judgeKind = -1; // selects the pop behavior; 0 gets the lane-tinted echo
    private int lastHitLane; // tints the echo of judge kind 0
    // the combo number that was lost, and when it dropped
    private int deadCombo;
    private long deadComboMs = -10000;
    // ACCURACY meter: ring buffer of recent press offsets (ms)
    private final float[] offBuf = new float[24];
    private int offHead;
    private int offCount;
    private float vibeGhost = 55; // trailing damage echo of the vibe meter
    private long lastVibeMs = -1;
    private long beatFlashMs = -10000;
    private long shockwaveMs = -10000; // last hit: drives the blooming rings
    private long rankUpMs = -10000;
    private Achv activeToast;
    private long toastStartMs;

    /** Left stack: difficulty + per-rating tally, then the sync controls
        beneath, then the judgement callout and the rank banner. */
    private void drawLeftHud(GuiGraphics gg, long now) {
        final int hx = 444;
        // difficulty indexes DIFF_NAMES, so it must be 0..2.
        gg.m_280430_(f_96547_, Component.m_237113_(DIFF_NAMES[this.difficulty]), hx, 44, 0xFFF2E8DC);
        gg.m_280430_(f_96547_, Component.m_237113_("SICK " + nSick), hx, 44 + 22, 0xFF4CFF66);
        gg.m_280430_(f_96547_, Component.m_237113_("GOOD " + nGood), hx, 44 + 36, 0xFFE0B23C);
        gg.m_280430_(f_96547_, Component.m_237113_("BAD  " + nBad), hx, 44 + 50, 0xFFDD5555);
        gg.m_280430_(f_96547_, Component.m_237113_("MISS " + nMiss), hx, 44 + 64, 0xFFE6EDF2);
        // SYNC: audio offset (the "[" / "]" calibration), bright right after a change
        long age = now - syncFlashMs;
        boolean hot = age < 1200;
        int a = hot ? 255 : 0x66;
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
            // Font draws a color whose top alpha bits are zero as fully opaque, so near-invisible
            // frames are skipped rather than flashing solid.
            if (aa >= 8) {
                boolean bad = judgeKind == 2 || judgeKind == 4; // these drift down and tilt further
                // The base tilt comes from the stamp, fixed for one judgement in -8..8 degrees;
                // bad kinds add up to about 11.7 degrees by 650ms.
                float tilt = judgeMs % 17 - 8 + (bad ? age1 * 0.018f : 0);
                // Starts at 3.6x on the hit and settles to 3x by 140ms.
                float sc = 3f + 0.6f * Math.max(0, 1f - age1 / 140f);
                float dy = bad ? age1 * 0.045f : -age1 * 0.03f;
                gg.m_280168_().m_85836_();
                gg.m_280168_().m_252880_(640f, 220f + dy, 0f);
                gg.m_280168_().m_252781_(Axis.f_252403_.m_252977_(tilt));
                gg.m_280168_().m_85841_(sc, sc, 1f);
                // kind 0 gets two offset echoes: one lane-tinted, one white
                if (judgeKind == 0) {
                    int ea = Math.min(aa, 110);
                    // lastHitLane indexes LANE_COL, so it must be 0..3.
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
            // Squaring k packs about 1.5 wobble cycles into the 200ms; sin(9.4) is near zero, so
            // the hit frame itself is barely squashed.
            float osc = (float) Math.sin(k * k * 9.4f) * k; // wobble that decays away
            // Gold only for a run of 10+ with no misses at all; rankIdx -1 means no rank yet.
            int cc = (this.nMiss == 0 && this.combo >= 10) ? 0xFFFFD23C
                : this.rankIdx >= 0 ? RANKS[this.rankIdx].color() : 0xFFE6EDF2;
            String s = String.valueOf(this.combo);
            gg.m_280168_().m_85836_();
            gg.m_280168_().m_252880_(640f, 300f, 0f);
            gg.m_280168_().m_85841_(4.4f * (1f - 0.10f * osc), 4.4f * (1f + 0.22f * osc), 1f);
            gg.m_280653_(f_96547_, Component.m_237113_(s), 0, -4, cc);
            gg.m_280168_().m_85849_();
            gg.m_280653_(f_96547_, Component.m_237113_("COMBO"), 640, 326, 0xFFF2E8DC);
        }
        // the lost combo falls and tumbles for 450ms
        float dAge = now - this.deadComboMs;
        if (dAge < 450) {
            int da = Math.round((1f - dAge / 450f) * 255);
            if (da >= 8) {
                // Accelerating fall: 0.0011*450² ≈ 223px by the end.
                float dy = 0.0011f * dAge * dAge; // px of fall
                gg.m_280168_().m_85836_();
                gg.m_280168_().m_252880_(640f, 300f + dy, 0f);
                // 0.05 degrees per ms, 22.5 degrees by 450ms.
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
        // 160ms maps to 201px, 3px inside the 204px half-bar; GOOD = round(201*115/160) = 144px,
        // SICK = round(201*55/160) = 69px.
        final int half = 201; // half-width for a 160ms offset
        final int good = Math.round(half * (115f / 160f));
        final int sick = Math.round(half * (55f / 160f));
        gg.m_280509_(cx - good, y + 2, cx + good, y + h - 2, 0x3AE0B23C); // GOOD band
        gg.m_280509_(cx - sick, y + 2, cx + sick, y + h - 2, 0x4057C766);  // SICK band
        gg.m_280509_(cx - 1, y + 1, cx + 1, y + h - 1, 0xC0FFFFFF);        // dead-center line
        float sum = 0;
        // newest first, fading with age
        for (int k = 0; k < offCount; k++) {
            // offHead is the next write slot, so the newest sample sits at offHead-1; adding twice
            // the length keeps the index non-negative (offHead 0, k 0 gives (-1+48)%24 = 23).
            int idx = ((offHead - 1 - k) + offBuf.length * 2) % offBuf.length;
            float off = offBuf[idx];
            sum += off;
            // +80ms lands at cx + round(100.5) = cx + 101; offsets past ±160ms are not clamped to
            // the bar.
            int tx = cx + Math.round(off / 160f * half);
            int col = Math.abs(off) <= 55 ? 0x57C766 : Math.abs(off) <= 115 ? 0xE0B23C : 0xDD5555;
            // Each older tick loses 8 alpha from 240, floored at 70 from the 22nd tick on.
            int ta = Math.max(70, 240 - k * 8);
            gg.m_280509_(tx - 1, y + 2, tx + 1, y + h - 2, (ta << 24) | col);
        }
        // The mean marker waits for at least 4 samples so one press can't swing it.
        if (offCount >= 4) { // mean offset marker
            int mx = cx + Math.round(sum / offCount / 160f * half);
            gg.m_280509_(mx - 2, y - 3, mx + 2, y + h + 3, 0xF0FFFFFF);
        }
        gg.m_280430_(f_96547_, Component.m_237113_("EARLY"), x + 4, y + h + 2, 0x906FC3E0);
        String late = "LATE";
        gg.m_280430_(f_96547_, Component.m_237113_(late), x + w - 4 - f_96547_.m_92895_(late), y + h + 2, 0x90E8894C);
        // ACCURACY: weighted average over all judged notes
        int total = nSick + nGood + nBad + nMiss;
        // With nothing judged yet the readout shows 100%.
        float acc = total == 0 ? 1f : weightSum / total;
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(640f, 630f, 0f);
        gg.m_280168_().m_85841_(1.6f, 1.6f, 1f);
        gg.m_280653_(f_96547_, Component.m_237113_(String.format("%.1f%% ACC", acc * 100f)), 0, 0, 0xFFFFFFFF);
        gg.m_280168_().m_85849_();
    }

    /** Top bar: the score, the multiplier readout and the rank ladder. */
    private void drawTopBar(GuiGraphics gg, long now) {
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
            // This indexes RANKS[rankIdx], so multiplier() must exceed 1 only while rankIdx >= 0.
            int rc = RANKS[this.rankIdx].color();
            // Scales up to 1.18x at promotion and back to 1x over 220ms.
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
        // Integer division; leftover pixels stay empty, and each pip is drawn 2px narrower to
        // leave a gap.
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
                    // The cast makes this a float division; the clamp holds combos outside the
                    // rank's span to an empty or full bar.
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
        // Fades in over 160ms, holds to 2300ms, fades out by 2600ms; the toast itself is not
        // cleared here.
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
        // The panel tops out at alpha 220 even when the text is fully opaque.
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
        // This draw call advances the ghost, so it must run once per frame; the step is capped at
        // 64ms so a stall can't drop the echo at once, and is 0 on the first frame.
        float vdt = this.lastVibeMs < 0 ? 0 : Math.min(64, now - this.lastVibeMs);
        this.lastVibeMs = now;
        // the trailing damage echo sags toward the live value; gains snap at once
        if (this.vibeGhost > this.vibe) {
            // 0.06 per ms drains the echo at 60 vibe points per second.
            this.vibeGhost = Math.max(this.vibe, this.vibeGhost - 0.06f * vdt);
        } else {
            this.vibeGhost = this.vibe;
        }
        int frame = 0xFF14100B;
        // below 25 the rim pulses red
        if (this.vibe < 25) {
            final float hr = 75;
            // 75 per minute gives an 800ms pulse period.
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
        // 28 segments of 14px fill 392px minus the last gap, inside the 408px bar; vibe 50 lights
        // 14.
        int lit = Math.round(segs * this.vibe / 100f);
        int ghostLit = Math.round(segs * this.vibeGhost / 100f);
        // Echo segments are drawn only between the live and ghost counts, in the damage zone.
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
            // The shine moves 1px per 6ms over -40..447, a 2928ms cycle, clipped to the lit
            // segments.
            int sweep = (int) ((now / 6) % (w + 80)) - 40;
            int sw0 = Math.max(x, x + sweep - 20);
            // Stops at the last lit segment's right edge, excluding its trailing gap.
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
        if (washA > 2) {
            gg.m_280509_(0, 0, 1280, 720, (Math.min(washA, 52) << 24) | rc);
        }
        // edge vignette, stronger with intensity and on the beat
        normalBlend();
        // Peaks at 0.62, so the 0.60 cap can clip it.
        float vAlpha = 0.16f + 0.30f * in + 0.16f * in * wash;
        gg.m_280246_(1f, 1f, 1f, Math.min(0.60f, vAlpha));
        gg.m_280411_(FX_VIGNETTE, 0, 0, 1280, 720, 0, 0, 512, 512, 512, 512);
        // Reset the tint so later draws aren't darkened.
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
                // Seeded by orb index alone, so each orb keeps its speed, lane and size across
                // frames.
                int h = hashInt(k * 48271 + 11);
                // Rise speed spans 0.030 to 0.075 px per ms.
                double rise = 0.030 + ((Math.floorMod(h, 700)) / 700.0) * 0.045; // px/ms, varied
                // Each orb wraps every 800px, from y 750 up to -50, with a seeded phase.
                float py = (float) (750 - ((now * rise + Math.floorMod(h >>> 6, 8000)) % 800));
                // Base x spans 468..811; the sway adds up to ±80px.
                float px = 468 + Math.floorMod(h >>> 3, Math.max(1, 344))
                    + sway * (float) Math.sin(now / 620.0 + k * 1.37);
                if (px < 436 || px > 844) { continue; } // stay within the HUD band
                // Orb size spans 9..19px.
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
            // Starts 130ms later at 70% of the first ring's strength.
            drawShockRing(gg, (now - this.shockwaveMs - 130) / 520f, rc, Math.max(in, 0.4f) * 0.7f);
        }
        float ru = Math.max(0, 1f - (now - this.rankUpMs) / 380f);
        if (ru > 0f) {
            // Quadratic fade from alpha 150 over 380ms.
            gg.m_280509_(0, 0, 1280, 720, (Math.round(150f * ru * ru) << 24) | rc);
        }
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    /** one expanding ring; k runs 0..1 over its lifetime */
    private void drawShockRing(GuiGraphics gg, float k, int rgb, float strength) {
        // Outside 0..1 nothing is drawn, which also hides the ring while shockwaveMs still holds
        // its -10000 start stamp.
        if (k < 0 || k > 1) { return; }
        float a = strength * (1f - k);
        if (a <= 0.02f) { return; }
        // The growth rates keep a 16:9 ratio (793.6/446.4); at k = 1 the quad is about 1767x1033,
        // past the 1280x720 screen.
        float hw = 90 + k * 793.6f;             // quad half-width
        float hh = 70 + k * 446.4f;             // quad half-height
        additiveBlend();
        setTint(gg, rgb, Math.min(0.75f, a));
        gg.m_280411_(FX_RING, Math.round(640 - hw), Math.round(360 - hh),
            Math.round(hw * 2), Math.round(hh * 2), 0, 0, 256, 256, 256, 256);
        normalBlend();
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

}
