/*
 * Builds fixed lookup tables once, in a static initializer that runs when the class is first
 * initialized. Two tables map EFM record columns to numbered event and alarm transaction ids with
 * descriptions. Two more copy those entries keyed by each column's getName() result, so a caller
 * holding only a column name reaches the same TransactionId objects. Float-keyed tables map
 * numeric choice indexes to other Float values, and String-keyed tables map display labels such as
 * a material or meter type to short codes. The public getters return the map objects themselves
 * rather than copies, so all callers share one set of contents.
 */
package com.valsaria.common.flowcal;

import com.valsaria.common.efm.EfmRecordColumn;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static and all maps are filled in the single static block at the end, so no
 * instance is ever needed and the tables are complete before any getter can return.
 */
public class FlowcalConstants {

    // Configuration parameter map
    // key = record column
    // value = transaction id
    protected static final Map<EfmRecordColumn, TransactionId> ColumnEventIdMap = new HashMap<>();
    /**
     * Alarm ids use their own numbering, so a column can hold a different id here than in
     * ColumnEventIdMap; LOW_FLOW_CUTOFF is 31 as an event but 3 as an alarm.
     */
    protected static final Map<EfmRecordColumn, TransactionId> ColumnAlarmIdMap = new HashMap<>();
    /**
     * Filled only by copying ColumnEventIdMap after its last put, keyed by getName(). It holds the
     * same TransactionId instances, not new ones, and with protected access it is read only from
     * this package or a subclass.
     */
    protected static final Map<String, TransactionId> ColumnNameEventIdMap = new HashMap<>();
    /**
     * Built the same way from ColumnAlarmIdMap, so it shares that map's TransactionId instances.
     */
    protected static final Map<String, TransactionId> ColumnNameAlarmIdMap = new HashMap<>();
    /**
     * Keys and values are Float because they are put as float literals. A lookup must also pass a
     * Float, since Float.equals is false for an Integer or Double: get(0) and get(0.0) return
     * null, while get(0f) returns 83f.
     */
    protected static final Map<Object, Object> MaterialEventValueMap = new HashMap<>();
    protected static final Map<Object, Object> MeterTapsEventValueMap = new HashMap<>();
    protected static final Map<Object, Object> StaticPressureTapEventValueMap = new HashMap<>();
    protected static final Map<Object, Object> StaticPressureTypeEventValueMap = new HashMap<>();
    /**
     * Config tables are keyed by the exact display label. Matching is case-sensitive, and an
     * unlisted label makes get return null rather than a default code.
     */
    protected static final Map<Object, Object> MaterialConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> CalculationMethodConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> FpvMethodConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> MeterTapsConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> StaticPressureTapConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> StaticPressureTypeConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> MeterTypeConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> LiveConfigValueMap = new HashMap<>();
    /**
     * This table and the Float-keyed choice tables above have no public getter, so they are
     * reached only through protected access.
     */
    protected static final Map<Object, Object> BtuBaseConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> SampleConfigConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> PowerSourceConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> FittingTypeConfigValueMap = new HashMap<>();
    protected static final Map<Object, Object> ChartEfmIndicatorConfigValueMap = new HashMap<>();

    /**
     * Returns the shared map itself, so a put or remove made through the result changes what every
     * later caller sees.
     */
    public static Map<Object, Object> getMeterTypeConfigValueMap() {
        return MeterTypeConfigValueMap;
    }

    public static Map<Object, Object> getCalculationMethodConfigValueMap() {
        return CalculationMethodConfigValueMap;
    }

    public static Map<Object, Object> getStaticPressureTypeConfigValueMap() {
        return StaticPressureTypeConfigValueMap;
    }

    public static Map<Object, Object> getFpvMethodConfigValueMap() {
        return FpvMethodConfigValueMap;
    }

    public static Map<Object, Object> getMaterialConfigValueMap() {
        return MaterialConfigValueMap;
    }

    public static Map<Object, Object> getMeterTapsConfigValueMap() {
        return MeterTapsConfigValueMap;
    }

