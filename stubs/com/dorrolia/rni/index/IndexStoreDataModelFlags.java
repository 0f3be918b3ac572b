// Stand-in for the name library's com.dorrolia.rni.index.IndexStoreDataModelFlags: what a name index
// store keeps. The stores made here keep names only, without entities or name extras.
package com.dorrolia.rni.index;

public class IndexStoreDataModelFlags {

    public boolean isStoringEntities() {
        return false;
    }

    public boolean isIndexingNameExtra() {
        return false;
    }
}
