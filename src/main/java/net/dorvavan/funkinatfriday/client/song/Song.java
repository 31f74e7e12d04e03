/*
 * Holds one song's metadata as an immutable record. Its canonical constructor checks the required
 * parts, turns missing text into empty strings, copies the difficulty list and bounds the chart
 * offset before any field is assigned. The helper methods then read those normalized values.
 */
package net.dorvavan.funkinatfriday.client.song;

import java.util.List;

import net.dorvavan.funkinatfriday.client.gameplay.FunkinStage;
import net.minecraft.resources.ResourceLocation;

public record Song(
        ResourceLocation id,
        String title,
        String artist,
        String credit,
        ResourceLocation sound,
        ResourceLocation voices,
        ResourceLocation voicesOpp,
        ResourceLocation playerCharacter,
        ResourceLocation opponentCharacter,
        FunkinStage stage,
        int chartOffsetMs,
        List<String> difficulties,
        String gimmick,
        String background) {
    public Song(
            ResourceLocation id,
            String title,
            String artist,
            String credit,
            ResourceLocation sound,
            ResourceLocation voices,
            ResourceLocation voicesOpp,
            ResourceLocation playerCharacter,
            ResourceLocation opponentCharacter,
            FunkinStage stage,
            int chartOffsetMs,
            List<String> difficulties,
            String gimmick,
            String background) {
        // Only voices, voicesOpp and opponentCharacter may be null. This check comes first because
        // the next line reads id.
        if (id == null || sound == null || playerCharacter == null || stage == null)
            throw new IllegalArgumentException("song id, sound, player character, and stage are required");
        // A null or blank title falls back to the id's m_135815_ value.
        title = (title == null || title.isBlank()) ? id.m_135815_() : title;
        artist = artist == null ? "" : artist;
        credit = credit == null ? "" : credit;
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list do not
        // reach the song; it throws on a null element.
        difficulties = difficulties == null ? List.of() : List.copyOf(difficulties);
        gimmick = gimmick == null ? "" : gimmick;
        background = background == null ? "" : background;
        // The bounds are inclusive: 10000 and -10000 pass, and 10001 throws.
        if (chartOffsetMs < -10000 || chartOffsetMs > 10000)
            throw new IllegalArgumentException("chart_offset_ms must be between -10000 and 10000");
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.credit = credit;
        this.sound = sound;
        this.voices = voices;
        this.voicesOpp = voicesOpp;
        this.playerCharacter = playerCharacter;
        this.opponentCharacter = opponentCharacter;
        this.stage = stage;
        this.chartOffsetMs = chartOffsetMs;
        this.difficulties = difficulties;
        this.gimmick = gimmick;
        this.background = background;
    }

    /**
     * These are never null here, because the constructor replaced null with an empty string.
     */
    public boolean hasGimmick() { return !gimmick.isEmpty(); }
    public boolean hasBackground() { return !background.isEmpty(); }

    /**
     * A title of "Song" with artist "Band" shows "Song - Band"; an empty artist shows the title
     * alone.
     */
    public String display() {
        return artist.isEmpty() ? title : title + " - " + artist;
    }
}
