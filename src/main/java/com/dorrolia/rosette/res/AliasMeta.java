package com.dorrolia.rosette.res;

/**
 * Meta data about an alias that should be stored alongside it.
 */
public class AliasMeta {

    public enum Quality {
        LOW, HIGH
    }

    private final Quality quality;
    private final float probability;

    /**
     *
     * @param quality Quality of alias during linking
     * @param probability Probability of a link to this page, given the alias appears in text
     */
    public AliasMeta(Quality quality, float probability) {
        this.quality = quality;
        // Stored as given; no range is enforced on the probability, and both fields are fixed
        // after construction.
        this.probability = probability;
    }

    public Quality getQuality() {
        return quality;
    }

    /**
     * Probability of a link to a page via the associated alias.
     */
    public float getProbability() {
        return probability;
    }
}