    public static Map<Object, Object> getStaticPressureTapConfigValueMap() {
        return StaticPressureTapConfigValueMap;
    }

    public static Map<Object, Object> getLiveConfigValueMap() {
        return LiveConfigValueMap;
    }

    /**
     * Returns PowerSourceConfigValueMap; for example, get("Solar") on the result gives "S".
     */
    public static Map<Object, Object> getPowerSourceValueMap() {
        return PowerSourceConfigValueMap;
    }

    public static Map<Object, Object> getFittingTypeConfigValueMap() {
        return FittingTypeConfigValueMap;
    }

    public static Map<Object, Object> getSampleConfigConfigValueMap() {
        return SampleConfigConfigValueMap;
    }

    public static Map<Object, Object> getChartEfmIndicatorConfigValueMap() {
        return ChartEfmIndicatorConfigValueMap;
    }

    /**
     * Keyed by enum constant. A caller holding only a column name must use ColumnNameEventIdMap,
     * which has no public getter here.
     */
    public static Map<EfmRecordColumn, TransactionId> getColumnEventIdMap() {
        return ColumnEventIdMap;
    }

    /**
     * Same shared instance as the field; looking up LOW_BATTERY returns the entry with id 5.
     */
    public static Map<EfmRecordColumn, TransactionId> getColumnAlarmIdMap() {
        return ColumnAlarmIdMap;
    }


    /**
     * Pairs a numeric id with its display text. The fields have no setters, so an instance keeps
     * the values passed to its constructor.
     */
    public static class TransactionId {
        private String description;
        private Integer id;

        /**
         * Takes the id first and the description second, the reverse of the field order; every put
         * in the static block passes the arguments this way.
         */
        protected TransactionId(Integer id, String description) {
            this.description = description;
            this.id = id;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Boxed Integer, so null only if null was passed to the constructor, which no entry in
         * this class does.
         */
        public Integer getId() {
            return id;
        }
    }

