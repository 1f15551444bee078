/*
 * Holds the data change filter settings (trigger, deadband type and deadband value) that JAXB
 * reads from the attributes of a DataChangeFilter element by direct field access. When an
 * attribute is absent, the field initializers stay in effect, so the trigger defaults to
 * StatusValue and the deadband type to None. Each nested enum has a fromValue method that parses
 * text without regard to case. Unknown text is logged and mapped to a fallback value, and null or
 * blank text gives null.
 */
package com.ge.dspmicro.machineadapter.opcua.impl.config;

import com.ge.dspmicro.machineadapter.opcua.impl.util.Messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@XmlRootElement(name = "DataChangeFilter")
@XmlAccessorType(XmlAccessType.FIELD)
public class OPCUADataChangeFilterConfig {

	/**
	 * Both nested enums use this logger to report values they do not recognise.
	 */
	static Logger _logger = LoggerFactory.getLogger(OPCUADataChangeFilterConfig.class);

	@XmlAttribute(name = "trigger")
	private TriggerType trigger = TriggerType.StatusValue;
	@XmlAttribute(name = "deadbandType")
	private DeadbandType deadbandType = DeadbandType.None;
	@XmlAttribute(name = "deadbandValue")
	private double deadbandValue;

	public OPCUADataChangeFilterConfig() {
	}

	public TriggerType getTrigger() {
		return trigger;
	}

	public void setTrigger(TriggerType trigger) {
		this.trigger = trigger;
	}

	public DeadbandType getDeadbandType() {
		return deadbandType;
	}

	public void setDeadbandType(DeadbandType deadbandType) {
		this.deadbandType = deadbandType;
	}

	public double getDeadbandValue() {
		return deadbandValue;
	}

	public void setDeadbandValue(double deadbandValue) {
		this.deadbandValue = deadbandValue;
	}

	@XmlType(name = "deadbandType")
	@XmlEnum
	public static enum DeadbandType {
		None, Absolute, Percent;

		public String value() {
			return name();
		}

		public static DeadbandType fromValue(String deadbandType) {
			// Null or blank input skips the switch and returns null; other input is trimmed and
			// lower-cased, so " Percent " maps to Percent.
			if (deadbandType != null && !deadbandType.trim().isEmpty())
				switch (deadbandType.trim().toLowerCase()) {
				case "none":
					return None;
				case "absolute":
					return Absolute;
				case "percent":
					return Percent;
				// Unrecognised text such as "relative" is logged and treated as None instead of
				// raising an error.
				default:
					_logger.warn(Messages.getString("OPCUADataChangeFilterConfig.invalid_deadband_type", deadbandType));
					return None;
				}
			return null;
		}
	}

	/**
	 * An enumeration that specifies what field in a monitored item notification 
	 * causes the notification to be reported.
	 */
	@XmlType(name = "triggerType")
	@XmlEnum
	public static enum TriggerType {
		Status, StatusValue, StatusValueTimestamp;

		public String value() {
			return name();
		}

		public static TriggerType fromValue(String triggerType) {
			if (triggerType != null && !triggerType.trim().isEmpty())
				switch (triggerType.trim().toLowerCase()) {
				case "status":
					return Status;
				case "statusvalue":
					return StatusValue;
				case "statusvaluetimestamp":
					return StatusValueTimestamp;
				// Unknown trigger text falls back to StatusValue, which is also the field's
				// default.
				default:
					_logger.warn(Messages.getString("OPCUADataChangeFilterConfig.invalid_trigger_type", triggerType));
					return StatusValue;
				}
			return null;
		}
	}

}
