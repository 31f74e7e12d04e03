package net.dorvavan.funkinatfriday.client.screen;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.math.Axis;
import java.util.Locale;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCharacterState;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinStage;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

// ---------------------------------------------------------------------------
// Rendering: characters and overlays
// ---------------------------------------------------------------------------
public class FunkinScreen extends FafScreen {

    private static final ResourceLocation FX_BOMB = gui("fx_bomb");
    private static final ResourceLocation FX_ORB = gui("fx_orb");
    /**
     * Indexed by lane 0..3.
     */
    private static final int[] LANE_COL = { 0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E };

    private long outroStartMs;
    // Player flinch tint timer.
    private long flinchMs = -10000L;

    // ---- State ----
    private final Song song;
    private FunkinConductor conductor;
    private final FunkinCharacterState playerCharacterState = new FunkinCharacterState(FunkinChart.Side.PLAYER);
    private float bpm = 120;
    private int state = 0;       // 1 = playing, 3 = outro
    private int rankIdx = -1;    // index into RANKS, -1 = none
    private final long[] laneFlashMs = new long[4];            // per-lane hit-glow timers
    private long bounceMs = -10000;  // cheer bounce timer
    private int lastHitLane;
    private long victoryImpactMs = -10000L;
    private static final ResourceLocation BUILTIN_PLAYER_AVATAR = new ResourceLocation("funkinatfriday", "avatar");
    /**
     * Parallel to DANCE; danceAnim indexes both.
     */
    private static final ResourceLocation[] DANCE_TEX = new ResourceLocation[FunkinScreen.DANCE.length];

