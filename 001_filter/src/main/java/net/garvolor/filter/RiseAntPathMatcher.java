/*
 * Tells a CAS client whether a URL matches any entry in a comma-separated list of Ant-style
 * patterns. setPattern fills the list, and matches tests the path part of the URL against each
 * entry until one hits.
 */
package net.garvolor.filter;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.StringUtils;

public class RiseAntPathMatcher implements UrlPatternMatcherStrategy {

    private List<String> patternList = new ArrayList<String>();
    private AntPathMatcher matcher = new AntPathMatcher();

    @Override
    public boolean matches(final String url) {
        boolean contain = false;
        // 查询串不参与比较
        String path = url.split("\\?")[0];
        for (String pattern : patternList) {
            if (matcher.match(pattern, path)) {
                contain = true;
                break;
            }
        }
        return contain;
    }

    @Override
    public void setPattern(final String pattern) {
        String[] ss = pattern.split(",");
        for (String s : ss) {
            if (StringUtils.hasText(s)) {
                patternList.add(s.trim());
            }
        }
    }

}
