/*
 * Filters directory entries by name, accepting one only when the whole name matches the regex; the
 * directory argument is ignored.
 */
package app.encode;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

public final class PatternFilter implements FilenameFilter {
    public final Pattern pattern;

    public PatternFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File file, String name) {
        return pattern.matcher(name).matches();
    }
}
