/*
 * Holds the JAXB-bound settings for one data subscription. A DataSubscriptionConfig root element's
 * pattern attribute and child elements map straight onto the fields, which have plain accessors.
 * Pattern defaults to Subscribe and timestamp origin to Adapter when the XML leaves them out. The
 * nested enums add lenient string parsing: they trim input and ignore case, log and fall back to
 * the default on unknown text, and return null for null or blank input.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "DataSubscriptionConfig")
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUASubscriptionConfig {

	/**
	 * Static so that the nested enums' fromValue methods can log through it.
	 */
	static Logger _logger = LoggerFactory.getLogger(OPCUASubscriptionConfig.class);

	@XmlAttribute(name = "pattern")
	private PatternType pattern = PatternType.Subscribe;
	@XmlElement(name = "Name")
	private String name;
	@XmlElement(name = "PublishingInterval")
	private int publishingInterval;
	@XmlElement(name = "DataChangeFilter")
	private OPCUADataChangeFilterConfig dataChangeFilter;
	@XmlElement(name = "DataNode")
	private List<OPCUASubscriptionDataNodeConfig> dataNodes;
	@XmlElement(name = "TimestampOrigin")
	private TimestampOrigin timestampOrigin = TimestampOrigin.Adapter;

	public OPCUASubscriptionConfig() {
	}

	public PatternType getPattern() {
		return pattern;
	}

	public void setPattern(PatternType pattern) {
		this.pattern = pattern;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPublishingInterval() {
		return publishingInterval;
	}

	public void setPublishingInterval(int publishingInterval) {
		this.publishingInterval = publishingInterval;
	}

	public OPCUADataChangeFilterConfig getDataChangeFilter() {
		return dataChangeFilter;
	}

	public void setDataChangeFilter(OPCUADataChangeFilterConfig dataChangeFilter) {
		this.dataChangeFilter = dataChangeFilter;
	}

	public List<OPCUASubscriptionDataNodeConfig> getDataNodes() {
		return dataNodes;
	}

	public void setDataNodes(List<OPCUASubscriptionDataNodeConfig> dataNodes) {
		this.dataNodes = dataNodes;
	}

	public TimestampOrigin getTimestampOrigin() {
		return timestampOrigin;
	}

	public void setTimestampOrigin(TimestampOrigin timestampOrigin) {
		this.timestampOrigin = timestampOrigin;
	}

	/**
	 * An enumeration that specifies which pattern to use for the subscription.
	 */
	@XmlType(name = "pattern")
	@XmlEnum
	public static enum PatternType {
		Subscribe, Pull;

		/**
		 * Returns the constant's exact name, such as "Pull", which fromValue parses back to the
		 * same constant.
		 */
		public String value() {
			return name();
		}

		/**
		 * " PULL " trims and lowercases to "pull" and gives Pull, while "poll" logs a warning and
		 * gives Subscribe. Null or "  " gives null instead of the default, so callers must handle
		 * null.
		 */
		public static PatternType fromValue(String patternType) {
			if (patternType != null && !patternType.trim().isEmpty())
				switch (patternType.trim().toLowerCase()) {
				case "subscribe":
					return Subscribe;
				case "pull":
					return Pull;
				default:
					_logger.warn(Messages.getString("OPCUASubscriptionConfig.invalid_pattern_type", patternType));
					return Subscribe;
				}
			return null;
		}
	}

	/**
	 * An enumeration that specifies which timestamp to use for the data point.
	 */
	@XmlType(name = "timestamp")
	@XmlEnum
	public static enum TimestampOrigin {
		Adapter, Server, Source;

		public String value() {
			return name();
		}

		/**
		 * " Server " gives Server, while "device" logs a warning and gives Adapter. Blank or null
		 * input gives null.
		 */
		public static TimestampOrigin fromValue(String timestampOrigin) {
			if (timestampOrigin != null && !timestampOrigin.trim().isEmpty())
				switch (timestampOrigin.trim().toLowerCase()) {
				case "adapter":
					return Adapter;
				case "server":
					return Server;
				case "source":
					return Source;
				default:
					_logger.warn(Messages.getString("OPCUASubscriptionConfig.invalid_timestamp_origin", timestampOrigin));
					return Adapter;
				}
			return null;
		}
	}

}
