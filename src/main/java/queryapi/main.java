/*
 * Prints the whole string unchanged, because the substring spans its full length.
 */
package queryapi;

import java.io.FileNotFoundException;
import java.io.IOException;

public class main {
    public static void main(String[] args) throws FileNotFoundException, IOException {
          System.out.println("sasd".substring(0,"sasd".length()));
    }
}
