// Stand-in for the name library's com.dorrolia.rni.match.NameBuilder. A name without a given
// script gets the script of its text; one without a language gets UNKNOWN.
package com.dorrolia.rni.match;

import com.dorrolia.internal.util.ISO15924Utils;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

public final class NameBuilder {
    private final String data;
    private LanguageCode language;
    private ISO15924 script;
    private int entityType;

    private NameBuilder(String data) {
        this.data = data;
    }

    public static NameBuilder data(String text) {
        return new NameBuilder(text);
    }

    public NameBuilder language(LanguageCode languageCode) {
        this.language = languageCode;
        return this;
    }

    public NameBuilder script(ISO15924 scriptCode) {
        this.script = scriptCode;
        return this;
    }

    public NameBuilder entityType(int type) {
        this.entityType = type;
        return this;
    }

    /**
     * Empty or blank text builds; it is refused later, when the name is prepared for the index.
     */
    public Name build() throws InvalidNameException {
        if (data == null) {
            throw new InvalidNameException("Name data is null");
        }
        return new Name(data, language == null ? LanguageCode.UNKNOWN : language,
                script == null ? ISO15924Utils.scriptForString(data) : script, entityType);
    }
}
