/*
 * Describes a fixed-layout meter configuration record as enum constants. Each constant gives a
 * field's start offset, data type and size, an event table and item pair, an optional EFM record
 * column, an optional value map and an optional default. The constants are plain data. The two
 * static getInstance lookups scan them in declaration order, one keyed by offset and one by
 * column, so declaration order decides ties. For each constant, offset plus size never passes the
 * next constant's offset: GAS_PRESSURE_BASE at 108 with size 4 ends where GAS_TEMPERATURE_BASE
 * starts at 112. Some ranges, such as 130 to 137, belong to no constant.
 */
package com.valsaria.common.flowcal.cfx;

import com.valsaria.common.efm.EfmRecordColumn;
import com.valsaria.common.flowcal.FlowcalConstants;

import java.util.Map;

/**
 * Each constant is created once during enum class initialization, so the FlowcalConstants map
 * getters named in the argument lists run at that point, before any constant can be used.
 */
public enum CfxMeterConfigField {

    /**
     * METER_NUMBER spans 0 to 16 and nothing is declared from 17 to 50, so METER_NAME starting at
     * 51 is the next field; ALPHA_Z widths here are 17, 49 or 11.
     */
    METER_NUMBER(0, CfxDataType.ALPHA_Z, 17, -1, -1, null, null, null),
    METER_NAME(51, CfxDataType.ALPHA_Z, 49, -1, -1, EfmRecordColumn.METER_ID, null, null),
    /**
     * Every field with a value map in this enum is a one-unit ALPHA code with a map from
     * FlowcalConstants; the enum only stores the map, and how it is applied is left to callers.
     */
    METER_TYPE(100, CfxDataType.ALPHA, 1, 0, 86, EfmRecordColumn.METER_TYPE, FlowcalConstants.getMeterTypeConfigValueMap(), null),
    CALCULATION_METHOD(101, CfxDataType.ALPHA, 1, 0, 75, EfmRecordColumn.CALCULATION_METHOD, FlowcalConstants.getCalculationMethodConfigValueMap(), null),
    /**
     * The default here is the Integer 72, while every other non-null default is a String, so
     * getDfltValue's Object result has to be handled according to the field's data type.
     */
    DATA_RESOLUTION(102, CfxDataType.INTEGER, 4, -1, -1, null, null, 72),
    /**
     * DATA_SPAN is the only field mapped to RECORD_SPAN_HOURLY and has no event pair;
     * ALTERNATE_DATA_SPAN at 156 has neither a column nor a pair, only a default.
     */
    DATA_SPAN(106, CfxDataType.ALPHA, 1, -1, -1, EfmRecordColumn.RECORD_SPAN_HOURLY, null, null),
    STATIC_PRESSURE_MEASUREMENT(107, CfxDataType.ALPHA, 1, 0, 16, EfmRecordColumn.SP_TYPE, FlowcalConstants.getStaticPressureTypeConfigValueMap(), null),
    GAS_PRESSURE_BASE(108, CfxDataType.REAL, 4, 0, 67, EfmRecordColumn.BASE_PRESSURE, null, null),
    GAS_TEMPERATURE_BASE(112, CfxDataType.REAL, 4, 0, 68, EfmRecordColumn.BASE_TEMPERATURE, null, null),
    ATMOSPHERIC_PRESSURE(116, CfxDataType.REAL, 4, 0, 13, EfmRecordColumn.ATMOSPHERIC_PRESSURE, null, null),
    ALTITUDE(120, CfxDataType.REAL, 4, 0, 50, EfmRecordColumn.ALTITUDE, null, null),
    /**
     * Starts at offset 124, in the four bytes after ALTITUDE. Changing either offset
     * also changes which constant getInstance(int) returns for that offset.
     */
    LATITUDE(124, CfxDataType.REAL, 4, 0, 51, EfmRecordColumn.LATITUDE, null, null),
    /**
     * A two-unit INTEGER; INTEGER fields here are 2 or 4 wide (ROTATION and DATA_RESOLUTION use 4,
     * CONTRACT_HOUR uses 2), so the width comes from each field's size, not from its type.
     */
    LIQ_PRODUCT_INDEX(128, CfxDataType.INTEGER, 2, 0, 89, null, null, null),
    DMF(138, CfxDataType.REAL, 4, 0, 54, null, null, null),
    GAS_Z_METHOD(142, CfxDataType.ALPHA, 1, 0, 76, EfmRecordColumn.FPV_METHOD, FlowcalConstants.getFpvMethodConfigValueMap(), null),
    FACTOR_FWV_IN_USE(144, CfxDataType.ALPHA, 1, 0, 64, EfmRecordColumn.FACTOR_FWV, null, null),
    FACTOR_FWS_IN_USE(145, CfxDataType.ALPHA, 1, 0, 591, null, null, null),
    /**
     * Event items repeat across tables: this field uses table 1 item 62 while FACTOR_FR uses table
     * 0 item 62, so a field is identified by table and item together.
     */
    FULL_WELL_STREAM_FACTOR(146, CfxDataType.REAL, 4, 1, 62, null, null, null),
    FIXED_FACTOR(150, CfxDataType.REAL, 4, 0, 12, EfmRecordColumn.FIXED_FACTOR, null, null),
    /**
     * Several one-unit ALPHA fields carry a single-character String default such as "W" here; a
     * null default means this enum supplies none.
     */
    EFM_RELATIVE_DENSITY_SATURATION_CONDITION(154, CfxDataType.ALPHA, 1, 1, 76, null, null, "W"),
    EFM_HEATING_VALUE_SATURATION_CONDITION(155, CfxDataType.ALPHA, 1, 1, 5, null, null, "W"),
    ALTERNATE_DATA_SPAN(156, CfxDataType.ALPHA, 1, -1, -1, null, null, "T"),
    GAS_HAS_DEFAILT_TEMPERATURE(157, CfxDataType.ALPHA, 1, -1, -1, null, null, null),
    GAS_DEFAILT_TEMPERATURE(158, CfxDataType.REAL, 4, 0, 77, null, null, null),
    LIQ_SHRINK_FACTOR(162, CfxDataType.REAL, 4, -1, -1, null, null, null),
    LIQ_STOCK_TANK_DENCITY(166, CfxDataType.REAL, 4, -1, -1, null, null, null),
    LIQ_STOCK_TANK_SW_PERCENT(170, CfxDataType.REAL, 4, -1, -1, null, null, null),
    FLASH_GAS_FACTOR(174, CfxDataType.REAL, 4, -1, -1, null, null, null),
    /**
     * Offsets 178 to 181 belong to no constant: FLASH_GAS_FACTOR ends at 178 and this two-unit
     * field starts at 182, ending at 184 where PRESSURE_COMPENSATED starts.
     */
    GAS_NUM_DIALS_LIQ_TOTALIZER_DIGITS(182, CfxDataType.INTEGER, 2, 0, 600, null, null, null),

