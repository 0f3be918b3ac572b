// Stand-in for the vendor's com.dorrolia.internal.util.ISO15924Utils: the script of a string,
// from the Unicode scripts of its letters (ICU4J UScript).
package com.dorrolia.internal.util;

import com.dorrolia.util.ISO15924;
import com.ibm.icu.lang.UScript;

import java.util.EnumMap;
import java.util.Map;

public final class ISO15924Utils {
    private ISO15924Utils() {
    }

    /**
     * The script most of the string's letters are in. Characters of no particular script (spaces,
     * digits, punctuation, combining marks) are ignored; a string with none else is Zyyy. Han
     * written together with kana is Japanese (Jpan), as is kana alone. Scripts without an
     * ISO15924 constant count as Zzzz.
     */
    public static ISO15924 scriptForString(CharSequence text) {
        Map<ISO15924, Integer> counts = new EnumMap<ISO15924, Integer>(ISO15924.class);
        boolean kana = false;
        for (int i = 0; i < text.length(); ) {
            int cp = Character.codePointAt(text, i);
            i += Character.charCount(cp);
            int script = UScript.getScript(cp);
            if (script == UScript.COMMON || script == UScript.INHERITED) {
                continue;
            }
            ISO15924 code;
            if (script == UScript.HIRAGANA || script == UScript.KATAKANA) {
                kana = true;
                code = ISO15924.Jpan;
            } else {
                code = toISO15924(script);
            }
            Integer n = counts.get(code);
            counts.put(code, n == null ? 1 : n + 1);
        }
        if (kana && counts.containsKey(ISO15924.Hani)) {
            counts.put(ISO15924.Jpan, counts.get(ISO15924.Jpan) + counts.remove(ISO15924.Hani));
        }
        ISO15924 best = ISO15924.Zyyy;
        int bestCount = 0;
        for (Map.Entry<ISO15924, Integer> e : counts.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    private static ISO15924 toISO15924(int script) {
        try {
            return ISO15924.valueOf(UScript.getShortName(script));
        } catch (IllegalArgumentException e) {
            return ISO15924.Zzzz;
        }
    }
}
