package net.garvolor.filter;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.StringUtils;

/**
 * Plain substring matching: "/static/" matches any URL that contains it anywhere before the query
 * string, not only as a prefix.
 */
public class RiseContainMatcher implements UrlPatternMatcherStrategy {

    private List<String> patternList = new ArrayList<>();


    public boolean matches(final String url) {
        boolean contain = false;
        // The query string takes no part.
        String path = url.split("\\?")[0];
        for (String pattern : this.patternList) {
            if (path.contains(pattern)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    /**
     * Parsed like the Ant matcher: comma-separated, blanks skipped, entries trimmed and appended
     * to earlier calls.
     */
    public void setPattern(String pattern) {
        String[] parts = pattern.split(",");
        for (String s : parts) {
            if (StringUtils.hasText(s)) {
                this.patternList.add(s.trim());
            }
        }
    }
}