    PRESSURE_COMPENSATED(184, CfxDataType.ALPHA, 1, 0, 601, EfmRecordColumn.PRESSURE_COMPENSATED, null, null),
    TEMPERATURE_COMPENSATED(185, CfxDataType.ALPHA, 1, 0, 602, EfmRecordColumn.TEMPERATURE_COMPENSATED, null, null),

    METER_FACTOR(188, CfxDataType.REAL, 4, 0, 49, EfmRecordColumn.METER_FACTOR, null, null),
    K_FACTOR(192, CfxDataType.REAL, 4, 0, 48, EfmRecordColumn.K_FACTOR, null, null),
    PIPE_LENGTH(196, CfxDataType.REAL, 4, 0, 590, EfmRecordColumn.PIPE_LENGTH, null, null),

    FLOWING_PRESSURE_ENABLED(201, CfxDataType.ALPHA, 1, 0, 191, null, null, null),
    FLOWING_PRESSURE_EFFECT(202, CfxDataType.REAL, 4, 0, 189, null, null, null),
    CALIBRATION_PRESSURE(206, CfxDataType.REAL, 4, 0, 190, null, null, null),
    /**
     * Offsets 210 to 229 belong to no constant: CALIBRATION_PRESSURE ends at 210 and PIPE_DIAMETER
     * begins at 230.
     */
    PIPE_DIAMETER(230, CfxDataType.REAL, 4, 0, 10, EfmRecordColumn.PIPE_DIAMETER, null, null),
    PIPE_REF_TEMPERATURE(234, CfxDataType.REAL, 4, 0, 11, EfmRecordColumn.PIPE_TEMPERATURE, null, null),
    /**
     * PIPE_MATERIAL and PLATE_CONE_MATERIAL both take the map from getMaterialConfigValueMap;
     * whether they hold one shared instance depends on that method.
     */
    PIPE_MATERIAL(238, CfxDataType.ALPHA, 1, 0, 23, EfmRecordColumn.PIPE_MATERIAL, FlowcalConstants.getMaterialConfigValueMap(), null),
    PLATE_CONE_DIAMETER(240, CfxDataType.REAL, 4, 0, 8, EfmRecordColumn.PLATE_DIAMETER, null, null),
    PLATE_CONE_REF_TEMP(244, CfxDataType.REAL, 4, 0, 9, EfmRecordColumn.PLATE_TEMPERATURE, null, null),
    PLATE_CONE_MATERIAL(248, CfxDataType.ALPHA, 1, 0, 22, EfmRecordColumn.PLATE_MATERIAL, FlowcalConstants.getMaterialConfigValueMap(), null),
    METER_TAP_TYPE(249, CfxDataType.ALPHA, 1, 0, 14, EfmRecordColumn.METER_TAPS, FlowcalConstants.getMeterTapsConfigValueMap(), null),

