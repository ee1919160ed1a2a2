/*
 * Defines the fixed catalogue of EFM record columns: each constant pairs a column name string with
 * an integer type code and the set of EfmRecordType values whose records carry that column. Name
 * lookups go through getInstance, while getNames and getColumnTypeMap flatten the whole catalogue,
 * including the columns tied to no record type. getColumnsByType filters the constants by
 * membership in their type sets. The static sets at the end call it once per record type during
 * class initialisation, after every constant already exists. Declaration order matters only where
 * values() is iterated, so for getInstance it decides which constant is found first.
 */
package com.valsaria.common.efm;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A constant appears in a per-record-type set once for each record type its type set lists, so it
 * may appear in several of the static sets at the bottom or in none. EVENT is in both EventColumns
 * and AlarmColumns; a constant with an empty set is in none.
 */
public enum EfmRecordColumn {

    /**
     * METER_ID, TIMESTAMP and SEQUENCE pass EfmRecordType.allTypes itself rather than a new set,
     * so all three hold the same set object. Which record types they match in getColumnsByType
     * depends wholly on what that field contains, and that includes whether CommonColumns, built
     * from ALL_TYPES, picks them up.
     */
    METER_ID("mtr_id", 12, EfmRecordType.allTypes),
    TIMESTAMP("timestamp", 2, EfmRecordType.allTypes),
    SEQUENCE("seq", 2, EfmRecordType.allTypes),
    /**
     * DEVICE_SERIAL lists only METER_CONFIGURATION, so it joins the configuration block further
     * down even though it is declared among the shared columns.
     */
    DEVICE_SERIAL("serial", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    /**
     * EVENT, VALUE and STRING_VALUE list both METER_EVENT and METER_ALARM. OLD_VALUE is event-only
     * and ALARM_STATE is alarm-only, so apart from anything allTypes adds, EventColumns and
     * AlarmColumns differ only by those two constants.
     */
    EVENT("event", 12, Sets.newHashSet(EfmRecordType.METER_EVENT, EfmRecordType.METER_ALARM)),
    VALUE("val", 2, Sets.newHashSet(EfmRecordType.METER_EVENT, EfmRecordType.METER_ALARM)),
    OLD_VALUE("old_val", 2, Sets.newHashSet(EfmRecordType.METER_EVENT)),
    STRING_VALUE("string_val", 12, Sets.newHashSet(EfmRecordType.METER_EVENT, EfmRecordType.METER_ALARM)),
    ALARM_STATE("alrm_state", 2, Sets.newHashSet(EfmRecordType.METER_ALARM)),
    /**
     * From FLOWTIME through DIFFERENTIAL_PRESSURE_Y every constant lists only METER_PERIODIC, so
     * each lands in PeriodicColumns alone.
     */
    FLOWTIME("flo", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    DURATION("duration", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    DP_AVERAGE("dp_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    PULSES_START("pulses_start", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    PULSES_END("pulses_end", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    PULSES("pulses", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    SP_AVERAGE("sp_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    TEMP_AVERAGE("temp_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    RAW_VOL_START("raw_vol_start", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    RAW_VOL_END("raw_vol_end", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    RAW_VOL("raw_vol", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    EXT_AVERAGE("ext_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    MULTIPLIER_VALUE("multiplier_val", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    VOLUME_START("vol_start", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    VOLUME_END("vol_end", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    VOLUME("vol", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    FLOW_RATE("flo_rate", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    ENERGY_RATE("enrgy_rate", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    LIQUID_MASS("liquid_mass", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    LIQUIFIABLE("liquifiable", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    COMPRESSIBILITY("compressibility", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    FREQUENCY("freq", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    /**
     * The ten user numeric slots carry type code 2 and the ten user string slots below carry 12.
     * getColumnTypeMap reports exactly these codes, so "user_num_3" maps to 2 and "user_str_3"
     * maps to 12.
     */
    USER_NUMERIC_0("user_num_0", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_1("user_num_1", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_2("user_num_2", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_3("user_num_3", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_4("user_num_4", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_5("user_num_5", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_6("user_num_6", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_7("user_num_7", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_8("user_num_8", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_NUMERIC_9("user_num_9", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_0("user_str_0", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_1("user_str_1", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_2("user_str_2", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_3("user_str_3", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_4("user_str_4", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_5("user_str_5", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_6("user_str_6", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_7("user_str_7", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_8("user_str_8", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    USER_STRING_9("user_str_9", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    /**
     * Periodic averages such as btu_avg and methane_avg have configuration-only counterparts
     * further down named btu and methane. Their names differ, so getInstance and getColumnTypeMap
     * keep them apart, and each lands in a different static set.
     */
    BTU_AVERAGE("btu_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    SPECIFIC_GRAVITY_AVERAGE("specf_gravity_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    CARBON_DIOXIDE_AVERAGE("carbon_dioxide_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    NITROGEN_AVERAGE("nitrogen_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    METHANE_AVERAGE("methane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    ETHANE_AVERAGE("ethane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    PROPANE_AVERAGE("propane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    ISOBUTANE_AVERAGE("isobutane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    BUTANE_AVERAGE("butane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    ISOPENTANE_AVERAGE("isopentane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    PENTANE_AVERAGE("pentane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    NEOPENTANE_AVERAGE("neopentane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    HEXANE_AVERAGE("hexane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    HEPTANE_AVERAGE("heptane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    OXYGEN_AVERAGE("oxygen_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    WATER_AVERAGE("water_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    HYDROGEN_SULFIDE_AVERAGE("hydrogen_sulfide_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    HELIUM_AVERAGE("helium_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    OCTANE_AVERAGE("octane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    NONANE_AVERAGE("nonane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    DECANE_AVERAGE("decane_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    HYDROGEN_AVERAGE("hydrogen_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    ARGON_AVERAGE("argon_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    CARBON_MONOXIDE_AVERAGE("carbon_monoxide_avg", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    PD_HISTORY_ROW_INDEX("pd_hist_row_index", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    DIFFERENTIAL_PRESSURE_Y("dp_y", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC)),
    /**
     * These five list both METER_PERIODIC and METER_CONFIGURATION. Barring anything allTypes adds,
     * they are the only constants that appear in both PeriodicColumns and ConfigurationColumns.
     */
    MASS_HEATING_VALUE("mass_heating_val", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC,EfmRecordType.METER_CONFIGURATION)),
    SPECIFIC_HEAT_RATIO("specf_heat_ratio", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC,EfmRecordType.METER_CONFIGURATION)),
    VISCOSITY("viscosity", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC,EfmRecordType.METER_CONFIGURATION)),
    HYDROGEN_SULFIDE_PPM("hydrogen_sulfide_ppm", 2, Sets.newHashSet(EfmRecordType.METER_PERIODIC,EfmRecordType.METER_CONFIGURATION)),
    /**
     * BTU_BASE is the only constant in this dual-membership group with type code 12; the other
     * four use 2.
     */
    BTU_BASE("btu_base", 12, Sets.newHashSet(EfmRecordType.METER_PERIODIC,EfmRecordType.METER_CONFIGURATION)),
    

    /**
     * From here down to USER_CONFIG_30 every constant lists only METER_CONFIGURATION. Together
     * with DEVICE_SERIAL and the five shared constants above, they make up ConfigurationColumns.
     */
    METER_POINT_TAG("mtr_point_tag", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_DESCRIPTION("mtr_description", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_SERIAL("mtr_serial", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DELIVERY_DATE("deliv_date", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_ACCESS_DATE("mtr_access_date", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    RECORD_SPAN_HOURLY("record_span_hourly", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    POWER_SOURCE("pwr_source", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PLATE_DIAMETER("plate_dia", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PLATE_TEMPERATURE("plate_temp", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PLATE_MATERIAL("plate_mat", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    K_FACTOR("k_fctr", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_FACTOR("mtr_fctr", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PIPE_DIAMETER("pipe_dia", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PIPE_TEMPERATURE("pipe_temp", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PIPE_MATERIAL("pipe_mat", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PIPE_LENGTH("pipe_len", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FIXED_FACTOR("fixed_fctr", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ATMOSPHERIC_PRESSURE("atmos_press", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ALTITUDE("alt", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    LATITUDE("lat", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    /**
     * The name is only ever compared as a plain string, so getInstance("long") returns LONGITUDE.
     */
    LONGITUDE("long", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    BASE_PRESSURE("base_press", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    BASE_TEMPERATURE("base_temp", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    CONTRACT_HOUR("cntrct_hr", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    CONTRACT_DAY("cntrct_dy", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    CALCULATION_METHOD("calc_mthd", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FPV_METHOD("fpv_mthd", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FA("fctr_fa", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FB("fctr_fb", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FG("fctr_fg", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FPV("fctr_fpv", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FR("fctr_fr", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FT("fctr_ft", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FWV("fctr_fwv", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FACTOR_FY("fctr_fy", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_TAPS("mtr_taps", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_TAP("sp_tap", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_TYPE("sp_typ", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    FITTING_TYPE("fitting_typ", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_TYPE("mtr_typ", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DATA_RESOLUTION("data_res", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    LIVE_ANALYSIS("live_analysis", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    LIVE_BTU("live_btu", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    LIVE_GRAVITY("live_grav", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    LIVE_TEMPERATURE("live_temp", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METER_CLASS("mtr_class", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ON_SYSTEM_INDICATOR("on_sys_ind", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_SPAN_COMPRESSION("dp_span_comp", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PRESSURE_TRANSMITTER_EXISTS("press_xmtr_exists", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMPERATURE_TRANSMITTER_EXISTS("temp_xmtr_exists", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    COLD_START_DATE("cold_strt_date", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    WARM_START_DATE("warm_strt_date", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    BACK_FLOW_ALARM("back_flo_alrm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    LOW_FLOW_CUTOFF("lo_flo_ctoff", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_RANGE_HIGH("dp_rnge_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_RANGE_LOW("dp_rnge_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_CAL_HIGH("dp_cal_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_CAL_LOW("dp_cal_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_ALARM_HIGH("dp_alrm_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DP_ALARM_LOW("dp_alrm_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PULSE_ALARM_HIGH("pulse_alrm_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PULSE_ALARM_LOW("pulse_alrm_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PULSE_RANGE_HIGH("pulse_rnge_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PULSE_RANGE_LOW("pulse_rnge_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PULSE_CAL_HIGH("pulse_cal_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PULSE_CAL_LOW("pulse_cal_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_RANGE_HIGH("sp_rnge_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_RANGE_LOW("sp_rnge_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_CAL_HIGH("sp_cal_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_CAL_LOW("sp_cal_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_ALARM_HIGH("sp_alrm_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SP_ALARM_LOW("sp_alrm_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMP_RANGE_HIGH("temp_rnge_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMP_RANGE_LOW("temp_rnge_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMP_CAL_HIGH("temp_cal_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMP_CAL_LOW("temp_cal_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMP_ALARM_HIGH("temp_alrm_hi", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMP_ALARM_LOW("temp_alrm_lo", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SAMPLE_DATE("smpl_date", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SAMPLE_TYPE("smpl_typ", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    BTU("btu", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    SPECIFIC_GRAVITY("specf_gravity", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    CARBON_DIOXIDE("carbon_dioxide", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    NITROGEN("nitrogen", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    METHANE("methane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ETHANE("ethane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PROPANE("propane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ISOBUTANE("isobutane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    BUTANE("butane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ISOPENTANE("isopentane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PENTANE("pentane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    NEOPENTANE("neopentane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    HEXANE("hexane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    HEPTANE("heptane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),    
    OCTANE("octane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),  
    NONANE("nonane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),  
    DECANE("decane", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),  
    OXYGEN("oxygen", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),    
    WATER("water", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    HYDROGEN_SULFIDE("hydrogen_sulfide", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    HELIUM("helium", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    HYDROGEN("hydrogen", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    CARBON_MONOXIDE("carbon_monoxide", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ARGON("argon", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    CARBONYL_SULFIDE_PPM("carbonyl_sulfide_ppm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    MESH_PPM("mesh_ppm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    ETSH_PPM("etsh_ppm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    DMS_PPM("dms_ppm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    MES_PPM("mes_ppm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TOTAL_SULFUR_PPM("totalsulfur_ppm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)), 
    C2_PLUS_GPM("c2_plus_gpm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    C3_PLUS_GPM("c3_plus_gpm", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    C6_PLUS_HV("c6_plus_hv", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    

    //Other configuration columns
    CHART_EFM_INDICATOR("chart_efm_indicator", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    MAKE("make", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    NUMBER_OF_DIALS("num_of_dials", 2, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    PRESSURE_COMPENSATED("press_comp", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    TEMPERATURE_COMPENSATED("temp_comp", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),    

    //Strings with user defined values
    USER_CONFIG_01("user_config_01", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_02("user_config_02", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_03("user_config_03", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_04("user_config_04", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_05("user_config_05", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_06("user_config_06", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_07("user_config_07", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_08("user_config_08", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_09("user_config_09", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_10("user_config_10", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_11("user_config_11", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_12("user_config_12", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_13("user_config_13", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_14("user_config_14", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_15("user_config_15", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_16("user_config_16", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_17("user_config_17", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_18("user_config_18", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_19("user_config_19", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_20("user_config_20", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_21("user_config_21", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_22("user_config_22", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_23("user_config_23", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_24("user_config_24", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_25("user_config_25", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_26("user_config_26", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_27("user_config_27", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_28("user_config_28", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_29("user_config_29", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),
    USER_CONFIG_30("user_config_30", 12, Sets.newHashSet(EfmRecordType.METER_CONFIGURATION)),

    //Columns that belong to no record type
    DIFFERENTIAL_PRESSURE("dp", 2, Sets.newHashSet()),
    STATIC_PRESSURE("sp", 2, Sets.newHashSet()),
    TEMPERATURE("temp", 2, Sets.newHashSet()),
    LOW_BATTERY("low_batt", 2, Sets.newHashSet());

    /**
     * Holds the constant's second constructor argument; every constant shown uses either 2 or 12
     * here.
     */
    private final int type;
    /**
     * Holds the column name. getInstance, getNames and getColumnTypeMap all key on this value, not
     * on the constant's identifier, so METER_ID is found as "mtr_id" and getInstance("METER_ID")
     * returns null.
     */
    private final String name;
    /**
     * Stores the set passed in as it is, without copying it. Each constant built with
     * Sets.newHashSet therefore gets its own set, except the three that share allTypes.
     */
    private final Set<EfmRecordType> typeSet;
    
    /**
     * The parameter order (name, type, typeSet) differs from the field declaration order. Fields
     * are assigned by name, so that difference has no effect, but callers must pass the name
     * first.
     */
    EfmRecordColumn(String name, int type, Set<EfmRecordType> typeSet) {
    	this.name = name;        
    	this.type = type;   
        this.typeSet = typeSet;        
    }

    public String getName() {
        return name;
    }
    
    /**
     * Returns the same code that getColumnTypeMap exposes under this constant's name.
     */
    public int getType() {
        return type;
    }
    
    /**
     * Returns the stored set itself, the same object that getColumnsByType tests with contains.
     */
    public Set<EfmRecordType> getTypeSet() {
    	return typeSet;
    }

    /**
     * Maps every constant to its name, collects the names into a list, then copies that list into
     * a new HashSet. The result is unordered and newly built on each call. Columns with an empty
     * type set are included, and a repeated name would collapse to a single entry instead of
     * failing.
     */
    public static Set<String> getNames() {
    	return new HashSet<>(Arrays.asList(EfmRecordColumn.values()).stream().map(col -> col.getName()).collect(Collectors.toList()));
    }

    /**
     * Builds a map from column name to type code over all constants on each call. Collectors.toMap
     * throws IllegalStateException if two constants share a name, so any new constant must use a
     * name not already taken. Example: get("dp_avg") yields 2, get("serial") yields 12, and a name
     * not in the enum yields null.
     */
    public static Map<String, Integer> getColumnTypeMap() {
    	return Arrays.asList(EfmRecordColumn.values()).stream().collect(Collectors.toMap(EfmRecordColumn::getName, col -> col.getType()));
    }
    
    /**
     * Tests each constant's type set with contains and collects the matches into a new set on
     * every call; iteration order is unspecified. Example: for METER_ALARM, the constants with
     * explicit sets yield EVENT, VALUE, STRING_VALUE and ALARM_STATE. METER_ID, TIMESTAMP and
     * SEQUENCE are added only if EfmRecordType.allTypes contains METER_ALARM.
     */
    public static Set<EfmRecordColumn> getColumnsByType(EfmRecordType type) {
        return Arrays.stream(values()).filter(c -> c.getTypeSet().contains(type)).collect(Collectors.toSet());
    }

    /**
     * Matches on the column name, case-sensitively and exactly. Example: "dp_y" returns
     * DIFFERENTIAL_PRESSURE_Y, while "DP_Y" and "dp_y " (with a trailing space) return null.
     */
    public static EfmRecordColumn getInstance(String name) {
    	EfmRecordColumn instance = null;
    	// values() returns a fresh array on each call, so every lookup is a linear scan in
    	// declaration order. The break stops at the first matching constant, which is what makes
    	// declaration order decide the result if two names were ever equal.
    	for (EfmRecordColumn value : EfmRecordColumn.values()) {
    		if (value.getName().equals(name)) {
    			instance = value; 
    			break;
    		}
    	}
    	// Stays null when nothing matched. A null argument also gives null, because
    	// String.equals(null) is false, so callers must check the result before using it.
    	return instance;
    }
    
    // The columns whose type set contains the given EfmRecordType.
    public static final Set<EfmRecordColumn> CommonColumns = getColumnsByType(EfmRecordType.ALL_TYPES);
    /**
     * These five sets are computed once, when the enum class is initialised. Java runs these
     * initialisers only after every constant above has been created, so getColumnsByType sees the
     * full list of values(). Each set reflects the type sets as they were at that moment.
     */
    public static final Set<EfmRecordColumn> EventColumns = getColumnsByType(EfmRecordType.METER_EVENT);	
	public static final Set<EfmRecordColumn> AlarmColumns = getColumnsByType(EfmRecordType.METER_ALARM);
	/**
	 * PeriodicColumns also holds the five constants that list METER_CONFIGURATION, so it overlaps
	 * ConfigurationColumns in exactly those, plus whatever allTypes contributes to both.
	 */
	public static final Set<EfmRecordColumn> PeriodicColumns = getColumnsByType(EfmRecordType.METER_PERIODIC);
	public static final Set<EfmRecordColumn> ConfigurationColumns = getColumnsByType(EfmRecordType.METER_CONFIGURATION);

}
