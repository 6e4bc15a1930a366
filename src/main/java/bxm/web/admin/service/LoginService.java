package bxm.web.admin.service;

import bxm.common.util.StringUtils;
import bxm.dft.context.SimpleSystemHeader;
import bxm.request.InvalidRequestMessageException;
import bxm.web.admin.endpoint.interceptor.WebAdminLoginInterceptor;
import bxm.web.admin.service.dto.LoginInfo;

import java.lang.ref.WeakReference;

import javax.servlet.http.HttpSession;

/**
 * Web Admin 로그인: stores the user and domain id in the session under the names that
 * WebAdminLoginInterceptor reads.
 */
public class LoginService {

    @SuppressWarnings("unchecked")
    public LoginInfo login(LoginInfo loginInfo, SimpleSystemHeader header) throws InvalidRequestMessageException {

        if (StringUtils.isEmpty(loginInfo.getUserId()) || StringUtils.isEmpty(loginInfo.getDomainId())) {
            throw new InvalidRequestMessageException("Login needs a user id and a domain id");
        }

        // The endpoint puts the session into the header only as a weak reference.
        HttpSession session = ((WeakReference<HttpSession>) header.getDataContainer().get("__HTTP_SESSION__")).get();
        session.setAttribute(WebAdminLoginInterceptor.sessionUserId, loginInfo.getUserId());
        session.setAttribute(WebAdminLoginInterceptor.sessionDomainId, loginInfo.getDomainId());

        return loginInfo;
    }
}