    STATIC_PRESS_TAP_LOCATION(250, CfxDataType.ALPHA, 1, 0, 15, EfmRecordColumn.SP_TAP, FlowcalConstants.getStaticPressureTapConfigValueMap(), null),
    /**
     * STATIC_PRESS_AVG reuses the tap-location map of the field before it, has no EFM column and
     * defaults to "U".
     */
    STATIC_PRESS_AVG(251, CfxDataType.ALPHA, 1, 0, 660, null, FlowcalConstants.getStaticPressureTapConfigValueMap(), "U"),

    EXTENSION_DEFINITION(252, CfxDataType.ALPHA, 1, 0, 196, null, null, "1"),
    /**
     * FACTOR_FA through FACTOR_Y are one-unit ALPHA flags at consecutive offsets 275 to 281, each
     * with its own column and its own table 0 item.
     */
    FACTOR_FA(275, CfxDataType.ALPHA, 1, 0, 58, EfmRecordColumn.FACTOR_FA, null, null),
    FACTOR_FB(276, CfxDataType.ALPHA, 1, 0, 59, EfmRecordColumn.FACTOR_FB, null, null),
    FACTOR_FG(277, CfxDataType.ALPHA, 1, 0, 60, EfmRecordColumn.FACTOR_FG, null, null),
    FACTOR_FPV(278, CfxDataType.ALPHA, 1, 0, 61, EfmRecordColumn.FACTOR_FPV, null, null),
    FACTOR_FR(279, CfxDataType.ALPHA, 1, 0, 62, EfmRecordColumn.FACTOR_FR, null, null),
    FACTOR_FT(280, CfxDataType.ALPHA, 1, 0, 63, EfmRecordColumn.FACTOR_FT, null, null),
    FACTOR_Y(281, CfxDataType.ALPHA, 1, 0, 65, EfmRecordColumn.FACTOR_FY, null, null),