    private void drawOmegaGold(GuiGraphics gg, long now) {
        // Runs only during play at the last rank, and only while someone is singing.
        if (state != 1 || rankIdx != RANKS.length - 1) return;
        boolean pSing = playerCharacterState.pose() != FunkinCharacterState.Pose.IDLE;
        var os = opponentCharacterState();
        boolean oSing = hasOpponentSlot() && os.pose() != FunkinCharacterState.Pose.IDLE;
        if (!pSing && !oSing) return;
        int gold = 0xFFD24A; // bright warm gold
        int n = (pSing && oSing) ? 72 : 48;
        for (int k = 0; k < n; k++) {
            // Hashing k keeps each streak's lane, speed, length and alpha the same every frame;
            // only its position moves with time.
            int h = hashInt(k * 92821 + 97);
            double speed = 2.0 + (Math.floorMod(h, 1000) / 1000.0) * 1.3;
            int len = 26 + Math.floorMod(h >>> 4, 22);
            int a = 0x74 + Math.floorMod(h >>> 9, 0x50); // 116..195 soft
            int col = (a << 24) | gold;
            double travel = now * speed + Math.floorMod(h >>> 7, 9000);
            if (pSing && oSing) {
                int x = Math.floorMod(h, 1280); // both singing: vertical streaks
                // Wrapping over 840 and subtracting 60 lets streaks enter above the top edge and
                // leave below 720.
                int y = ((int) (travel % 840)) - 60;
                gg.m_280509_(x, y, x + 2, y + len, col);
            } else if (pSing) {
                int y = Math.floorMod(h, 720); // player singing: streaks moving left
                // x runs from 1340 down to -99, so streaks start off the right edge and exit off
                // the left.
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
        if (age >= 1650) return;
        // Full brightness for 1000 ms, then linear to zero by 1650; age 1325 gives 0.5.
        float fade = age < 1000 ? 1f : 1f - (age - 1000) / 650f;         // hold bright for the first second
        gg.m_280509_(0, 0, 1280, 720, (Math.round(fade * 255f) << 24) | 0xE8701C); // warm amber wash over the bg
        // Additive fireball: one screen-sized glow, then scattered orbs.
        additiveBlend();
        setTint(gg, 0xFFF4CC, 0.85f * fade);
        // A 1472 px orb centered at (640, 360), larger than the 1280x720 screen.
        int cs = Math.round(92 * 16f);
        gg.m_280411_(FX_ORB, 640 - cs / 2, 360 - cs / 2, cs, cs, 0f, 0f, 64, 64, 64, 64);
        for (int k = 0; k < 54; k++) {                                   // scattered orbs: brighter near the center
            int h = hashInt(k * 48611 + 7);
            int px = Math.floorMod(h, 1280), py = Math.floorMod(h >>> 9, 720); // scatter across the whole screen
            int sz = 90 + Math.floorMod(h >>> 4, 150);
            // Distance is normalised to the screen half-size, so 1 reaches the edge midpoints.
            float d = (float) Math.hypot((px - 640f) / 640f, (py - 360f) / 360f);
            int col = d < 0.45f ? 0xFFEBA8 : d < 0.8f ? 0xFFAA38 : 0xE8541A;
            setTint(gg, col, 0.30f * fade);
            gg.m_280411_(FX_ORB, px - sz / 2, py - sz / 2, sz, sz, 0f, 0f, 64, 64, 64, 64);
        }
        normalBlend();
        // White flash over the first 130 ms; at 65 ms it is half opaque.
        float flash = age < 130 ? 1f - age / 130f : 0f;
        if (flash > 0f) gg.m_280509_(0, 0, 1280, 720, (Math.round(flash * 255f) << 24) | 0xFFFFFF);
        // Reset the tint to opaque white so later draws are not coloured.
        gg.m_280246_(1f, 1f, 1f, 1f);
    }

    private void drawBomb(GuiGraphics gg, long now) {
        // Drawn only in the outro, until a victory impact is recorded at or after the outro start.
        // The same test hides the opponent at line 169.
        if (state != 3 || victoryImpactMs >= outroStartMs) return;
        // After a 150 ms delay the bomb fades in (0–750 ms), pulses (750–1300 ms) and falls
        // (1300–1950 ms). It then rests at targetY until the impact.
        long bt = now - outroStartMs - 150L;
        if (bt < 0) return;
        final float hoverY = 170f, targetY = 390f;
        float topY, alpha = 1f, shiver = 0f, glow = 0f;
        boolean falling = false;
        if (bt < 750) { // fade in while settling into the hover spot
            float k = bt / 750f;
            alpha = k * k;
            topY = hoverY - 26 * (1f - k);
        } else if (bt < 1300) { // quickening pulse + shiver
            float k = (bt - 750) / 550f;
            topY = hoverY;
            // The divisor shrinks from 60 to 22 as k reaches 1, so the pulse quickens.
            glow = k * (0.55f + 0.45f * (float) Math.sin(now / (60.0 - 38.0 * k)));
            shiver = 2.5f * k;
        } else { // accelerating fall + fuse streamer
            float k = Mth.m_14036_((bt - 750 - 550) / 650f, 0f, 1f);
            // Squaring k eases the fall: halfway through (k = 0.5) the bomb has dropped only a
            // quarter of the 220 px.
            topY = Mth.m_14179_(k * k, hoverY, targetY);
            glow = 1f;
            falling = true;
        }
        float bob = 4f * (float) Math.sin(now / 320.0);
        gg.m_280168_().m_85836_();
        // x 214 matches the opponent ray origin (3 + 211), so the bomb falls onto the opponent.
        gg.m_280168_().m_252880_(214 + shiver * (float) Math.sin(now / 17.0), topY + bob, 0);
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

    private void drawSingerRays(GuiGraphics gg, long now) {
        // Rays need rank index 3 or more during play. The player and opponent spin in opposite
        // directions.
        if (rankIdx < 3 || state != 1) return;
        float in = intensity(now);
        float size = 360 + 220 * in;
        float alpha = 0.10f + 0.30f * in;
        // The lane is clamped to 0..3 before indexing LANE_COL.
        if (playerCharacterState.pose() != FunkinCharacterState.Pose.IDLE && playerCharacterState.lane() >= 0)
            drawRays(gg, 225 + 841, 290 + 145, size, now / 16f, LANE_COL[Mth.m_14045_(playerCharacterState.lane(),0,3)], alpha);
        var os = opponentCharacterState();
        if (hasOpponentSlot() && os.pose() != FunkinCharacterState.Pose.IDLE && os.lane() >= 0)
            drawRays(gg, 3 + 211, 290 + 145, size, -(now / 16f), LANE_COL[Mth.m_14045_(os.lane(),0,3)], alpha);
    }

    private void drawPlayerCharacterSlot(GuiGraphics gg, long now) {
        // Only the builtin avatar id uses the sprite sheet; any other id gets the placeholder.
        if (BUILTIN_PLAYER_AVATAR.equals(song.playerCharacter())) {
            drawPlayerAvatar(gg, now);
            return;
        }
        drawCharacterPlaceholder(gg, song.stage().player(), now, playerCharacterState, song.playerCharacter());
    }

    private void drawOpponentCharacterSlot(GuiGraphics gg, long now) {
        if (!hasOpponentSlot()) return;
        if (state == 3 && victoryImpactMs >= outroStartMs) return; // gone after the victory impact
        if (ENEMY_ART != null) {
            drawEnemyCharacter(gg, song.stage().opponent(), now, opponentCharacterState());
            return;
        }
        drawCharacterPlaceholder(gg, song.stage().opponent(), now, opponentCharacterState(), song.opponentCharacter());
    }

    // ---- Enemy sprite: atlas art, assigned in the static initializer.
    // Anim ids: "idle", "{lane}_t" (throw, played once), "{lane}_h" (hold, looped).
    private static final CharArt ENEMY_ART;
    private static final String[] ENEMY_LANE_IDS;                                // lane order: anim name prefixes
    private static final long ENEMY_SING_GRACE_MS = 260;                         // hold last step this long after release
    private int enemyLane = -1;        // lane whose _t is currently playing
    private long enemyAnimMs;          // when that anim started
    private long enemyLastSingMs = Long.MIN_VALUE; // last step seen (drives the release grace)
    private int enemyHeldLane = -1;    // lane of that last step (the grace outlives pose/lane)
    /**
     * p is clamped to 0..1; p = 0.5 gives 0.75.
     */
    private static float easeOutJump(float p) { // fast rise, slow settle
        float k = Mth.m_14036_(p, 0f, 1f);
        return 1f - (1f - k) * (1f - k);
    }

    private void drawEnemyCharacter(GuiGraphics gg, FunkinStage.CharacterPlacement placement, long now,
                                    FunkinCharacterState cs) {
        // Latch the last sung lane; the grace keeps the pose between closely spaced steps.
        if (cs.pose() != FunkinCharacterState.Pose.IDLE && cs.lane() >= 0) {
            enemyLastSingMs = now;
            enemyHeldLane = Mth.m_14045_(cs.lane(), 0, 3); // LATCH — lane==0 is real data, not "unknown"
        }
        // The held-lane test comes first, so the subtraction never sees the initial
        // Long.MIN_VALUE, which would overflow. A step counts as sung for 260 ms after it was last
        // seen.
        boolean singing = enemyHeldLane >= 0 && now - enemyLastSingMs <= ENEMY_SING_GRACE_MS;
        int lane = enemyHeldLane < 0 ? 0 : enemyHeldLane;
        String id; int frame = 0; float floatY = 0;
        if (singing) {
            // ENEMY_LANE_IDS needs at least four entries, since the latched lane is clamped to
            // 0..3.
            String t = ENEMY_LANE_IDS[lane] + "_t", h = ENEMY_LANE_IDS[lane] + "_h";
            Anim ta = ENEMY_ART.anim(t), ha = ENEMY_ART.anim(h);
            // The timer resets only after an idle gap. A lane change inside the grace keeps
            // enemyAnimMs, so the new lane's throw resumes at the old elapsed time.
            if (enemyLane < 0) enemyAnimMs = now; // fresh trigger
            enemyLane = lane;
            long elapsed = Math.max(0, now - enemyAnimMs);
            // play the throw once, then loop the hold
            float tDur = ta == null ? 0 : ta.frames * 1000f / ta.fps;
            if (ta != null && elapsed < tDur) {
                id = t; frame = Math.min(ta.frames - 1, (int)(elapsed * ta.fps / 1000));
                // up lane: rise over the throw
                if (lane == 2) floatY = -44f * easeOutJump(elapsed / Math.max(1f, tDur));
            } else if (ha != null) {
                id = h; long held = elapsed - (long)tDur;
                frame = (int)((held * ha.fps / 1000) % ha.frames);
                // Lane 2 holds 44 px up and hovers ±5 px.
                if (lane == 2) floatY = -44f + 5f * (float) Math.sin(held / 380.0); // hover while holding
            } else { id = "idle"; }
        } else {
            enemyLane = -1; enemyHeldLane = -1;
            Anim ia = ENEMY_ART.anim("idle");
            if (ia != null) {
                float beat = conductor == null ? songT(now)/Math.max(1f,60000f/bpm) : (float) conductor.beatAt(songT(now));
                // Adding 1 and taking % 1 again maps a negative remainder into 0..1. Outside play
                // the loop steps in whole ms per frame, e.g. 12 fps gives 83 ms.
                frame = (state == 1 && songT(now) >= 0)
                        ? (int)((beat / 2f % 1f + 1f) % 1f * ia.frames)
                        : (int)((now / (1000 / Math.max(1, ia.fps))) % ia.frames); // outside play: wall-clock loop
                frame = Mth.m_14045_(frame, 0, ia.frames - 1);
            }
            id = "idle";
        }
        Anim a = ENEMY_ART.anim(id);
        // With no matching anim, including a missing "idle", nothing is drawn.
        if (a == null) return;
        // crop from the atlas: uniform cellW x cellH grid
        int cw = ENEMY_ART.cellW, chh = ENEMY_ART.cellH;
        float u = (frame % a.cols) * (float) cw, v = (frame / a.cols) * (float) chh;
        int texW = a.cols * cw, texH = a.rows() * chh;
        float sc = placement.scale() * 0.8f; // drawn at 80% of the stage scale
        gg.m_280168_().m_85836_();
        // pin the cell's bottom-center at the placement's feet
        gg.m_280168_().m_252880_(placement.centerX(), placement.topY() + chh * placement.scale() + floatY, 0);
        gg.m_280168_().m_85841_(sc, sc, 1f);
        // Comes after the scale, so the offset is in cell pixels and the cell's bottom-center
        // becomes the pivot.
        gg.m_280168_().m_252880_(-cw/2f, -chh, 0);
        gg.m_280246_(1f, 1f, 1f, 1f);
        gg.m_280411_(ENEMY_ART.tex(id), 0, 0, cw, chh, u, v, cw, chh, texW, texH);
        gg.m_280168_().m_85849_();
    }

    private void drawCharacterPlaceholder(GuiGraphics gg, FunkinStage.CharacterPlacement placement, long now,
                                          FunkinCharacterState characterState, ResourceLocation characterId) {
        int activeLane = characterState.lane();
        int lane = activeLane < 0 ? 0 : activeLane;
        // action is 1 when the pose starts and falls to 0 over 220 ms. At 110 ms, lane 0 is pushed
        // 9 px left.
        float action = characterState.pose() == FunkinCharacterState.Pose.IDLE
                ? 0.0f
                : Math.max(0.0f, 1.0f - ((now - characterState.poseWallMs()) / 220.0f));
        float dx = action * (lane == 0 ? -18.0f : lane == 3 ? 18.0f : 0.0f);
        float dy = action * (lane == 1 ? 14.0f : lane == 2 ? -16.0f : 0.0f);
        float beat;
        if (conductor == null) beat = songT(now) / Math.max(1f, 60000f / bpm);
        else beat = (float) conductor.beatAt(songT(now));
        // The bob is a sine over two beats and runs only during play once song time is
        // non-negative.
        float bob = state != 1 || songT(now) < 0 ? 0.0f : 5.0f * (float) Math.sin(beat * Math.PI);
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
        String label = characterId == null ? "OPPONENT SLOT" : characterId.m_135815_().toUpperCase(Locale.ROOT);
        gg.m_280653_(this.f_96547_, Component.m_237113_(label), 0, 354, 0x88F2E8DC);
        gg.m_280168_().m_85849_();
    }

    // ---- Player avatar: sprite-sheet animations ----
    private record Anim(String id, int frames, int fps, boolean loop, int cols) {
        /**
         * Ceiling division: 10 frames in 4 columns need 3 rows.
         */
        int rows() { return (frames + cols - 1) / cols; }
    }
    private int danceAnim = 0;                       // current dance animation index
    private long danceStartMs = -1;

    private void drawPlayerAvatar(GuiGraphics gg, long now) {
        if (danceStartMs < 0) danceStartMs = now;
        danceTick(now); // advance the dance state
        Anim a = DANCE[danceAnim];
        int fr;
        if (danceAnim == 0 && state == 1 && songT(now) >= 0) { // idle DANCE follows the song beat
            float beat = conductor == null ? songT(now) / (60000f / bpm)
                    : (float) conductor.beatAt(songT(now));
            // One idle cycle spans two beats: beat 3.5 is 0.75 of the way through the frames.
            fr = (int)((beat / 2f % 1f) * a.frames); // one idle cycle per two beats
        } else {
            // Wall-clock frame, counted from danceStartMs, which is set on the first draw.
            fr = (int)(((now - danceStartMs) * a.fps / 1000));
            fr = a.loop ? fr % a.frames : Math.min(fr, a.frames - 1); // non-looping anims hold the final frame
        }
        fr = Mth.m_14045_(fr, 0, a.frames - 1);
        float u = (fr % a.cols) * 389f, v = (fr / a.cols) * 380f; // uniform 389x380 grid
        int texW = a.cols * 389, texH = a.rows() * 380;
        // The flinch fades over 220 ms; its tremor reaches ±3 px.
        float flinchK = Math.max(0, 1f - (now - flinchMs) / 220f);
        float tremX = flinchK * 3f * (float) Math.sin(now / 14.0), tremY = 0f;
        float bk = Math.max(0, 1f - (now - bounceMs) / 140f);
        FunkinStage.CharacterPlacement placement = song.stage().player();
        gg.m_280168_().m_85836_();
        gg.m_280168_().m_252880_(placement.centerX()+tremX, placement.topY() + 380 * placement.scale() + tremY, 0f); // feet planted
        gg.m_280168_().m_85841_(placement.scale(), placement.scale(), 1f);
        // Mirror the frames horizontally.
        gg.m_280168_().m_85841_(-1f, 1f, 1f);
        // The -1 scale reverses triangle winding, so culling would drop the sprite. Culling is
        // turned back on at line 339, and every draw in between relies on it being off.
        RenderSystem.disableCull(); // flipped quads reverse winding; don't let cull eat the sprite
        // At full bounce the sprite is 5% wider and 7% shorter. The later bottom-center offset
        // keeps the feet fixed.
        if (bk > 0f) gg.m_280168_().m_85841_(1f + 0.05f * bk, 1f - 0.07f * bk, 1f); // cheer squash-stretch (feet-pinned)
        // This comes after the mirror, so the cell's bottom-center lands on the translated point
        // whichever way the sprite faces.
        gg.m_280168_().m_252880_(-389f / 2f, -380f, 0f); // bottom-center pivot
        // glow: fades over each beat and after each hit
        float beatPhase = conductor == null ? (songT(now) % (long)(60000f / bpm)) / (60000f / bpm)
                : (float) conductor.positionAt(songT(now)).beatPhase();
        // Without a conductor the phase is songT modulo one beat, e.g. 120 bpm gives 500 ms, so
        // songT 1250 gives 0.5. The beat glow peaks at each beat start and fades to zero.
        float beatK = state == 1 && songT(now) >= 0 ? Math.max(0, 1f - beatPhase) : 0f;
        // lastHitLane must stay within 0..3, since it indexes both laneFlashMs and LANE_COL.
        float hitK = Math.max(0, 1f - (now - laneFlashMs[lastHitLane]) / 160f);
        float glowA = 0.25f * beatK + 0.5f * hitK;
        // The four copies, offset 2 px, are drawn before the main frame, so only their rims show
        // as an outline.
        if (glowA > 0.04f) { // 4-offset tinted outline pass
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
}
