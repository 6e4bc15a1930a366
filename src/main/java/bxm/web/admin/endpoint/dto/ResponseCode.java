package bxm.web.admin.endpoint.dto;

/**
 * Code and description that the endpoint answers in place of service data, e.g. 104 "Session Expired".
 */
public class ResponseCode {

	private int code;
	private String desc;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
