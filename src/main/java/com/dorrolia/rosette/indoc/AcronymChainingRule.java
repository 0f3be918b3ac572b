package com.dorrolia.rosette.indoc;

import java.util.List;

/**
 * Chains a one-token candidate of at least two chars to an entity of two or more tokens whose
 * initials spell it, ignoring case: "IBM" chains to "International Business Machines".
 */
public class AcronymChainingRule implements ChainingRule {

    @Override
    public boolean isChainable(Entity entity, Entity candidate) {
        List<String> candidateTokens = candidate.getTokens();
        List<String> entityTokens = entity.getTokens();
        if (candidateTokens.size() != 1 || entityTokens.size() < 2) {
            return false;
        }
        String acronym = candidateTokens.get(0);
        if (acronym.length() < 2) {
            return false;
        }
        StringBuilder initials = new StringBuilder();
        for (String token : entityTokens) {
            if (!token.isEmpty()) {
                initials.append(token.charAt(0));
            }
        }
        return acronym.equalsIgnoreCase(initials.toString());
    }
}
