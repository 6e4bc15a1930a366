/*
 * Gatekeeps Web Admin requests by requiring a logged-in session before the endpoint runs.
 * doPreProcess lets any URI ending in "/login" through unchecked, and for every other URI it
 * throws SessionInvalidException unless both the user id and the domain id session attributes are
 * non-empty. doPostProcess does nothing.
 */
package bxm.web.admin.endpoint.interceptor;

import bxm.common.util.StringUtils;
import bxm.web.admin.endpoint.SessionInvalidException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web Admin 접근 시, 사용자 로그인 검사 Interceptor
 */
public class WebAdminLoginInterceptor implements IEndpointInterceptor {

    Logger logger = LoggerFactory.getLogger(WebAdminLoginInterceptor.class);
    /**
     * These attribute names must match the keys the login step stores in the session, or every
     * later request fails the check.
     */
    public static final String sessionUserId = "webAdmin_user_id";
    public static final String sessionDomainId = "webAdmin_domain_id";
    private static String loginUri = "/login";

    @Override
    public void doPreProcess(ServletContext context, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {
        // Suffix match, so both "/login" and "/admin/login" skip the check.
        if (!request.getRequestURI().endsWith(loginUri)) {
            logger.debug("BXM Web Admin Session Check Process Start!");
            String userId = (String) session.getAttribute(sessionUserId);
            String domainId = (String) session.getAttribute(sessionDomainId);

            if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(domainId)) {
                throw new SessionInvalidException("BXM Web Admin Session Invalid");
            }
        }
    }

    @Override
    public void doPostProcess(ServletContext context, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception {

    }
}