    /**
     * The set points and ranges from 282 to 361 are four-unit REAL values at steps of 4, each
     * mapped to a different column.
     */
    LOW_FLOW_CUTOFF_SET_POINT(282, CfxDataType.REAL, 4, 0, 31, EfmRecordColumn.LOW_FLOW_CUTOFF, null, null),
    BACK_FLOW_ALARM_SET_POINT(286, CfxDataType.REAL, 4, 0, 24, EfmRecordColumn.BACK_FLOW_ALARM, null, null),
    DP_LOW_ALARM_SET_POINT(290, CfxDataType.REAL, 4, 0, 26, EfmRecordColumn.DP_ALARM_LOW, null, null),
    DP_HIGH_ALARM_SET_POINT(294, CfxDataType.REAL, 4, 0, 25, EfmRecordColumn.DP_ALARM_HIGH, null, null),
    DP_CALIBRATED_RANGE_LOW(298, CfxDataType.REAL, 4, 0, 43, EfmRecordColumn.DP_CAL_LOW, null, null),
    DP_CALIBRATED_RANGE_HIGH(302, CfxDataType.REAL, 4, 0, 32, EfmRecordColumn.DP_CAL_HIGH, null, null),
    DP_TRANSDUCER_RANGE_LOW(306, CfxDataType.REAL, 4, 0, 44, EfmRecordColumn.DP_RANGE_LOW, null, null),
    DP_TRANSDUCER_RANGE_HIGH(310, CfxDataType.REAL, 4, 0, 33, EfmRecordColumn.DP_RANGE_HIGH, null, null),
    SP_LOW_ALARM_SET_POINT(314, CfxDataType.REAL, 4, 0, 28, EfmRecordColumn.SP_ALARM_LOW, null, null),
    SP_HIGH_ALARM_SET_POINT(318, CfxDataType.REAL, 4, 0, 27, EfmRecordColumn.SP_ALARM_HIGH, null, null),
    SP_CALIBRATED_RANGE_LOW(322, CfxDataType.REAL, 4, 0, 35, EfmRecordColumn.SP_CAL_LOW, null, null),
    SP_CALIBRATED_RANGE_HIGH(326, CfxDataType.REAL, 4, 0, 34, EfmRecordColumn.SP_CAL_HIGH, null, null),
    SP_TRANSDUCER_RANGE_LOW(330, CfxDataType.REAL, 4, 0, 45, EfmRecordColumn.SP_RANGE_LOW, null, null),
    SP_TRANSDUCER_RANGE_HIGH(334, CfxDataType.REAL, 4, 0, 36, EfmRecordColumn.SP_RANGE_HIGH, null, null),
    TMP_LOW_ALARM_SET_POINT(338, CfxDataType.REAL, 4, 0, 30, EfmRecordColumn.TEMP_ALARM_LOW, null, null),
    TMP_HIGH_ALARM_SET_POINT(342, CfxDataType.REAL, 4, 0, 29, EfmRecordColumn.TEMP_ALARM_HIGH, null, null),
    /**
     * Maps to TEMP_CAL_LOW, while the next constant maps to TEMP_CAL_HIGH.
     */
    TMP_CALIBRATED_RANGE_LOW(346, CfxDataType.REAL, 4, 0, 38, EfmRecordColumn.TEMP_CAL_LOW, null, null),
    TMP_CALIBRATED_RANGE_HIGH(350, CfxDataType.REAL, 4, 0, 37, EfmRecordColumn.TEMP_CAL_HIGH, null, null),
    TMP_TRANSDUCER_RANGE_LOW(354, CfxDataType.REAL, 4, 0, 40, EfmRecordColumn.TEMP_RANGE_LOW, null, null),
    TMP_TRANSDUCER_RANGE_HIGH(358, CfxDataType.REAL, 4, 0, 39, EfmRecordColumn.TEMP_RANGE_HIGH, null, null),

