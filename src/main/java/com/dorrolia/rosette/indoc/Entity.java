/*
 * Carries a mention's token list, language code and entity type to the chaining rules, which read
 * them through the getters. The constructor keeps the list it is given, so any change a caller
 * makes to that list later shows through getTokens.
 */
package com.dorrolia.rosette.indoc;

import com.dorrolia.util.LanguageCode;

import java.util.List;

/**
 * One entity mention as the coreference rules see it: its tokens, language and entity type.
 */
public class Entity {
    private final List<String> tokens;
    private final LanguageCode langCode;
    private final String entityType;

    public Entity(List<String> tokens, LanguageCode langCode, String entityType) {
        this.tokens = tokens;
        this.langCode = langCode;
        this.entityType = entityType;
    }

    public List<String> getTokens() {
        return tokens;
    }

    public LanguageCode getLangCode() {
        return langCode;
    }

    public String getEntityType() {
        return entityType;
    }

    @Override
    public String toString() {
        return "Entity{tokens=" + tokens + ", langCode=" + langCode + ", entityType=" + entityType + "}";
    }
}
