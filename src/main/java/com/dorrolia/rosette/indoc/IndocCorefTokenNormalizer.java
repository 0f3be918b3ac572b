package com.dorrolia.rosette.indoc;

import com.dorrolia.util.LanguageCode;

/**
 * Normalizes a mention token before the chaining rules compare tokens.
 */
public interface IndocCorefTokenNormalizer {

    String normalize(String token, LanguageCode langCode);
}