    FLOW_COMPUTER_ID(365, CfxDataType.ALPHA_Z, 17, -1, -1, EfmRecordColumn.METER_ID, null, null),
    METER_SERIAL_NUMBER(382, CfxDataType.ALPHA_Z, 11, -1, -1, EfmRecordColumn.METER_SERIAL, null, null),
    METER_DELIVERY_DATE(393, CfxDataType.ALPHA_Z, 11, -1, -1, EfmRecordColumn.DELIVERY_DATE, null, null),
    /**
     * POWER_SOURCE has a column, a value map and the default "B" but no event pair, using -1 for
     * both table and item, as every pair-less field here does.
     */
    POWER_SOURCE(404, CfxDataType.ALPHA, 1, -1, -1, EfmRecordColumn.POWER_SOURCE, FlowcalConstants.getPowerSourceValueMap(), "B"),

    LIVE_ANALISYS(405, CfxDataType.ALPHA, 1, 0, 18, EfmRecordColumn.LIVE_ANALYSIS, FlowcalConstants.getLiveConfigValueMap(), "N"),
    LIVE_HEATING_VALUE(406, CfxDataType.ALPHA, 1, 0, 19, EfmRecordColumn.LIVE_BTU, FlowcalConstants.getLiveConfigValueMap(), "N"),
    LIVE_GRAVITY(407, CfxDataType.ALPHA, 1, 0, 20, EfmRecordColumn.LIVE_GRAVITY, FlowcalConstants.getLiveConfigValueMap(), "N"),
    LIVE_TEMPERATURE(408, CfxDataType.ALPHA, 1, 0, 21, EfmRecordColumn.LIVE_TEMPERATURE, FlowcalConstants.getLiveConfigValueMap(), "N"),

    FITTING_TYPE(409, CfxDataType.ALPHA, 1, 0, 17, EfmRecordColumn.FITTING_TYPE, FlowcalConstants.getSampleConfigConfigValueMap(), "X"),
    CONTRACT_HOUR(410, CfxDataType.INTEGER, 2, 0, 56, null, null, null),
    CONTRACT_DAY(412, CfxDataType.INTEGER, 2, 0, 55, null, null, null),
    /**
     * TIME fields are four units wide; these three dates sit back to back at 414, 418 and 422.
     */
    METER_ACCESS_DATE(414, CfxDataType.TIME, 4, 0, 4, EfmRecordColumn.METER_ACCESS_DATE, null, null),
    COLD_START_DATE(418, CfxDataType.TIME, 4, 0, 41, EfmRecordColumn.COLD_START_DATE, null, null),
    WARM_START_DATE(422, CfxDataType.TIME, 4, 0, 42, EfmRecordColumn.WARM_START_DATE, null, null),
    HAS_RTD(426, CfxDataType.ALPHA, 1, -1, -1, null, null, null),
    USE_RTD(427, CfxDataType.ALPHA, 1, -1, -1, null, null, null),
    ROTATION(428, CfxDataType.INTEGER, 4, 0, 96, null, null, null),
    /**
     * CHART_EFM_INDICATOR ends at 433 and nothing is declared from 433 to 453; the run of table 1
     * fields from 454 to 579 starts at SAMPLE_DATE.
     */
    CHART_EFM_INDICATOR(432, CfxDataType.ALPHA, 1, 0, 97, EfmRecordColumn.CHART_EFM_INDICATOR, FlowcalConstants.getChartEfmIndicatorConfigValueMap(), "E"),

    /**
     * SAMPLE_DATE uses item 4 of table 1, while METER_ACCESS_DATE uses item 4 of table 0.
     */
    SAMPLE_DATE(454, CfxDataType.TIME, 4, 1, 4, EfmRecordColumn.SAMPLE_DATE, null, null),
    SAMPLE_TYPE(458, CfxDataType.ALPHA, 1, 1, 6, EfmRecordColumn.SAMPLE_TYPE, FlowcalConstants.getSampleConfigConfigValueMap(), "C"),


