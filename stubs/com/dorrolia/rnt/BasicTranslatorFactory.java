// Stand-in for the translation library's com.dorrolia.rnt.BasicTranslatorFactory: makes the Han to
// Latin (Hanyu Pinyin) name translator.
package com.dorrolia.rnt;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.NEConstants;
import com.dorrolia.util.TextDomain;
import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.util.ULocale;

import java.util.ArrayList;
import java.util.List;

public final class BasicTranslatorFactory {
    private BasicTranslatorFactory() {
    }

    public static ITranslator create(TextDomain source, TextDomain target) throws RNTException {
        if (source.getScript() != ISO15924.Hani || target.getScript() != ISO15924.Latn) {
            throw new RNTException("No translator from " + source + " to " + target);
        }
        final String sourceLanguage = source.getLanguage().ISO639_3();
        final String targetLanguage = target.getLanguage().ISO639_3();
        return new ITranslator() {
            @Override
            public List<TranslationResult> translate(ITranslatable name) throws RNTException {
                List<String> translations = DictionaryService.lookup(sourceLanguage, targetLanguage,
                        name.getEntityType(), name.getData());
                if (translations == null) {
                    translations = new ArrayList<String>();
                    for (String form : Romanizer.romanize(name.getData(), NEConstants.isPERSON(name.getEntityType()))) {
                        translations.add(UCharacter.toTitleCase(ULocale.ROOT, form, null));
                    }
                }
                List<TranslationResult> results = new ArrayList<TranslationResult>();
                for (String translation : translations) {
                    results.add(new TranslationResult(translation));
                }
                return results;
            }

            @Override
            public void close() {
            }
        };
    }
}
