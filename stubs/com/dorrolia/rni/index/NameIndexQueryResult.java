// Stand-in for the name library's com.dorrolia.rni.index.NameIndexQueryResult: a found name and its
// match score. Results sort best first; equal results are those with equal name and score.
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;

import java.util.Objects;

public class NameIndexQueryResult implements Comparable<NameIndexQueryResult> {
    private final Name name;
    private final double matchScore;

    public NameIndexQueryResult(Name name, double matchScore) {
        this.name = name;
        this.matchScore = matchScore;
    }

    public Name getName() {
        return name;
    }

    public double getMatchScore() {
        return matchScore;
    }

    @Override
    public int compareTo(NameIndexQueryResult other) {
        int byScore = Double.compare(other.matchScore, matchScore);
        return byScore != 0 ? byScore : name.getData().compareTo(other.name.getData());
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof NameIndexQueryResult)) {
            return false;
        }
        NameIndexQueryResult other = (NameIndexQueryResult) o;
        return name.equals(other.name) && Double.compare(matchScore, other.matchScore) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, matchScore);
    }
}
