package bxm.web.admin.endpoint.interceptor;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Servlet Interceptor 설정
 */
public interface IEndpointInterceptor {

    /**
     * Endpoint 서비스 Proxy 전처리 (Interceptor)
     *
     */
    void doPreProcess(ServletContext context, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception;

    /**
     * Endpoint 서비스 Proxy 후처리 (Interceptor)
     *
     */
    void doPostProcess(ServletContext context, HttpServletRequest request, HttpServletResponse response, HttpSession session) throws Exception;

}
