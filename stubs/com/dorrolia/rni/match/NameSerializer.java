// Stand-in for the name library's com.dorrolia.rni.match.NameSerializer: a name to bytes and back.
// Format: UTF-8 data, language and script names, each after an int length, then the int entity
// type; bytes after that are ignored.
package com.dorrolia.rni.match;

import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class NameSerializer {

    public byte[] nameToBytes(Name name) {
        byte[] data = name.getData().getBytes(StandardCharsets.UTF_8);
        byte[] language = name.getLanguage().name().getBytes(StandardCharsets.UTF_8);
        byte[] script = name.getScript().name().getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(16 + data.length + language.length + script.length);
        out.putInt(data.length).put(data);
        out.putInt(language.length).put(language);
        out.putInt(script.length).put(script);
        out.putInt(name.getEntityType());
        return out.array();
    }

    public Name bytesToName(byte[] bytes) {
        ByteBuffer in = ByteBuffer.wrap(bytes);
        String data = string(in);
        LanguageCode language = LanguageCode.valueOf(string(in));
        ISO15924 script = ISO15924.valueOf(string(in));
        return new Name(data, language, script, in.getInt());
    }

    private static String string(ByteBuffer in) {
        byte[] b = new byte[in.getInt()];
        in.get(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