    HEATING_VALUE(460, CfxDataType.REAL, 4, 1, 7, EfmRecordColumn.MASS_HEATING_VALUE, null, null),
    GAS_RELATIVE_DENSITY(464, CfxDataType.REAL, 4, 1, 8, null, null, null),
    VISCOSITY(468, CfxDataType.REAL, 4, 1, 9, EfmRecordColumn.VISCOSITY, null, null),
    SPECIFIC_HEATS_RATIO(472, CfxDataType.REAL, 4, 1, 10, EfmRecordColumn.SPECIFIC_HEAT_RATIO, null, null),
    CARBON_DIOXIDE(476, CfxDataType.REAL, 4, 1, 11, EfmRecordColumn.CARBON_DIOXIDE, null, null),
    NITROGEN(480, CfxDataType.REAL, 4, 1, 12, EfmRecordColumn.NITROGEN, null, null),
    METHANE(484, CfxDataType.REAL, 4, 1, 13, EfmRecordColumn.METHANE, null, null),
    ETHANE(488, CfxDataType.REAL, 4, 1, 14, EfmRecordColumn.ETHANE, null, null),
    PROPANE(492, CfxDataType.REAL, 4, 1, 15, EfmRecordColumn.PROPANE, null, null),
    ISOBUTANE(496, CfxDataType.REAL, 4, 1, 16, EfmRecordColumn.ISOBUTANE, null, null),
    BUTANE(500, CfxDataType.REAL, 4, 1, 17, EfmRecordColumn.BUTANE, null, null),
    ISOPENTANE(504, CfxDataType.REAL, 4, 1, 18, EfmRecordColumn.ISOPENTANE, null, null),
    PENTANE(508, CfxDataType.REAL, 4, 1, 19, EfmRecordColumn.PENTANE, null, null),
    NEOPENTANE(512, CfxDataType.REAL, 4, 1, 20, EfmRecordColumn.NEOPENTANE, null, null),
    HEXANE(516, CfxDataType.REAL, 4, 1, 21, EfmRecordColumn.HEXANE, null, null),
    HEPTANE(520, CfxDataType.REAL, 4, 1, 22, EfmRecordColumn.HEPTANE, null, null),
    /**
     * From OCTANE onward the item numbers do not follow offset order (27, 28, 29, then 23 for
     * OXYGEN), so an item cannot be derived from an offset.
     */
    OCTANE(524, CfxDataType.REAL, 4, 1, 27, EfmRecordColumn.OCTANE, null, null),
    NONANE(528, CfxDataType.REAL, 4, 1, 28, EfmRecordColumn.NONANE, null, null),
    DECANE(532, CfxDataType.REAL, 4, 1, 29, EfmRecordColumn.DECANE, null, null),
    OXYGEN(536, CfxDataType.REAL, 4, 1, 23, EfmRecordColumn.OXYGEN, null, null),
    WATER(540, CfxDataType.REAL, 4, 1, 24, EfmRecordColumn.WATER, null, null),
    HYDROGEN_SULFIDE(544, CfxDataType.REAL, 4, 1, 25, EfmRecordColumn.HYDROGEN_SULFIDE, null, null),
    HELIUM(548, CfxDataType.REAL, 4, 1, 26, EfmRecordColumn.HELIUM, null, null),
    HYDROGEN(552, CfxDataType.REAL, 4, 1, 30, EfmRecordColumn.HYDROGEN, null, null),
    CARBON_MONOXIDE(556, CfxDataType.REAL, 4, 1, 31, EfmRecordColumn.CARBON_MONOXIDE, null, null),
    ARGON(560, CfxDataType.REAL, 4, 1, 32, EfmRecordColumn.ARGON, null, null),
    /**
     * ETHYLENE, PROPYLENE and the two content fields after them have table 1 items but no EFM
     * column.
     */
    ETHYLENE(564, CfxDataType.REAL, 4, 1, 432, null, null, null),
    PROPYLENE(568, CfxDataType.REAL, 4, 1, 431, null, null, null),
    WATER_CONTENT(572, CfxDataType.REAL, 4, 1, 54, null, null, null),
    HYDROGEN_SULFIDE_CONTENT(576, CfxDataType.REAL, 4, 1, 46, null, null, null),


