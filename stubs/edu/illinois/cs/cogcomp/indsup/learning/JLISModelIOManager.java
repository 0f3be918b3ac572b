// Stand-in for JLISModelIOManager of the Illinois cogcomp structured-learning library (JLIS), not served by any
// registry.
package edu.illinois.cs.cogcomp.indsup.learning;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes a model to a file with plain Java serialization.
 */
public class JLISModelIOManager {

    public void saveModel(IJLISModel model, String filename) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(filename)))) {
            out.writeObject(model);
        }
    }
}
