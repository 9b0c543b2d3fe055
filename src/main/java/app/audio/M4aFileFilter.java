/*
 * Accepts only files whose names end in ".m4a"; the match is case-sensitive.
 */
package app.audio;

import java.io.File;
import java.io.FileFilter;

public final class M4aFileFilter implements FileFilter {
    @Override
    public final boolean accept(File it) {
        String name = it.getName();
        return name.endsWith(".m4a");
    }
}