    // This is the start of the units section of the configuration
    DIFFERENTIAL_PRESSURE_UNIT(600, CfxDataType.ALPHA, 1, 0, 208, null, null, "W"),
    /**
     * Each unit field is a one-unit ALPHA in table 0 at consecutive offsets 600 to 625, with no
     * column and no value map; the default is a unit code String or null.
     */
    STATIC_PRESSURE_UNIT(601, CfxDataType.ALPHA, 1, 0, 207, null, null, "Q"),
    TEMPERATURE_UNIT(602, CfxDataType.ALPHA, 1, 0, 206, null, null, "F"),
    GAS_RAW_VOLUME_UNIT(603, CfxDataType.ALPHA, 1, 0, 217, null, null, "s"),
    MEASURED_VOLUME_UNIT(604, CfxDataType.ALPHA, 1, 0, 201, null, null, "s"),
    ENERGY_UNIT(605, CfxDataType.ALPHA, 1, 0, 210, null, null, "T"),
    TEMPERATURE_BASE_UNIT(606, CfxDataType.ALPHA, 1, 0, 204, null, null, "F"),
    GAS_PRESSURE_BASE_UNIT(607, CfxDataType.ALPHA, 1, 0, 205, null, null, "Q"),
    ATMOSPHERIC_PRESSURE_BASE_UNIT(608, CfxDataType.ALPHA, 1, 0, 209, null, null, "Q"),
    GAS_VOLUME_K_FACTOR_UNIT(609, CfxDataType.ALPHA, 1, 0, 216, null, null, "T"),
    LIQUID_VOLUME_K_FACTOR_UNIT(610, CfxDataType.ALPHA, 1, 0, 226, null, null, null),
    MASS_K_FACTOR_UNIT(611, CfxDataType.ALPHA, 1, 0, 221, null, null, null),
    ORIFICE_CONE_REF_TEMP_UNIT(612, CfxDataType.ALPHA, 1, 0, 211, null, null, "F"),
    PIPE_REF_TEMP_UNIT(613, CfxDataType.ALPHA, 1, 0, 212, null, null, "F"),
    ORIFICE_CONE_DIAMETER_UNIT(614, CfxDataType.ALPHA, 1, 0, 213, null, null, "I"),
    PIPE_DIAMETER_UNIT(615, CfxDataType.ALPHA, 1, 0, 214, null, null, "I"),
    HEATING_VALUE_UNIT(616, CfxDataType.ALPHA, 1, 0, 220, null, null, "u"),
    VISCOSITY_UNIT(617, CfxDataType.ALPHA, 1, 0, 215, null, null, "Z"),
    MASS_HEATING_VALUE_UNIT(618, CfxDataType.ALPHA, 1, 0, 219, null, null, "2"),
    PIPE_UNIT(619, CfxDataType.ALPHA, 1, 0, 222, null, null, null),
    MASS_UNIT(620, CfxDataType.ALPHA, 1, 0, 218, null, null, null),
    OBSERVED_DENSITY_UNIT(621, CfxDataType.ALPHA, 1, 0, 229, null, null, "A"),
    LIQUID_INDICATED_VOLUME_UNIT(622, CfxDataType.ALPHA, 1, 0, 350, null, null, null),
    LIQUID_GROSS_VOLUME_UNIT(623, CfxDataType.ALPHA, 1, 0, 343, null, null, null),
    LIQUID_GROSS_STANDARD_VOLUME_UNIT(624, CfxDataType.ALPHA, 1, 0, 224, null, null, null),
    LIQUID_NET_STANDARD_VOLUME_UNIT(625, CfxDataType.ALPHA, 1, 0, 225, null, null, null),
    // End- units

    FLOW_COMPUTER_BRAND(634, CfxDataType.ALPHA, 20, -1, -1, null, null, ""),
    /**
     * The last three fields are 20-unit ALPHA values at 634, 654 and 674, so the highest offset
     * covered by any constant is 693.
     */
    FLOW_COMPUTER_MODEL(654, CfxDataType.ALPHA, 20, -1, -1, null, null, ""),
    FLOW_COMPUTER_SOFTWARE_VERSION(674, CfxDataType.ALPHA, 20, -1, -1, null, null, "");//20 chars


