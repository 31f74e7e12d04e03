package net.dorvavan.funkinatfriday.client.screen;

import com.mojang.math.Axis;
import java.util.Random;
import java.util.function.Supplier;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public class FunkinScreen extends FafScreen {
    private static final ResourceLocation FX_RING = gui("fx_ring");
    private static final int[] LANE_COL = { 0xFFC24B99, 0xFF00C2CC, 0xFF12C22A, 0xFFE8484E };
    // Datos de cada rango: multiplicador, combo, color, tamaño de su textura y sonido.
    private record Rank(String id, float mult, int combo, int color, int texW, int texH, Supplier<SoundEvent> sfx) {}

    private float bpm = 120f;
    private int state = 0, rankIdx = -1, bestRankIdx = -1, bannerIdx = -1;
    private long bannerMs = -1L;


    // ── FX de impacto: anillos y chispas ──────────────────────────────────────
    private final float[] fxX = new float[96], fxY = new float[96], fxVX = new float[96], fxVY = new float[96];
    private final long[] fxStart = new long[96];
    private final int[] fxCol = new int[96];
    private final boolean[] fxRing = new boolean[96];

    // ── Partículas: confeti / chispas / estrellas / cohetes ───────────────────
    // Tipos: 0 = confeti, 1 = chispa, 2 = estrella, 3 = cohete.
    private static final int[] PARTY = {
        0xFFFF4CE0, 0xFF4CFF66, 0xFFFFD23C, 0xFF00C2CC, 0xFFE8484E, 0xFFC24B99, 0xFF8CE6FF };
    private final float[] pX = new float[512], pY = new float[512];
    private final float[] pVX = new float[512], pVY = new float[512];
    private final float[] pAge = new float[512], pLife = new float[512];
    private final float[] pRot = new float[512], pRotV = new float[512], pSz = new float[512];
    private final int[] pCol = new int[512], pType = new int[512];
    private int pHead = 0;
    private long particleLastMs = -1L;
    private long lastRocketMs = 0, lastConfettiMs = 0, lastBlastMs = 0;
    // Omega: ambientación dedicada (confeti, estrellas y cohetes).
    private long omegaSpawnMs = 0;
    private int finaleLevel = 0;
    private final Random pr = new Random(0xBEEFCAFEL);

    // Flash del título en el beat. -10000 = nunca.
    private long beatFlashMs = -10000L;
    // Omega: ráfaga de cohetes pendiente.
    private long omegaRocketMs = -10000L;
    private int omegaVolleyLeft = 0;

    // ── Ancho máximo del cartel de rango ──────────────────────────────────────
    private static final int RANK_BANNER_MAX_W;

    // ── Kick lateral y resultados ─────────────────────────────────────────────
    private long sideKickMs = -10000L;
    private int sideKickCol;
    private long resultsShownMs;
    private void drawSideFx(GuiGraphics g, long now) {
        // Milliseconds per beat, e.g. 120 bpm gives 500 ms. kick falls from 1 to 0 across each
        // beat, and only while state is 1.
        float bms = 60000f / bpm;
        float hushK = 1f - hushK(now);
        float kick = (state == 1 ? Math.max(0f, 1f - (songT(now) % (long) bms) / bms) : 0f) * hushK;
        // With rankIdx -1, r is 0: bars keep their 36 px base and no motes spawn.
        int r = Math.round((rankIdx + 1) * hushK); // rango alto = barras más vivas
        // Ecualizador: 5 barras por lado, independientes
        for (int i = 0; i < 5; i++) {
            float n1 = (float) Math.sin(now / (95.0 + i * 13.0) + i * 1.7);
            float n2 = (float) Math.sin(now / (41.0 + i * 7.0) + i * 5.1);
            float wob = (0.5f + 0.5f * n1) * (0.5f + 0.5f * n2);
            // Height is (36 + 15r) scaled by 0.55..1 from the wobble and 0.7..1.3 from the kick.
            // At r 3 that gives 81 px, so from about 31 up to 105 px.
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
            // Each mote rises and wraps every 780 px, from y 740 up to -40.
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
            // The top rank ignores its own colour and cycles colour from time, with a period of
            // 2400 ms.
            if (rankIdx == RANKS.length - 1) sc = Mth.m_14169_((now % 2400L) / 2400f, 0.85f, 1f);
            // Alpha is 60..155 following the kick, then faded by hushK.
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
            // The flash fades over 170 ms, and its alpha is capped at 96.
            g.m_280509_(428, 0, 852, 720, (Math.min(a, 96) << 24) | (sideKickCol & 0xFFFFFF));
        }
        // Nombre del rango repetido en vertical en los márgenes (rank ≥6)
        if (rankIdx >= 6 && hushK > 0.30f) {
            String rn = rankName(rankIdx);
            int rcol = RANKS[rankIdx].color() & 0xFFFFFF;
            int step = f_96547_.m_92895_(rn) + 8;
            // The scroll loops every five copies, and the draw offset wraps within one step.
            float scroll = (now / 9) % (step * 5L);
            // 156.52 is 720 / 4.6, the screen height in the text's scaled units. Three extra
            // copies, plus the two starting at i = -2, cover the scroll offset at both ends.
            int copies = (int) Math.ceil(156.52174f / step) + 3;
            for (int side = 0; side < 2; side++) {
                float mx = side == 0 ? 44f : 1236f;
                // Never below alpha 8, so the text stays faintly visible while fading.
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
        int idx = state == 2 ? bestRankIdx : rankIdx;
        if (idx == RANKS.length - 1) {}
        return false;
    }
    private int party() {
        if (possessed()) return pr.nextBoolean() ? 0xFFFF5500 : 0xFFFF8833;   // naranja/amarillo
        return PARTY[pr.nextInt(PARTY.length)];
    }
    private float randSideX() { return 458f + pr.nextFloat() * (842f - 458f); }

    /** Ranura libre; si no hay, la de menor vida restante que no sea un cohete. */
    private int allocSlot() {
        for (int n = 0; n < 512; n++) {
            int i = (pHead + n) % 512;
            if (pLife[i] <= 0f) { pHead = (i + 1) % 512; return i; }
        }
        int best = -1; float bestRem = Float.MAX_VALUE;
        for (int i = 0; i < 512; i++) {
            // Rockets are skipped so every rocket that has launched reaches its apex and
            // detonates.
            if (pType[i] == 3) continue;            // nunca robar al cohete que está subiendo
            float rem = pLife[i] - pAge[i];
            if (rem < bestRem) { bestRem = rem; best = i; }
        }
        // Reached only when all 512 slots hold live rockets, so a rocket is overwritten after all.
        if (best < 0) best = pHead;                 // todo son cohetes: reciclar la ranura de pHead
        pHead = (best + 1) % 512;
        return best;
    }

    private void pushP(int type, float x, float y, float vx, float vy, float life, int col, float sz) {
        int i = allocSlot();
        pType[i] = type;
        pX[i] = x; pY[i] = y; pVX[i] = vx; pVY[i] = vy; pLife[i] = life; pAge[i] = 0f;
        pCol[i] = col; pSz[i] = sz; pRot[i] = pr.nextFloat() * 360f; pRotV[i] = (pr.nextFloat() - 0.5f) * 0.7f;
    }

    /** Confeti cayendo desde arriba. */
    private void confettiTop(float x, int col) {
        pushP(0, x, -12f, (pr.nextFloat() - 0.5f) * 0.06f, 0.10f + pr.nextFloat() * 0.10f,
              2000f, col, 7f + pr.nextFloat() * 5f);
    }

    /** Cohete desde abajo; estalla al frenar cerca de su punto más alto. */
    private void spawnRocket(float x) {
        pushP(3, x, 728f, (pr.nextFloat() - 0.5f) * 0.06f, -(0.52f + pr.nextFloat() * 0.22f),
              4000f, party(), 4f);
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11932_, 0.45f, 1f + pr.nextFloat() * 0.3f));
    }

    /** Explosión del cohete: anillo de chispas que caen. */
    private void detonate(int r, long nowMs) {
        int base = pCol[r];
        // 22..37 sparks spread evenly around the circle with up to 0.18 rad of jitter. One in five
        // takes a random party colour, and each lives 680..1019 ms.
        int n = 22 + pr.nextInt(16);
        for (int k = 0; k < n; k++) {
            float ang = (float) (k * 2 * Math.PI / n) + pr.nextFloat() * 0.18f;
            float sp = 0.11f + pr.nextFloat() * 0.17f;
            int col = pr.nextInt(5) == 0 ? party() : base;
            pushP(1, pX[r], pY[r],
                  (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp,
                  680f + pr.nextInt(340), col, 4.5f);
        }
        // One shared 150 ms window for all detonations, so several rockets bursting together play
        // one sound.
        if (nowMs - lastBlastMs > 150) {          // anti-ametralladora
            lastBlastMs = nowMs;
            SoundManager sm = Minecraft.m_91087_().m_91106_();
            sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11928_, 0.50f, 0.9f + pr.nextFloat() * 0.3f));
            if (pr.nextInt(3) == 0) sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11934_, 0.40f, 1.0f));
        }
    }

    /** Ráfaga circular de confeti desde (cx, cy). */
    private void confettiBurst(float cx, float cy, int n) {
        for (int k = 0; k < n; k++) {
            float ang = pr.nextFloat() * 6.2831855f;
            float sp = 0.12f + pr.nextFloat() * 0.28f;
            pushP(0, cx, cy, (float) Math.cos(ang) * sp, (float) Math.sin(ang) * sp - 0.12f,
                  2400f, party(), 7f + pr.nextFloat() * 5f);
        }
    }

    /** Integración por intervalo real (dt): velocidad constante a cualquier FPS. */
    private void updateParticles(long nowMs) {
        if (particleLastMs < 0) particleLastMs = nowMs;
        // dt is capped at 64 ms so a stalled frame or a reopened screen does not fling particles
        // across the screen. The first call only sets the baseline (dt 0) and returns.
        float dt = Math.min(64f, nowMs - particleLastMs);
        particleLastMs = nowMs;
        if (dt <= 0f) return;
        for (int i = 0; i < 512; i++) {
            if (pLife[i] <= 0f) continue;
            pAge[i] += dt;
            if (pAge[i] >= pLife[i]) { pLife[i] = 0f; continue; }
            switch (pType[i]) {
                case 0:
                    pVY[i] += 0.00035f * dt;
                    pX[i]  += (pVX[i] + 0.22f * (float) Math.sin(pAge[i] / 190f)) * dt;
                    pY[i]  += pVY[i] * dt;
                    pRot[i] += pRotV[i] * dt;
                    break;
                case 1:
                    pVY[i] += 0.00060f * dt;
                    pX[i] += pVX[i] * dt; pY[i] += pVY[i] * dt;
                    break;
                case 2:
                    pX[i] += pVX[i] * dt; pY[i] += pVY[i] * dt;
                    pRot[i] += pRotV[i] * dt;
                    break;
                case 3:
                    // With gravity 0.00055 and launch speed 0.52 px/ms, vy reaches -0.05 after
                    // about 855 ms and about 244 px of climb (apex near y 484). At 0.74 it takes
                    // about 1255 ms and climbs about 496 px, well inside the 4000 ms life.
                    pVY[i] += 0.00055f * dt;
                    pX[i] += pVX[i] * dt; pY[i] += pVY[i] * dt;
                    // Near the apex the rocket detonates. Its life is cleared only after
                    // detonate(), so the sparks cannot be given slot i while pX[i] and pY[i] are
                    // still being read. Sparks that land at later indices are advanced by the same
                    // dt in this pass.
                    if (pVY[i] >= -0.05f) { detonate(i, nowMs); pLife[i] = 0f; }
                    break;
            }
        }
    }

    private void drawParticles(GuiGraphics g) {
        for (int i = 0; i < 512; i++) {
            if (pLife[i] <= 0f) continue;
            float rem = 1f - pAge[i] / pLife[i];
            // Confetti stays fully opaque until its last 25% of life. Stars flicker over a 90
            // ms-based sine.
            float v = pType[i] == 0 ? Math.min(1f, rem * 4f)                       // se desvanece al final
                    : pType[i] == 2 ? rem * (0.55f + 0.45f * (float) Math.sin(pAge[i] / 90f)) // titila
                    : rem;
            int a = Math.round(Mth.m_14036_(v, 0f, 1f) * 255f);
            // Nearly transparent particles are skipped.
            if (a < 8) continue;
            int col = (a << 24) | (pCol[i] & 0xFFFFFF);
            int x = Math.round(pX[i]), y = Math.round(pY[i]);
            // Outside results, particles over the side rails are hidden. The left rail counts only
            // when there is an opponent slot.
            if (state != 2) {
                boolean leftRail  = x > -12 && x < 440 && hasOpponentSlot();
                boolean rightRail = x > 840 && x < 1292;
                if (leftRail || rightRail) continue;
            }

            switch (pType[i]) {
                case 0: {
                    // Tira de confeti; el ancho aparente oscila con el giro.
                    int cw = Math.max(2, Math.round(pSz[i] * Math.abs((float) Math.cos(Math.toRadians(pRot[i])))) + 2);
                    int ch = Math.round(pSz[i]);
                    g.m_280509_(x - cw / 2, y - ch / 2, x - cw / 2 + cw, y - ch / 2 + ch, col);
                    break;
                }
                case 1: {
                    int s = Math.round(pSz[i]);
                    g.m_280509_(x - s / 2, y - s / 2, x - s / 2 + s, y - s / 2 + s, col);
                    break;
                }
                case 2:
                    drawStar(g, x, y, Math.round(pSz[i]), col);
                    break;
                case 3:
                    g.m_280509_(x - 2, y - 2, x + 2, y + 2, 0xFFFFFFFF);   // núcleo
                    g.m_280509_(x - 1, y, x + 1, y + 10, 0x66FFFFFF);      // cola corta
                    break;
            }
        }
    }

    /** Estrella de 4 brazos + puntos diagonales + núcleo. */
    private void drawStar(GuiGraphics g, int x, int y, int r, int col) {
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
        flashSuccess();
        confettiBurst(214f, 300f, 34);
        confettiBurst(1066f, 300f, 34);
        for (int s = 0; s < 10; s++) {
            float sx = randSideX();
            pushP(2, sx, 60f + pr.nextFloat() * 420f,
                  (pr.nextFloat() - 0.5f) * 0.25f, -0.05f - pr.nextFloat() * 0.10f,
                  1500f, 0xFFFFF0A0, 8f + pr.nextFloat() * 5f);
        }
        SoundManager sm = Minecraft.m_91087_().m_91106_();
        sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12275_, 0.7f, 1.5f));
        sm.m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11934_, 0.7f, 1.0f));
    }

    /** Ambiente Omega: confeti y estrellas continuos, más la ráfaga pendiente de cohetes. */
    private void omegaAmbient(long now) {
        // Every 55 ms: two confetti pieces, plus a 1 in 7 chance of a star crossing from one edge.
        if (now - omegaSpawnMs > 55) {
            omegaSpawnMs = now;
            confettiTop(randSideX(), party());
            confettiTop(randSideX(), party());
            // Estrellas que cruzan desde un borde
            if (pr.nextInt(7) == 0) {
                boolean left = pr.nextBoolean();
                pushP(2, left ? -10f : 1290f, 40f + pr.nextFloat() * 300f,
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
        // Launch speed 0.74..0.86 climbs about 496..670 px before vy reaches -0.05, so these burst
        // near the top (y 232..58).
        pushP(3, x, 728f, (pr.nextFloat() - 0.5f) * 0.04f,
              -(0.74f + pr.nextFloat() * 0.12f), 4000f, party(), 4f);
    }

    /** Fiesta de resultados por nivel: confeti constante + cohetes que explotan a media altura. */
    private void tickFinale(long now) {
        if (finaleLevel <= 0) return;
        float age = now - resultsShownMs;
        // Every 26 ms, finaleLevel pieces of confetti fall across the full width.
        if (now - lastConfettiMs > 26) {
            lastConfettiMs = now;
            for (int k = 0; k < finaleLevel; k++) confettiTop(pr.nextFloat() * 1280f, party());
        }
        // The gap shrinks by 45 ms per level for the first 1400 ms and by 160 after that. For
        // example, level 2 gives 210 ms, then 630 ms.
        long rocketGap = age < 1400 ? (300 - finaleLevel * 45) : (950 - finaleLevel * 160);
        if (now - lastRocketMs > rocketGap) {
            lastRocketMs = now;
            spawnRocket(120f + pr.nextFloat() * 1040f);
        }
    }

    // ── Primitivas ────────────────────────────────────────────────────────────
    /** Tinte global del shader: RGB de col y alfa acotado a 0..1. */
    private void setTint(GuiGraphics g, int col, float a) {
        g.m_280246_(((col >> 16) & 0xFF) / 255f, ((col >> 8) & 0xFF) / 255f,
                ((col & 0xFF) / 255f), Mth.m_14036_(a, 0f, 1f));
    }

    /** Raíl de nota bajando por su carril; la punta se dibuja si no pasa de y=760. */
    private void drawRail(GuiGraphics g, int lane, int yFrom, int yTo, int alpha) {
        // Empty or inverted spans draw nothing. The body is clipped at y 760, and the 6 px tip
        // ending at yTo is drawn only above that line.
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
        for (int i = 0; i < 96; i++) {
            // A start time of 0 marks an unused FX slot.
            if (fxStart[i] == 0L) continue;
            float age = nowMs - fxStart[i];
            if (fxRing[i]) {
                float life = 280f;
                if (age > life) continue;
                float k = age / life;
                // Over 280 ms the ring shrinks from 62 to 12 px while its tint alpha rises from
                // 0.25 to 0.85.
                int rad = Math.round(62f - 50f * k);                   // 62 → 12 px
                int x = Math.round(fxX[i]), y = Math.round(fxY[i]);
                additiveBlend();
                setTint(g, fxCol[i], 0.25f + 0.6f * k);
                g.m_280411_(FX_RING, x - rad, y - rad, rad * 2, rad * 2, 0, 0, 256, 256, 256, 256);
                // Blend and tint are restored after every ring so later draws are not tinted or
                // additive.
                normalBlend();
                g.m_280246_(1f, 1f, 1f, 1f);
            } else {
                float life = 440f;
                if (age > life) continue;
                float px = fxX[i] + fxVX[i] * age;
                // By the end of the 440 ms life, this term has pulled a spark down about 97 px.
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
        if (rankIdx < 0 || state != 1) return;
        // Hidden for the banner's first 1400 ms; the banner itself lives 1500 ms.
        if (bannerMs >= 0 && nowMs - bannerMs < 1400) return;
        int rc = RANKS[rankIdx].color() & 0xFFFFFF;
        float in = intensity(nowMs);
        // Beat pulse decays over 300 ms. It is squared in the scale, so it drops sharply after the
        // hit.
        float beat = Math.max(0, 1f - (nowMs - beatFlashMs) / 300f);
        // The scale grows 0.09 per rank, e.g. rank 6 gives 2.44, plus up to 0.12 on the beat.
        float scale = 1.90f + 0.09f * rankIdx + 0.12f * beat * beat;
        int ty = 80;
        if (rankIdx >= 6) drawRays(g, 640f, 84f, (210f + 70f * in), (nowMs / 20f), rc, 0.15f + 0.14f * beat);
        int a = Math.round((0.60f + 0.32f * in) * 255f);
        drawBigText(g, rankName(rankIdx), 640f, 80f,
                scale, (a << 24) | rc, 1.4f * (float) Math.sin(nowMs / 900.0));
    }

    /** Cartel del rango: entra con rebote, se mantiene y se desvanece subiendo. */
    private void drawRankBanner(GuiGraphics g, long nowMs) {
        if (bannerIdx < 0 || bannerMs < 0) return;
        float t = nowMs - bannerMs;
        float life = 1500f;
        if (t > life) return;
        Rank r = RANKS[bannerIdx];
        float alpha = 1f, yOff = 0f;
        float s;
        // Phases: 0..150 ms grows 0.30 to 1.15, 150..280 settles to 1.0, it holds until 1120 ms,
        // then over 380 ms it fades and rises 40 px.
        if (t < 150f) s = Mth.m_14179_(t / 150f, 0.30f, 1.15f);          // entrada
        else if (t < 280f) s = Mth.m_14179_((t - 150f) / 130f, 1.15f, 1.0f);
        else if (t < 1120f) s = 1f;                                        // presente
        else { float k = (t - 1120f) / 380f; s = 1f; alpha = 1f - k; yOff = -40f * k; }
        // Encaje: el tamaño en el pico del rebote (x1.15) cabe en RANK_BANNER_MAX_W de ancho
        // y 190 de alto; tope x1.3.
        float peak = 1.15f;
        // Sized against the 1.15 peak, so the bounce never overflows the box. For example, a
        // texture 100 high fits to 1.65 on height, which is capped at 1.3.
        float fit = Math.min(1.3f, Math.min(RANK_BANNER_MAX_W / (r.texW() * peak),
                190f / (r.texH() * peak)));
        float dw = r.texW() * s * fit, dh = r.texH() * s * fit;
        // Aro de rayos detrás del cartel.
        drawRays(g, 640f, 440f + yOff, dw * 2.1f, Util.m_137550_() / 9f, r.color(), 0.55f * alpha);
        setTint(g, 0xFFFFFF, alpha);
        g.m_280411_(rankTex(bannerIdx), Math.round(640f - dw / 2f), Math.round((440f + yOff) - dh / 2f),
                Math.round(dw), Math.round(dh), 0, 0, r.texW(), r.texH(), r.texW(), r.texH());
        // Resets the tint so the banner's fade alpha does not leak into later draws.
        g.m_280246_(1f, 1f, 1f, 1f);
    }

}
