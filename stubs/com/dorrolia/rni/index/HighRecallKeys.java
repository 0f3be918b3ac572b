// Stand-in for the name library's com.dorrolia.rni.index.HighRecallKeys: the first-pass (high
// recall) index and query keys of a name, made by StandardNameIndex.
package com.dorrolia.rni.index;

public final class HighRecallKeys {
    private final String[][] doubleMetaphone;
    private final String[][] altDoubleMetaphone;
    private final String[] normalized;
    private final String[] completed;
    private final String[][] translation;
    private final String[][] tokenOverrides;
    private final String[] fullNameOverrides;
    private final String[] bigrams;
    private final String[] initials;
    private final String[] foundInitialisms;
    private final String[] derivedInitialisms;

    HighRecallKeys(String[][] doubleMetaphone, String[][] altDoubleMetaphone, String[] normalized,
            String[] completed, String[][] translation, String[][] tokenOverrides, String[] fullNameOverrides,
            String[] bigrams, String[] initials, String[] foundInitialisms, String[] derivedInitialisms) {
        this.doubleMetaphone = doubleMetaphone;
        this.altDoubleMetaphone = altDoubleMetaphone;
        this.normalized = normalized;
        this.completed = completed;
        this.translation = translation;
        this.tokenOverrides = tokenOverrides;
        this.fullNameOverrides = fullNameOverrides;
        this.bigrams = bigrams;
        this.initials = initials;
        this.foundInitialisms = foundInitialisms;
        this.derivedInitialisms = derivedInitialisms;
    }

    /** One row: the primary Double Metaphone codes of the name's first Latin form. */
    public String[][] getDoubleMetaphone() {
        return doubleMetaphone;
    }

    /** One row: the alternate Double Metaphone codes. */
    public String[][] getAltDoubleMetaphone() {
        return altDoubleMetaphone;
    }

    /** The number of metaphone rows (always 1 here). */
    public int countAlternatives() {
        return doubleMetaphone.length;
    }

    /** The normalized tokens, or {""} when there are none. */
    public String[] getNormalized() {
        return normalized;
    }

    public String[] getCompleted() {
        return completed;
    }

    /** The Latin forms of a name not in Latin script; null for a Latin-script name. */
    public String[][] getTranslation() {
        return translation;
    }

    /** Row i: the override terms (target language code + token) of completed token i. */
    public String[][] getTokenOverrides() {
        return tokenOverrides;
    }

    /** Terms target language code + normalized target name of the full-name overrides. */
    public String[] getFullNameOverrides() {
        return fullNameOverrides;
    }

    public String[] getBigrams() {
        return bigrams;
    }

    /** The first letter of each completed token. */
    public String[] getInitials() {
        return initials;
    }

    /** Initialisms written in the name ("IBM", "U.S.A."). */
    public String[] getFoundInitialisms() {
        return foundInitialisms;
    }

    /** Initialisms made from the first letters of the tokens. */
    public String[] getDerivedInitialisms() {
        return derivedInitialisms;
    }
}
