// Stand-in for the name library's com.dorrolia.rni.index.internal.IndexFields: the name index
// fields, with the same field names as the project's RESRNIField.
package com.dorrolia.rni.index.internal;

public enum IndexFields {
    NAME_STORE("bt_rni_Name_Store"),
    ENTITY_KEY_FIELD("entityKey"),
    ENTITY_ASSOCIATED_DATA_FIELD("entityData"),
    ENTITY_TYPE_FIELD("entityType"),
    NAME_ENTITY_UID_FIELD("bt_rni_Name_EntityUID"),
    NAME_EXTRA_FIELD("bt_rni_Name_Extra"),
    NAME_INDEX_FIELD("bt_rni_NameHRK_encodedName"),
    NAME_INDEX_FIELD2("bt_rni_NameHRK_encodedName2"),
    NAME_INDEX_FIELD3("bt_rni_NameHRK_encodedName3"),
    NAME_INDEX_FIELD4("bt_rni_NameHRK_encodedName4"),
    NAME_INDEX_FIELD5("bt_rni_NameHRK_encodedName5"),
    NAME_INDEX_FIELD6("bt_rni_NameHRK_encodedName6"),
    NAME_KEY_FIELD("bt_rni_Name_UID"),
    NAME_LANGUAGE_FIELD("bt_rni_Name_Language"),
    NAME_PRIMARY_FIELD("bt_rni_Name_isPrimary"),
    NAME_SCRIPT_FIELD("bt_rni_Name_Script"),
    NAME_ORIGIN_LANGUAGE_FIELD("bt_rni_Name_LanguageOfOrigin"),
    NAME_ENTITY_TYPE_FIELD("bt_rni_Name_EntityType"),
    ORIGINAL_NAME_FIELD("bt_rni_NameHRK_originalName"),
    KEY_BIGRAMS_FIELD("bt_rni_NameHRK_keyBigrams"),
    NORMALIZED_DATA_FIELD("bt_rni_Name_NormalizedData"),
    TRANSLATED_DATA_FIELD("bt_rni_NameHRK_translatedName"),
    FOUND_INITIALS_FIELD("bt_rni_NameHRK_foundInitials"),
    DERIVED_INITIALS_FIELD("bt_rni_NameHRK_derivedInitials"),
    INDEX_INITIALISM_FIELD("bt_rni_NameHRK_indexInitialism"),
    QUERY_INITIALISM_FIELD("bt_rni_NameHRK_queryInitialism"),
    COMPLETED_DATA_FIELD("bt_rni_Name_CompletedData"),
    TOKEN_OVERRIDES_FIELD("bt_rni_Name_TokenOverrides"),
    FULLNAME_OVERRIDES_FIELD("bt_rni_Name_FullnameOverrides"),
    NAME_CLIENT_DATA_FIELD("bt_rni_name");

    /** The fields of the metaphone keys of the name alternatives. */
    public static final IndexFields[] NAME_INDEX_FIELDS = {
        NAME_INDEX_FIELD, NAME_INDEX_FIELD2, NAME_INDEX_FIELD3, NAME_INDEX_FIELD4, NAME_INDEX_FIELD5, NAME_INDEX_FIELD6
    };

    private final String fieldName;

    IndexFields(String fieldName) {
        this.fieldName = fieldName;
    }

    public String fieldName() {
        return fieldName;
    }
}
