/*
 * Fixed map from a category name to its tag list, filled by the constructor with three entries.
 * Arrays.asList lists are fixed-size, so adding to them throws.
 */
package app.auth2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class CategoryTags extends HashMap<String, List<String>> {

    public CategoryTags() {
        put("camera", Arrays.asList("4k")); //NON-NLS
        put("car", Arrays.asList("static", "tagging", "mng", "lite")); //NON-NLS
        put("tags", Arrays.asList("audio", "video", "photo", "lansator")); //NON-NLS
    }
}
