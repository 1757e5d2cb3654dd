package net.garvolor.filter;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

/**
 * CAS URL-matching strategy. A URL matches when any configured Ant-style pattern matches its part
 * before the query string. With no patterns set, nothing matches.
 */
public class RiseAntPathMatcher implements UrlPatternMatcherStrategy {

    private List<String> patternList = new ArrayList<>();

    private AntPathMatcher matcher = new AntPathMatcher();

    public boolean matches(final String url) {
        boolean contain = false;
        // The query string takes no part.
        String path = url.split("\\?")[0];
        for (String pattern : this.patternList) {
            if (this.matcher.match(pattern, path)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    public void setPattern(String pattern) {
        String[] parts = pattern.split(",");
        for (String s : parts) {
            if (StringUtils.hasText(s)) {
                this.patternList.add(s.trim());
            }
        }
    }
}
