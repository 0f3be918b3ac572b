// Stand-in for the translation library's com.dorrolia.rnt.ITranslator: translates names from one
// text domain to another.
package com.dorrolia.rnt;

import java.util.List;

public interface ITranslator {
    /**
     * The translations of the name, best first.
     */
    List<TranslationResult> translate(ITranslatable name) throws RNTException;

    void close();
}
