// Stand-in for the name library's com.dorrolia.rni.match.Entity: an entity record of a name index.
package com.dorrolia.rni.match;

public class Entity {
    private String uid;
    private int entityType;
    private String associatedData;

    public String getUID() {
        return uid;
    }

    public void setUID(String uid) {
        this.uid = uid;
    }

    public int getEntityType() {
        return entityType;
    }

    public void setEntityType(int entityType) {
        this.entityType = entityType;
    }

    public String getAssociatedData() {
        return associatedData;
    }

    public void setAssociatedData(String associatedData) {
        this.associatedData = associatedData;
    }
}