    /**
     * No two constants share an offset, so getInstance(int) finds at most one match.
     */
    private final int offset;
    private final CfxDataType dataType;
    /**
     * Width in the same units as offset; an offset inside a field, such as 1 within METER_NUMBER,
     * matches no constant in getInstance(int), which then returns null.
     */
    private final int size;
    /**
     * Table and item are both -1 for fields without an event pair.
     */
    private final int eventTable;
    private final int eventItem;
    /**
     * getValueMap returns this same reference, not a copy, so the map is shared by all callers of
     * a constant.
     */
    private final Map<Object, Object> valueMap;
    private final EfmRecordColumn efmRecordColumn;

    /**
     * Typed Object because defaults are Strings for most fields but an Integer for
     * DATA_RESOLUTION; null means no default.
     */
    private final Object dfltValue;

    /**
     * Runs only for the constants declared above; null is accepted for column, map and default.
     */
    CfxMeterConfigField(int offset, CfxDataType dataType, int size,
                        int eventTable, int eventItem, EfmRecordColumn efmRecordColumn,
                        Map<Object, Object> valueMap, Object dfltValue) {
        this.offset = offset;
        this.dataType = dataType;
        this.size = size;
        this.eventTable = eventTable;
        this.eventItem = eventItem;
        this.efmRecordColumn = efmRecordColumn;
        this.valueMap = valueMap;
        this.dfltValue = dfltValue;
    }

    public EfmRecordColumn getEfmRecordColumn() {
        return efmRecordColumn;
    }

    public int getOffset() {
        return offset;
    }

    public CfxDataType getDataType() {
        return dataType;
    }

    public int getSize() {
        return size;
    }

    /**
     * Returns -1 for fields without an event pair, together with -1 from getEventItem.
     */
    public int getEventTable() {
        return eventTable;
    }

    public int getEventItem() {
        return eventItem;
    }

    public Map<Object, Object> getValueMap() {
        return valueMap;
    }

    public Object getDfltValue() {
        return dfltValue;
    }

    /**
     * Returns the first constant, in declaration order, whose offset equals the argument, or null
     * when none matches. ALTITUDE uses offset 120 and LATITUDE offset 124, so each is found by
     * its own offset.
     */
    public static CfxMeterConfigField getInstance(int offset) {
        CfxMeterConfigField ret = null;
        // values() builds a new array on each call, so every lookup copies and scans the
        // constants, with cost growing in their number.
        for (CfxMeterConfigField value : CfxMeterConfigField.values()) {
            if (value.getOffset() == offset) {
                ret = value;
                break;
            }
        }
        // Still null when no constant's offset equals the argument.
        return ret;
    }

    /**
     * Returns the first constant, in declaration order, mapped to the given column, or null when
     * none matches. Several constants share a column: METER_ID is held by METER_NAME and
     * FLOW_COMPUTER_ID, so METER_NAME is returned. TEMP_CAL_HIGH is held by
     * TMP_CALIBRATED_RANGE_HIGH and TEMP_CAL_LOW by TMP_CALIBRATED_RANGE_LOW.
     * Passing null returns the first constant with no column, which is METER_NUMBER.
     */
    public static CfxMeterConfigField getInstance(EfmRecordColumn efmCol) {
        CfxMeterConfigField ret = null;
        // METER_NUMBER comes first and has no column, so a null argument always stops on it. No
        // other column-less constant, such as STATIC_PRESS_AVG or the unit fields, can be reached
        // by this lookup.
        for (CfxMeterConfigField value : CfxMeterConfigField.values()) {
            // The == comparison is exact for enum constants and also lets a null argument match a
            // column-less constant without throwing.
            if (value.getEfmRecordColumn() == efmCol) {
                ret = value;
                break;
            }
        }
        return ret;
    }
}
