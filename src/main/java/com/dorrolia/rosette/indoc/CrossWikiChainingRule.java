package com.dorrolia.rosette.indoc;

import com.dorrolia.rosette.RosetteRuntimeException;
import com.google.common.base.Joiner;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Sets;
import com.google.common.collect.SetMultimap;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chains two mentions whose surface forms (tokens joined with spaces) name the same target in an
 * alias dictionary: one is listed as an alias of the other, or both are aliases of one target.
 * The dictionary is a UTF-8 file of lines {@code alias<TAB>target}; later columns and blank lines
 * are ignored, and names are compared without case. Used for both the crosswiki dictionary and
 * the redirects list.
 */
public class CrossWikiChainingRule implements ChainingRule {
    private static final Logger LOG = LoggerFactory.getLogger(CrossWikiChainingRule.class);

    /** Lower-cased alias to its lower-cased targets. */
    private final SetMultimap<String, String> targets = HashMultimap.create();

    public CrossWikiChainingRule(File dictionary) {
        try {
            for (String line : Files.readLines(dictionary, StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t");
                if (fields.length >= 2) {
                    targets.put(normalize(fields[0]), normalize(fields[1]));
                }
            }
        } catch (IOException e) {
            throw new RosetteRuntimeException("Cannot read " + dictionary.getPath(), e);
        }
        LOG.debug("Loaded {} aliases from {}", targets.size(), dictionary.getPath());
    }

    @Override
    public boolean isChainable(Entity entity, Entity candidate) {
        return !Sets.intersection(names(entity), names(candidate)).isEmpty();
    }

    /** The surface form and every target it is an alias of. */
    private Set<String> names(Entity entity) {
        String surfaceForm = normalize(Joiner.on(' ').join(entity.getTokens()));
        Set<String> names = Sets.newHashSet(targets.get(surfaceForm));
        names.add(surfaceForm);
        return names;
    }

    private static String normalize(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }
}
