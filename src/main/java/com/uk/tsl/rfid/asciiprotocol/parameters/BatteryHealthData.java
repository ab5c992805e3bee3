/*
 * Parses a space-separated battery health report into typed fields: parse splits the text into
 * tag=value elements, collects them in a map, then looks up fixed tags and converts the numeric
 * ones with StringUtils.parseInt. The input text is kept with the parsed fields, and any field may
 * be null when its tag is absent.
 */
package com.uk.tsl.rfid.asciiprotocol.parameters;

import app.util.StringUtils;

import java.util.HashMap;

public class BatteryHealthData {
	private String batteryStyle;
	private Integer voltage;
	private Integer cycleCount;
	/**
	 * The whole input string given to parse, set only through the private setter.
	 */
	private String rawValue;
	public String getRawValue() {
		return rawValue;
	}

	private Integer designCapacity;
	private Integer fullyChargedCapacity;
	private Integer remainingCapacity;
	private Integer stateOfHealth;
	private void setRawValue(String value)
	{
		rawValue = value;
	}
	/**
	 * The input must not be null, since split is called on it directly; for example "LiPo vo=3700
	 * cc=12" stores style LiPo, vo 3700 and cc 12, while tags such as dc that never appear are
	 * looked up as null.
	 */
	public static BatteryHealthData parse(String value)
	{
		BatteryHealthData outputData = new BatteryHealthData();
		String [] elements = value.split(" ");
		HashMap<String, String> tags = new HashMap<String, String>();
		for (String element : elements) {
			String [] tagandvalue = element.split("=");
			// An element without a tag is taken as the battery style
			String tag = "style";
			String data;
			// Only the first two parts are used, so "a=b=c" stores b under a; when a tag repeats,
			// the later element replaces the earlier one in the map.
			if (tagandvalue.length > 1) {
				tag = tagandvalue[0].trim();
				data = tagandvalue[1].trim();
				tags.put(tag, data);
			}
			else
			{
				// An element like "x=" splits to just "x", so it lands here and is stored as the
				// style.
				if (tagandvalue.length == 1)
				{
					// Skips the empty elements that consecutive spaces produce.
					if (tagandvalue[0].length() > 0)
					{
						data = tagandvalue[0].trim();
						tags.put(tag, data);
					}
					
				}
			}
			
		}
		outputData.setRawValue(value);
		outputData.setBatteryStyle(tags.get("style"));
		outputData.setVoltage(StringUtils.parseInt(tags.get("vo")));
		outputData.setDesignCapacity(StringUtils.parseInt(tags.get("dc")));
		outputData.setFullyChargedCapacity(StringUtils.parseInt(tags.get("fc")));	
		outputData.setRemainingCapacity(StringUtils.parseInt(tags.get("rc")));
		outputData.setCycleCount(StringUtils.parseInt(tags.get("cc")));
		outputData.setStateOfHealth(StringUtils.parseInt(tags.get("sh")));
		return outputData;
	}
	public String getBatteryStyle() {
		return batteryStyle;
	}
	public void setBatteryStyle(String batteryStyle) {
		this.batteryStyle = batteryStyle;
	}
	public Integer getVoltage() {
		return voltage;
	}
	public void setVoltage(Integer voltage) {
		this.voltage = voltage;
	}
	public Integer getCycleCount() {
		return cycleCount;
	}
	public void setCycleCount(Integer cycleCount) {
		this.cycleCount = cycleCount;
	}
	public Integer getDesignCapacity() {
		return designCapacity;
	}
	public void setDesignCapacity(Integer designCapacity) {
		this.designCapacity = designCapacity;
	}
	public Integer getFullyChargedCapacity() {
		return fullyChargedCapacity;
	}
	public void setFullyChargedCapacity(Integer fullyChargedCapacity) {
		this.fullyChargedCapacity = fullyChargedCapacity;
	}
	public Integer getRemainingCapacity() {
		return remainingCapacity;
	}
	public void setRemainingCapacity(Integer remainingCapacity) {
		this.remainingCapacity = remainingCapacity;
	}
	public Integer getStateOfHealth() {
		return stateOfHealth;
	}
	public void setStateOfHealth(Integer stateOfHealth) {
		this.stateOfHealth = stateOfHealth;
	}
}
