/*
 * Holds the client settings that JAXB reads from XML: the root element OPCUAClientConfig maps each
 * named child element straight onto a private field, because field access is chosen, so the class
 * needs no setters. Repeated DataNode and DataSubscriptionConfig elements collect into the two
 * lists in document order. Nothing here checks or defaults the strings, so an absent element
 * leaves its getter returning null.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "OPCUAClientConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUAClientConfig {

	@XmlElement(name = "ServerUri")
	private String serverUri;
	@XmlElement(name = "AppName")
	private String appName;
	@XmlElement(name = "AppUri")
	private String appUri;
	@XmlElement(name = "ProductUri")
	private String productUri;
	@XmlElement(name = "SecurityMode")
	private String securityMode;
	@XmlElement(name = "KeyStore")
	private String keyStore;
	@XmlElement(name = "KeyStorePassword")
	private String keyStorePassword;
	@XmlElement(name = "UserName")
	private String userName;
	@XmlElement(name = "Password")
	private String password;
	@XmlElement(name = "SessionName")
	private String sessionName;
	@XmlElement(name = "DataNode")
	private List<OPCUADataNodeConfig> dataNodes = new ArrayList<>();
	@XmlElement(name = "DataSubscriptionConfig")
	private List<OPCUASubscriptionConfig> dataSubscriptionConfigs = new ArrayList<>();

	public String getServerUri() {
		return serverUri;
	}

	public String getAppName() {
		return appName;
	}

	public String getAppUri() {
		return appUri;
	}

	public String getProductUri() {
		return productUri;
	}

	public String getSecurityMode() {
		return securityMode;
	}

	public String getKeyStore() {
		return keyStore;
	}

	public String getKeyStorePassword() {
		return keyStorePassword;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getSessionName() {
		return sessionName;
	}

	/**
	 * Returns the field itself, not a copy, so changes made by callers alter this config.
	 */
	public List<OPCUADataNodeConfig> getDataNodes() {
		return dataNodes;
	}

	public List<OPCUASubscriptionConfig> getDataSubscriptionConfigs() {
		return dataSubscriptionConfigs;
	}

}
