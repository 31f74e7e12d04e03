package net.dorvavan.funkinatfriday.client.screen;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinAudioTransport;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCameraDirector;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinCharacterState;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinChart;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinConductor;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinLayout;
import net.dorvavan.funkinatfriday.client.gameplay.FunkinOpponentController;
import net.dorvavan.funkinatfriday.client.gameplay.PlaybackProbe;
import net.dorvavan.funkinatfriday.client.song.Song;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public class FunkinScreen extends FafScreen {

    /**
     * This value is multiplied by the chart's scrollSpeed in loadChart.
     */
    private static final float BASE_SCROLL_PX_PER_MS = 0.380f;
    private long introMs = 2400L;
    /**
     * -10_000 places the effect far in the past, so time-since checks stay idle until it is
     * actually triggered.
     */
    private long goFlashMs = -10_000;
    private long outroStartMs;
    private long flinchMs = -10_000;

    private static final int[] LANE_COL = {0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E};

    private static final String[] CHART_FILES = {"easy", "normal", "hard"};

    private final int difficulty;
    private final Song song;
    private int[] noteT;
    private int[] noteLane;
    private boolean[] judged;
    private int firstLive;
    private boolean chartBroken;
    private String chartSource;
    private FunkinChart chart;
    private FunkinConductor conductor;
    private FunkinOpponentController opponentController;
    private FunkinCameraDirector cameraDirector;
    private final FunkinCharacterState playerCharacterState = new FunkinCharacterState(FunkinChart.Side.PLAYER);
    private final FunkinCharacterState idleOpponentCharacterState = new FunkinCharacterState(FunkinChart.Side.OPPONENT);

    private float bpm = 120f;
    private float scrollPxPerMs = BASE_SCROLL_PX_PER_MS;

    private int state; // 0 countdown, 1 play, 2 results, 3 outro
    private long introStartMs = -1;
    private long songStartMs;

    private final FunkinAudioTransport audioTransport = new FunkinAudioTransport();
    private boolean songPlaying;

    /**
     * This is static, so the calibration is shared by every screen instance.
     */
    private static int calibMs = 70;
    private static boolean debugClock = false;

    private float vibe = 55f;

    private int nMiss, combo, bestCombo;
    private long styleScore, shownScore;
    private int rankIdx = -1, bestRankIdx = -1, bannerIdx = -1;
    private long bannerMs = -1;

    private final long[] laneFlashMs = new long[4];

    private String judgeText = "";
    private int judgeColor = 0xFFFFFFFF;
    private long judgeMs = -1;
    private int judgeKind = -1;

    private int[] noteDur;
    private int lastEndT;
    /**
     * -1 means the lane has no active hold. Any other value is an index into the note arrays.
     */
    private final int[] holdIdx = {-1, -1, -1, -1};

    /**
     * Milliseconds of wall time since runStartWallMs at which each note was missed.
     */
    private int[] missWallMs;
    private long runStartWallMs;

    private int deadCombo;
    private long deadComboMs = -10_000;

    private int lastOffSigned;

    private static final int MAX_PART = 96;
    private final float[] fxX = new float[MAX_PART], fxY = new float[MAX_PART];
    private final float[] fxVX = new float[MAX_PART], fxVY = new float[MAX_PART];
    private final long[] fxStart = new long[MAX_PART];
    private final int[] fxCol = new int[MAX_PART];
    private final boolean[] fxRing = new boolean[MAX_PART];
    private int fxHead;
    /**
     * Fixed seeds make the particle layout repeat identically on every run.
     */
    private final Random fxRng = new Random(0xF00DL);
    private final Random pr = new Random(0xBEEFCAFEL);

    private long barFlashMs = -10_000, shockwaveMs = -10_000, rankUpMs = -10_000, invertMs = -10_000;

    private long victoryImpactMs = -10_000;

    private boolean bombDropped;
    private int omegaVolleyLeft;

    private record Achv(String id, String title, String desc) {}
    private static final Achv[] ACHVS;
    private final Set<String> earnedIds = new HashSet<>();
    private final List<Achv> earnedOrder = new ArrayList<>();
    private final ArrayDeque<Achv> toastQueue = new ArrayDeque<>();
    private Achv activeToast;
    private long toastStartMs;
    private int sickStreak, judgedCount;
    private boolean vibeWasLow;

    /**
     * A readable file under funkin_charts/<path>/<difficulty>.json, resolved against the working
     * directory, takes precedence over the packed resource. chartSource holds that disk path, or
     * null when the packed chart is used.
     */
    private Reader openChart(String diffName) throws IOException {

        Path dev = Paths.get("funkin_charts", song.id().m_135815_(), diffName + ".json").toAbsolutePath();
        if (Files.isReadable(dev)) {
            chartSource = dev.toString();
            com.mojang.logging.LogUtils.getLogger().info("Funkin chart loaded from disk (overrides the packed chart): {}", dev);
            return Files.newBufferedReader(dev, StandardCharsets.UTF_8);
        }
        chartSource = null;
        return new InputStreamReader(Minecraft.m_91087_().m_91098_()
                .m_215595_(new ResourceLocation(song.id().m_135827_(),
                        "funkin/" + song.id().m_135815_() + "/" + diffName + ".json")), StandardCharsets.UTF_8);
    }

    /**
     * The difficulty index picks the song's own difficulty name when the song lists one at that
     * index, and otherwise falls back to CHART_FILES. An index outside both lists throws before
     * the try block is reached.
     */
    private void loadChart() {
        String diffName = difficulty < song.difficulties().size()
                ? song.difficulties().get(difficulty) : CHART_FILES[difficulty];
        try (Reader in = openChart(diffName)) {
            chart = FunkinChart.read(in);
            for (FunkinChart.Note note : chart.notes()) {
                // Any note kind other than "normal" (case is ignored) fails the whole load, so the
                // screen shows the read error instead of playing a partial chart.
                if (!note.kind().equalsIgnoreCase("normal")) {
                    throw new IllegalArgumentException("unsupported note kind '" + note.kind()
                            + "' at " + note.timeMs() + "ms; custom note behavior must be implemented explicitly");
                }
            }
            bpm = chart.bpm();
            scrollPxPerMs = BASE_SCROLL_PX_PER_MS * chart.scrollSpeed();
            conductor = new FunkinConductor(chart.tempoChanges());
            opponentController = new FunkinOpponentController(chart.opponent());
            cameraDirector = new FunkinCameraDirector(song.stage(), conductor, chart);
            FunkinChart.Strumline player = chart.player();
            noteT = player.times();
            noteLane = player.lanes();
            noteDur = player.holds();
            judged = new boolean[player.size()];
            missWallMs = new int[player.size()];
            lastEndT = chart.lastEndMs();
        } catch (Exception e) {
            com.mojang.logging.LogUtils.getLogger().error("Funkin chart {}/{} failed to load", song.id(), diffName, e);
            chartBroken = true;
            noteT = new int[0]; noteLane = new int[0]; judged = new boolean[0]; missWallMs = new int[0]; noteDur = new int[0]; chart = null; conductor = new FunkinConductor(List.of(new FunkinChart.TempoChange(0, 120f, 4, 4))); opponentController = null; cameraDirector = null; scrollPxPerMs = BASE_SCROLL_PX_PER_MS; lastEndT = 0;
        }
    }

    private int laneX(int lane) {
        return FunkinLayout.laneX(FunkinLayout.Side.PLAYER, lane);
    }

    private int oppLaneX(int lane) {
        return FunkinLayout.laneX(FunkinLayout.Side.OPPONENT, lane);
    }

    private boolean hasOpponentChart() { return opponentController != null && !opponentController.isEmpty(); }
    private boolean hasOpponentSlot() { return song.opponentCharacter() != null || hasOpponentChart(); }

    private FunkinCharacterState opponentCharacterState() {
        return opponentController == null ? idleOpponentCharacterState : opponentController.character();
    }

    /**
     * This falls back to plain wall time since songStartMs when no conductor exists.
     */
    private long songT(long now) { return conductor == null ? now - songStartMs : conductor.chartTimeMs(now); }

    @Override
    protected void renderDoomed(GuiGraphics gg, float hx, float hy, float partialTick) {
        long now = Util.m_137550_();
        // This runs on the first rendered frame. Every clock is anchored to it, and songStartMs is
        // only a guess until the audio actually starts.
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
        // The displayed score closes a sixth of the gap each frame, at least 1. For example, a gap
        // of 600 adds 100, then 83 on the next frame.
        if (shownScore < styleScore) {
            shownScore += Math.max(1, (styleScore - shownScore) / 6);
            if (shownScore > styleScore) shownScore = styleScore;
        }

        updateParticles(now);
        if (state == 1 && rankIdx == RANKS.length - 1) omegaAmbient(now);
        if (state == 2) tickFinale(now);

        // A broken chart still updates particles but never leaves the countdown, because
        // everything after this return is skipped.
        if (chartBroken) {
            gg.m_280509_(0, 0, 1280, 720, 0xFF06090C);
            gg.m_280653_(f_96547_, Component.m_237113_("CARTRIDGE READ ERROR"), 640, 350, 0xFFDD5555);
            gg.m_280653_(f_96547_, Component.m_237113_("(chart json missing - see the log)"), 640, 366, 0xFF8FA0AC);
            return;
        }

        // The play state waits until the audio reports the main track active. Until then the chart
        // zero point is pushed forward every frame, so notes cannot start before the sound does.
        if (state == 0 && now >= introStartMs + introMs) {
            if (!audioTransport.hasStarted()) audioTransport.start(song);
            if (audioTransport.isMainActive()) {
                songStartMs = now + calibMs + song.chartOffsetMs();
                conductor.anchor(songStartMs, 0L);
                songPlaying = true;
                state = 1;
                goFlashMs = now;
                // The GO moment lights up all four lanes together.
                for (int l = 0; l < 4; l++) spawnBurst(l, now, true);
            } else {
                songStartMs = now + calibMs + song.chartOffsetMs();
                conductor.anchor(songStartMs, 0L);
            }
        }
        botTick(now);

        if (state == 1) {
            tickMisses(now);
            long currentSongT = songT(now);
            if (opponentController != null) opponentController.tick(currentSongT, now, null);
            playerCharacterState.tick(currentSongT, now);
            for (int l = 0; l < 4; l++) {
                int hi = holdIdx[l];
                if (hi >= 0 && songT(now) >= noteT[hi] + noteDur[hi]) {
                    holdIdx[l] = -1;
                    completeHold(l, now);
                }
            }
            // The outro starts only when every note is judged, chart time is more than 600 ms past
            // the last note end, and no lane is holding.
            if (firstLive >= noteT.length && songT(now) > lastEndT + 600L
                    && holdIdx[0] < 0 && holdIdx[1] < 0 && holdIdx[2] < 0 && holdIdx[3] < 0) {
                state = 3;
                outroStartMs = now;
                bombDropped = false;
                victoryImpactMs = -10_000;
            }
        }

        // Outro timeline measured from outroStartMs: bomb sound at 1450 ms, impact at 2100 ms, and
        // the run finishes more than 4000 ms after the impact.
        if (state == 3) {
            long ot = now - outroStartMs;
            if (!bombDropped && ot >= 1450) {
                bombDropped = true;
                Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                        .m_119755_(SoundEvents.f_11932_, 0.55F, 1.0F));
            }

            // A value older than outroStartMs means the impact has not fired yet in this outro.
            // Line 254 resets it for that reason.
            if (victoryImpactMs < outroStartMs && ot >= 2100L) {
                victoryImpactMs = now;
                camShake(44f, now); aberr(14f, now); shockwaveMs = now;
                confettiBurst(640f - 426f, 390f, 46);
                for (int s = 0; s < 14; s++)
                    pushP(2, 214f + (pr.nextFloat() - 0.5f) * 60f, 390f + (pr.nextFloat() - 0.5f) * 40f,
                            (pr.nextFloat() - 0.5f) * 0.7f, -0.10f - pr.nextFloat() * 0.4f, 1400,
                            0xFFFFF0A0, 7 + pr.nextFloat() * 6);
                SoundManager sm = Minecraft.m_91087_().m_91106_();
                sm.m_120367_(SimpleSoundInstance
                        .m_119755_(SoundEvents.f_11913_, 0.75F, 1.0F));
                sm.m_120367_(SimpleSoundInstance
                        .m_119755_(SoundEvents.f_11930_, 0.9F, 0.9F));
            }

            if (victoryImpactMs >= outroStartMs && now - victoryImpactMs > 4000L) {
                confettiBurst(640f, 300f, 40);
                spawnRocket(320f); spawnRocket(960f);
                camShake(12f, now);
                finishRun(false);
            }
        }

        drawField(gg, now);
        if (state == 2) drawResults(gg);

        if (state == 3 && victoryImpactMs >= outroStartMs) {
            drawVerdictCard(gg, now, (float) (now - victoryImpactMs), true);
            drawExplosion(gg, now - victoryImpactMs);
        }
        if (now - invertMs < 70L) drawImpactInvert(gg);

        if (debugClock) drawClockDebug(gg, now);
    }

    private void drawClockDebug(GuiGraphics gg, long now) {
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
        // Drift is the audio position in ms minus the position the chart clock expects. Under 25
        // ms shows green, under 60 ms shows yellow, and anything else shows red.
        long driftMs = Math.round(s.secOffset() * 1000.0) - (chartT + calibMs + song.chartOffsetMs());

        int driftColor = Math.abs(driftMs) < 25 ? 0xFF7CFC7C : Math.abs(driftMs) < 60 ? 0xFFFFD86B : 0xFFFF7777;
        gg.m_280614_(f_96547_, Component.m_237113_(String.format("drift(AL-wall)= %+dms", driftMs)), x, y, driftColor, false);
    }

    /**
     * The loop stops at the first unjudged note still inside the 160 ms late window, so noteT must
     * be in ascending order. firstLive only moves past a run of judged notes with no gaps.
     */
    private void tickMisses(long now) {
        long t = songT(now);
        for (int i = firstLive; i < noteT.length; i++) {
            if (judged[i]) { if (i == firstLive) firstLive++; continue; }
            if (t - noteT[i] <= 160) break;
            judged[i] = true;
            missWallMs[i] = (int) (now - runStartWallMs);
            nMiss++;

            if (combo >= 10) { deadCombo = combo; deadComboMs = now; }
            combo = 0; sickStreak = 0; noteResolved(); updateRank(now);
            addVibe(-9f);
            // addVibe can end the run, and in that case the miss feedback is skipped.
            if (state != 1) return;
            setJudge("MISS", 0xFFDD5555, now, 3);
            FafScreen.winceFlash(0.40f);
            camShake(11f, now); aberr(5f, now);
            flinchMs = now;
            audioTransport.mutePlayer();
            playerCharacterState.miss(noteLane[i], now);
            if (i == firstLive) firstLive++;
        }
    }

    /**
     * Vibe stays within 0 to 100. Falling to 10 or below and then climbing back to 70 awards
     * "clutch". Reaching 0 during play ends the run as a failure.
     */
    private void addVibe(float d) {
        vibe = Mth.m_14036_(vibe + d, 0f, 100f);
        if (vibe <= 10f) vibeWasLow = true;
        else if (vibeWasLow && vibe >= 70f) { vibeWasLow = false; award("clutch"); }
        if (vibe <= 0f && state == 1) finishRun(true);
    }

    private void setJudge(String s, int color, long now, int kind) {
        judgeText = s; judgeColor = color; judgeMs = now; judgeKind = kind;
    }

    private float multiplier() { return rankIdx < 0 ? 1f : RANKS[rankIdx].mult(); }

    /**
     * The lane is freed even outside play. A release with 200 ms or less left counts as a
     * completed hold. An earlier release drops the combo and costs 4 vibe.
     */
    private void resolveHold(int lane, long now) {
        int i = holdIdx[lane];
        if (i < 0) return;
        holdIdx[lane] = -1;
        if (state != 1) return;
        long remain = (noteT[i] + noteDur[i]) - songT(now);
        if (remain <= 200L) {
            completeHold(lane, now);
        } else {

            if (combo >= 10) { deadCombo = combo; deadComboMs = now; }
            combo = 0; sickStreak = 0; updateRank(now);
            addVibe(-4f);
            audioTransport.mutePlayer();
            playerCharacterState.miss(lane, now);
            if (state != 1) return;
            lastOffSigned = 0; setJudge("DROPPED", 0xFF9AA6AE, now, 4);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(SoundEvents.f_12209_.m_203334_(), 0.5F, 0.5F));
        }
    }

    private void completeHold(int lane, long now) {
        if (state != 1) return;
        combo++; bestCombo = Math.max(bestCombo, combo); addVibe(2f);
        if (state != 1) return;
        // Milestones match exact combo values, so each one fires once per streak. award() also
        // ignores repeats.
        switch (combo) {
            case 10 -> award("warmup");   case 25 -> award("roll");
            case 50 -> award("unstoppable");   case 100 -> award("centurion");
            default -> {}
        }
        // For example, a rank multiplier of 2 gives 400 points per completed hold.
        styleScore += Math.round(200f * multiplier());
        updateRank(now);
        spawnBurst(lane, now, true); laneFlashMs[lane] = now;
        Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                .m_119755_(SoundEvents.f_12211_.m_203334_(), 1.3F, 0.6F));
    }

    /**
     * A repeated id returns at once. An id missing from ACHVS is still recorded as earned but is
     * never queued.
     */
    private void award(String id) {
        if (!earnedIds.add(id)) return;
        for (Achv a : ACHVS) if (a.id.equals(id)) {
            earnedOrder.add(a); toastQueue.add(a);
            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(SoundEvents.f_12210_.m_203334_(), 1.6F, 0.55F));
            return;
        }
    }

    /**
     * Toasts play one at a time in the order they were earned, each for 2600 ms.
     */
    private void tickToasts(long now) {
        if (activeToast != null && now - toastStartMs > 2600) activeToast = null;
        if (activeToast == null && !toastQueue.isEmpty()) {
            activeToast = toastQueue.poll(); toastStartMs = now;
        }
    }

    private void noteResolved() {
        judgedCount++;
        // This fires only if the 50th resolved note arrives with no misses so far.
        if (judgedCount == 50 && nMiss == 0) award("focused");
    }

    /**
     * idx is the highest rank whose combo threshold is met, or -1 below the first. This assumes
     * RANKS is sorted by ascending threshold. Effects play only when the rank rises.
     */
    private void updateRank(long now) {
        int idx = -1;
        for (int i = 0; i < RANKS.length; i++) if (combo >= RANKS[i].combo()) idx = i;
        if (idx > rankIdx) {
            bannerIdx = idx; bannerMs = now; bestRankIdx = Math.max(bestRankIdx, idx);
            rankUpMs = now; shockwaveMs = now; barFlashMs = now;
            camShake(9f + idx, now); aberr(7f, now);
            if (idx >= 4) invertMs = now;
            if (idx == RANKS.length - 1) {}
            float rankPitch = 1.0F;

            Minecraft.m_91087_().m_91106_().m_120367_(SimpleSoundInstance
                    .m_119755_(RANKS[idx].sfx().get(), rankPitch, 1.0F));
            if (idx >= 4) FafScreen.flashSuccess();
            if (idx == RANKS.length - 1) { award("omegabrain"); omegaCelebration(now); omegaVolleyLeft = 10; }
        } else if (idx != RANKS.length - 1 && rankIdx == RANKS.length - 1) {
            omegaVolleyLeft = 0;
        }
        rankIdx = idx;
    }

    /**
     * This is a ring buffer. Once 96 particles exist, each new one overwrites the oldest.
     */
    private void pushFx(float x, float y, float vx, float vy, int col, boolean ring, long now) {
        int i = fxHead; fxHead = (fxHead + 1) % MAX_PART;
        fxX[i] = x; fxY[i] = y; fxVX[i] = vx; fxVY[i] = vy;
        fxCol[i] = col; fxRing[i] = ring; fxStart[i] = now;
    }

    /**
     * One ring plus 11 sparks for a big burst, or 6 otherwise. Sparks start 40 to 86 px out (40 to
     * 66 px when small) and move inward at r0/300. Because speed scales with distance, they all
     * converge on the centre at the same time.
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

}
