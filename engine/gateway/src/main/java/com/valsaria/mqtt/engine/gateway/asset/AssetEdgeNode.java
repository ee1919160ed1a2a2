/*
 * Holds the latest telemetry of one tracked asset and mirrors each value into a tag of the managed
 * MQTT Engine tag provider. The constructor creates the whole tag set under a folder built from
 * the group id, type and edge node id. updateValues reads a parsed JSON report and routes each
 * present key through a setter, and each setter stores its field and then pushes the same value to
 * its tag with Good quality. Tag creation and tag updates both build their folder with
 * AssetPathGenerator, so an update by name lands in the folder where the tag was created.
 */
package com.valsaria.mqtt.engine.gateway.asset;

import com.valsaria.common.util.StringUtils;
import com.valsaria.mqtt.common.model.AbstractEdgeNodeContainer;
import com.valsaria.mqtt.common.model.Device;
import com.valsaria.mqtt.engine.gateway.EngineSettings;
import com.valsaria.mqtt.engine.gateway.model.EngineTagContext;
import com.valsaria.mqtt.engine.gateway.model.EngineTagProvider;
import com.valsaria.mqtt.engine.gateway.model.EngineTagValue;
import com.valsaria.mqtt.engine.gateway.model.SimpleEngineTagMap;
import com.valsaria.mqtt.engine.gateway.util.EngineTagUtils;
import com.google.gson.JsonObject;
import com.inductiveautomation.ignition.common.model.values.QualityCode;
import com.inductiveautomation.ignition.common.sqltags.model.types.DataType;
import com.inductiveautomation.ignition.common.tags.config.BasicTagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.TagConfiguration;
import com.inductiveautomation.ignition.common.tags.config.properties.WellKnownTagProps;
import com.inductiveautomation.ignition.common.tags.model.TagPath;
import com.inductiveautomation.ignition.common.tags.paths.parser.TagPathParser;

import org.eclipse.tahu.mqtt.MqttClientId;
import org.eclipse.tahu.mqtt.MqttServerName;

/**
 * Tracks Asset Metrics
 * 
 */
