package com.dorrolia.rosette.res;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * This enum class enumerates the sources of aliases and provides the names with which they can be
 * referred to in serialized form. Each member corresponds to a specific kind of source, such as
 * Wikipedia redirect.
 */
public enum AliasSource {

    /**
     * Renaming a constant leaves the serialized output unchanged, but changing an abbreviation
     * changes it, so abbreviations must stay distinct.
     */
    CROSSWIKI_DICTIONARY("D", "crosswikiDictAliases", Type.CROSSWIKI),
    CROSSWIKI_INV_DICT("I", "crosswikiInvDictAliases", Type.CROSSWIKI),
    INFOBOX("IB", "infoboxAliases", Type.INFOBOX),
    EN_REDIRECT("ENR", "redirectEnAliases", Type.REDIRECT),
    ZH_REDIRECT("ZHR", "redirectZhAliases", Type.REDIRECT),
    ES_REDIRECT("ESR", "redirectEsAliases", Type.REDIRECT),
    EN_DISAMBIG("END", "disambigEnAliases", Type.DISAMBIGUATION),
    ZH_DISAMBIG("ZHD", "disambigZhAliases", Type.DISAMBIGUATION),
    ES_DISAMBIG("ESD", "disambigEsAliases", Type.DISAMBIGUATION);

    /**
     * Several sources share a Type; for example, the three language redirects all map to REDIRECT.
     */
    public enum Type { REDIRECT, DISAMBIGUATION, CROSSWIKI, INFOBOX }
    private final String abbr;
    private final String longName;
    private final Type type;

    AliasSource(String abbr, String longName, Type type) {
        this.abbr = abbr;
        this.longName = longName;
        this.type = type;
    }

    /**
     * The abbreviation, used as the serialized form.
     */
    @JsonValue
    @Override
    public String toString() {
        // Returning the abbreviation instead of name() also shows up in logging and string
        // concatenation.
        return abbr;
    }

    /**
     * Returns the long name of this alias source.
     */
    public String getLongName() {
        return longName;
    }

    public Type getType() {
        return type;
    }
}
