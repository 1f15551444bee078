/*
 * Describes one subscribed data node as JAXB reads it from a DataNode element by field access: its
 * Name and an optional nested DataChangeFilter element.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "DataNode")
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUASubscriptionDataNodeConfig {

	@XmlElement(name = "Name")
	private String name;
	/**
	 * Left null when the DataNode element has no DataChangeFilter child.
	 */
	@XmlElement(name = "DataChangeFilter")
	private OPCUADataChangeFilterConfig dataChangeFilter;

	public OPCUASubscriptionDataNodeConfig() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public OPCUADataChangeFilterConfig getDataChangeFilter() {
		return dataChangeFilter;
	}

	public void setDataChangeFilter(OPCUADataChangeFilterConfig dataChangeFilter) {
		this.dataChangeFilter = dataChangeFilter;
	}

}
