package com.dorrolia.rosette.indoc;

import com.dorrolia.util.LanguageCode;

import java.util.Locale;

/**
 * Lower-cases the token with the root locale; the language is not used.
 */
public class LowerCaseNormalizer implements IndocCorefTokenNormalizer {

    @Override
    public String normalize(String token, LanguageCode langCode) {
        return token.toLowerCase(Locale.ROOT);
    }
}