    static {
        // Populate the event/alarm id map
        ColumnEventIdMap.put(EfmRecordColumn.PLATE_DIAMETER, new TransactionId(8, "Orifice Plate"));
        // Each put builds a new TransactionId, so a column present in both the event and alarm
        // maps gets a separate object in each.
        ColumnEventIdMap.put(EfmRecordColumn.PLATE_TEMPERATURE, new TransactionId(9, "Orifice Reference Temperature"));
        ColumnEventIdMap.put(EfmRecordColumn.PIPE_DIAMETER, new TransactionId(10, "Pipe Diameter"));
        ColumnEventIdMap.put(EfmRecordColumn.PIPE_TEMPERATURE, new TransactionId(11, "Pipe Reference Temperature"));
        ColumnEventIdMap.put(EfmRecordColumn.FIXED_FACTOR, new TransactionId(12, "Fixed Factor"));
        ColumnEventIdMap.put(EfmRecordColumn.ATMOSPHERIC_PRESSURE, new TransactionId(13, "Atmospheric Pressure"));
        ColumnEventIdMap.put(EfmRecordColumn.METER_TAPS, new TransactionId(14, "Meter Taps"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_TAP, new TransactionId(15, "Static Pressure Tap"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_TYPE, new TransactionId(16, "Static Pressure Type"));
        ColumnEventIdMap.put(EfmRecordColumn.FITTING_TYPE, new TransactionId(17, "Fitting Type"));
        ColumnEventIdMap.put(EfmRecordColumn.LIVE_ANALYSIS, new TransactionId(18, "Live Analyses"));
        ColumnEventIdMap.put(EfmRecordColumn.LIVE_BTU, new TransactionId(19, "Live Btu"));
        ColumnEventIdMap.put(EfmRecordColumn.LIVE_GRAVITY, new TransactionId(20, "Live Gravity"));
        ColumnEventIdMap.put(EfmRecordColumn.LIVE_TEMPERATURE, new TransactionId(21, "Live Temperature"));
        ColumnEventIdMap.put(EfmRecordColumn.PLATE_MATERIAL, new TransactionId(22, "Plate Material"));
        ColumnEventIdMap.put(EfmRecordColumn.PIPE_MATERIAL, new TransactionId(23, "Pipe Material"));
        ColumnEventIdMap.put(EfmRecordColumn.BACK_FLOW_ALARM, new TransactionId(24, "Backflow Alarm Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.DP_ALARM_HIGH, new TransactionId(25, "DP Alarm High Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.DP_ALARM_LOW, new TransactionId(26, "DP Alarm Low Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_ALARM_HIGH, new TransactionId(27, "SP Alarm High Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_ALARM_LOW, new TransactionId(28, "SP Alarm Low Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.TEMP_ALARM_HIGH, new TransactionId(29, "T Alarm High Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.TEMP_ALARM_LOW, new TransactionId(30, "T Alarm Low Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.LOW_FLOW_CUTOFF, new TransactionId(31, "No Flow Alarm Limit"));
        ColumnEventIdMap.put(EfmRecordColumn.DP_CAL_HIGH, new TransactionId(32, "DP Calibration High"));
        ColumnEventIdMap.put(EfmRecordColumn.DP_RANGE_HIGH, new TransactionId(33, "DP Transducer High"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_CAL_HIGH, new TransactionId(34, "SP Calibration High"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_CAL_LOW, new TransactionId(35, "SP Calibration Low"));
        ColumnEventIdMap.put(EfmRecordColumn.SP_RANGE_HIGH, new TransactionId(36, "SP Transducer High"));
        ColumnEventIdMap.put(EfmRecordColumn.TEMP_CAL_HIGH, new TransactionId(37, "Temperature Calibration High"));
        ColumnEventIdMap.put(EfmRecordColumn.TEMP_CAL_LOW, new TransactionId(38, "Temperature Calibration Low"));
        ColumnEventIdMap.put(EfmRecordColumn.TEMP_RANGE_HIGH, new TransactionId(39, "Temperature Transducer High"));
        ColumnEventIdMap.put(EfmRecordColumn.TEMP_RANGE_LOW, new TransactionId(40, "Temperature Transducer Low"));
        // Insertion order does not matter because HashMap keeps no order, so entering 48 and 49
        // before 45 is harmless. A second put for the same column would silently replace the
        // first.
        ColumnEventIdMap.put(EfmRecordColumn.K_FACTOR, new TransactionId(48, "K-Factor"));
        ColumnEventIdMap.put(EfmRecordColumn.METER_FACTOR, new TransactionId(49, "Meter Factor"));
        ColumnEventIdMap.put(EfmRecordColumn.PULSE_ALARM_HIGH, new TransactionId(45, "Pulse Alarm High"));
        ColumnEventIdMap.put(EfmRecordColumn.PULSE_ALARM_LOW, new TransactionId(46, "Pulse Alarm Low"));
        ColumnEventIdMap.put(EfmRecordColumn.PULSE_CAL_HIGH, new TransactionId(52, "Pulse Calibration High"));
        ColumnEventIdMap.put(EfmRecordColumn.PULSE_RANGE_HIGH, new TransactionId(53, "Pulse Transducer High"));
        ColumnEventIdMap.put(EfmRecordColumn.CONTRACT_DAY, new TransactionId(55, "Contract Day"));
        ColumnEventIdMap.put(EfmRecordColumn.CONTRACT_HOUR, new TransactionId(56, "Contract Hour"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FA, new TransactionId(58, "Use Factor Fa"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FB, new TransactionId(59, "Use Factor Fb"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FG, new TransactionId(60, "Use Factor Fg"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FPV, new TransactionId(61, "Use Factor Fpv"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FR, new TransactionId(62, "Use Factor Fr"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FT, new TransactionId(63, "Use Factor Ft"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FWV, new TransactionId(64, "Use Factor Fwv"));
        ColumnEventIdMap.put(EfmRecordColumn.FACTOR_FY, new TransactionId(65, "Use Factor Y"));
        ColumnEventIdMap.put(EfmRecordColumn.BASE_PRESSURE, new TransactionId(67, "Pressure Base"));
        ColumnEventIdMap.put(EfmRecordColumn.BASE_TEMPERATURE, new TransactionId(68, "Temperature Base"));
        ColumnEventIdMap.put(EfmRecordColumn.METER_CLASS, new TransactionId(69, "Meter Class"));
        ColumnEventIdMap.put(EfmRecordColumn.ON_SYSTEM_INDICATOR, new TransactionId(70, "On System Indicator"));
        ColumnEventIdMap.put(EfmRecordColumn.DP_SPAN_COMPRESSION, new TransactionId(72, "DP Span Compression"));
        ColumnEventIdMap.put(EfmRecordColumn.CALCULATION_METHOD, new TransactionId(75, "Calculation Method"));
        ColumnEventIdMap.put(EfmRecordColumn.METER_TYPE, new TransactionId(86, "Meter Type"));
        ColumnEventIdMap.put(EfmRecordColumn.DATA_RESOLUTION, new TransactionId(87, "Data Resolution"));
        // Ids here jump from 87 to 104; lookups go by key, never by position, so gaps in the
        // numbering have no effect.
        ColumnEventIdMap.put(EfmRecordColumn.SAMPLE_DATE, new TransactionId(104, "Sample Date/Time"));
        ColumnEventIdMap.put(EfmRecordColumn.BTU_BASE, new TransactionId(105, "Btu Base"));
        ColumnEventIdMap.put(EfmRecordColumn.SAMPLE_TYPE, new TransactionId(106, "Sample Type"));
        ColumnEventIdMap.put(EfmRecordColumn.BTU, new TransactionId(107, "Btu"));
        ColumnEventIdMap.put(EfmRecordColumn.SPECIFIC_GRAVITY, new TransactionId(108, "Specific Gravity"));
        ColumnEventIdMap.put(EfmRecordColumn.VISCOSITY, new TransactionId(109, "Viscosity"));
        ColumnEventIdMap.put(EfmRecordColumn.SPECIFIC_HEAT_RATIO, new TransactionId(110, "Specific Heat Ratio"));
        ColumnEventIdMap.put(EfmRecordColumn.CARBON_DIOXIDE, new TransactionId(111, "Carbon Dioxide (CO2)"));
        ColumnEventIdMap.put(EfmRecordColumn.NITROGEN, new TransactionId(112, "Nitrogen (N2)"));
        ColumnEventIdMap.put(EfmRecordColumn.METHANE, new TransactionId(113, "Methane (C1)"));
        ColumnEventIdMap.put(EfmRecordColumn.ETHANE, new TransactionId(114, "Ethane (C2)"));
        ColumnEventIdMap.put(EfmRecordColumn.PROPANE, new TransactionId(115, "Propane (C3)"));
        ColumnEventIdMap.put(EfmRecordColumn.ISOBUTANE, new TransactionId(116, "I-Butane (I-C4)"));
        ColumnEventIdMap.put(EfmRecordColumn.BUTANE, new TransactionId(117, "N-Butane (N-C4)"));
        ColumnEventIdMap.put(EfmRecordColumn.ISOPENTANE, new TransactionId(118, "I-Pentane (I-C5)"));
        ColumnEventIdMap.put(EfmRecordColumn.PENTANE, new TransactionId(119, "N-Pentane (N-C5)"));
        ColumnEventIdMap.put(EfmRecordColumn.NEOPENTANE, new TransactionId(120, "Neo-Pentane (Neo-C5)"));
        ColumnEventIdMap.put(EfmRecordColumn.HEXANE, new TransactionId(121, "Hexane (C6)"));
        ColumnEventIdMap.put(EfmRecordColumn.HEPTANE, new TransactionId(122, "Heptane (C7)"));
        ColumnEventIdMap.put(EfmRecordColumn.OXYGEN, new TransactionId(123, "Oxygen (O2)"));
        ColumnEventIdMap.put(EfmRecordColumn.WATER, new TransactionId(124, "Water (H2O)"));
        ColumnEventIdMap.put(EfmRecordColumn.HYDROGEN_SULFIDE, new TransactionId(125, "H2s"));
        ColumnEventIdMap.put(EfmRecordColumn.HELIUM, new TransactionId(126, "Helium (He)"));
        ColumnEventIdMap.put(EfmRecordColumn.OCTANE, new TransactionId(127, "Octane (C8)"));
        ColumnEventIdMap.put(EfmRecordColumn.NONANE, new TransactionId(128, "Nonane (C9)"));
        ColumnEventIdMap.put(EfmRecordColumn.DECANE, new TransactionId(129, "Decane (C10)"));
        ColumnEventIdMap.put(EfmRecordColumn.HYDROGEN, new TransactionId(130, "Hydrogen (H2)"));
        ColumnEventIdMap.put(EfmRecordColumn.CARBON_MONOXIDE, new TransactionId(131, "Carbon Monoxide (CO)"));
        ColumnEventIdMap.put(EfmRecordColumn.ARGON, new TransactionId(132, "Argon (Ar)"));
        ColumnEventIdMap.put(EfmRecordColumn.C2_PLUS_GPM, new TransactionId(133, "C2 Plus GPM"));
        ColumnEventIdMap.put(EfmRecordColumn.C3_PLUS_GPM, new TransactionId(134, "C3 Plus GPM"));
        ColumnEventIdMap.put(EfmRecordColumn.C6_PLUS_HV, new TransactionId(135, "C6 Plus HV"));
        ColumnEventIdMap.put(EfmRecordColumn.HYDROGEN_SULFIDE_PPM, new TransactionId(144, "H2S PPM"));
        ColumnEventIdMap.put(EfmRecordColumn.CARBONYL_SULFIDE_PPM, new TransactionId(145, "Cos PPM"));
        ColumnEventIdMap.put(EfmRecordColumn.MESH_PPM, new TransactionId(146, "Mesh PPM"));
        ColumnEventIdMap.put(EfmRecordColumn.ETSH_PPM, new TransactionId(147, "Etsh PPM"));
        ColumnEventIdMap.put(EfmRecordColumn.DMS_PPM, new TransactionId(148, "Dms PPM"));
        ColumnEventIdMap.put(EfmRecordColumn.MES_PPM, new TransactionId(149, "Mes PPM"));
        ColumnEventIdMap.put(EfmRecordColumn.TOTAL_SULFUR_PPM, new TransactionId(150, "Total Sulfur PPM"));
        // Ids above 200 sit in the same map as the low ones and are looked up the same way, by
        // column key.
        ColumnEventIdMap.put(EfmRecordColumn.METER_DESCRIPTION, new TransactionId(203, "Meter Name"));
        ColumnEventIdMap.put(EfmRecordColumn.METER_SERIAL, new TransactionId(208, "Meter Serial Number"));
        ColumnEventIdMap.put(EfmRecordColumn.ALTITUDE, new TransactionId(210, "Altitude"));
        ColumnEventIdMap.put(EfmRecordColumn.LATITUDE, new TransactionId(211, "Latitude"));
        ColumnEventIdMap.put(EfmRecordColumn.LONGITUDE, new TransactionId(212, "Longitude"));
        ColumnEventIdMap.put(EfmRecordColumn.DELIVERY_DATE, new TransactionId(217, "Delivery Date"));
        ColumnEventIdMap.put(EfmRecordColumn.POWER_SOURCE, new TransactionId(233, "Power Source"));

        // Must come after the last ColumnEventIdMap put, because it copies the map only once; any
        // event entry added later would be missing from the name-keyed map. If two columns
        // returned the same name, whichever was iterated last would win, and HashMap iteration
        // order is unspecified.
        ColumnEventIdMap.entrySet().stream().forEach(entry -> ColumnNameEventIdMap.put(entry.getKey().getName(), entry.getValue()));

        ColumnAlarmIdMap.put(EfmRecordColumn.DIFFERENTIAL_PRESSURE, new TransactionId(0, "Differential Pressure"));
        ColumnAlarmIdMap.put(EfmRecordColumn.STATIC_PRESSURE, new TransactionId(1, "Static Pressure"));
        ColumnAlarmIdMap.put(EfmRecordColumn.TEMPERATURE, new TransactionId(2, "Temperature"));
        // LOW_FLOW_CUTOFF and BACK_FLOW_ALARM also appear in ColumnEventIdMap, as 31 and 24. The
        // two maps are looked up separately, so each column keeps both ids.
        ColumnAlarmIdMap.put(EfmRecordColumn.LOW_FLOW_CUTOFF, new TransactionId(3, "Low Flow Cutoff"));
        ColumnAlarmIdMap.put(EfmRecordColumn.BACK_FLOW_ALARM, new TransactionId(4, "Backflow"));
        ColumnAlarmIdMap.put(EfmRecordColumn.LOW_BATTERY, new TransactionId(5, "Low Battery"));
        // The same one-time copy as for events, so it has to follow all six alarm puts.
        ColumnAlarmIdMap.entrySet().stream().forEach(entry -> ColumnNameAlarmIdMap.put(entry.getKey().getName(), entry.getValue()));

        // Choice conversion
        MaterialEventValueMap.put(0f, 83f);
        // Valid choice indexes are 0f through 5f; any other index, such as 6f, returns null.
        MaterialEventValueMap.put(1f, 77f);
        MaterialEventValueMap.put(2f, 67f);
        MaterialEventValueMap.put(3f, 52f);
        MaterialEventValueMap.put(4f, 54f);
        MaterialEventValueMap.put(5f, 49f);

        MeterTapsEventValueMap.put(0f, 70f);
        // A two-choice table: only 0f and 1f are present, and the same holds for the two tables
        // that follow.
        MeterTapsEventValueMap.put(1f, 80f);

        StaticPressureTapEventValueMap.put(0f, 68f);
        StaticPressureTapEventValueMap.put(1f, 85f);

        StaticPressureTypeEventValueMap.put(0f, 71f);
        StaticPressureTypeEventValueMap.put(1f, 65f);

        // Material
        MaterialConfigValueMap.put("Stainless", "S");
        // "Monel" and "Monel 400" are separate keys with codes "M" and "1". Labels are matched
        // whole, so "Monel 400" never falls back to "Monel".
        MaterialConfigValueMap.put("Carbon", "C");
        MaterialConfigValueMap.put("Monel", "M");
        MaterialConfigValueMap.put("Monel 400", "1");
        // Some codes are digits and some are letters, but all are Strings; "304 SS" gives "4", not
        // an integer.
        MaterialConfigValueMap.put("304 SS", "4");
        MaterialConfigValueMap.put("316 SS", "6");

        // Calculation Method
        CalculationMethodConfigValueMap.put("AGA-3 1985", "0");
        // A code need not resemble its label: "AGA-3 2013" maps to "Y", while the other AGA-3
        // years map to "0" and "1".
        CalculationMethodConfigValueMap.put("AGA-3 1992", "1");
        CalculationMethodConfigValueMap.put("AGA-3 2013", "Y");
        CalculationMethodConfigValueMap.put("AGA-7", "7");
        CalculationMethodConfigValueMap.put("AGA-5", "5");
        CalculationMethodConfigValueMap.put("Mass Meter", "M");
        CalculationMethodConfigValueMap.put("Line Pack", "I");
        // "Coriolis" also appears in MeterTypeConfigValueMap with the same code "C". The maps are
        // independent, so changing one leaves the other untouched.
        CalculationMethodConfigValueMap.put("Coriolis", "C");
        CalculationMethodConfigValueMap.put("Cone", "V");
        CalculationMethodConfigValueMap.put("ISO-5167", "S");

        // Fpv Method
        FpvMethodConfigValueMap.put("NX-19", "N");
        // The same family name maps to different codes by year: "AGA-8 Detail 1992" is "D" but
        // "AGA-8 Detail 2017" is "A".
        FpvMethodConfigValueMap.put("AGA-8 Detail 1992", "D");
        FpvMethodConfigValueMap.put("AGA-8 Gross 1 1992", "1");
        FpvMethodConfigValueMap.put("AGA-8 Gross 2 1992", "2");
        // The key is the literal text "Fpv = 1.0" with its spaces; a label written without the
        // spaces gets null.
        FpvMethodConfigValueMap.put("Fpv = 1.0", "Z");
        FpvMethodConfigValueMap.put("AGA-8 Detail 2017", "A");
        FpvMethodConfigValueMap.put("AGA-8 Gross 1 2017", "B");
        FpvMethodConfigValueMap.put("AGA-8 Gross 2 2017", "C");
        FpvMethodConfigValueMap.put("AGA-8 GERG 2017", "E");

        // Meter Taps
        MeterTapsConfigValueMap.put("Flange", "F");
        // Only two labels exist; any other tap description returns null.
        MeterTapsConfigValueMap.put("Pipe", "P");

        // Static Pressure Tap
        StaticPressureTapConfigValueMap.put("Upstream", "U");
        // Upstream and downstream map to "U" and "D"; the matching Float-keyed choice table above
        // uses indexes 0f and 1f instead.
        StaticPressureTapConfigValueMap.put("Downstream", "D");

        // Static Pressure Type
        StaticPressureTypeConfigValueMap.put("Gauge", "G");
        // "A" means Absolute here but AC in PowerSourceConfigValueMap, so a code has meaning only
        // together with the map it came from.
        StaticPressureTypeConfigValueMap.put("Absolute", "A");

        // Meter Type
        MeterTypeConfigValueMap.put("Orifice", "O");
        // "C" is Coriolis here and Composite in SampleConfigConfigValueMap, and "P" is Positive
        // here but Pipe in MeterTapsConfigValueMap.
        MeterTypeConfigValueMap.put("Positive", "P");
        MeterTypeConfigValueMap.put("Liquid", "L");
        MeterTypeConfigValueMap.put("Turbine", "T");
        MeterTypeConfigValueMap.put("Ultrasonic", "U");
        MeterTypeConfigValueMap.put("Coriolis", "C");
        MeterTypeConfigValueMap.put("Mass", "M");
        MeterTypeConfigValueMap.put("Line Pack", "I");

        // Live
        LiveConfigValueMap.put("Yes", "Y");
        // Only "Yes" and "No" are present. A Boolean key or "yes" in lower case returns null,
        // because keys are compared with String.equals.
        LiveConfigValueMap.put("No", "N");

        // Btu Base
        BtuBaseConfigValueMap.put("Wet", "W");
        // Three labels, each with a distinct one-letter code.
        BtuBaseConfigValueMap.put("Dry", "D");
        BtuBaseConfigValueMap.put("As Delivered", "A");

        // Sample Config Value Map
        SampleConfigConfigValueMap.put("Spot", "S");
        SampleConfigConfigValueMap.put("Online", "O");
        // "Online" gives "O", the same letter as "Orifice" in MeterTypeConfigValueMap, in a
        // separate table.
        SampleConfigConfigValueMap.put("Composite", "C");

        // Power Source
        PowerSourceConfigValueMap.put("AC", "A");
        PowerSourceConfigValueMap.put("Battery", "B");
        // "Solar" gives "S", as do several labels in other tables such as "Stainless" and "Spot".
        PowerSourceConfigValueMap.put("Solar", "S");

        // Fitting Type
        FittingTypeConfigValueMap.put("Senior", "S");
        FittingTypeConfigValueMap.put("Junior", "J");
        // "Simplex" maps to "X" rather than "S", so it does not clash with "Senior" in the same
        // map; each code in this map stays unique.
        FittingTypeConfigValueMap.put("Simplex", "X");

        // Chart EFM Indicator
        ChartEfmIndicatorConfigValueMap.put("Chart", "C");
        // The last table filled; once the static block finishes, every getter above returns a
        // fully populated map.
        ChartEfmIndicatorConfigValueMap.put("EFM", "E");

    }
}
