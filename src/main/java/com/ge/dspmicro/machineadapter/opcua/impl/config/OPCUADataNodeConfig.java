/*
 * One DataNode entry nested in the client XML: JAXB fills the Name and NodeId child elements
 * straight into fields, and the getters return null for an absent element.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUADataNodeConfig {

	@XmlElement(name = "Name")
	private String name;
	@XmlElement(name = "NodeId")
	private String nodeId;

	public String getName() {
		return name;
	}

	public String getNodeId() {
		return nodeId;
	}

}
