/*
 * Carries the user id and domain id of a login; LoginService rejects it when either is null or
 * empty.
 */
package bxm.web.admin.service.dto;

/**
 * 로그인 사용자 정보
 */
public class LoginInfo {

    private String userId;
    private String domainId;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }
}
