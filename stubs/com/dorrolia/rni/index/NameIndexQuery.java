// Stand-in for the name library's com.dorrolia.rni.index.NameIndexQuery: a name to search for and
// the limits of the search. Of the filters only the entity-type test can be set.
package com.dorrolia.rni.index;

import com.dorrolia.rni.match.Name;
import com.dorrolia.util.ISO15924;
import com.dorrolia.util.LanguageCode;
import com.dorrolia.util.TextDomain;

import java.util.Collection;

public class NameIndexQuery {
    private final Name name;
    private int maximumResultsToReturn = 50;
    private int maximumNamesToCheck = 100;
    private int maximumNamesToConsider = 1000;
    private double minimumScoreToCheck;
    private double nameDataMinimumMatchScore;
    private boolean testEntityType;

    public NameIndexQuery(Name name) {
        this.name = name;
    }

    public Name getName() {
        return name;
    }

    public int getMaximumResultsToReturn() {
        return maximumResultsToReturn;
    }

    public void setMaximumResultsToReturn(int maximumResultsToReturn) {
        this.maximumResultsToReturn = maximumResultsToReturn;
    }

    public int getMaximumNamesToCheck() {
        return maximumNamesToCheck;
    }

    public void setMaximumNamesToCheck(int maximumNamesToCheck) {
        this.maximumNamesToCheck = maximumNamesToCheck;
    }

    public int getMaximumNamesToConsider() {
        return maximumNamesToConsider;
    }

    public void setMaximumNamesToConsider(int maximumNamesToConsider) {
        this.maximumNamesToConsider = maximumNamesToConsider;
    }

    public double getMinimumScoreToCheck() {
        return minimumScoreToCheck;
    }

    public void setMinimumScoreToCheck(double minimumScoreToCheck) {
        this.minimumScoreToCheck = minimumScoreToCheck;
    }

    public double getNameDataMinimumMatchScore() {
        return nameDataMinimumMatchScore;
    }

    public void setNameDataMinimumMatchScore(double nameDataMinimumMatchScore) {
        this.nameDataMinimumMatchScore = nameDataMinimumMatchScore;
    }

    /** Queries always match on the name data. */
    public boolean isTestNameData() {
        return true;
    }

    public boolean isTestEntityType() {
        return testEntityType;
    }

    public void setTestEntityType(boolean testEntityType) {
        this.testEntityType = testEntityType;
    }

    public boolean isTestNameUID() {
        return false;
    }

    public boolean isTestEntityUID() {
        return false;
    }

    public boolean isTestNameExtra() {
        return false;
    }

    public boolean isTestNamePrimary() {
        return false;
    }

    public boolean isTestTargetNameLanguage() {
        return false;
    }

    public boolean isTestTargetNameScript() {
        return false;
    }

    public boolean isTestTargetNameDomain() {
        return false;
    }

    /** No target language is set (see isTestTargetNameLanguage). */
    public LanguageCode getTargetNameLanguage() {
        return null;
    }

    public ISO15924 getTargetNameScript() {
        return null;
    }

    public Collection<TextDomain> getTargetNameDomains() {
        return null;
    }
}