public class AssetEdgeNode 
	  extends AbstractEdgeNodeContainer<Device<Object>, Object> {

    /**
     * Passed to the superclass as the key delimiter for this node.
     */
    private static final String ASSET_EDGE_NODE_KEY_DELIMITER = "_";
    
    /**
     * Last values received from reports; each stays at its Java default (0, false or null) until a
     * report carries the matching key.
     */
    private long xirgoReportTime;
    private long xirgoServerReportTime;
    private double latitude;
    private double longitude;
    private int altitude;
    private int heading;
    private int speed;
    private float mainBattery;
    private float internalBattery;
    private int eventId;
    private String date;
    private String time;
    private int numOfSats;
    private boolean lock;
    private int cellStrength;
    private int accelX;
    private int accelY;
    private int accelZ;
    private float adcVoltage;
    private float hdop;
    private int pm;
    private int gs;
    private int mi;
    
    /**
     * Used with the group id to build the tag folder, so both are needed before any initTag call.
     */
    private String type;
    private String edgeNodeId;
    
    /**
     * Built per instance from the EngineSettings singleton, with its own SimpleEngineTagMap. Field
     * initializers run after super() and before the rest of the constructor body, so the provider
     * already exists when the constructor creates tags.
     */
    private EngineTagProvider<Object> tagProvider = new EngineTagProvider<Object>(EngineSettings.getInstance().getContext(),
			EngineSettings.getInstance().getManagedTagProvider(), EngineSettings.getInstance().getManagedTagProviderName(), 
			new SimpleEngineTagMap(), EngineSettings.getInstance().isBlockTagPropertyChanges());
    
	/**
	 * Registers the node with the superclass under groupId and edgeNodeId, then creates the full
	 * tag set once. Two nodes with the same group, type and edge node id would share one tag
	 * folder.
	 */
	public AssetEdgeNode(String type, String edgeNodeId, String groupId, MqttServerName mqttServerName, MqttClientId mqttClientId) {
		super(groupId, edgeNodeId, ASSET_EDGE_NODE_KEY_DELIMITER, mqttServerName, mqttClientId);
		
		// Assigned before the initTag calls below because initTag reads getType and getEdgeNodeId
		// to build the path; in the reverse order the prefix would contain null.
		this.type = type;
        this.edgeNodeId = edgeNodeId;

		// Creates one tag per telemetry field, with no initial value. Each name here must match
		// the name its setter passes to updateTag, since updates address tags by name under the
		// same prefix.
		initTag("Report DateTime", DataType.DateTime, null);
		initTag("Report Server DateTime", DataType.DateTime, null);
		initTag("Latitude", DataType.Float8, null);
		initTag("Longitude", DataType.Float8, null);
		initTag("Altitude", DataType.Int8, null);
		initTag("Heading", DataType.Int8, null);
		initTag("Speed (mph)", DataType.Int8, null);
		initTag("Main Battery", DataType.Float8, null);
		initTag("Internal Battery", DataType.Float8, null);
		initTag("Event ID", DataType.Int8, null);
		initTag("Report Date", DataType.String, null);
		initTag("Report Time", DataType.String, null);
		initTag("Number of Satellites", DataType.Int8, null);
		initTag("GPS Lock", DataType.Boolean, null);
		initTag("Cellular Signal Strength", DataType.Int8, null);
		initTag("Acceleration X", DataType.Int8, null);
		initTag("Acceleration Y", DataType.Int8, null);
		initTag("Acceleration Z", DataType.Int8, null);
		initTag("ADC Voltage", DataType.Float8, null);
		initTag("HDOP", DataType.Float8, null);
		initTag("PM", DataType.Int8, null);
		initTag("GS", DataType.Int8, null);
		initTag("MI", DataType.Int8, null);
	}
	
	/**
	 * Applies one device report. Each known key that is present is read as text, parsed and passed
	 * to its setter, which also updates the tag; absent keys leave the previous value and tag
	 * untouched. A value that does not parse throws NumberFormatException, and fields handled
	 * before it stay updated.
	 */
	public void updateValues(JsonObject xirgoObject) {
        if(xirgoObject.get("DATE_TIME_MS") != null) {
        	// Parsed as a long from its text form, so "12345" becomes 12345 and a value with a
        	// decimal point throws.
        	setXirgoReportTime(Long.parseLong(xirgoObject.get("DATE_TIME_MS").getAsString()));
        }
        if(xirgoObject.get("serverTimeMs") != null) {
        	setXirgoServerReportTime(Long.parseLong(xirgoObject.get("serverTimeMs").getAsString()));
        }
        if(xirgoObject.get("LT") != null) {
        	// Parsed with Float.parseFloat, then widened to double by the setter.
        	setLatitude(Float.parseFloat(xirgoObject.get("LT").getAsString()));
        }
        if(xirgoObject.get("LN") != null) {
        	setLongitude(Float.parseFloat(xirgoObject.get("LN").getAsString()));
        }
        if(xirgoObject.get("AL") != null) {
        	// Integer.parseInt accepts only whole numbers, so "10.5" throws here.
        	setAltitude(Integer.parseInt(xirgoObject.get("AL").getAsString()));
        }
        if(xirgoObject.get("HD") != null) {
        	setHeading(Integer.parseInt(xirgoObject.get("HD").getAsString()));
        }
        if(xirgoObject.get("SP") != null) {
        	setSpeed(Integer.parseInt(xirgoObject.get("SP").getAsString()));
        }
        if(xirgoObject.get("BV") != null) {
        	setMainBattery(Float.parseFloat(xirgoObject.get("BV").getAsString()));
        }
        if(xirgoObject.get("BB") != null) {
        	setInternalBattery(Float.parseFloat(xirgoObject.get("BB").getAsString()));
        }
        if(xirgoObject.get("SP") != null) {
        	setSpeed(Integer.parseInt(xirgoObject.get("SP").getAsString()));
        }
        if(xirgoObject.get("EV") != null) {
        	setEventId(Integer.parseInt(xirgoObject.get("EV").getAsString()));
        }
        if(xirgoObject.get("D") != null) {
        	setDate(xirgoObject.get("D").getAsString());
        }
        if(xirgoObject.get("T") != null) {
        	setTime(xirgoObject.get("T").getAsString());
        }
        if(xirgoObject.get("SV") != null) {
        	setNumOfSats(Integer.parseInt(xirgoObject.get("SV").getAsString()));
        }
        // GS feeds two tags: its raw number, and GPS Lock, which is true only for exactly 1. For
        // example "1" gives true, while "0" or "2" give false.
        if(xirgoObject.get("GS") != null) {
        	setGs(Integer.parseInt(xirgoObject.get("GS").getAsString()));
        	if(Integer.parseInt(xirgoObject.get("GS").getAsString()) == 1) {
        		setLock(true);
        	}else {
        		setLock(false);
        	}
        }
        if(xirgoObject.get("CQ") != null) {
        	setCellStrength(Integer.parseInt(xirgoObject.get("CQ").getAsString()));
        }
        if(xirgoObject.get("AX") != null) {
        	setAccelX(Integer.parseInt(xirgoObject.get("AX").getAsString()));
        }
        if(xirgoObject.get("AY") != null) {
        	setAccelY(Integer.parseInt(xirgoObject.get("AY").getAsString()));
        }
        if(xirgoObject.get("AZ") != null) {
        	setAccelZ(Integer.parseInt(xirgoObject.get("AZ").getAsString()));
        }
        if(xirgoObject.get("EA") != null) {
        	setAdcVoltage(Float.parseFloat(xirgoObject.get("EA").getAsString()));
        }
        if(xirgoObject.get("HP") != null) {
        	setHdop(Float.parseFloat(xirgoObject.get("HP").getAsString()));
        }
        if(xirgoObject.get("PM") != null) {
        	setPm(Integer.parseInt(xirgoObject.get("PM").getAsString()));
        }
        if(xirgoObject.get("MI") != null) {
        	setMi(Integer.parseInt(xirgoObject.get("MI").getAsString()));
        }
    }

	public long getXirgoReportTime() {
		return xirgoReportTime;
	}

	/**
	 * Each setter follows the same pattern: store the field, then box the value and push it to the
	 * matching tag with QualityCode.Good. The boxed type, here a Long for a DateTime tag, is what
	 * the tag provider receives.
	 */
	public void setXirgoReportTime(long xirgoReportTime) {
		this.xirgoReportTime = xirgoReportTime;
		updateTag("Report DateTime", Long.valueOf(xirgoReportTime), QualityCode.Good);
	}
	
	public long getXirgoServerReportTime() {
		return xirgoServerReportTime;
	}

	public void setXirgoServerReportTime(long xirgoServerReportTime) {
		this.xirgoServerReportTime = xirgoServerReportTime;
		updateTag("Report Server DateTime", Long.valueOf(xirgoServerReportTime), QualityCode.Good);
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
		updateTag("Latitude", Double.valueOf(latitude), QualityCode.Good);
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		updateTag("Longitude", Double.valueOf(longitude), QualityCode.Good);
	}

	public int getAltitude() {
		return altitude;
	}

	public void setAltitude(int altitude) {
		this.altitude = altitude;
		updateTag("Altitude", Integer.valueOf(altitude), QualityCode.Good);
	}

	public int getHeading() {
		return heading;
	}

	public void setHeading(int heading) {
		this.heading = heading;
		updateTag("Heading", Integer.valueOf(heading), QualityCode.Good);
	}

	public int getSpeed() {
		return speed;
	}

	public void setSpeed(int speed) {
		this.speed = speed;
		updateTag("Speed (mph)", Integer.valueOf(speed), QualityCode.Good);
	}

	public float getMainBattery() {
		return mainBattery;
	}

	public void setMainBattery(float mainBattery) {
		this.mainBattery = mainBattery;
		updateTag("Main Battery", Float.valueOf(mainBattery), QualityCode.Good);
	}

	public float getInternalBattery() {
		return internalBattery;
	}

	public void setInternalBattery(float internalBattery) {
		this.internalBattery = internalBattery;
		updateTag("Internal Battery", Float.valueOf(internalBattery), QualityCode.Good);
	}

	public int getEventId() {
		return eventId;
	}

	public void setEventId(int eventId) {
		this.eventId = eventId;
		updateTag("Event ID", Integer.valueOf(eventId), QualityCode.Good);
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
		updateTag("Report Date", date, QualityCode.Good);
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
		updateTag("Report Time", time, QualityCode.Good);
	}

	public int getNumOfSats() {
		return numOfSats;
	}

	public void setNumOfSats(int numOfSats) {
		this.numOfSats = numOfSats;
		updateTag("Number of Satellites", Integer.valueOf(numOfSats), QualityCode.Good);
	}

	/**
	 * Reflects only the last GS value received, as set by updateValues.
	 */
	public boolean isLock() {
		return lock;
	}

	public void setLock(boolean lock) {
		this.lock = lock;
		updateTag("GPS Lock", Boolean.valueOf(lock), QualityCode.Good);
	}

	public int getCellStrength() {
		return cellStrength;
	}

	public void setCellStrength(int cellStrength) {
		this.cellStrength = cellStrength;
		updateTag("Cellular Signal Strength", Integer.valueOf(cellStrength), QualityCode.Good);
	}

	public int getAccelX() {
		return accelX;
	}

	public void setAccelX(int accelX) {
		this.accelX = accelX;
		updateTag("Acceleration X", Integer.valueOf(accelX), QualityCode.Good);
	}

	public int getAccelY() {
		return accelY;
	}

	public void setAccelY(int accelY) {
		this.accelY = accelY;
		updateTag("Acceleration Y", Integer.valueOf(accelY), QualityCode.Good);
	}

	public int getAccelZ() {
		return accelZ;
	}

	public void setAccelZ(int accelZ) {
		this.accelZ = accelZ;
		updateTag("Acceleration Z", Integer.valueOf(accelZ), QualityCode.Good);
	}

	public float getAdcVoltage() {
		return adcVoltage;
	}

	public void setAdcVoltage(float adcVoltage) {
		this.adcVoltage = adcVoltage;
		updateTag("ADC Voltage", Float.valueOf(adcVoltage), QualityCode.Good);
	}

	public float getHdop() {
		return hdop;
	}

	public void setHdop(float hdop) {
		this.hdop = hdop;
		updateTag("HDOP", Float.valueOf(hdop), QualityCode.Good);
	}

	public int getPm() {
		return pm;
	}

	public void setPm(int pm) {
		this.pm = pm;
		updateTag("PM", Integer.valueOf(pm), QualityCode.Good);
	}

	public int getGs() {
		return gs;
	}

	/**
	 * updateValues calls this before setLock, so the raw GS tag is written before the GPS Lock
	 * tag.
	 */
	public void setGs(int gs) {
		this.gs = gs;
		updateTag("GS", Integer.valueOf(gs), QualityCode.Good);
	}

	public int getMi() {
		return mi;
	}

	public void setMi(int mi) {
		this.mi = mi;
		updateTag("MI", Integer.valueOf(mi), QualityCode.Good);
	}

	/**
	 * Creates one info-metric tag in the MQTT Engine provider from a name and data type, and
	 * returns its path. With group "acct", type "Xirgo" and edge node "A1", the prefix is "ASSET
	 * Nodes/acct/Xirgo/A1/", so for "Latitude" it returns "ASSET Nodes/acct/Xirgo/A1/Latitude".
	 */
	public String initTag(String name, DataType type, Object value) {
		String path = AssetPathGenerator.generateTagPrefix(getGroupId(), getType(), getEdgeNodeId());
		TagPath tagPath = TagPathParser.parseSafe("MQTT Engine", StringUtils.join(new String[] { path, "/", name }));
		TagConfiguration tagConfig = BasicTagConfiguration.createNew(tagPath);
		// The data type is set both on the tag configuration and on the context handed to the
		// provider.
		tagConfig.set(WellKnownTagProps.DataType, type);
		
		initTag(new EngineTagContext.EngineTagContextBuilder(name)
				.newTagConfiguration(tagConfig)
				.dataType(type)
				.value(value)
				.isInfoMetric(true)
				.build()
				);
		
		return path + name;
	}
	
	/**
	 * Lower-level overload used by the named initTag; the context already carries the
	 * configuration and data type.
	 */
	public EngineTagValue initTag(EngineTagContext<Object> context) {
		return EngineTagUtils.initTag(getTagProvider(), context);
	}
	
	/**
	 * Builds a context holding only the name, value and quality; the overload below adds the path
	 * prefix.
	 */
	public EngineTagValue updateTag(String name, Object value, QualityCode quality) {
		return updateTag(new EngineTagContext.EngineTagContextBuilder(name)
				.value(value)
				.quality(quality)
				.build()
				);
	}
	
	public EngineTagValue updateTag(EngineTagContext<Object> context) {
		// The prefix is set on every update, so any context passed in is routed to this node's
		// folder whatever prefix it carried before.
		context.setEnginePathPrefix(AssetPathGenerator.generateTagPrefix(getGroupId(), getType(), getEdgeNodeId()));
		return EngineTagUtils.updateTag(getTagProvider(), context);
	}

	private EngineTagProvider<Object> getTagProvider() {
		return tagProvider;
	}
	
	private String getType() {
		return type;
	}
	
	private String getEdgeNodeId() {
		return edgeNodeId;
	}
}
