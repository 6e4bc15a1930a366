/* Stand-in for the framework that the web admin module runs in: the request header read from JSON. */
package bxm.dft.context;

import bxm.request.DefaultSystemHeader;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashMap;
import java.util.Map;

public class SimpleSystemHeader extends DefaultSystemHeader {

	private String uuid;
	private String application;
	private String service;
	private String operation;
	private String langCd;
	private String remoteAddr;
	private final Map<String, Object> dataContainer = new HashMap<String, Object>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getLangCd() {
		return langCd;
	}

	public void setLangCd(String langCd) {
		this.langCd = langCd;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}

	/** Values handed from the endpoint to the service; kept out of the JSON. */
	@JsonIgnore
	public Map<String, Object> getDataContainer() {
		return dataContainer;
	}
}
