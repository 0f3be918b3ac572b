/*
 * Helpers for named entities from the linguistic analysis. They rebuild an entity's surface text
 * from its tokens, check entity type names against the RLP and RNI type tables, and turn a result
 * access into a list of Mention objects over the annotated text model.
 */
package com.dorrolia.rosette.res.internal.utils;

import com.dorrolia.rlp.AbstractResultAccess;
import com.dorrolia.rlp.RLPNENameMap;
import com.dorrolia.rosette.RosetteRuntimeException;
import com.dorrolia.rosette.dm.internal.Mention;
import com.dorrolia.rosette.dm.internal.TextWrapper;
import com.dorrolia.rosette.dm.tools.AraDmConverter;
import com.dorrolia.util.InvalidNamedEntityTypeNameException;
import com.dorrolia.util.NEConstants;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EntityUtils {
    static final Logger LOG = LoggerFactory.getLogger(EntityUtils.class);

    private EntityUtils() {
    }

    public static String getNormalizedMention(AbstractResultAccess resultAccess, int entityIndex) {

        int[] entities = resultAccess.getNamedEntity();
        int[] tokenOffsets = resultAccess.getTokenOffset();
        // The entity array holds three ints per entity and the token offset array holds two per
        // token. Here the first two entity ints are the start token index and the exclusive end
        // token index.
        int start = entities[3 * entityIndex];
        int end = entities[3 * entityIndex + 1];

        StringBuilder sb = new StringBuilder();
        for (int i = start; i < end; i++) {
            if (i > start) {
                // A space is added only when the character offsets show a gap after the previous
                // token ends. Example: "New" at 0-3 and "York" at 4-8 give "New York", while "O"
                // at 0-1 and "'Neil" at 1-6 give "O'Neil".
                if (tokenOffsets[2 * i] > tokenOffsets[2 * (i - 1) + 1]) {
                    sb.append(' ');
                }
            }
            sb.append(resultAccess.getTokens()[i]);
        }
        return sb.toString();
    }

    public static Set<String> getDefaultEntityTypes() {
        Set<String> result = new HashSet<String>();
        result.add("PERSON");
        return result;
    }

    public static Set<String> parseEntityTypes(String typeString) {
        Set<String> results = new HashSet<String>();
        // Names are split on commas and trimmed, so "PERSON, LOCATION" yields both names. Any name
        // the RLP table rejects aborts the whole parse with a RosetteRuntimeException.
        for (String s : typeString.split(",")) {
            String entityType = s.trim();
            try {
                RLPNENameMap.parse(entityType);
            } catch (InvalidNamedEntityTypeNameException e) {
                throw new RosetteRuntimeException(e);
            }
            results.add(entityType);
        }
        return results;
    }

    public static int parseEntityType(String type) {
        try {
            return RLPNENameMap.parse(type);
        } catch (InvalidNamedEntityTypeNameException e) {
            throw new RosetteRuntimeException(e);
        }
    }

    public static int parseEntityTypeForRNI(String entityType) {
        // An unknown name is only logged and maps to 0, where parseEntityType would throw.
        int rniEntityType = 0;
        try {
            rniEntityType = NEConstants.parse(entityType);
        } catch (InvalidNamedEntityTypeNameException e) {
            LOG.warn(String.format("Unknown rni entity type: %s, %s", entityType, e));
        }
        return rniEntityType;
    }

    public static List<Mention> getMentions(AbstractResultAccess resultAccess) {
        // Converts to the annotated data model first, so both overloads build their mentions the
        // same way.
        return EntityUtils.getMentions(new TextWrapper(AraDmConverter.convert(resultAccess)));
    }

    public static List<Mention> getMentions(TextWrapper tw){
        List<Mention> mentions = Lists.newArrayList();

        // A null mention list gives an empty result. Otherwise one Mention is made per index, and
        // each one wraps the same TextWrapper.
        if(tw.getText().getEntityMentions() != null) {
            for (int i = 0; i < tw.getText().getEntityMentions().size(); i++){
                mentions.add(new Mention(tw, i));
            }
        }
        return mentions;
    }

}
