// Stand-in for the name library's com.dorrolia.rni.match.Name: a name with its language, script and
// entity type. Its normalized and completed forms are made on first use (see NameForms).
package com.dorrolia.rni.match;

import com.dorrolia.rnt.ITranslatable;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.io.Serializable;
import java.util.Objects;

public final class Name implements ITranslatable, Serializable {
    private static final long serialVersionUID = 1L;

    private final String data;
    private final LanguageCode language;
    private final ISO15924 script;
    private final int entityType;
    /** Derived state; not part of equality, made again after deserialization. */
    private transient volatile NameForms forms;

    Name(String data, LanguageCode language, ISO15924 script, int entityType) {
        this.data = data;
        this.language = language;
        this.script = script;
        this.entityType = entityType;
    }

    @Override
    public String getData() {
        return data;
    }

    public LanguageCode getLanguage() {
        return language;
    }

    public ISO15924 getScript() {
        return script;
    }

    @Override
    public int getEntityType() {
        return entityType;
    }

    public String getNormalizedData() {
        return forms().getNormalizedData();
    }

    public String getCompletedData() {
        return forms().getCompletedData();
    }

    public LanguageCode getLanguageOfOrigin() {
        return LanguageCode.UNKNOWN;
    }

    public String getUID() {
        return "";
    }

    public String getEntityUID() {
        return "";
    }

    public String getExtra() {
        return "";
    }

    public boolean isPrimary() {
        return false;
    }

    /**
     * The normalized, completed and Latin forms of this name, made once.
     */
    public NameForms forms() {
        NameForms f = forms;
        if (f == null) {
            f = new NameForms(this);
            forms = f;
        }
        return f;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Name)) {
            return false;
        }
        Name other = (Name) o;
        return data.equals(other.data) && language == other.language && script == other.script
                && entityType == other.entityType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(data, language, script, entityType);
    }
}
