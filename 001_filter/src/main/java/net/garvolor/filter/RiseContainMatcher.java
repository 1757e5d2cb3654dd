/*
 * Tells a CAS client whether a URI contains any entry of a comma-separated list set through
 * setPattern, as a plain substring. The query string is cut off first, so "/app/login.html?x=1"
 * matches the entry "login".
 */
package net.garvolor.filter;

import java.util.ArrayList;
import java.util.List;

import org.jasig.cas.client.authentication.UrlPatternMatcherStrategy;
import org.springframework.util.StringUtils;

/**
 * 判断uri是否包含某个指定字符串
 *
 */
public class RiseContainMatcher implements UrlPatternMatcherStrategy {

	private List<String> patternList = new ArrayList<String>();

	@Override
	public boolean matches(final String uri) {
		boolean contain = false;
		// 查询串不参与比较
		String path = uri.split("\\?")[0];
		for (String pattern : patternList) {
			if (path.contains(pattern)) {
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
